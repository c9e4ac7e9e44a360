/*
 * Turns HTML into PDF with a renderer obtained fresh from the provider and the configured base
 * URL, so relative links resolve against this server's WebRoot. Guice's method injection also
 * registers a static handler at that path for those requests. A one-shot Builder parses the markup
 * and handles an optional page-number element. It then lays out the document and writes the PDF to
 * the caller's stream.
 */
package com.epages.pdf.internal;

import com.epages.commons.builder.IBuilder;
import com.epages.pdf.PdfConfiguration;
import com.epages.pdf.PdfConverter;
import com.epages.server.handler.HandlerBuilder;
import com.epages.server.handler.HandlerCollector;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.io.StringReader;

import javax.inject.Inject;
import javax.inject.Provider;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.resource.XMLResource;
import org.xml.sax.InputSource;

final class PdfConverterImpl implements PdfConverter {

    private final PdfConfiguration configuration;
    private final Provider<ITextRenderer> rendererProvider;

    @Inject
    public PdfConverterImpl(PdfConfiguration pdfConfiguration, Provider<ITextRenderer> rendererProvider) {
        this.configuration = pdfConfiguration;
        this.rendererProvider = rendererProvider;
    }

    /**
     * Places a handler at "/WebRoot" serving files from the web root resource base, added ahead of
     * the existing handlers, then writes the rebuilt list back into the collection.
     */
    @Inject
    public void registerWebRootHandler(HandlerCollection handlers, HandlerBuilder builder, HandlerCollector collector) {
        builder.withContextPath("/" + configuration.getWebRoot());
        builder.withResourceBase("/" + configuration.getWebRootResourceBase());
        Handler webRootHandler = builder.build();

        collector.withHandlers(handlers.getHandlers());
        collector.addFirst(webRootHandler);
        handlers.setHandlers(collector.build());
    }

    @Override
    public void convert(String html, OutputStream out) throws DocumentException {
        // Rendering errors leave as PdfConverterRuntimeException from build; the page-number check
        // has to run before build.
        new Builder(rendererProvider.get(), html, configuration.getBaseURL(), out)
                .checkPageNumber()
                .build();
    }

    /**
     * Single-use builder; e, nextSibling and parent remember where the page-number element was so
     * it can be put back.
     */
    private static class Builder implements IBuilder<Void> {

        private static final String PAGE_NUMBER = "PageNumber";

        private final ITextRenderer renderer;

        private final Document dom;

        private final String baseURL;

        private final OutputStream out;

        private Element e;

        private Node nextSibling;

        private Node parent;

        public Builder(ITextRenderer renderer, String html, String baseURL, OutputStream out) {
            this.renderer = renderer;
            // The HTML is parsed as XML, so the input must be well-formed markup.
            this.dom = parseHtmlDoc(html);
            this.baseURL = baseURL;
            this.out = out;
        }

        private Document parseHtmlDoc(final String htmlCode) {
            return XMLResource.load(new InputSource(new StringReader(htmlCode))).getDocument();
        }

        public Builder checkPageNumber() {
            /*
             * enable PDF page numbers: find an element called <div id="PageNumber"></div>. If it's there remove from dom, build document and reinsert. 
             */
            e = dom.getElementById(PAGE_NUMBER);
            nextSibling = null;
            parent = null;
            if (e != null) {
                nextSibling = e.getNextSibling();
                parent = e.getParentNode();
                // The element is detached before layout, so the page count is measured without it.
                parent.removeChild(e);

                updateDomInRenderer();

                // If it's a single page document -> Show no page number <=> don't appen the page number element (see above)
                if (!isSinglePageDoc(renderer)) {
                    if (nextSibling != null) {
                        parent.insertBefore(e, nextSibling);
                    } else {
                        // A null next sibling means the element was the last child, so appending
                        // restores its place.
                        parent.appendChild(e);
                    }
                }
            }
            return this;
        }

        private void updateDomInRenderer() {
            renderer.setDocument(dom, baseURL);
            renderer.layout();
        }

        private boolean isSinglePageDoc(ITextRenderer renderer) {
            // After layout, the root layer's page list gives the page count; only exactly one page
            // counts as single.
            return renderer.getRootBox().getLayer().getPages().size() == 1;
        }

        @Override
        public Void build() {
            // Lays out again so a reinserted page-number element is included; with the element
            // present, layout runs twice per conversion.
            updateDomInRenderer();
            try {
                renderer.createPDF(out);
                return null;
            } catch (DocumentException e) {
                // Wrapped unchecked because build declares no checked exceptions.
                throw new PdfConverterRuntimeException(e);
            }
        }
    }
}

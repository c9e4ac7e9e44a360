/*
 * Supplies a new Flying Saucer ITextRenderer on each get call, with a font resolver filled from
 * the configured font directory and the font-family mapping properties. PdfPlugin binds it without
 * a scope, so every conversion gets its own renderer and resolver.
 */
package com.epages.pdf.internal;

import com.epages.pdf.PdfConfiguration;
import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class ITextRendererProvider implements Provider<ITextRenderer> {

    private static final Logger log = LoggerFactory.getLogger(ITextRendererProvider.class);
    private final PdfConfiguration config;

    @Inject
    public ITextRendererProvider(final PdfConfiguration config) {
        this.config = config;
    }

    @Override
    public ITextRenderer get() {
        // A fresh renderer per call keeps document and layout state separate between conversions.
        return initFontResolver(new ITextRenderer());
    }

    private ITextRenderer initFontResolver(ITextRenderer renderer) {
        SharedContext sharedContext = renderer.getSharedContext();
        EPJITextFontResolver fontResolver = new EPJITextFontResolver(sharedContext);
        try {
            // The font directory is optional; when none was found the directory step is skipped
            // and only the mapping is applied.
            if (config.getFontsDirAbsolutePath() != null)
                fontResolver.addFontDirectory(config.getFontsDirAbsolutePath(), true);
            for (Map.Entry<Object, Object> e : config.getFontMapProperties().entrySet()) {
                // Each property pair is passed as key then value, with String.valueOf turning both
                // into strings.
                fontResolver.addFontFamilyMapping(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        } catch (DocumentException | IOException e) {
            log.error("error reading fonts", e);
        }

        // The resolver is installed even after a font error.
        renderer.getSharedContext().setFontResolver(fontResolver);
        return renderer;
    }

}

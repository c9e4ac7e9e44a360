/*
 * JAX-RS endpoints under a data-store and shop path: a POST of HTML returns the converted PDF, and
 * a POST of a file list to the merge subpath returns the merged PDF. Neither method does the work
 * itself. Each returns a StreamingOutput that calls the injected converter or merger only when the
 * response body is written. Any failure at that point is logged and rethrown unchecked.
 */
package com.epages.pdf;

import com.epages.ws.rs.log.LoggingCtx;

import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(PdfResource.PDF_PATH)
public class PdfResource {

	private static final Logger log = LoggerFactory.getLogger(PdfResource.class);

	/**
	 * Template values dsName and shopGUID are bound into both methods as path parameters.
	 */
	public static final String PDF_PATH = "{dsName}/{shopGUID}/pdf";
	public static final String PDF_MERGE = "merge";

	private final PdfConverter converter;
	private final PdfMerger merger;

	@Inject
	public PdfResource(PdfConverter converter, PdfMerger merger) {
		this.converter = converter;
		this.merger = merger;
	}

	@POST
	@Consumes(MediaType.TEXT_HTML)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@LoggingCtx
	public StreamingOutput transform(@PathParam("dsName") String dsName, @PathParam("shopGUID") final String shopGUID, final String html) {

		// Conversion is deferred until the runtime writes the body, so errors surface while
		// streaming, not when transform returns.
		return new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException {
				try {
					converter.convert(html, output);
				} catch (Exception e) {
					// write may only throw IOException, so checked rendering failures such as
					// DocumentException must leave as an unchecked exception.
					processPdfRenderingException(e);
				}
			}
		};
	}

	@POST
	@Path(PDF_MERGE)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@LoggingCtx
	public StreamingOutput merge(@PathParam("dsName") String dsName, @PathParam("shopGUID") final String shopGUID, final PdfFiles fileList) {

		return new StreamingOutput() {
			@Override
			public void write(OutputStream output) throws IOException {
				try {
					// Validation failures from the merger arrive here as IllegalArgumentException
					// and take the same logging and rethrow path.
					merger.merge(fileList, output);
				} catch (Exception e) {
					processPdfRenderingException(e);
				}
			}
		};
	}

	/**
	 * Logs first, then wraps in a RuntimeException so the error still propagates out of write.
	 */
	private void processPdfRenderingException(Exception e) {
		log.error("pdf rendering error", e);
		throw new RuntimeException(e);
	}
}

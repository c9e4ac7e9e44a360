/*
 * Exposes the same HTML conversion and PDF merge operations under a bare pdf path without the
 * dsName and shopGUID segments, and hands each request straight to the injected PdfResource.
 */
package com.epages.pdf;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

@Path(PdfResourcePre6154.PDF_PATH)
public final class PdfResourcePre6154 {

	/**
	 * Relative path, so merge requests go to pdf/merge.
	 */
	public static final String PDF_PATH = "pdf";

	private final PdfResource resource;

	@Inject
	public PdfResourcePre6154(PdfResource resource) {
		this.resource = resource;
	}

	@POST
	@Consumes(MediaType.TEXT_HTML)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public StreamingOutput transform(final String html) {
		// Both path values are passed as null; the delegate only forwards html to the converter.
		return resource.transform(null, null, html);
	}

	@POST
	@Path(PdfResource.PDF_MERGE)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public StreamingOutput merge(final PdfFiles fileList) {

		// Same null placeholders; the file list goes to the delegate's merger unchanged.
		return resource.merge(null, null, fileList);
	}
}

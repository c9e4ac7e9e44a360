/*
 * Unchecked wrapper that lets a DocumentException from PDF creation leave a method that declares
 * no checked exceptions.
 */
package com.epages.pdf.internal;

import com.lowagie.text.DocumentException;

public class PdfConverterRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PdfConverterRuntimeException(DocumentException e) {
		super(e);
	}
}

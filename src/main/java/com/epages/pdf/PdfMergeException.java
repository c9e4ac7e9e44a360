/*
 * Checked exception that wraps any failure raised while merging PDF files.
 */
package com.epages.pdf;

public class PdfMergeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PdfMergeException(Exception e) {
		super(e);
	}
}

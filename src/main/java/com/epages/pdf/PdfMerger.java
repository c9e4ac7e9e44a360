/*
 * Contract for joining the listed PDF files into one output stream.
 */
package com.epages.pdf;

import java.io.OutputStream;

public interface PdfMerger {

	void merge(PdfFiles pdfFiles, OutputStream output) throws PdfMergeException;
}

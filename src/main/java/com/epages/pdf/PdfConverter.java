/*
 * Contract for rendering an HTML string as PDF bytes written to a stream.
 */
package com.epages.pdf;

import com.lowagie.text.DocumentException;

import java.io.OutputStream;

public interface PdfConverter {

	void convert(String htmlCode, OutputStream out) throws DocumentException;
}

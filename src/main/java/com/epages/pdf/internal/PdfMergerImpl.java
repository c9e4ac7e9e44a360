/*
 * Merges PDF files after the validator accepts the whole request. Each entry is then resolved to
 * an absolute file and all pages are copied, in list order, into one document written to the given
 * stream. Each call uses its own utility object, so the shared merger keeps no per-request state.
 */
package com.epages.pdf.internal;

import com.epages.pdf.PdfFile;
import com.epages.pdf.PdfFiles;
import com.epages.pdf.PdfMergeException;
import com.epages.pdf.PdfMerger;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

@ThreadSafe
final class PdfMergerImpl implements PdfMerger {

	private final PdfFilePathValidator validator;

	@Inject
	public PdfMergerImpl(PdfFilePathValidator validator) {
		this.validator = validator;
	}

	@Override
	public void merge(PdfFiles pdfFiles, OutputStream output) throws PdfMergeException {
		// Rejections are unchecked IllegalArgumentExceptions and propagate before any output is
		// written.
		validator.validateFiles(pdfFiles);

		PdfMergerUtility util = new PdfMergerUtility(output);
		for (PdfFile pdfFile : pdfFiles.getFiles()) {
			// Sources keep the request order, which becomes the page order of the result.
			util.addSource(validator.toFile(pdfFile));
		}
		util.mergeDocuments();
	}

	@NotThreadSafe
	private final static class PdfMergerUtility {

		private final List<File> sources = new ArrayList<>();
		private final OutputStream output;

		public PdfMergerUtility(OutputStream output) {
			this.output = output;
		}

		public void addSource(File source) {
			sources.add(source);
		}

		public void mergeDocuments() throws PdfMergeException {
			com.lowagie.text.Document document = new com.lowagie.text.Document();
			try {
				PdfCopy copy = new PdfCopy(document, output);
				document.open();
				for (File source : sources) {
					PdfReader reader = new PdfReader(source.getAbsolutePath());
					try {
						// PDF pages are numbered from 1, so the loop runs from 1 to the page count
						// inclusive.
						for (int page = 1; page <= reader.getNumberOfPages(); page++) {
							copy.addPage(copy.getImportedPage(reader, page));
						}
					} finally {
						// Runs whether or not copying succeeded, releasing the copy's hold on this
						// reader before closing it and moving to the next file.
						copy.freeReader(reader);
						reader.close();
					}
				}
			} catch (DocumentException | IOException e) {
				// Read and write failures become the checked PdfMergeException.
				throw new PdfMergeException(e);
			} finally {
				// The document is closed even when a source fails partway.
				document.close();
			}
		}
	}
}

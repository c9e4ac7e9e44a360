/*
 * Checks that every file in a merge request names a .pdf file inside the shared base directory. It
 * also maps each entry to the absolute file that will be opened. Both steps resolve paths through
 * the same normalization, so the file opened is the file that was checked.
 */
package com.epages.pdf.internal;

import com.epages.pdf.PdfConfiguration;
import com.epages.pdf.PdfFile;
import com.epages.pdf.PdfFiles;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The path specified in the PdfFile must be relative to the basePath. If the path is not relative path we throw an 
 * IllegalArgumentException.
 */
@ThreadSafe
public class PdfFilePathValidator {

	private static final Logger log = LoggerFactory.getLogger(PdfFilePathValidator.class);

	private static final String PDF_EXTENSION = "pdf";
	private final Path basePath;

	@Inject
	public PdfFilePathValidator(PdfConfiguration pdfConfiguration) {
		// Read once; if it is null, every later validateFiles call fails.
		this.basePath = pdfConfiguration.getPdfBasePath();
		if (basePath == null)
			log.warn("(EPAGES_SHARED) is unset");
	}

	public void validateFiles(PdfFiles fileList) throws IllegalArgumentException {
		List<PdfFile> files = fileList.getFiles();
		// An empty list is rejected before the base path check.
		if (files.isEmpty())
			throw new IllegalArgumentException("empty list of pdf files");
		if (basePath == null)
			throw new IllegalArgumentException("basePath (EPAGES_SHARED) is unset.");

		for (PdfFile pdfFile : files) {
			Path path = pdfFile.getPath();
			// Checks run in list order, and the first bad entry throws and stops the loop.
			validate(path);
			toFile(pdfFile);
		}
	}

	private void validate(Path path) {
		if (path == null)
			throw new IllegalArgumentException("Missing pdf path");
		// Only relative paths are accepted.
		if (path.isAbsolute())
			throw new IllegalArgumentException("The pdf path \"" + path + "\" needs to be a relative path.");
		// Base /srv/shared with path "../etc/x.pdf" normalizes to /srv/etc/x.pdf, which is
		// rejected. Path.startsWith compares whole name elements, so /srv/sharedX is also outside.
		if (!getNormalizedPath(path).startsWith(basePath.normalize()))
			throw new IllegalArgumentException("The pdf path \"" + path + "\" needs to be relative to \"" + basePath
					+ "\"");
		// The name is lowercased first, so "Report.PDF" passes.
		if (!FilenameUtils.isExtension(path.getFileName().toString().toLowerCase(), PDF_EXTENSION))
			throw new IllegalArgumentException("Only pdf files are allowed!");
	}

	public File toFile(PdfFile pdfFile) {
		// Uses the same resolution as validate, so the opened file matches the validated one.
		return getNormalizedPath(pdfFile.getPath()).toAbsolutePath().toFile();
	}

	public Path getNormalizedPath(Path relativePath) {
		// Requires a non-null base path, which validateFiles ensures before use.
		return basePath.resolve(relativePath).normalize();
	}
}

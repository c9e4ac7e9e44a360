/*
 * A JAXB-bound pdf entry whose path element is read straight into a field and handed out as a
 * Path.
 */
package com.epages.pdf;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A pdf file, by its path relative to EPAGES_SHARED.
 */
@XmlRootElement(name = "file")
@XmlAccessorType(XmlAccessType.FIELD)
public class PdfFile {

	@XmlElement(name = "path")
	private String path;

	public Path getPath() {
		// A missing path element leaves the field null, so null is returned instead of calling
		// Paths.get.
		return path != null ? Paths.get(path) : null;
	}

	@Override
	public String toString() {
		return String.format("PdfFile [path=%s]", path);
	}
}

/*
 * Holds the PDF files to merge and is bound by JAXB as a pdfFiles root element whose files wrapper
 * contains one file element per entry, so the same shape is read from XML or JSON request bodies.
 */
package com.epages.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "pdfFiles")
@XmlSeeAlso(PdfFile.class)
public class PdfFiles {

	/**
	 * Starts empty so that add and addAll work without first calling setFiles; setFiles swaps in
	 * the given list object itself.
	 */
	private List<PdfFile> files = new ArrayList<>();

	public void add(PdfFile file) {
		this.files.add(file);
	}

	public void addAll(Collection<PdfFile> files) {
		this.files.addAll(files);
	}

	/**
	 * Varargs form that funnels into the collection overload.
	 */
	public void addAll(PdfFile... files) {
		addAll(Arrays.asList(files));
	}

	@XmlElementWrapper(name = "files")
	@XmlElement(name = "file")
	public List<PdfFile> getFiles() {
		return files;
	}

	public void setFiles(List<PdfFile> files) {
		this.files = files;
	}

	@Override
	public String toString() {
		return String.format("PdfFiles [files=%s]", files);
	}
}

/*
 * Read-only settings the PDF code depends on: where fonts and the font-family mapping come from,
 * the base URL used while rendering, the base path for merge input, and the web root values.
 */
package com.epages.pdf;

import java.net.URI;
import java.nio.file.Path;
import java.util.Properties;

public interface PdfConfiguration {

	String getFontsDirAbsolutePath();

	Properties getFontMapProperties();

	boolean isFontPropertiesAvailable();

	String getBaseURL();

	Path getPdfBasePath();

	String getWebRoot();

	URI getWebRootURI();

	String getWebRootResourceBase();
}

/*
 * Checks the validator's rules and exact messages on lists built from XML, with EPAGES_SHARED set
 * to /shared or left unset.
 */
package com.epages.pdf.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.epages.commons.environment.Environment;
import com.epages.configuration.file.EPagesJDirConfiguration;
import com.epages.pdf.PdfFiles;
import com.epages.server.config.EPagesJServerConfiguration;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class PdfFilePathValidatorTest {

	private static PdfFilePathValidator validator(String shared) {
		BaseConfiguration config = new BaseConfiguration();
		if (shared != null) {
			// With null the property stays unset, which gives the basePath message.
			config.setProperty(Environment.EPAGES_SHARED.toString(), shared);
		}
		// One configuration object backs all three configurations, so the single property reaches
		// the validator.
		return new PdfFilePathValidator(new PdfConfigurationImpl(config, new EPagesJDirConfiguration(config), new EPagesJServerConfiguration(config)));
	}

	private static PdfFiles files(String... files) {
		StringBuilder xml = new StringBuilder("<pdfFiles><files>");
		for (String file : files) {
			// Each argument is the raw inner XML of a file element, so an empty string yields a
			// file without path and no argument an empty list.
			xml.append("<file>").append(file).append("</file>");
		}
		return JAXB.unmarshal(new StringReader(xml.append("</files></pdfFiles>").toString()), PdfFiles.class);
	}

	private static void assertRefused(String message, PdfFilePathValidator validator, PdfFiles files) {
		try {
			validator.validateFiles(files);
			fail("accepted " + files);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void refusesWhatIsNotARelativePdfPathInEpagesShared() {
		PdfFilePathValidator validator = validator("/shared");
		// Nested folders and an upper-case .PDF extension are accepted.
		validator.validateFiles(files("<path>a/b.PDF</path>"));
		assertRefused("empty list of pdf files", validator, files());
		assertRefused("basePath (EPAGES_SHARED) is unset.", validator(null), files("<path>a.pdf</path>"));
		assertRefused("Missing pdf path", validator, files(""));
		// Absolute paths are refused even inside /shared, and ../a.pdf is refused for leaving it.
		assertRefused("The pdf path \"/shared/a.pdf\" needs to be a relative path.", validator, files("<path>/shared/a.pdf</path>"));
		assertRefused("The pdf path \"../a.pdf\" needs to be relative to \"/shared\"", validator, files("<path>../a.pdf</path>"));
		assertRefused("Only pdf files are allowed!", validator, files("<path>a.txt</path>"));
	}
}

/*
 * Integration tests of the pdf endpoints on a running TestServer: html is posted, and the answered
 * bytes are read with a PDF reader so their text, pages, fonts and images can be checked. Setup
 * puts a system font and a font mapping into the server folder before start, and helpers build
 * XHTML pages and write source pdfs into the shared folder for merging.
 */
package com.epages.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epages.server.TestServer;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PdfTest {

	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		// The fonts and conf folders are filled before server.start; the copy fails on a machine
		// without DejaVuSans.ttf at this system path.
		Files.createDirectories(server.dir.resolve("fonts"));
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), server.dir.resolve("fonts/DejaVuSans.ttf"));
		Files.createDirectories(server.dir.resolve("conf"));
		// Maps the CSS family ShopFont to the family of the copied DejaVu font.
		Files.write(server.dir.resolve("conf/PdfFontMapping.conf"), "ShopFont=DejaVu Sans\n".getBytes(StandardCharsets.UTF_8));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	private static String page(String head, String body) {
		// A strict XHTML document with head and body inserted as raw markup, so the renderer gets
		// well-formed input.
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>" + head + "</head><body>" + body + "</body></html>";
	}

	private static TestServer.Answer post(String path, String contentType, String body) throws Exception {
		return server.request("POST", path, contentType, body.getBytes(StandardCharsets.UTF_8), null);
	}

	private static PdfReader pdf(TestServer.Answer answer) throws Exception {
		// The body text becomes the failure message, so an error answer shows why.
		assertEquals(answer.text(), 200, answer.status);
		return new PdfReader(answer.body);
	}

	private static String text(PdfReader reader, int page) throws Exception {
		return new PdfTextExtractor(reader).getTextFromPage(page);
	}

	private static void writePdf(String name, String... pages) throws Exception {
		Document document = new Document();
		// Writes into the shared folder, which is EPAGES_SHARED, one page per argument: second.pdf
		// gets two pages.
		PdfWriter.getInstance(document, new FileOutputStream(server.dir.resolve("shared").resolve(name).toFile()));
		document.open();
		for (String page : pages) {
			document.newPage();
			document.add(new Paragraph(page));
		}
		document.close();
	}

	@Test
	public void convertsHtmlToPdf() throws Exception {
		String html = page("", "<p>Hello PDF</p>");
		assertTrue(text(pdf(post("/ds1/shop1/pdf", "text/html", html)), 1).contains("Hello PDF"));
		// The same conversion is served with and without the data source and shop prefix.
		assertTrue(text(pdf(post("/pdf", "text/html", html)), 1).contains("Hello PDF"));
	}

	@Test
	public void showsPageNumberOnlyInDocumentsOfSeveralPages() throws Exception {
		String number = "<div id=\"PageNumber\">PageNumberShown</div>";
		PdfReader single = pdf(post("/pdf", "text/html", page("", "<p>one</p>" + number)));
		assertEquals(1, single.getNumberOfPages());
		assertTrue(!text(single, 1).contains("PageNumberShown"));

		// The page-break-before style forces a second page, and only then does the PageNumber text
		// appear, on page 2.
		PdfReader several = pdf(post("/pdf", "text/html", page("", "<p>one</p><p style=\"page-break-before: always\">two</p>" + number)));
		assertEquals(2, several.getNumberOfPages());
		assertTrue(text(several, 1) + "|" + text(several, 2), text(several, 2).contains("PageNumberShown"));
	}

	@Test
	public void loadsImagesAndStylesheetsFromWebRoot() throws Exception {
		Files.write(server.dir.resolve("webroot/style.css"), "p { display: none; }".getBytes(StandardCharsets.UTF_8));
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", server.dir.resolve("webroot/picture.png").toFile());

		assertArrayEquals(Files.readAllBytes(server.dir.resolve("webroot/style.css")), server.get("/WebRoot/style.css").body);
		PdfReader reader = pdf(post("/pdf", "text/html",
				page("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>", "<p>hidden</p><img src=\"picture.png\"/>")));
		// The stylesheet hides every p, so hidden must not show; Do in the raw page content is the
		// PDF operator that paints an XObject, here the image.
		assertTrue(!text(reader, 1).contains("hidden"));
		assertTrue(new String(reader.getPageContent(1), StandardCharsets.ISO_8859_1).contains("Do"));
	}

	@Test
	public void drawsMappedFontFamilyWithLoadedFont() throws Exception {
		TestServer.Answer answer = post("/pdf", "text/html", page("", "<p style=\"font-family: ShopFont\">mapped</p>"));
		// Embedded subset fonts are named with a tag and a plus sign, so +DejaVuSans in the raw
		// bytes shows ShopFont was drawn with the copied font.
		assertTrue(new String(answer.body, StandardCharsets.ISO_8859_1).contains("+DejaVuSans"));
	}

	@Test
	public void mergesPdfFilesFromJsonAndXmlLists() throws Exception {
		writePdf("first.pdf", "page A");
		writePdf("second.pdf", "page B", "page C");

		// JSON names the list file while XML nests files and file; the merge keeps list order, so
		// JSON gives A, B, C and XML gives B, C, A.
		PdfReader fromJson = pdf(post("/ds1/shop1/pdf/merge", "application/json",
				"{\"file\":[{\"path\":\"first.pdf\"},{\"path\":\"second.pdf\"}]}"));
		PdfReader fromXml = pdf(post("/pdf/merge", "application/xml",
				"<pdfFiles><files><file><path>second.pdf</path></file><file><path>first.pdf</path></file></files></pdfFiles>"));
		assertEquals(3, fromJson.getNumberOfPages());
		assertTrue(text(fromJson, 1).contains("page A") && text(fromJson, 3).contains("page C"));
		assertEquals(3, fromXml.getNumberOfPages());
		assertTrue(text(fromXml, 1).contains("page B") && text(fromXml, 3).contains("page A"));

		// A path leaving the shared folder is refused and answered with 500.
		assertEquals(500, post("/pdf/merge", "application/json", "{\"file\":[{\"path\":\"../first.pdf\"}]}").status);
	}

	@Test
	public void logsWithDataSourceAndShopOfTheRequest() throws Exception {
		ListAppender<ILoggingEvent> log = TestServer.logOf(PdfResource.class);
		// Unclosed markup makes the conversion fail; the first log event of PdfResource carries
		// dsM and shopM from the URL in its MDC.
		assertEquals(500, post("/dsM/shopM/pdf", "text/html", "<html><body><p>not closed").status);
		Map<String, String> mdc = log.list.get(0).getMDCPropertyMap();
		assertEquals("dsM", mdc.get("dsName"));
		assertEquals("shopM", mdc.get("shopGUID"));
	}
}

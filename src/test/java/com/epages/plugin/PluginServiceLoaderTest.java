/*
 * Tests plugin loading from the plugins folder: a plugin module and a JAX-RS resource are compiled
 * from source at run time, packed into a jar with a service entry and a default config, and then
 * served by a fresh server. Other cases start with a jar holding only fonts and a mapping, and
 * with no plugins folder at all.
 */
package com.epages.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epages.plugin.ext.PluginJarFinder;
import com.epages.server.TestServer;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class PluginServiceLoaderTest {

	private static final String MODULE = "package jarplugin;\n"
			+ "public class JarPlugin extends com.epages.plugin.AbstractPlugin {\n"
			+ "  protected void configure() { bindToJaxRs(JarResource.class); bindToDefaultConfig(\"conf/jar.conf\"); }\n"
			+ "}\n";

	/**
	 * Gets the Configuration injected, so its greeting can only come from the jar's default config
	 * bound by JarPlugin.
	 */
	private static final String RESOURCE = "package jarplugin;\n"
			+ "@javax.ws.rs.Path(\"jar\")\n"
			+ "public class JarResource {\n"
			+ "  @javax.inject.Inject org.apache.commons.configuration.Configuration config;\n"
			+ "  @javax.ws.rs.GET public String get() { return config.getString(\"Jar.greeting\"); }\n"
			+ "}\n";

	private static void packPlugin(Path src, Path jar) throws Exception {
		Files.createDirectories(src.resolve("jarplugin"));
		Files.write(src.resolve("jarplugin/JarPlugin.java"), MODULE.getBytes(StandardCharsets.UTF_8));
		Files.write(src.resolve("jarplugin/JarResource.java"), RESOURCE.getBytes(StandardCharsets.UTF_8));
		// Compiles against the test class path; 0 means success, and with no -d option the class
		// files land next to the sources, where the loop below reads them.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				src.resolve("jarplugin/JarPlugin.java").toString(), src.resolve("jarplugin/JarResource.java").toString()));
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()))) {
			for (String name : new String[] { "jarplugin/JarPlugin.class", "jarplugin/JarResource.class" }) {
				out.putNextEntry(new JarEntry(name));
				out.write(Files.readAllBytes(src.resolve(name)));
			}
			// The service file names JarPlugin so the Plugin lookup finds it in the jar.
			out.putNextEntry(new JarEntry("META-INF/services/com.epages.plugin.Plugin"));
			out.write("jarplugin.JarPlugin\n".getBytes(StandardCharsets.UTF_8));
			// Stored at the jar root under the same path that bindToDefaultConfig gets.
			out.putNextEntry(new JarEntry("conf/jar.conf"));
			out.write("Jar.greeting=hello from the jar\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void servesPluginFromJarInPluginsFolder() throws Exception {
		try (TestServer server = new TestServer()) {
			// The jar is packed before start, and its nested folder shows that jars below plugins
			// are found too.
			packPlugin(server.dir.resolve("src"), server.dir.resolve("plugins/sub/jar-plugin.jar"));
			server.start();
			TestServer.Answer answer = server.request("GET", "/jar", null, null, "text/plain");
			assertEquals(200, answer.status);
			assertEquals("hello from the jar", answer.text());
			// The built-in queue resource keeps working next to the plugin.
			assertEquals(200, server.get("/queue").status);
		}
	}

	@Test
	public void startsWithFontsAndFontMappingOnlyInPluginJar() throws Exception {
		try (TestServer server = new TestServer()) {
			Files.createDirectories(server.dir.resolve("plugins"));
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(server.dir.resolve("plugins/fonts.jar").toFile()))) {
				// Only an empty fonts folder and a mapping file at the root; the pdf request must
				// still succeed.
				out.putNextEntry(new JarEntry("fonts/"));
				out.putNextEntry(new JarEntry("PdfFontMapping.conf"));
				out.write("ShopFont=DejaVu Sans\n".getBytes(StandardCharsets.UTF_8));
			}
			server.start();
			byte[] html = "<html><body><p>jar</p></body></html>".getBytes(StandardCharsets.UTF_8);
			assertEquals(200, server.request("POST", "/pdf", "text/html", html, null).status);
		}
	}

	@Test
	public void startsWithClasspathPluginsWithoutPluginsFolder() throws Exception {
		ListAppender<ILoggingEvent> log = TestServer.logOf(PluginJarFinder.class);
		try (TestServer server = new TestServer().start()) {
			// Without the plugins folder the finder logs Cannot open plugin directory, the server
			// still serves queue, and jar is absent.
			assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("Cannot open plugin directory")));
			assertEquals(200, server.get("/queue").status);
			assertEquals(404, server.get("/jar").status);
		}
	}
}

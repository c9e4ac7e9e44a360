/*
 * Resolves the PDF settings from the application configuration, the data and config directories,
 * and the server host and port. At class load it adds the Flying Saucer protocol package to the
 * JVM URL handler list. The constructor finds the font directory and loads the font-mapping file
 * once, so later file changes are not seen. Guice then calls the injected setter, which points the
 * renderer's xr.conf system property at a configuration file. Files are looked up on disk first
 * and then on the classpath.
 */
package com.epages.pdf.internal;

import com.epages.commons.environment.Environment;
import com.epages.configuration.file.EPagesJDirConfiguration;
import com.epages.pdf.PdfConfiguration;
import com.epages.server.config.EPagesJServerConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfConfigurationImpl implements PdfConfiguration {

    /**
     * Looked up under the root directory, then as a classpath resource.
     */
    private static final String FONTS_DIR = "fonts";

    private static final String ORG_XHTMLRENDERER_PROTOCOLS = "org.xhtmlrenderer.protocols";

    private static final String JAVA_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";

    private static final String XR_CONF_SYS_PROPERTY = "xr.conf";

    static {
        // registers the flying saucer URL protocol handlers
        String customHandlers = System.getProperty(JAVA_PROTOCOL_HANDLER_PKGS, "");
        // A substring check keeps repeated runs from appending the package twice.
        if (!customHandlers.contains(ORG_XHTMLRENDERER_PROTOCOLS)) {
            // The property is a pipe-separated package list, so "a.b" becomes
            // "a.b|org.xhtmlrenderer.protocols", while an empty value becomes the package alone.
            if (!customHandlers.isEmpty()) customHandlers += "|";
            customHandlers += ORG_XHTMLRENDERER_PROTOCOLS;
            System.setProperty(JAVA_PROTOCOL_HANDLER_PKGS, customHandlers);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(PdfConfigurationImpl.class);
    private static final String MAP_FONT_FILE = "PdfFontMapping.conf";

    private final Properties fontMapProperties;
    private final File fontsDir;
    private final Configuration config;
    private final EPagesJDirConfiguration epjConfig;
    private final EPagesJServerConfiguration serverConfig;

    @Inject
    public PdfConfigurationImpl(Configuration config, EPagesJDirConfiguration epjConfig, EPagesJServerConfiguration serverConfig) {
        this.config = config;
        this.epjConfig = epjConfig;
        this.serverConfig = serverConfig;
        // The font directory is resolved before the mapping file, and both are read only here.
        this.fontsDir = _getFontsDir();
        this.fontMapProperties = loadFontMapProperties();
    }

    /**
     * Guice calls this after the constructor. It changes JVM-wide system properties, and
     * PdfPlugin's singleton binding makes that happen once.
     */
    @Inject
    public void setFlyingSaucerConfigurationFile() {
        System.setProperty("show-config", "INFO");
        // An xr.conf value that is already set always wins; otherwise epagesj-xhtmlrenderer.conf
        // is searched in the config directory, then on the classpath.
        if (System.getProperty(XR_CONF_SYS_PROPERTY) == null) {
            final File xrconf = getAbsoluteOrFromClasspath(epjConfig.getConfigDir(), "epagesj-xhtmlrenderer.conf");
            if (xrconf != null) {
                // A configured xr.conf key overrides the found path, but it is only consulted when
                // the file itself was found.
                String xrConfValue = config.getString(XR_CONF_SYS_PROPERTY, xrconf.getAbsolutePath());
                System.setProperty(XR_CONF_SYS_PROPERTY, xrConfValue);
            } else {
                log.warn("cannot find epagesj-xhtmlrenderer.conf, set explicitly system property -D" + XR_CONF_SYS_PROPERTY + " = </abs/filepath>");
            }
        }

        log.debug("{} = {}", XR_CONF_SYS_PROPERTY, System.getProperty(XR_CONF_SYS_PROPERTY));
    }

    @Override
    @Nullable
    public String getFontsDirAbsolutePath() {
        // Null when no font directory exists, and ITextRendererProvider then skips adding a
        // directory.
        return fontsDir != null ? fontsDir.getAbsolutePath() : null;
    }

    @Nullable
    private File _getFontsDir() {
        final File f = getAbsoluteOrFromClasspath(epjConfig.getRootDir(), FONTS_DIR);
        if (f == null) {
            log.info("cannot find font directory {}", FONTS_DIR);
            return null;
        }
        log.info("using fonts directory {}", f.getAbsolutePath());
        return f;
    }

    @Nullable
    private static File getAbsoluteOrFromClasspath(String parentDir, String relativePath) {
        final File f = new File(parentDir, relativePath);
        if (f.exists()) {
            return f;
        }

        // incase we can't find the file as relative path, we check the resources folder via classloader.
        final URL resource = Thread.currentThread().getContextClassLoader().getResource(relativePath);
        if (resource == null) {
            return null;
        }
        return getFileFromResource(resource);
    }

    private static File getFileFromResource(URL resource) {
        try {
            // File(URI) accepts only file URIs, so a resource inside a jar throws
            // IllegalArgumentException here and yields null.
            return new File(resource.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            log.error("cannot create file from URL {}", resource, e);
            return null;
        }
    }

    /**
     * Always returns a Properties object, empty when the file is missing, so callers never get
     * null.
     */
    private Properties loadFontMapProperties() {
        // load font file mapping properties
        Properties fontMapProperties = new Properties();
        final File file = getAbsoluteOrFromClasspath(epjConfig.getConfigDir(), MAP_FONT_FILE);
        if (file != null) loadPropertiesFile(fontMapProperties, file);
        else log.warn("cannot find file {}", MAP_FONT_FILE);
        return fontMapProperties;
    }

    private static void loadPropertiesFile(Properties fontMapProperties, File file) {
        log.info("loading properties file {}", file);
        try (Reader fontMapConfReader = new FileReader(file)) {
            fontMapProperties.load(fontMapConfReader);
        } catch (IOException e) {
            // A read error is logged and not rethrown; any entries already loaded are kept.
            log.error("property file specification error in file {}.", file, e);
        }
    }

    @Override
    public Properties getFontMapProperties() {
        return this.fontMapProperties;
    }

    @Override
    public boolean isFontPropertiesAvailable() {
        // False when the mapping file was missing or had no entries.
        return !this.fontMapProperties.isEmpty();
    }

    @Override
    public String getBaseURL() {
        return getWebRootURI().toString() + "/";
    }

    @Override
    @Nullable
    public Path getPdfBasePath() {
        // EPAGES_SHARED is the merge base directory; when it is unset, null makes
        // PdfFilePathValidator reject every merge.
        String sharedDir = config.getString(Environment.EPAGES_SHARED.toString());
        return sharedDir != null ? Paths.get(sharedDir) : null;
    }

    @Override
    public URI getWebRootURI() {
        return URI.create("http://" + ("0.0.0.0".equals(serverConfig.getHost()) ? "localhost" : serverConfig.getHost()) + ":" + serverConfig.getPort() + "/" + getWebRoot());
    }

    @Override
    public String getWebRoot() {
        // Used both as the context path of the handler registered in PdfConverterImpl and in the
        // base URL, so those two stay in step.
        return "WebRoot";
    }

    @Override
    public String getWebRootResourceBase() {
        // Defaults to "./shared", which PdfConverterImpl turns into the resource base "/./shared".
        return config.getString(Environment.EPAGES_WEBROOT.toString(), "./shared");
    }
}

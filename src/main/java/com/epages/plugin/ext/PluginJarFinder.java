/*
 * Locates jar files beneath the plugin folder and returns them as URLs. find walks the folder
 * recursively through findInDirectory, collecting every file whose name ends in .jar at any depth,
 * and logs an I/O failure instead of throwing it.
 */
package com.epages.plugin.ext;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility class to find jars in the plugin folder.
 *
 * Very basic functionality for finding plugins in the default folder {@code plugins}.
 * You may reconfigure this folder by using the system property {@link PluginProperties#PLUGIN_FOLDER_PROPERTY}.
 *
 */
public final class PluginJarFinder {

    private static final Logger log = LoggerFactory.getLogger(PluginJarFinder.class);


    private static final String DEFAULT_FOLDER_NAME = "plugins";

    /**
     * Resolved once per instance, so later changes to the property do not affect it; a relative
     * value resolves against the working directory.
     */
    private final Path path = Paths.get(System.getProperty(PluginProperties.PLUGIN_FOLDER_PROPERTY, DEFAULT_FOLDER_NAME));


    private static List<URL> findInDirectory(Path dir) throws IOException {
        log.debug("searching plugins in {}", dir);
        List<URL> paths = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir);) {
            for (Path file : files) {
                if (file.toFile().isDirectory()) {
                    paths.addAll(findInDirectory(file));
                } else if (file.getFileName().toString().toLowerCase().endsWith(".jar")) {
                    // The name is lowercased first, so LIB.JAR matches as well as lib.jar.
                    log.info("Found {} in plugin folder {}", file.getFileName(), dir.toAbsolutePath().toString());
                    paths.add(file.toUri().toURL());
                }
            }
        }
        return paths;
    }

    public URL[] find() {
        try {
            return findInDirectory(path).toArray(new URL[0]);
        } catch (IOException e) {
            log.error("Cannot open plugin directory {}", path, e);
            // Any IOException in the walk, such as a missing folder, discards jars already found,
            // since it escapes every nested call.
            return new URL[0];
        }
    }

}

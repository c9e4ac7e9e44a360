package com.epages.plugin.ext;

/**
 * Holds the system property names read by PluginJarFinder.
 */
public class PluginProperties {

    /**
     * Used system property for plugin folder, which can be either an absolute path or a relative one.
     */
    public static final String PLUGIN_FOLDER_PROPERTY = "com.epages.plugin.folder";

}

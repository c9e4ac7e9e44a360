package com.epages.plugin;

import com.epages.plugin.ext.PluginJarFinder;
import com.google.inject.Module;

import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the {@link Plugin} and {@link BasicPlugin} modules from the class path and from the jars in the plugin folder.
 **/
public final class PluginServiceLoader {

    private PluginServiceLoader() {
    }

    /**
     * Returns the plugin modules; their classes and resources are then seen through the thread's context class loader.
     */
    public static List<Module> getModules() {
        // The parent loader is asked first, so a class on the application class path wins over one
        // in a plugin jar.
        ClassLoader cl = new URLClassLoader(new PluginJarFinder().find(), PluginServiceLoader.class.getClassLoader());
        // Set before loading the modules so lookups through the context loader can see the plugin
        // jars. It stays set afterwards.
        Thread.currentThread().setContextClassLoader(cl);
        List<Module> modules = new LinkedList<>();
        modules.addAll(PluginSelector.getModules(Plugin.class, cl));
        modules.addAll(PluginSelector.getModules(BasicPlugin.class, cl));
        return modules;
    }
}

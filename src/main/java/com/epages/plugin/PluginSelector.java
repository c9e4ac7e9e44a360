/*
 * Collects the Guice modules registered as service providers for a given plugin type, through
 * either a supplied class loader or the default one, and returns them in the order the
 * ServiceLoader yields them.
 */
package com.epages.plugin;

import com.google.inject.Module;

import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal helper class, which selects implementations of a given plugin {@link Class} from a given {@link ClassLoader}.
 **/
final class PluginSelector {

    private static final Logger log = LoggerFactory.getLogger(PluginServiceLoader.class);

    public static List<Module> getModules(Class<? extends Module> pluginClass, ClassLoader cl) {
        ServiceLoader<? extends Module> plugins = ServiceLoader.load(pluginClass, cl);
        return load(plugins);
    }

    public static List<Module> getModules(Class<? extends Module> pluginClass) {
        // Without a class loader argument, ServiceLoader uses the current thread's context class
        // loader.
        ServiceLoader<? extends Module> plugins = ServiceLoader.load(pluginClass);
        return load(plugins);
    }

    private static List<Module> load(ServiceLoader<? extends Module> plugins) {
        LinkedList<Module> modules = new LinkedList<>();
        // Iterating instantiates each provider; one that cannot be created throws
        // ServiceConfigurationError out of this method.
        for (Module plugin : plugins) {
            modules.add(plugin);
        }
        log.info("loading plugins {}", plugins);
        return modules;
    }


}

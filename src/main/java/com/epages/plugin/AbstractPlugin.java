/*
 * Helpers for plugin modules: each call adds one entry to a Guice multibinder, so the resources
 * and default configurations of all plugins end up in shared sets.
 */
package com.epages.plugin;

import com.epages.configuration.EPJConfigProvider;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.apache.commons.configuration.Configuration;

/**
 * Base of the plugin modules: binds the JAX-RS resources and the default configuration of a plugin.
 **/
public abstract class AbstractPlugin extends AbstractModule implements Plugin {

    protected void bindToJaxRs(Class<?> resource) {
        // The set is keyed by Class<?> and the name resource; classes bound by several modules are
        // merged into one set.
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {
        }, Names.named("resource")).addBinding().toInstance(resource);
    }

    protected void bindToDefaultConfig(final String path) {
        // The configuration is built only when the provider is asked for it, from the path given
        // here.
        Multibinder.newSetBinder(binder(), Configuration.class, Names.named("default")).addBinding().toProvider(new EPJConfigProvider() {
            @Override
            public Configuration get() {
                return getConfigURI(path);
            }
        });
    }
}

/*
 * Guice module that registers the two REST resource classes, wraps PdfResource's LoggingCtx
 * methods with an interceptor, and binds the configuration, converter, merger and validator as
 * singletons. The renderer stays unscoped, so each conversion gets a new one.
 */
package com.epages.pdf.internal;

import com.epages.pdf.PdfConfiguration;
import com.epages.pdf.PdfConverter;
import com.epages.pdf.PdfMerger;
import com.epages.pdf.PdfResource;
import com.epages.pdf.PdfResourcePre6154;
import com.epages.plugin.Plugin;
import com.epages.ws.rs.log.LoggingCtx;
import com.epages.ws.rs.log.LoggingCtxInterceptor;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.xhtmlrenderer.pdf.ITextRenderer;

public final class PdfPlugin extends AbstractModule implements Plugin {

    @Override
    protected void configure() {
        // The set is named "resource"; both resource classes are added to it.
        Multibinder<Class<?>> resourceBinder = Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {
        }, Names.named("resource"));
        resourceBinder.addBinding().toInstance(PdfResource.class);
        resourceBinder.addBinding().toInstance(PdfResourcePre6154.class);

        // Only PdfResource is matched. PdfResourcePre6154 calls go through the injected
        // PdfResource, so they are intercepted there.
        bindInterceptor(Matchers.only(PdfResource.class), Matchers.annotatedWith(LoggingCtx.class), new LoggingCtxInterceptor());

        // Singleton scope runs the configuration's system-property setup and the converter's
        // handler registration once.
        bind(PdfConfiguration.class).to(PdfConfigurationImpl.class).in(Scopes.SINGLETON);
        bind(PdfConverter.class).to(PdfConverterImpl.class).in(Scopes.SINGLETON);
        bind(PdfMerger.class).to(PdfMergerImpl.class).in(Scopes.SINGLETON);

        bind(PdfFilePathValidator.class).in(Scopes.SINGLETON);

        // No scope, so each provider get builds a new renderer with its own font resolver.
        bind(ITextRenderer.class).toProvider(ITextRendererProvider.class);

    }
}

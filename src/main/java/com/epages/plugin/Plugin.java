package com.epages.plugin;

import com.google.inject.Module;

/**
 * Marker interface for plugin extension points.
 **/
public interface Plugin extends Module {
}

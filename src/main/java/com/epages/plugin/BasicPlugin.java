package com.epages.plugin;

import com.google.inject.Module;

/**
 * Marker interface for basic plugin modules.
 **/
public interface BasicPlugin extends Module {

}

/*
 * Follows another Jetty life cycle as its listener: it starts when that one starts and stops when
 * that one stops.
 */
package com.epages.commons.lifecycle;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * A life cycle that starts and stops with the life cycle it listens to.
 */
public abstract class EPJLifeCycle extends AbstractLifeCycle implements LifeCycle.Listener {

	@Override
	public void lifeCycleStarting(LifeCycle event) {
		try {
			start();
		} catch (Exception e) {
			// Listener methods cannot throw checked exceptions, so a failing start or stop is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void lifeCycleStarted(LifeCycle event) {
	}

	@Override
	public void lifeCycleFailure(LifeCycle event, Throwable cause) {
	}

	@Override
	public void lifeCycleStopping(LifeCycle event) {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void lifeCycleStopped(LifeCycle event) {
	}
}

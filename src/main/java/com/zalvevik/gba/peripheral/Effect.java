package com.zalvevik.gba.peripheral;

/**
 * A console add-on emulated from a device feature while a game that uses it runs.
 */
public interface Effect {
	/**
	 * Stops the effect and releases what it attached to.
	 */
	void detach();
}

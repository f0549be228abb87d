/*
 * Adds a settable sensitivity level to a detachable effect.
 */
package com.zalvevik.gba.peripheral;

/**
 * An effect driven by a sensor whose sensitivity can be set.
 */
public interface SensitivityEffect extends Effect {
	void setSensitivity(int sensitivity);
}

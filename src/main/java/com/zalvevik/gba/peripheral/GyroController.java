/*
 * Maps key bits to a console gyro value while it is registered as the emulator's key listener. Bit
 * 0x20 gives a negative value and 0x10 a positive one, and 0x02 raises the magnitude from 50 to
 * 200.
 */
package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorThread;

public final class GyroController implements Effect, EmulatorThread.KeyListener {
	private final EmulatorThread emulator;
	private final Console console;

	public GyroController(EmulatorThread emulator) {
		this.emulator = emulator;
		this.emulator.setKeyListener(this);
		this.console = emulator.getConsole();
	}

	@Override
	public void detach() {
		emulator.setKeyListener(null);
	}

	@Override
	public void onKeysChanged(int keys, int oldKeys) {
		// Only react when one of the bits 0x02, 0x10 or 0x20 changed
		if (((oldKeys ^ keys) & 0x32) != 0) {
			boolean fast = (keys & 0x02) != 0;
			int value;
			// 0x20 wins when both direction bits are set; keys 0x32 give -200.
			if ((keys & 0x20) != 0) {
				value = fast ? -200 : -50;
			} else if ((keys & 0x10) != 0) {
				value = fast ? 200 : 50;
			} else {
				value = 0;
			}
			console.setGyroValue(value);
		}
	}
}

/*
 * Keeps a solar level from 0 to 10, stepped by key input, and sends the matching
 * SolarSensor.SOLAR_LEVELS value to the console. The console is written only when the level
 * changes, not at construction.
 */
package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorThread;

public final class SolarLevelController implements Effect,
		EmulatorThread.KeyListener {

	private final EmulatorThread emulator;
	private final Console console;
	private int solarLevel;

	public SolarLevelController(EmulatorThread emulator) {
		this.emulator = emulator;
		this.emulator.setKeyListener(this);
		this.console = emulator.getConsole();
	}

	public void setSolarLevel(int newValue) {
		// Clamping keeps the level a valid index into the 11-entry SOLAR_LEVELS; setSolarLevel(12)
		// stores 10 and sends 80.
		if (newValue < 0) {
			newValue = 0;
		}

		if (newValue > 10) {
			newValue = 10;
		}

		if (solarLevel != newValue) {
			solarLevel = newValue;
			console.setSolarValue(SolarSensor.SOLAR_LEVELS[solarLevel]);
		}
	}

	@Override
	public void detach() {
		emulator.setKeyListener(null);
	}

	@Override
	public void onKeysChanged(int keys, int oldKeys) {
		// Newly pressed 0x10/0x20 bits step the level while 0x200 is held
		int pressed = (oldKeys ^ keys) & keys & 0x30;
		if (pressed != 0 && (keys & 0x200) != 0) {
			int newLevel = solarLevel;
			if ((pressed & 0x20) != 0) {
				--newLevel;
			} else {
				++newLevel;
			}
			setSolarLevel(newLevel);
		}
	}
}

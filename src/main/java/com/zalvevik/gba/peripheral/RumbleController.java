/*
 * Once per emulated frame, passes the console's rumble pattern to the vibrator. Construction
 * registers the frame listener and enables console rumble, and detach undoes both.
 */
package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorThread;

public final class RumbleController implements Effect, EmulatorThread.FrameListener {
	private final Vibrator vibrator;
	private final Console console;
	private final EmulatorThread emulator;
	private final long[] rumblePattern;

	public RumbleController(Vibrator vibrator, EmulatorThread emulator) {
		this.vibrator = vibrator;
		this.emulator = emulator;
		this.emulator.setFrameListener(this);
		this.console = emulator.getConsole();
		this.rumblePattern = new long[32];
		console.enableRumble(true);
	}

	@Override
	public void detach() {
		emulator.setFrameListener(null);
		console.enableRumble(false);
	}

	@Override
	public void onFrame() {
		if (console.getRumblePattern(rumblePattern)) {
			// A repeat index of -1 plays the pattern once; vibrate runs only when getRumblePattern
			// returns true.
			vibrator.vibrate(rumblePattern, -1);
		}
	}
}

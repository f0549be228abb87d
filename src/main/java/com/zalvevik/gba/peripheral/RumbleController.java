package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorThread;

public final class RumbleController implements Effect, EmulatorThread.FrameListener {
	private final Vibrator vibrator;
	private final Console console;
	private final EmulatorThread input;
	private final long[] rumblePattern;

	public RumbleController(Vibrator vibrator, EmulatorThread input) {
		this.vibrator = vibrator;
		this.input = input;
		this.input.setFrameListener(this);
		this.console = input.getConsole();
		this.rumblePattern = new long[32];
		console.enableRumble(true);
	}

	@Override
	public void detach() {
		input.setFrameListener((EmulatorThread.FrameListener) null);
		console.enableRumble(false);
	}

	@Override
	public void onFrame() {
		if (console.getRumblePattern(rumblePattern)) {
			vibrator.vibrate(rumblePattern, -1);
		}
	}
}

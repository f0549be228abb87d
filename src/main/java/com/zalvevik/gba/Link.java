/*
 * Holds the single process-wide list of open consoles and bridges to the native "gba" library,
 * which backs each console with an integer handle. Consoles are opened natively and wrapped;
 * removing or closing them calls loadCheats on each one before the native close.
 */
package com.zalvevik.gba;

import java.util.ArrayList;
import java.util.List;

public final class Link
{
	private final ArrayList<Console> consoles;
	public Console currentConsole;

	public List<Console> getConsoles()
	{
		return consoles;
	}

	public int currentIndex()
	{
		// Returns -1 when currentConsole is null or not in the list.
		return consoles.indexOf(currentConsole);
	}

	Console addConsole(String romHash)
	{
		Console console = openConsole(romHash, -1);
		if (console != null) {
			consoles.add(console);
		}
		return console;
	}

	public Console openConsole(String romHash, int offset)
	{
		// A zero handle means the native open failed, and null is returned; addConsole passes -1
		// as the link offset.
		int nativeConsole = nativeOpenConsole(romHash, offset);
		if (nativeConsole == 0) {
			return null;
		}
		return new Console(nativeConsole, this);
	}

	public void removeConsole(Console console)
	{
		consoles.remove(console);
		console.loadCheats();
		nativeCloseConsole(console);
	}

	public void closeAll()
	{
		for (Console console : consoles) {
			console.loadCheats();
			nativeCloseConsole(console);
		}
		consoles.clear();
	}

	public static Link getInstance()
	{
		// Created on first call and reused afterwards.
		if (instance == null) {
			instance = new Link();
		}
		return instance;
	}

	private static Link instance;

	private Link()
	{
		consoles = new ArrayList<Console>(4);
	}

	static {
		// Loads the native library when the class initializes, before any native method can run.
		System.loadLibrary("gba");
	}

	private native int nativeOpenConsole(String romHash, int linkOffset);

	private native void nativeCloseConsole(Console console);

	public native boolean loadBios(String path);

	public native String loadRom(String path, boolean autoIPS);

	public native void runFrame(boolean skipDraw);

	public native void unloadRom(String romHash);

	public static native int patchRom(String outPath, String romPath);
}

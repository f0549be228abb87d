/*
 * Java side of one native emulator instance, referred to by the int handle nativeConsole and
 * driven through native calls for options, state, input, audio and cheats. setRomFile must come
 * first: it sets the ROM file, takes the base name, creates the cheat manager and loads the
 * battery save. loadConfig reads per-ROM options from an INI asset. copy makes another console
 * with the same ROM through the link, which also tracks every console in a list. That list is what
 * lets consoles on the same ROM choose different save slots and so keep their saves apart.
 */
package com.zalvevik.gba;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public final class Console {

  /**
   * Filled by loadConfig from the ROM's "addon" entry, which is split on "+".
   */
  public final HashSet<String> addons = new HashSet<String>();
  /**
   * Index of the save file this console uses, chosen by findFreeSaveSlot so it differs from other
   * consoles on the same ROM.
   */
  private int saveSlot;

  private File romFile;
  private String romName;
  private CheatManager cheats;

  private int nativeConsole;
  private final Link link;

  static {
    // Runs once, when the class is loaded and before any instance exists.
    nativeInitIds();
  }

  Console(int nativeConsole, Link link) {
    this.nativeConsole = nativeConsole;
    this.link = link;
  }

  /**
   * Does nothing until setRomFile or copy has given this console a cheat manager.
   */
  void loadCheats() {
    if (cheats != null) {
      cheats.reloadConsole(this);
    }
  }

  private native static void nativeInitIds();

  public native byte[] getRomCode();
  public native String getRomHash();

  /**
   * Every option is passed to native code as a string, so booleans become "true" or "false".
   */
  public void setBoolOption(String key, boolean value) {
    setOption(key, value ? "true" : "false");
  }

  public void setIntOption(String key, int value) {
    setOption(key, Integer.toString(value));
  }

  public native void setOption(String key, String value);

  public native void loadBattery(String filename, String updatesDir);
  public native int saveState(String filename);
  public native byte[] saveStateToMemory();
  public native int loadState(String filename);
  public native int loadStateFromMemory(byte[] state);
  public native void saveBattery();
  public native void reset(boolean softReset);

  public native void setScreenBuffer(Buffer bb);
  public native void setKeys(int state);
  public native int getAudioSamples(short[] buffer, int rate);
  public native void enableSound(boolean enable);
  public native void enableRumble(boolean enable);
  public native boolean getRumblePattern(long[] buffer);
  public native void setGyroValue(int value);
  public native void setSolarValue(int value);

  public native int addCheat(String type, String code, boolean enable);
  public native void enableCheat(int index, boolean enable);
  public native void clearCheats();

  public static native void setGameSaveListener(GameSaveListener listener);

  public void setRomFile(File file) {
    romFile = file;
    romName = romFile.getName();

    // Only the last extension is removed, and a name with no dot is kept whole: "game.gba" gives
    // "game" and "a.b.gba" gives "a.b".
    int dotIndex = romName.lastIndexOf('.');
    if (dotIndex >= 0) {
      romName = romName.substring(0, dotIndex);
    }

    cheats = new CheatManager(romName);
    loadSaveFile();
  }

  public Console copy() {
    Console console = link.addConsole(getRomHash());
    console.romFile = romFile;
    console.romName = romName;
    // The same CheatManager object is shared with the copy, not duplicated.
    console.cheats = cheats;
    // romFile is set before loading so findFreeSaveSlot can match this console against the others
    // on the same ROM.
    console.loadSaveFile();
    return console;
  }

  public File getRomFile() {
    return romFile;
  }

  public String getRomName() {
    return romName;
  }

  public CheatManager getCheats() {
    return cheats;
  }

  @Override
  public String toString() {
    return romFile.getName();
  }

  public void loadConfig(AssetManager assets) {
    Properties config = null;

    try {
      InputStream is = assets.open("rom_config.ini");
      // The INI section is chosen by the ROM's code as read from native code, not by the file
      // name.
      config = IniReader.loadSection(is, new String(getRomCode()));
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A failed read, or a null section from IniReader, leaves all options unchanged.
    if (config == null) return;

    // "addon" is removed before the loop, so it is not passed on to setOption as an emulator
    // option.
    String addonNames = (String) config.remove("addon");
    if (addonNames != null) {
      for (String addon : addonNames.split("\\+")) {
        addons.add(addon);
      }
    }

    Enumeration<?> properties = config.propertyNames();

    while (properties.hasMoreElements()) {
      String key = (String) properties.nextElement();
      String value = config.getProperty(key);
      setOption(key, value);
    }
  }

  /**
   * Slot 0 uses "name.sav" and slot n uses "name.sav" plus n+1, so slot 1 gives "name.sav2".
   */
  private void loadSaveFile() {
    String fileName = romName + ".sav";
    saveSlot = findFreeSaveSlot();
    if (saveSlot > 0) {
      fileName += (saveSlot + 1);
    }
    File saveFile = new File(romFile.getParentFile(), fileName);
    loadBattery(saveFile.getAbsolutePath(), AppDirs.getSaveDir().getAbsolutePath());
  }

  private int findFreeSaveSlot() {
    int usedSlotMask = 0;
    for (int i = 0; i < link.getConsoles().size(); i++) {
      Console c = link.getConsoles().get(i);
      // Two consoles count as sharing a ROM when they hold the same File or paths that compare
      // equal.
      if (c != this && (c.romFile == romFile || c.romFile.compareTo(romFile) == 0)) {
        usedSlotMask |= 1 << c.saveSlot;
      }
    }

    // Gives the lowest slot from 0 to 3 whose bit is clear; when slots 0 and 1 are taken, the mask
    // is 0b11 and slot 2 is returned. When all four are taken, the loop ends at 4.
    int slot = 0;
    for (; slot < 4; slot++) {
      if (((usedSlotMask >> slot) & 1) == 0) {
        break;
      }
    }
    return slot;
  }

  public interface GameSaveListener {
    void onGameSaved(boolean willBeSavedToBattery);
  }
}

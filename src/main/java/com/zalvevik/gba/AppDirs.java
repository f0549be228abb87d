package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * Path definitions for various app storage areas.
 */
public class AppDirs {

    /**
     * Every directory below lives under this one root on external storage.
     */
    private static File rootDir = new File(Environment.getExternalStorageDirectory(), "MyBoy");

    /**
     * Returns the directory for game save files.
     * 
     * @return the /sdcard/MyBoy/save directory
     */
    public static File getSaveDir() {
        return ensureDir("save");
    }
    
    /**
     * Returns the directory for cheat file.
     *
     * @return the /sdcard/MyBoy/cheat directory
     */
    public static File getCheatDir() {
        return ensureDir("cheat");
    }

    /**
     * Returns the directory for screenshots.
     *
     * @return the /sdcard/MyBoy/screenshot directory
     */
    public static File getScreenshotDir() {
        return ensureDir("screenshot");
    }

    /**
     * Returns the directory for layout configurations.
     *
     * @return the /sdcard/MyBoy/config/layout directory
     */
    public static File getLayoutDir() {
        return ensureDir("config/layout");
        }

    /**
     * Returns the directory for keymap configurations.
     *
     * @return the /sdcard/MyBoy/config/keymap directory
     */
    public static File getKeymapDir() {
        return ensureDir("config/keymap");
    }

    /**
     * Ensures the existence of a subdir under the root.
     *
     * @param path the dir to check and possibly create
     * @return the specified directory
     */
    private static File ensureDir(String path) {
        File dir = new File(rootDir, path);
        if (!dir.exists()) {
            // The mkdirs result is not checked, so the returned directory may still not exist.
            dir.mkdirs();
        }
        return dir;
    }
}

package com.zalvevik.gba;

import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Helper class to manage cheat files and attached consoles.
 */
public final class CheatManager {

    /**
     * Represents a cheat.
     */
    public static final class Cheat {
        /**
         * Whether the cheat is enabled.
         */
        boolean enabled;

        /**
         * The cheat type string.
         */
        String type;

        /**
         * The cheat name or description.
         */
        String name;

        /**
         * The cheat codes.
         */
        String[] codes;

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            if (name != null && name.length() > 0) {
                return name;
            }
            // An entry with no name shows its first code, with " ..." added when there are more;
            // codes is assumed to hold at least one entry, which readCheatFile guarantees by
            // dropping code-less cheats.
            String s = codes[0];
            if (codes.length > 1) {
                s += " ...";
            }
            return s;
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object o) {
            // Equality covers type and codes only, not name or enabled, so updateCheat can tell
            // whether the consoles need reloading; any other object type throws
            // ClassCastException.
            Cheat other = (Cheat) o;
            if (!type.equals(other.type)) {
                return false;
            }
            if (codes.length != other.codes.length) {
                return false;
            }
            for (int i = 0; i < codes.length; i++) {
                if (!codes[i].equals(other.codes[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    // the path to the XML cheat file
    private final File file;
    // the list of connected consoles
    private final ArrayList<Console> consoles = new ArrayList<Console>();

    // the cached list of cheats in this file
    private List<Cheat> cachedCheats;

    /**
     * Creates a manager for the given ROM.
     *
     * @param romName the ROM name (without path or extension)
     */
    public CheatManager(String romName) {
        // The file is only named here; nothing is read until getCheats is first called.
        file = new File(AppDirs.getCheatDir(), romName + ".cht");
    }

    /**
     * Adds a new console to this manager.
     *
     * @param console the console instance to add
     */
    public void attachConsole(Console console) {
        consoles.add(console);
        // A new console gets the full current list at once, so its code indices line up with
        // codeOffset.
        reloadConsole(console);
    }

    /**
     * Removes a console from this manager.
     *
     * @param console the console instance to remove
     */
    public void detachConsole(Console console) {
        // Codes are cleared before removal so the console keeps no cheats after it leaves this
        // manager.
        console.clearCheats();
        consoles.remove(console);
    }

    /**
     * Removes all attached consoles.
     */
    public void detachAllConsoles() {
        for (Console console : consoles) {
            console.clearCheats();
        }
        consoles.clear();
    }

    /**
     * Returns whether any consoles are attached.
     */
    public boolean hasConsoles() {
        return consoles.size() > 0;
    }

    /**
     * Returns the list of cheat entries.
     */
    public List<Cheat> getCheats() {
        if (cachedCheats == null) {
            // Read lazily once; later edits go to this cached list and reach disk only through
            // save.
            cachedCheats = readCheatFile(file);
        }
        return cachedCheats;
    }

    /**
     * Saves the list of cheat entries to the file.
     */
    public void save() {
        // Requires getCheats to have run first; an empty list deletes the file instead of writing
        // it.
        writeCheatFile(file, cachedCheats);
    }

    /**
     * Adds a new cheat entry. Settings, codes and type are used from the
     * given cheat object.
     */
    public int addCheat(Cheat cheat) {
        // Requires the cache to be loaded. Appending keeps console code indices valid, so consoles
        // only need the new codes added at the end rather than a reload.
        cachedCheats.add(cheat);
        int result = 0;
        for (Console console : consoles) {
            // Return codes from every console and code are OR-ed together, so any nonzero bit from
            // any console shows up in the result.
            result |= applyCheat(console, cheat);
        }
        return result;
    }

    /**
     * Removes the cheat entry at the given index.
     */
    public void removeCheat(int index) {
        // Removing an entry shifts the code indices of every later entry, so each console is
        // rebuilt from scratch.
        cachedCheats.remove(index);
        for (Console console : consoles) {
            reloadConsole(console);
        }
    }

    /**
     * Turns a cheat entry on or off.
     */
    public void setCheatEnabled(int index, boolean enabled) {
        Cheat cheat = cachedCheats.get(index);
        if (cheat.enabled != enabled) {
            cheat.enabled = enabled;
            for (Console console : consoles) {
                // Only the enable flags change, so the codes are toggled in place at their table
                // offset instead of reloading.
                enableCheatCodes(console, index, cheat);
            }
        }
    }

    /**
     * Updates all data for the cheat that is not state of the checked box.
     */
    public void updateCheat(int index, Cheat cheat) {
        Cheat old = cachedCheats.get(index);
        // The name never reaches the consoles, so it is copied without triggering a reload.
        old.name = cheat.name;
        if (!old.equals(cheat)) {
            old.type = cheat.type;
            // A type or code change can alter the code count and shift later offsets, hence the
            // full reload.
            old.codes = cheat.codes;
            for (Console console : consoles) {
                reloadConsole(console);
            }
        }
    }

    /**
     * Returns the code table offset for the given entry index.
     */
    private int codeOffset(int index) {
        // Sum of code counts before the entry; for entries with 2, 1 and 3 codes, index 2 starts
        // at offset 3.
        int offset = 0;
        for (int j = 0; j < index; j++) {
            offset += cachedCheats.get(j).codes.length;
        }
        return offset;
    }

    /**
     * Adds the set of codes corresponding to the given cheat.
     *
     * @param console the console to update
     * @param cheat the cheat to apply
     * @return the return code from {@link Console#addCheat}
     */
    private int applyCheat(Console console, Cheat cheat) {
        int result = 0;
        for (int j = 0; j < cheat.codes.length; j++) {
            // Codes are added in list order, which is the layout codeOffset relies on.
            result |= console.addCheat(cheat.type, cheat.codes[j], cheat.enabled);
        }
        return result;
    }

    /**
     * Enables all codes corresponding to the given cheat.
     */
    private void enableCheatCodes(Console console, int index, Cheat cheat) {
        int offset = codeOffset(index);
        for (int i = 0; i < cheat.codes.length; i++) {
            console.enableCheat(offset + i, cheat.enabled);
        }
    }

    /**
     * Updates the specified console with the current list of cheat codes.
     */
    void reloadConsole(Console console) {
        // Clearing first keeps the console table matching the cached list exactly, with no stale
        // entries.
        console.clearCheats();
        List<Cheat> cheats = getCheats();
        for (int i = 0; i < cheats.size(); i++) {
            applyCheat(console, cheats.get(i));
        }
    }

    /**
     * Writes a list of cheats to the selected file. The list of cheats is taken from
     * the List of {@link com.zalvevik.gba.CheatManager.Cheat} objects. If there are no
     * cheats, this method deletes the selected file. If this method fail, an exception
     * is printed to {@link System#err}.
     *
     * @param file the file to write
     * @param cheats a List of {@link com.zalvevik.gba.CheatManager.Cheat} objects
     */
    private static void writeCheatFile(File file, List<Cheat> cheats) {
        if (cheats.size() == 0) {
            // With no cheats there is nothing to keep, so any earlier file is removed.
            file.delete();
            return;
        }
        // write the cheats in XML format
        BufferedOutputStream outStream = null;
        try {
            outStream = new BufferedOutputStream(new FileOutputStream(file));
            XmlSerializer serializer = Xml.newSerializer();
            try {
                // Indenting is only cosmetic, so a serializer that rejects the feature still
                // writes the file.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException e) {
                // ignore the exception
            }
            serializer.setOutput(outStream, "UTF-8");
            serializer.startDocument(null, null);
            serializer.startTag(null, "cheats");

            for (Cheat cheat : cheats) {
                serializer.startTag(null, "cheat");
                serializer.attribute(null, "type", cheat.type);
                if (cheat.name != null && cheat.name.length() > 0) {
                    // Empty names and the default enabled state are left out; readCheatFile maps a
                    // missing name to an empty string and a missing enabled attribute to true.
                    serializer.attribute(null, "name", cheat.name);
                }
                if (!cheat.enabled) {
                    serializer.attribute(null, "enabled", "false");
                }
                for (String code : cheat.codes) {
                    serializer.startTag(null, "code").text(code).endTag(null, "code");
                }
                serializer.endTag(null, "cheat");
            }

            serializer.endTag(null, "cheats");
            serializer.endDocument();
        } catch (Exception e) {
            // Failures are printed, not thrown, so callers get no signal and a partly written file
            // may remain.
            e.printStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a List of {@link com.zalvevik.gba.CheatManager.Cheat} objects from the selected file.
     *
     * @param file the file to read
     * @return a List of cheats
     */
    private static List<Cheat> readCheatFile(File file) {
        List<Cheat> cheats = new ArrayList<Cheat>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName("cheat");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element cheatElement = (Element) nodeList.item(i);
                Cheat cheat = new Cheat();
                // Only the literal "false" disables a cheat; a missing or other value leaves it
                // enabled.
                cheat.enabled = !"false".equals(cheatElement.getAttribute("enabled"));
                cheat.type = cheatElement.getAttribute("type");
                cheat.name = cheatElement.getAttribute("name");
                NodeList codeElements = cheatElement.getElementsByTagName("code");
                // Cheats without a code element are dropped entirely, so every loaded cheat has
                // at least one code.
                if (codeElements.getLength() > 0) {
                    cheat.codes = new String[codeElements.getLength()];
                    for (int j = 0; j < cheat.codes.length; j++) {
                        // An empty code element reads as an empty code.
                        cheat.codes[j] = codeElements.item(j).getTextContent();
                    }
                    cheats.add(cheat);
                }
            }
        } catch (FileNotFoundException e) {
            // ignore missing file
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cheats;
    }
}

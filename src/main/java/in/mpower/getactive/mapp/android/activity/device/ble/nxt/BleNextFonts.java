/*
 * Holds a lookup table from single-character strings to glyph byte arrays, filled once when the
 * class loads. A caller finds a character's glyph by its string form; a character with no entry
 * gets null from get.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.nxt;

import java.util.LinkedHashMap;
import java.util.Map;

// Glyph data for the device display, keyed by character.
public class BleNextFonts {

    /**
     * Double-brace initialisation builds an anonymous LinkedHashMap subclass whose instance
     * initialiser runs every put in order, so iteration follows this listing; a put on a key
     * already present replaces its value but keeps the key's first position.
     */
    public static final Map<String, byte[]> NEXT_FONTS = new LinkedHashMap<String, byte[]>() {{
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            put("", new byte[]{});
            // Digits go in ascending order, so iteration reaches '0' through '9' as one run.
            put("0", new byte[]{});
            put("1", new byte[]{});
            put("2", new byte[]{});
            put("3", new byte[]{});
            put("4", new byte[]{});
            put("5", new byte[]{});
            put("6", new byte[]{});
            put("7", new byte[]{});
            put("8", new byte[]{});
            put("9", new byte[]{});
            put(".", new byte[]{});
            put(",", new byte[]{});
            put("-", new byte[]{});
            put("?", new byte[]{});
            put("!", new byte[]{});
            put("$", new byte[]{});
            put("(", new byte[]{});
            put(")", new byte[]{});
            put("_", new byte[]{});
            put("=", new byte[]{});
            put("+", new byte[]{});
            put("/", new byte[]{});
            // The Java escape makes this key a single backslash character.
            put("\\", new byte[]{});
            put("#", new byte[]{});
            put("@", new byte[]{});
            put("&", new byte[]{});
            put("*", new byte[]{});
            put("%", new byte[]{});
            put(":", new byte[]{});
            put(";", new byte[]{});
            // Escaped, so the key is one double-quote character; the next key is one single quote.
            put("\"", new byte[]{});
            put("'", new byte[]{});
            // The space character has its own entry, so gaps between words are looked up like any
            // other character.
            put(" ", new byte[]{});
    }};

}

// Stand-in for Minecraft's StringUtil: text helpers (removing § formatting codes).
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private StringUtil() {}

    /** The text with every "§x" colour/format code removed. */
    public static String stripColor(String text) {
        return FORMATTING_CODE.matcher(text).replaceAll("");
    }
}

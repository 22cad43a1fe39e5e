/*
 * Holds fixed identifiers for the mod and two identity tests that compare a player's UUID and name
 * against hard-coded values. The class has only static members and a private constructor, so it
 * cannot be instantiated.
 */
package com.belrilia.jakesessentials;

import java.util.Set;
import java.util.UUID;

import net.minecraft.util.StringUtil;

public final class ModConstants {
    public static final String MODID = "jakesessentials";
    public static final String DATA_FOLDER_NAME = "JakesEssentials";
    public static final String LEGACY_DATA_FOLDER_NAME = "JakesStaffHelper";
    public static final String WIKI_URL = "https://mods.example/wiki";
    public static final String UPDATES_URL = "https://updates.example/updates.json";

    public static final Set<String> DEVELOPER_UUIDS = Set.of(
            "c478cae5-66c6-47d7-b67b-f81a454c2f5f",
            "55fc2d87-5195-360f-89f0-50a12fb1837c"
    );
    public static final String DEVELOPER_NAME = "mod_developer";
    public static final String SUPPORTER_UUID = "a99a97af-170e-4893-beab-73e110fcf839";
    public static final String SUPPORTER_NAME = "mod_supporter";

    private ModConstants() {
    }

    /**
     * The UUID is checked first; the name is used only when the UUID does not match. Both null
     * gives false.
     */
    public static boolean isDeveloperIdentity(UUID uuid, String name) {
        if (uuid != null && DEVELOPER_UUIDS.contains(uuid.toString().toLowerCase())) {
            return true;
        }
        if (name != null) {
            String clean = StringUtil.stripColor(name);
            // Colour codes are stripped and whitespace trimmed, so a padded or coloured form of
            // the name still matches, ignoring case.
            return clean != null && DEVELOPER_NAME.equalsIgnoreCase(clean.trim());
        }
        return false;
    }

    /**
     * Unlike the developer check, the name is compared as given, so a coloured or padded name does
     * not match.
     */
    public static boolean isSupporterIdentity(UUID uuid, String name) {
        if (uuid != null && SUPPORTER_UUID.equalsIgnoreCase(uuid.toString())) {
            return true;
        }
        return name != null && SUPPORTER_NAME.equalsIgnoreCase(name);
    }
}

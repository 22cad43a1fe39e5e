/*
 * Stores each player's data as <uuid>.json under the world's mod data folder and keeps a static,
 * case-insensitive name-to-UUID index so that offline players can be found by name. The index is
 * built from every file on the first name lookup or suggestion request, reset by clearIndex so
 * that the next such call rebuilds it, and kept current by save and loadOrCreate. Every path
 * lookup goes through getPlayerDataDir, which first moves a legacy data folder into place if the
 * new one is missing. Loads read from disk and return a new object, so changes persist only once
 * they are passed to save.
 */
package com.belrilia.jakesessentials.data;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.ModConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Handles player persistent data storage
 */
public class PlayerDataManager {
    private static final String PLAYER_DATA_DIR = "playerdata";

    // Cache for UUID <-> Name mapping to handle offline lookups
    private static final Map<String, UUID> NAME_TO_UUID = new ConcurrentHashMap<>();
    /**
     * Reverse map that keeps each name's original case; the NAME_TO_UUID keys are the same names
     * lowercased with Locale.ROOT.
     */
    private static final Map<UUID, String> UUID_TO_NAME = new ConcurrentHashMap<>();
    /**
     * Volatile so that a build finished on one thread is seen by others; the flag is set even when
     * the directory is missing or listing fails, so a failed build is not retried until clearIndex
     * runs.
     */
    private static volatile boolean indexInitialized = false;

    /**
     * Build the in-memory index from all player files.
     */
    public static void buildIndex(MinecraftServer server) {
        // Clearing first means a rebuild drops names whose files have been removed.
        NAME_TO_UUID.clear();
        UUID_TO_NAME.clear();

        Path dir = getPlayerDataDir(server);

        if (!Files.exists(dir)) {
            indexInitialized = true;
            return;
        }

        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> p.toString().endsWith(".json"))
                    .forEach(p -> {
                        // The null default makes unreadable or empty files skip indexing; read
                        // still logs them and copies them aside.
                        PlayerData data = JsonStorage.read(p, PlayerData.class, () -> null);
                        if (data != null && data.uuid != null) {
                            try {
                                UUID uuid = UUID.fromString(data.uuid);
                                if (data.playerName != null && !data.playerName.isEmpty()) {
                                    String lowerName = data.playerName.toLowerCase(Locale.ROOT);
                                    // When two files carry the same name ignoring case, the one
                                    // listed last wins, and Files.list gives no ordering.
                                    NAME_TO_UUID.put(lowerName, uuid);
                                    UUID_TO_NAME.put(uuid, data.playerName);
                                }
                            } catch (IllegalArgumentException e) {
                                // Ignore invalid UUIDs in files
                            }
                        }
                    });
        } catch (IOException e) {
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to index playerdata directory: {}", e.getMessage());
        }
        indexInitialized = true;
    }

    private static void ensureIndex(MinecraftServer server) {
        if (!indexInitialized && server != null) {
            buildIndex(server);
        }
    }

    /**
     * Clear the index.
     */
    public static void clearIndex() {
        NAME_TO_UUID.clear();
        UUID_TO_NAME.clear();
        indexInitialized = false;
    }

    /**
     * Load or create player data
     */
    public static PlayerData loadOrCreate(MinecraftServer server, UUID uuid, String playerName) {
        Path file = getPlayerFile(server, uuid);

        if (Files.exists(file)) {
            // A file that exists but reads as null falls through and is replaced by fresh data
            // below.
            PlayerData data = JsonStorage.read(file, PlayerData.class, () -> null);
            if (data != null) {
                // Update name if it changed
                if (playerName != null && !playerName.equals(data.playerName)) {
                    data.playerName = playerName;
                    // save also drops the old name from the index, so lookups by the previous name
                    // stop finding this player.
                    save(server, data);
                } else if (data.playerName != null) {
                    // Ensure index has this
                    NAME_TO_UUID.put(data.playerName.toLowerCase(Locale.ROOT), uuid);
                    UUID_TO_NAME.put(uuid, data.playerName);
                }
                return data;
            }
        }

        PlayerData data = new PlayerData(uuid.toString(), playerName);
        save(server, data);
        return data;
    }

    /**
     * Load player data by name (O(1) lookup)
     */
    public static PlayerData loadByName(MinecraftServer server, String playerName) {
        if (server == null || playerName == null || playerName.isEmpty()) {
            return null;
        }

        ensureIndex(server);

        // Lowercasing makes lookups ignore case, so any capitalisation of a name finds the same
        // UUID.
        UUID uuid = NAME_TO_UUID.get(playerName.toLowerCase(Locale.ROOT));
        if (uuid != null) {
            Path file = getPlayerFile(server, uuid);
            if (Files.exists(file)) {
                // Returns null when the name is unknown, when the file was deleted after indexing,
                // or when the file cannot be read.
                return JsonStorage.read(file, PlayerData.class, () -> null);
            }
        }

        return null;
    }

    /**
     * Save player data
     */
    public static void save(MinecraftServer server, PlayerData data) {
        if (server == null || data == null || data.uuid == null) {
            return;
        }

        Path file = getPlayerFile(server, UUID.fromString(data.uuid));
        boolean saved = JsonStorage.writeAtomic(file, data);

        // A failed write leaves the index as it was.
        if (saved && data.playerName != null && !data.playerName.isEmpty()) {
            UUID uuid = UUID.fromString(data.uuid);
            NAME_TO_UUID.put(data.playerName.toLowerCase(Locale.ROOT), uuid);
            // A changed name no longer leads to this player under the old one.
            String oldName = UUID_TO_NAME.put(uuid, data.playerName);
            // Example: renaming OldName to NewName adds newname, gets OldName back from the put
            // and removes oldname only while it still maps to this UUID; a change of case alone
            // shares the lowercase key, so nothing is removed.
            if (oldName != null && !oldName.equalsIgnoreCase(data.playerName)) NAME_TO_UUID.remove(oldName.toLowerCase(Locale.ROOT), uuid);
        }
    }

    /**
     * Get player data directory (new path: serverconfig/JakesEssentials/playerdata)
     */
    public static Path getPlayerDataDir(MinecraftServer server) {
        Path newDir = JsonStorage.getServerDataDir(server).resolve(PLAYER_DATA_DIR);
        Path oldDir = server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig").resolve(ModConstants.LEGACY_DATA_FOLDER_NAME).resolve(PLAYER_DATA_DIR);

        // Migrate from old JakesStaffHelper path if it exists and new doesn't
        if (!Files.exists(newDir) && Files.exists(oldDir)) {
            try {
                Files.createDirectories(newDir.getParent());
                Files.move(oldDir, newDir);
                JakesEssentials.LOGGER.info("[JakesEssentials] Migrated player data from old JakesStaffHelper folder.");
            } catch (IOException e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to migrate player data: {}", e.getMessage());
            }
        }

        return newDir;
    }

    private static Path getPlayerFile(MinecraftServer server, UUID uuid) {
        return getPlayerDataDir(server).resolve(uuid.toString() + ".json");
    }

    /**
     * Check if player has existing data
     */
    public static boolean hasPlayerData(MinecraftServer server, UUID uuid) {
        // Checks only that the file exists; the file may still be unreadable.
        return Files.exists(getPlayerFile(server, uuid));
    }

    /**
     * Load player data by UUID string or player name
     */
    public static PlayerData loadByUuidOrName(MinecraftServer server, String input) {
        if (server == null || input == null || input.isEmpty()) {
            return null;
        }

        // Try UUID first
        try {
            // Input that parses as a UUID is never retried as a name, even when no file exists for
            // that UUID.
            UUID uuid = UUID.fromString(input);
            Path file = getPlayerFile(server, uuid);
            if (!Files.exists(file)) {
                return null;
            }
            return JsonStorage.read(file, PlayerData.class, () -> null);
        } catch (IllegalArgumentException e) {
            // Not a valid UUID
        }

        // Fallback to name lookup
        return loadByName(server, input);
    }

    /**
     * Returns a list of player names/UUIDs that are known to the server but
     * currently offline
     */
    public static List<String> getOfflinePlayerSuggestions(MinecraftServer server) {
        List<String> suggestions = new ArrayList<>();

        if (server == null) {
            return suggestions;
        }

        ensureIndex(server);

        // Get currently online player names/UUIDs to exclude
        Set<String> onlineNames = new HashSet<>();
        Set<UUID> onlineUUIDs = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            onlineNames.add(player.getName().getString());
            onlineUUIDs.add(player.getUUID());
        }

        // Add offline players from memory
        for (Map.Entry<UUID, String> entry : UUID_TO_NAME.entrySet()) {
            UUID uuid = entry.getKey();
            String name = entry.getValue();

            // Skip if online
            if (onlineUUIDs.contains(uuid)) {
                continue;
            }

            // An offline player whose name exactly matches an online player's name gets only the
            // UUID suggestion, and this name match is case-sensitive.
            if (name != null && !onlineNames.contains(name)) {
                suggestions.add(name);
            }
            // The UUID is always added, so an offline player usually contributes two suggestions:
            // with three indexed players and one of them online, the list holds four entries, in
            // the map's unspecified order.
            suggestions.add(uuid.toString());
        }

        return suggestions;
    }
}

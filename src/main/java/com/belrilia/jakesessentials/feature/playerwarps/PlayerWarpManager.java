/*
 * Keeps player warps and each player's favourite warps in memory, reading both from two JSON files
 * in the server data folder the first time any accessor calls ensureLoaded. Each warp is stored
 * under the key from makeKey, and favourites and lookups use that same key. Every method that
 * changes a warp, a favourite or a trust entry calls save at once, and save rewrites both files
 * whole. clearCache empties the maps and resets the loaded flag, so the next access reads the
 * files again.
 */
package com.belrilia.jakesessentials.feature.playerwarps;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.data.JsonStorage;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

public class PlayerWarpManager {
    /**
     * Keys come from makeKey, for example owner "ABC" with warp "Home" gives "abc:home". One owner
     * cannot hold two warps whose names differ only by case, but different owners can share a
     * name.
     */
    private static final Map<String, PlayerWarp> WARPS = new ConcurrentHashMap<>();
    /**
     * Each player's set holds warp keys in makeKey form, not the warp objects themselves.
     */
    private static final Map<UUID, Set<String>> FAVORITES = new ConcurrentHashMap<>();
    private static boolean loaded = false;

    private static Path getStorageFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve("player_warps.json");
    }

    private static Path getFavoritesFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve("player_favorites.json");
    }

    /**
     * Both maps are cleared first, so a missing or unreadable file leaves them empty instead of
     * keeping old entries. The loaded flag is set even then, so ensureLoaded does not try again.
     */
    public static synchronized void load(MinecraftServer server) {
        if (server == null) return;
        WARPS.clear();
        FAVORITES.clear();

        Path file = getStorageFile(server);
        if (Files.exists(file)) {
            Type type = new TypeToken<Map<String, PlayerWarp>>(){}.getType();
            Map<String, PlayerWarp> map = JsonStorage.read(file, type, () -> null);
            if (map != null) {
                for (PlayerWarp warp : map.values()) {
                    // The key in the stored map is ignored and rebuilt from the warp's own fields.
                    // Entries without an owner or a name are skipped, because makeKey needs both.
                    if (warp == null || warp.ownerUuid == null || warp.name == null) continue;
                    if (warp.iconItem == null || warp.iconItem.isEmpty()) {
                        // A stored warp with no icon gets the ender eye if it is private and the
                        // ender pearl if it is public.
                        warp.iconItem = warp.isPrivate ? "minecraft:ender_eye" : "minecraft:ender_pearl";
                    }
                    WARPS.put(makeKey(warp.ownerUuid, warp.name), warp);
                }
            }
        }

        Path favFile = getFavoritesFile(server);
        if (Files.exists(favFile)) {
            Type type = new TypeToken<Map<String, Set<String>>>(){}.getType();
            Map<String, Set<String>> map = JsonStorage.read(favFile, type, () -> null);
            if (map != null) {
                for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                    try {
                        // An entry whose key is not a valid UUID is skipped without notice, as is
                        // any entry that throws while its set is copied.
                        UUID uuid = UUID.fromString(entry.getKey());
                        FAVORITES.put(uuid, new HashSet<>(entry.getValue()));
                    } catch (Exception ignored) {}
                }
            }
        }
        loaded = true;
    }

    public static synchronized void save(MinecraftServer server) {
        if (server == null) return;
        JsonStorage.writeAtomic(getStorageFile(server), WARPS);
        
        // UUID keys are turned back into strings so the favourites file matches what load parses
        // with UUID.fromString.
        Map<String, Set<String>> stringMap = new HashMap<>();
        for (Map.Entry<UUID, Set<String>> entry : FAVORITES.entrySet()) {
            stringMap.put(entry.getKey().toString(), entry.getValue());
        }
        JsonStorage.writeAtomic(getFavoritesFile(server), stringMap);
    }

    public static void ensureLoaded(MinecraftServer server) {
        if (!loaded) {
            load(server);
        }
    }

    public static void clearCache() {
        loaded = false;
        WARPS.clear();
        FAVORITES.clear();
    }

    /**
     * Both parts are lowercased, so "Steve-UUID" with "Farm" and "steve-uuid" with "FARM" map to
     * the same key.
     */
    public static String makeKey(String ownerUuid, String warpName) {
        return ownerUuid.toLowerCase() + ":" + warpName.toLowerCase();
    }

    public static Map<String, PlayerWarp> getWarps(MinecraftServer server) {
        ensureLoaded(server);
        // The view is read-only, but the PlayerWarp objects inside it can still be changed.
        return Collections.unmodifiableMap(WARPS);
    }

    public static PlayerWarp getWarp(MinecraftServer server, String ownerUuid, String warpName) {
        ensureLoaded(server);
        if (ownerUuid == null || warpName == null) return null;
        return WARPS.get(makeKey(ownerUuid, warpName));
    }

    /**
     * Matches by name across all owners, ignoring case, and returns a new list that is empty when
     * the name is null or nothing matches.
     */
    public static List<PlayerWarp> getWarpsByName(MinecraftServer server, String warpName) {
        ensureLoaded(server);
        List<PlayerWarp> list = new ArrayList<>();
        if (warpName == null) return list;
        String lowerName = warpName.toLowerCase();
        for (PlayerWarp warp : WARPS.values()) {
            if (warp.name.equalsIgnoreCase(lowerName)) {
                list.add(warp);
            }
        }
        return list;
    }

    public static PlayerWarp getWarpByOwnerOrOnly(MinecraftServer server, String warpName, String ownerNameOrUuid) {
        ensureLoaded(server);
        List<PlayerWarp> matches = getWarpsByName(server, warpName);
        if (matches.isEmpty()) return null;

        // Se o jogador quis especificar o nome do dono
        if (ownerNameOrUuid != null && !ownerNameOrUuid.isEmpty()) {
            for (PlayerWarp w : matches) {
                // An owner match, by name or UUID, wins even when several warps share the name.
                // For example, with two "shop" warps owned by Alex and Sam, owner "sam" returns
                // Sam's warp, while no owner returns null because the name is not unique.
                if (w.ownerName.equalsIgnoreCase(ownerNameOrUuid) || w.ownerUuid.equalsIgnoreCase(ownerNameOrUuid)) {
                    return w;
                }
            }
        }

        // Sem dono correspondente, retorna a warp apenas se houver uma única com esse nome
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public static boolean setWarp(MinecraftServer server, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null || warp.name == null || warp.ownerUuid == null) return false;
        // A warp already stored under the same owner and name, in any case, is replaced by this
        // one.
        WARPS.put(makeKey(warp.ownerUuid, warp.name), warp);
        save(server);
        return true;
    }

    public static boolean deleteWarp(MinecraftServer server, String ownerUuid, String warpName) {
        ensureLoaded(server);
        if (ownerUuid == null || warpName == null) return false;
        PlayerWarp removed = WARPS.remove(makeKey(ownerUuid, warpName));
        if (removed != null) {
            save(server);
            return true;
        }
        return false;
    }

    public static int getPlayerWarpCount(MinecraftServer server, UUID ownerUuid) {
        ensureLoaded(server);
        int count = 0;
        // UUID.toString() gives lowercase text, so equalsIgnoreCase is used to match stored UUID
        // strings written in any case.
        String pUuid = ownerUuid.toString();
        for (PlayerWarp warp : WARPS.values()) {
            if (warp.ownerUuid.equalsIgnoreCase(pUuid)) {
                count++;
            }
        }
        return count;
    }

    public static List<PlayerWarp> getWarpsByOwner(MinecraftServer server, String ownerNameOrUuid) {
        ensureLoaded(server);
        List<PlayerWarp> list = new ArrayList<>();
        for (PlayerWarp warp : WARPS.values()) {
            // A warp is included when the argument equals either its owner's stored name or its
            // owner UUID, ignoring case.
            if (warp.ownerName.equalsIgnoreCase(ownerNameOrUuid) || warp.ownerUuid.equalsIgnoreCase(ownerNameOrUuid)) {
                list.add(warp);
            }
        }
        return list;
    }

    // Favoritos
    public static boolean toggleFavorite(MinecraftServer server, UUID playerUuid, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null) return false;
        // A player's first toggle creates the set. The result is true when the warp was added and
        // false when it was removed.
        Set<String> set = FAVORITES.computeIfAbsent(playerUuid, k -> new HashSet<>());
        String key = makeKey(warp.ownerUuid, warp.name);
        boolean favorited;
        if (set.contains(key)) {
            set.remove(key);
            favorited = false;
        } else {
            set.add(key);
            favorited = true;
        }
        save(server);
        return favorited;
    }

    public static boolean isFavorite(MinecraftServer server, UUID playerUuid, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null) return false;
        Set<String> set = FAVORITES.get(playerUuid);
        return set != null && set.contains(makeKey(warp.ownerUuid, warp.name));
    }

    public static Set<String> getFavorites(MinecraftServer server, UUID playerUuid) {
        ensureLoaded(server);
        Set<String> set = FAVORITES.get(playerUuid);
        // With no favourites this returns an empty set, never null.
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    // Trust / Sharing
    public static boolean addTrust(MinecraftServer server, PlayerWarp warp, UUID targetUuid, String targetName) {
        ensureLoaded(server);
        if (warp == null) return false;
        if (warp.trustedPlayers == null) warp.trustedPlayers = new HashMap<>();
        // Adding a player who is already trusted only replaces the stored name.
        warp.trustedPlayers.put(targetUuid.toString(), targetName);
        save(server);
        return true;
    }

    public static boolean removeTrust(MinecraftServer server, PlayerWarp warp, String targetNameOrUuid) {
        ensureLoaded(server);
        if (warp == null || warp.trustedPlayers == null) return false;
        String removedKey = null;
        for (Map.Entry<String, String> entry : warp.trustedPlayers.entrySet()) {
            // The first entry whose UUID or stored name matches is removed, so only one entry goes
            // even if several share a name.
            if (entry.getKey().equalsIgnoreCase(targetNameOrUuid) || entry.getValue().equalsIgnoreCase(targetNameOrUuid)) {
                removedKey = entry.getKey();
                break;
            }
        }
        if (removedKey != null) {
            warp.trustedPlayers.remove(removedKey);
            save(server);
            return true;
        }
        return false;
    }

    /**
     * Only the UUID key is checked; stored names play no part here.
     */
    public static boolean isTrusted(PlayerWarp warp, UUID playerUuid) {
        if (warp == null || warp.trustedPlayers == null) return false;
        return warp.trustedPlayers.containsKey(playerUuid.toString());
    }

    /**
     * This does not call ensureLoaded. It changes the given warp object and then rewrites both
     * files, so every visit costs a full save.
     */
    public static void incrementVisits(MinecraftServer server, PlayerWarp warp) {
        if (warp == null) return;
        warp.visits++;
        save(server);
    }
}

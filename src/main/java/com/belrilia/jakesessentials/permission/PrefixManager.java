/*
 * Looks up a player's chat prefix or suffix through the LuckPerms API, reached only by reflection
 * so this class needs no compile-time link to that library. Whether the API class exists is
 * checked on the first call and remembered in a static flag. Each later lookup scans the user's
 * nodes for the highest-weighted "prefix.<weight>.<value>" or "suffix.<weight>.<value>" key, then
 * falls back to the cached meta data. A null player, unknown user, missing library or any
 * reflective failure gives an empty string.
 */
package com.belrilia.jakesessentials.permission;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PrefixManager {

    /**
     * Three states: null means not yet checked, then true or false for every later call.
     */
    private static Boolean luckPermsAvailable = null;

    public static String getPrefix(ServerPlayer player) {
        return getMeta(player, true);
    }

    public static String getSuffix(ServerPlayer player) {
        return getMeta(player, false);
    }

    private static String getMeta(ServerPlayer player, boolean isPrefix) {
        if (player == null) return "";
        
        if (luckPermsAvailable == null) {
            try {
                Class.forName("net.luckperms.api.LuckPermsProvider");
                luckPermsAvailable = true;
            } catch (ClassNotFoundException e) {
                luckPermsAvailable = false;
            }
        }
        
        if (!luckPermsAvailable) return "";

        try {
            Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object luckPerms = providerClass.getMethod("get").invoke(null);

            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());
            
            if (user == null) return "";

            // Extract from permissions directly so we can respect weight
            String targetPrefix = isPrefix ? "prefix." : "suffix.";
            // Walks the nodes directly instead of trusting cached meta, so the numeric weight in
            // each key decides the winner.
            Collection<?> nodes = (Collection<?>) user.getClass().getMethod("getNodes").invoke(user);
            
            // Starts at the lowest int so the first parsed weight, including a negative one,
            // replaces it.
            int highestWeight = Integer.MIN_VALUE;
            String bestVal = null;

            for (Object node : nodes) {
                String key = (String) node.getClass().getMethod("getKey").invoke(node);
                if (key.startsWith(targetPrefix)) {
                    String rest = key.substring(targetPrefix.length());
                    int dotIdx = rest.indexOf('.');
                    // Requires at least one character before the dot: "prefix.100.&6[Owner] "
                    // gives weight 100 and value "&6[Owner] ", while "prefix..x" is skipped. A
                    // non-numeric weight is skipped by the catch below.
                    if (dotIdx > 0) {
                        try {
                            int weight = Integer.parseInt(rest.substring(0, dotIdx));
                            // Strictly greater, so on equal weights the first node seen is kept.
                            if (weight > highestWeight) {
                                highestWeight = weight;
                                bestVal = rest.substring(dotIdx + 1);
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }

            if (bestVal != null) {
                // strip possible quotes used in LP prefix nodes (e.g., '&6[Owner] ' or "&6[Owner] ")
                if ((bestVal.startsWith("\"") && bestVal.endsWith("\"")) || (bestVal.startsWith("'") && bestVal.endsWith("'"))) {
                    // A lone quote character both starts and ends with the quote, so this guard
                    // keeps substring(1, 0) from throwing.
                    if (bestVal.length() >= 2) {
                        bestVal = bestVal.substring(1, bestVal.length() - 1);
                    }
                }
                return bestVal;
            }

            // fallback if no nodes matched
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Object metaData = cachedData.getClass().getMethod("getMetaData").invoke(cachedData);
            // Reached only when no node yielded a parsable weighted key.
            String result = (String) metaData.getClass().getMethod(isPrefix ? "getPrefix" : "getSuffix").invoke(metaData);

            return result != null ? result : "";
        } catch (Throwable ignored) {
            // Provide a catch for LinkageError which bypasses standard exceptions
            return "";
        }
    }
}

package com.belrilia.jakesessentials.feature.xray;

import com.belrilia.jakesessentials.data.JsonStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Settings for ore-break monitoring, stored as xray_config.json in the server data directory.
 */
public class XRayConfig {
    // Is automated ore monitoring enabled?
    public boolean enabled = true;
    // How many ore blocks does a player need to break of the same type to trigger an alert?
    public int threshold = 4;
    // The time window (in minutes) during which breaking 'threshold' blocks of the same ore counts as a vein
    public int timeWindowMinutes = 30;
    // Number of times a player must trigger an alert for an ore type before the session is persisted
    public int alertPersistenceTriggerCount = 3;
    // Number of hours an ore type is flagged post alertPersistenceTriggerCount
    public int alertPersistenceHours = 24;
    // List of block IDs to monitor
    public List<String> monitoredBlocks = new ArrayList<>();

    public XRayConfig() {
        // Populate with commonly targeted blocks by default
        monitoredBlocks.add("minecraft:diamond_ore");
        monitoredBlocks.add("minecraft:deepslate_diamond_ore");
        monitoredBlocks.add("minecraft:ancient_debris");
        monitoredBlocks.add("minecraft:emerald_ore");
        monitoredBlocks.add("minecraft:deepslate_emerald_ore");
        monitoredBlocks.add("minecraft:nether_gold_ore");
    }

    private static Path getConfigFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve("xray_config.json");
    }

    /**
     * Always returns a usable config. A null server gives defaults and writes nothing. A missing
     * or unreadable file is replaced by a freshly saved default.
     */
    public static synchronized XRayConfig load(MinecraftServer server) {
        if (server == null) return new XRayConfig();
        Path file = getConfigFile(server);
        if (Files.exists(file)) {
            XRayConfig config = JsonStorage.read(file, XRayConfig.class, () -> null);
            if (config != null) {
                // An explicit null in the JSON would break the contains() checks in XRayManager,
                // so it becomes an empty list.
                if (config.monitoredBlocks == null) {
                    config.monitoredBlocks = new ArrayList<>();
                }
                return config;
            }
        }
        // Default save
        XRayConfig defaultConfig = new XRayConfig();
        defaultConfig.save(server);
        return defaultConfig;
    }

    /**
     * A null server is ignored, so configs built without a server are never written.
     */
    public synchronized void save(MinecraftServer server) {
        if (server == null) return;
        JsonStorage.writeAtomic(getConfigFile(server), this);
    }
}

// Stand-in for FML's ConfigTracker: keeps every registered config and (re)loads their files from the config folder.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    /**
     * Registers the config and loads its file from {@link FMLPaths#CONFIGDIR} right away. Registering the
     * same type and file name again (a second server in the same JVM) replaces the earlier entry.
     */
    public synchronized void registerConfig(ModConfig config) {
        // FML rejects a second config with the same file name; this stub replaces the earlier one.
        configs.removeIf(c -> c.getType() == config.getType() && c.getFileName().equals(config.getFileName()));
        configs.add(config);
        // FML loads only STARTUP configs on registration; this stub loads every type here.
        config.load(FMLPaths.CONFIGDIR.get());
    }

    /** Re-reads every registered config of the given type from files under configBasePath. */
    public synchronized void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.load(configBasePath);
            }
        }
    }

    /** The registered configs of one type, in registration order. */
    public synchronized List<ModConfig> getConfigs(ModConfig.Type type) {
        List<ModConfig> result = new ArrayList<>();
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                result.add(config);
            }
        }
        return result;
    }
}

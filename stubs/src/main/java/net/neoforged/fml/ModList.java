// Stand-in for FML's ModList: the loaded mods by id; versions come from the classpath's META-INF/neoforge.mods.toml.
package net.neoforged.fml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    /** The container made for that id; a mod declared in neoforge.mods.toml but not yet made gets one here. */
    public Optional<ModContainer> getModContainerById(String modId) {
        ModContainer container = containers.get(modId);
        // This stub makes a container for an id that is not in the map when the classpath's
        // neoforge.mods.toml lists it, rereading that file on each such call; FML's lookup only
        // finds mods that are already loaded.
        if (container == null && modsTomlEntry(modId) != null) {
            container = new ModContainer(modId);
        }
        return Optional.ofNullable(container);
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    /** The version of the [[mods]] entry with that modId, or "0.0.0" when the file or the entry is missing. */
    static String versionFromModsToml(String modId) {
        Config entry = modsTomlEntry(modId);
        Object version = entry == null ? null : entry.get("version");
        return version == null ? "0.0.0" : version.toString();
    }

    private static Config modsTomlEntry(String modId) {
        ClassLoader loader = ModList.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                CommentedConfig toml = new TomlParser().parse(reader);
                Object mods = toml.get("mods");
                if (mods instanceof List<?> list) {
                    for (Object o : list) {
                        if (o instanceof Config mod && modId.equals(mod.get("modId"))) {
                            return mod;
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}

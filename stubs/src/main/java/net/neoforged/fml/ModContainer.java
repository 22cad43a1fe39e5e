// Stand-in for FML's ModContainer: a loaded mod (id, version from neoforge.mods.toml) that registers its configs.
package net.neoforged.fml;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final ModInfo modInfo;

    /** Made by the start program for the mod; it is added to {@link ModList}. */
    public ModContainer(String modId) {
        this.modId = modId;
        this.modInfo = new ModInfo(modId, new ArtifactVersion(ModList.versionFromModsToml(modId)));
        // In this stub, building a container adds it to ModList itself; in FML, the loader fills
        // the mod list.
        ModList.get().add(this);
    }

    public String getModId() {
        return modId;
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** Registers the config and loads (or writes) its file under the config folder at once. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // Every config type is loaded on registration here; FML loads most types later in startup.
        ConfigTracker.INSTANCE.registerConfig(new ModConfig(type, spec, this, fileName));
    }

    /** The mod's metadata: id and version. */
    public static class ModInfo {
        private final String modId;
        private final ArtifactVersion version;

        ModInfo(String modId, ArtifactVersion version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() { return modId; }
        public ArtifactVersion getVersion() { return version; }
    }

    /** A version; toString() gives the text from neoforge.mods.toml. */
    public static class ArtifactVersion {
        private final String text;

        public ArtifactVersion(String text) { this.text = text; }

        @Override
        public String toString() { return text; }
    }
}

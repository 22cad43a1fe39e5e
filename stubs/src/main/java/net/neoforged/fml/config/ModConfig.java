// Stand-in for FML's ModConfig: one registered config (type, spec, file name) that loads its TOML file through night-config.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private volatile Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public String getModId() { return container.getModId(); }
    public String getFileName() { return fileName; }
    /** The file last loaded, or null before the first load. */
    public Path getFullPath() { return fullPath; }

    /**
     * Reads {@code configDir/fileName} (created when missing), fills in missing or invalid values with
     * their defaults (saving the file when anything was corrected) and hands the values to the spec.
     * A file that is not valid TOML throws night-config's ParsingException and leaves the old values.
     */
    public void load(Path configDir) {
        Path file = configDir.resolve(fileName).toAbsolutePath().normalize();
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The file is not watched, so edits on disk apply only at the next load call; FML watches
        // config files and reloads them.
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        config.load();
        spec.acceptConfig(config);
        fullPath = file;
    }
}

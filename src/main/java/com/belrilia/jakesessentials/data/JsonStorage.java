/*
 * Resolves the mod's storage directories and converts objects to and from pretty-printed UTF-8
 * JSON files through one shared Gson instance. Reads do not throw: a missing, null-parsing or
 * unreadable file yields the caller's default, and an unreadable one is first copied aside. Writes
 * go to a temporary sibling file that is then moved over the target, and they report success as a
 * boolean instead of throwing.
 */
package com.belrilia.jakesessentials.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.ModConstants;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

public final class JsonStorage {
	/**
	 * Shared by every read and write here; pretty printing makes saved files indented and
	 * multi-line.
	 */
	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private JsonStorage() {
	}

	public static Path getServerDataDir(MinecraftServer server) {
		// Resolves to <world root>/serverconfig/<data folder>, so the data stays with the world
		// save; no directory is created here.
		return server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(ModConstants.DATA_FOLDER_NAME);
	}

	public static Path getConfigDir() {
		// Per-installation counterpart of getServerDataDir, placed under the loader's config
		// directory.
		return FMLPaths.CONFIGDIR.get().resolve(ModConstants.DATA_FOLDER_NAME);
	}

	/**
	 * Returns the default when the file is absent, when Gson parses it to null (such as an empty
	 * file), or on any read or parse exception. Errors are logged and never thrown; an unreadable
	 * file is first copied beside itself (name + ".broken"), since callers save their default over it.
	 */
	public static <T> T read(Path path, Class<T> clazz, Supplier<T> defaultSupplier) {
		if (!Files.exists(path)) {
			return defaultSupplier.get();
		}
		try {
			String json = Files.readString(path, StandardCharsets.UTF_8);
			T loaded = GSON.fromJson(json, clazz);
			return loaded != null ? loaded : defaultSupplier.get();
		} catch (Exception e) {
			JakesEssentials.LOGGER.error("Failed to read JSON from {}", path, e);
			keepUnreadable(path);
			return defaultSupplier.get();
		}
	}

	/**
	 * Behaves like the Class overload, for generic targets such as a TypeToken type of a List or
	 * Map, which a Class cannot express.
	 */
	public static <T> T read(Path path, Type type, Supplier<T> defaultSupplier) {
		if (!Files.exists(path)) {
			return defaultSupplier.get();
		}
		try {
			String json = Files.readString(path, StandardCharsets.UTF_8);
			T loaded = GSON.fromJson(json, type);
			return loaded != null ? loaded : defaultSupplier.get();
		} catch (Exception e) {
			JakesEssentials.LOGGER.error("Failed to read JSON from {}", path, e);
			keepUnreadable(path);
			return defaultSupplier.get();
		}
	}

	private static void keepUnreadable(Path path) {
		try {
			// For players.json the copy is players.json.broken; a later failure on the same file
			// replaces the older copy.
			Files.copy(path, path.resolveSibling(path.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			JakesEssentials.LOGGER.error("Failed to keep a copy of {}", path, e);
		}
	}

	public static boolean writeAtomic(Path path, Object data) {
		try {
			if (path.getParent() != null) {
				Files.createDirectories(path.getParent());
			}
			// The temporary file sits beside the target so the move stays on one file system; with
			// ATOMIC_MOVE other readers see the old or the new file as a whole, and where atomic
			// moves are unsupported the plain replacing move is used instead.
			Path tmpPath = path.resolveSibling(path.getFileName().toString() + ".tmp");
			Files.writeString(tmpPath, GSON.toJson(data), StandardCharsets.UTF_8);
			try {
				Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmpPath, path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			JakesEssentials.LOGGER.error("Failed to write JSON to {}", path, e);
			return false;
		}
	}
}

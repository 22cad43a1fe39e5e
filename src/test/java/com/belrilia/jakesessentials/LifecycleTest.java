/*
 * Boots the test server once for this class and reads what start-up left under
 * config/JakesEssentials: the main config and the messages config, each with a default value
 * present, and the default restart_5m sequence file.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Job 1: the @Mod class registers both configs, written with defaults, and start-up writes the default sequence. */
class LifecycleTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void modStartWritesBothConfigsWithDefaults() throws Exception {
        Path config = SERVER.runDir.resolve("config/JakesEssentials");
        assertTrue(Files.readString(config.resolve("jakesessentials.toml")).contains("enableJoinMessage = true"));
        assertTrue(Files.readString(config.resolve("messages.toml")).contains("spectateDisabled = "));
        assertTrue(Files.exists(config.resolve("sequences/restart_5m.json")));
    }
}

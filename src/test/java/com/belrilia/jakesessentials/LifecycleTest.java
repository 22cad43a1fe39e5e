package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LifecycleTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void modStartWritesBothConfigsAndLoginStoresPlayerData() throws Exception {
        assertTrue(Files.exists(SERVER.runDir.resolve("config/JakesEssentials/jakesessentials.toml")));
        assertTrue(Files.exists(SERVER.runDir.resolve("config/JakesEssentials/messages.toml")));
        String out = SERVER.text("join alice op", "alice: /jakesessentials help", "/jakesessentials wiki");
        assertTrue(out.contains("[alice] §7- §e/jakesessentials staffhelper vanish"), out);
        assertTrue(out.contains("[console] §6[JakesEssentials] §aClick here to view the wiki"), out);
        assertTrue(Files.readString(SERVER.data("playerdata/" + net.minecraft.server.MinecraftServer.uuidOf("alice") + ".json"))
                .contains("\"HasJoinedBefore\": true"));
    }
}

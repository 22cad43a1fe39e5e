/*
 * Seeds a temporary run folder with aged and fresh logs, a legacy player folder, a party and a
 * schedule, then boots one server on it. The tests check what start-up removed, moved, loaded or
 * created, how the name index finds players, and what a stop writes back. All tests share that one
 * server and its files. Joins, leaves and the stop command in one test therefore change the state
 * the others see.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.data.PlayerDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Jobs 2 and 39: what the server finds at start, what it writes at stop, and the audit log. */
class ServerStartStopTest {
    /**
     * Root of the run folder, kept so tests can check paths outside the mod's data folder, such as
     * the legacy folder and config.
     */
    private static final Path DIR;
    private static final TestServer SERVER;

    static {
        try {
            // Every file must exist before TestServer.boot below, because the tests are about what
            // the server finds when it starts.
            DIR = Files.createTempDirectory("jakesessentials");
            Path data = DIR.resolve("world/serverconfig/JakesEssentials");
            Path logs = Files.createDirectories(data.resolve("Logs"));
            // Both old files are back-dated 30 days. Only the .log one is expected to be gone
            // after start; notes.txt survives despite its age, and recent.log survives because it
            // is new.
            for (String old : new String[] {"2000-01-01.log", "notes.txt"}) {
                Files.writeString(logs.resolve(old), "old\n");
                Files.setLastModifiedTime(logs.resolve(old), FileTime.from(Instant.now().minus(30, ChronoUnit.DAYS)));
            }
            Files.writeString(logs.resolve("recent.log"), "recent\n");
            // Player files under a different mod folder; start is expected to move them into the
            // JakesEssentials playerdata folder and delete this folder.
            Path legacy = Files.createDirectories(DIR.resolve("world/serverconfig/JakesStaffHelper/playerdata"));
            // Files are named by the UUID that MinecraftServer.uuidOf derives from the name, so a
            // later lookup of "olduser" can reach this file.
            Files.writeString(legacy.resolve(MinecraftServer.uuidOf("olduser") + ".json"), "{\"uuid\": \""
                    + MinecraftServer.uuidOf("olduser") + "\", \"PlayerName\": \"OldUser\", \"HasJoinedBefore\": true}");
            // Malformed on purpose and ending in "oops", so the test can tell the preserved
            // .broken copy from the fresh file written at login.
            Files.writeString(legacy.resolve(MinecraftServer.uuidOf("broke") + ".json"), "{\"PlayerName\": \"broke\", oops");
            // A party keyed "crew" whose leader and only member is pat, so pat's /pc list shows it
            // once pat joins.
            Files.writeString(data.resolve("parties.json"), "{\"crew\": {\"Name\": \"crew\", \"Leader\": \""
                    + MinecraftServer.uuidOf("pat") + "\", \"Members\": [\"" + MinecraftServer.uuidOf("pat") + "\"]}}");
            Files.createDirectories(DIR.resolve("config/JakesEssentials"));
            // The schedule names sequence restart_5m, but no sequence file is written here, so its
            // presence after boot shows start created it.
            Files.writeString(DIR.resolve("config/JakesEssentials/schedules.json"),
                    "[{\"id\": \"nightly\", \"sequenceId\": \"restart_5m\", \"cron\": \"0 3 * * *\", \"paused\": false}]");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so I/O errors are wrapped;
            // class loading then fails and every test in the class errors.
            throw new IllegalStateException(e);
        }
        SERVER = TestServer.boot(DIR);
    }

    /**
     * Checks the fate of each seeded file, then that stored players, sequences, schedules and
     * parties are visible through commands.
     */
    @Test
    void startLoadsStoredDataAndMovesTheOldPlayerFolder() throws Exception {
        assertFalse(Files.exists(SERVER.data("Logs/2000-01-01.log")));
        assertTrue(Files.exists(SERVER.data("Logs/notes.txt")) && Files.exists(SERVER.data("Logs/recent.log")));
        assertFalse(Files.exists(DIR.resolve("world/serverconfig/JakesStaffHelper/playerdata")));
        assertTrue(Files.exists(SERVER.data("playerdata/" + MinecraftServer.uuidOf("olduser") + ".json")));
        assertTrue(Files.exists(DIR.resolve("config/JakesEssentials/sequences/restart_5m.json")));
        // The name index was built from the files at start: an offline player is found by name.
        String out = SERVER.text("/jakesessentials staffhelper player-info olduser", "/sequence list", "/sequence schedule list",
                "join pat", "pat: /pc list");
        assertTrue(out.contains("[console] §6=== Player Info: §eOldUser §6==="), out);
        assertTrue(out.contains("[console] • §erestart_5m§7 - 5-Minute Server Restart Sequence"), out);
        assertTrue(out.contains("[console] • §enightly§7 -> §brestart_5m §7(0 3 * * *) §a[ACTIVE]"), out);
        assertTrue(out.contains("[pat] §6=== Party: §ecrew"), out);
        // pat is logged out again so no extra player stays online on the shared server.
        SERVER.run("leave pat");
        // A player file that does not parse is kept beside the fresh one written at login.
        Path broke = SERVER.data("playerdata/" + MinecraftServer.uuidOf("broke") + ".json");
        // Joining loads the unreadable file for broke: it must be kept with a ".broken" suffix
        // while a new file with HasJoinedBefore true takes its name.
        SERVER.run("join broke");
        assertTrue(Files.readString(broke).contains("\"HasJoinedBefore\": true"));
        assertTrue(Files.readString(broke.resolveSibling(broke.getFileName() + ".broken")).endsWith("oops"));
    }

    /**
     * Loading the same UUID under a second name repoints the index at the new name. Lookups ignore
     * case, as "newname" and "NEWNAME" both match.
     */
    @Test
    void nameLookupFollowsARename() {
        MinecraftServer server = SERVER.host.server;
        // The second call, with the same UUID and a new name, stands in for a player who renamed
        // between logins.
        PlayerDataManager.loadOrCreate(server, MinecraftServer.uuidOf("renamer"), "Renamer");
        PlayerDataManager.loadOrCreate(server, MinecraftServer.uuidOf("renamer"), "NewName");
        assertEquals(MinecraftServer.uuidOf("renamer").toString(), PlayerDataManager.loadByName(server, "newname").uuid);
        assertEquals("NewName", PlayerDataManager.loadByName(server, "NEWNAME").playerName);
        assertNull(PlayerDataManager.loadByName(server, "nobody"));
        // Rebuilt from the files, the index no longer knows the old name.
        PlayerDataManager.clearIndex();
        assertNull(PlayerDataManager.loadByName(server, "renamer"));
        // OldUser is still found after clearing, because the migrated file carries that name.
        assertEquals("OldUser", PlayerDataManager.loadByName(server, "olduser").playerName);
    }

    /**
     * ava is op and ben is not, so only ava's actions should reach today's audit log.
     */
    @Test
    void staffActionsGoToTodaysLogAndStopSavesState() throws Exception {
        // The two /spectate calls toggle on and then off, giving one "enabled" and one "disabled"
        // entry.
        String out = SERVER.text("join ava op", "join ben", "ava: /broadcast hi", "ava: /spectate", "ava: /spectate", "ben: /broadcast no",
                "ava: /pc create savers", "ava: /marriage admin force-marry ava ben");
        assertTrue(out.contains("[ben] §d[Broadcast] §fhi"), out);
        // LocalDate.toString is ISO year-month-day, so today's log is named like that with ".log"
        // after it.
        String log = Files.readString(SERVER.data("Logs/" + LocalDate.now() + ".log"));
        // Each logged action carries the actor's name and UUID in parentheses before the colon.
        String who = "] ava (" + MinecraftServer.uuidOf("ava") + "): ";
        assertTrue(log.contains(who + "Broadcast: hi") && log.contains(who + "Spectate enabled")
                && log.contains(who + "Spectate disabled (returned to survival)"), log);
        // ben's refused /broadcast is not logged, and no logged entry names ben.
        assertFalse(log.contains("ben"), log);

        // Deleting the files first means their presence after "stop" proves the stop wrote them.
        for (String f : new String[] {"parties.json", "marriages.json", "xray_alerts.json"}) Files.deleteIfExists(SERVER.data(f));
        SERVER.run("stop");
        assertTrue(Files.readString(SERVER.data("parties.json")).contains("\"Name\": \"savers\""));
        assertTrue(Files.readString(SERVER.data("marriages.json")).contains("\"player2Name\": \"ben\""));
        assertTrue(Files.exists(SERVER.data("xray_alerts.json")));
    }
}

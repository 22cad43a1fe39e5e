/*
 * Covers ban, tempban, unban, player-info, punishment-history (including its clear before/after
 * filters) and sudo on the shared TestServer. The history test writes backdated entries straight
 * through PlayerDataManager, saves them, then runs the clear commands and reloads by name to count
 * what remains. Bans act on online players by disconnecting them, and on stored offline players by
 * refusing their next join.
 */
package com.belrilia.jakesessentials.commands.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Jobs 31, 32, 35, 36: player-info, punishment-history, ban/tempban/unban, sudo. */
class StaffPunishmentTest {
    private static final TestServer SERVER = TestServer.boot();
    /**
     * One hour in milliseconds, used to backdate history entries.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    void tempbanDisconnectsRefusesLoginIsRecordedAndUnbanLetsBackIn() {
        // bob is tempbanned while online, so he is disconnected and his rejoin is refused.
        // player-info and punishment-history then report the ban.
        String out = SERVER.text("join alice op", "join bob", "alice: /tempban bob 1m cheating", "join bob",
                "alice: /staffhelper player-info bob", "alice: /jakesessentials staffhelper punishment-history bob");
        assertTrue(out.contains("[bob disconnected] §cYou have been temporarily banned for §e1 minute"), out);
        assertTrue(out.contains("[alice] §cbob was tempbanned by alice for 1 minute! Reason: cheating"), out);
        assertTrue(out.contains("[bob disconnected] You are banned from this server."), out);
        // Either text is accepted, because the remaining time depends on how much of the minute
        // has passed before player-info runs.
        assertTrue(out.contains("[alice] §6Banned: §cYes §7(§e59 seconds remaining") || out.contains("§e1 minute remaining"), out);
        assertTrue(out.contains("§cTempban §7| §61m §7| §ealice §7| §dcheating"), out);

        // After the unban the join succeeds: nothing is disconnected and show prints bob.
        out = SERVER.text("alice: /unban bob", "join bob", "show bob");
        assertTrue(out.contains("[alice] §abob was unbanned by alice."), out);
        assertFalse(out.contains("disconnected"), out);
        assertTrue(out.contains("[bob show]"), out);
    }

    @Test
    void banWorksOnStoredPlayersAndRefusesMistakes() {
        // carl is offline when the console bans him, so the stored data is enough and the ban
        // reads "by Server". The later lines check a bad time, an unknown player and the unban of
        // someone who isn't banned.
        String out = SERVER.text("join cid op", "join carl", "leave carl", "/jakesessentials staffhelper ban carl griefing",
                "join carl", "cid: /staffhelper player-info carl",
                "cid: /tempban carl 5x", "cid: /ban nobody", "cid: /staffhelper unban cid");
        assertTrue(out.contains("[cid] §ccarl was permanently banned by Server! Reason: griefing"), out);
        assertTrue(out.contains("[carl disconnected] You are banned from this server."), out);
        assertTrue(out.contains("[cid] §6Banned: §cYes §7(§ePermanent§7)"), out);
        assertTrue(out.contains("[cid] §cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"), out);
        assertTrue(out.contains("[cid] §cNo data found for player: nobody"), out);
        assertTrue(out.contains("[cid] §ecid §cis not banned!"), out);
    }

    @Test
    void sudoRunsTheCommandAsThePlayer() {
        // sam runs /rules, and the sudo'd "ban sue" without a slash is still run as a command.
        String out = SERVER.text("join sue op", "join sam", "sue: /sudo sam /rules", "sue: /staffhelper sudo sam ban sue");
        assertTrue(out.contains("[sam] §6=== Server Rules (Page 1/2) ==="), out);
        assertTrue(out.contains("[sue] §aExecuted action as §esam§a: §f/rules"), out);
        // Run with sam's own rights, the ban is refused and sue stays online.
        assertTrue(out.contains("[sam] Unknown or incomplete command"), out);
        assertFalse(out.contains("[sue disconnected]"), out);
    }

    @Test
    void playerInfoShowsMuteFreezeAndActiveWarnings() {
        // The console applies the mute and an infinite freeze. Read back right away, the 10m mute
        // shows 9 minutes left.
        String out = SERVER.text("join pat op", "join pia", "pat: /warn pia spam", "/mute pia 10m loud", "/freeze pia inf",
                "pat: /jakesessentials staffhelper player-info pia", "pat: /staffhelper player-info ghost");
        assertTrue(out.contains("[pat] §6IsOnline: §aTrue"), out);
        assertTrue(out.contains("[pat] §6Muted: §cYes §7(§e9 minutes"), out);
        assertTrue(out.contains("[pat] §6Frozen: §cYes §7(§eInfinite§7)"), out);
        assertTrue(out.contains("[pat] §6Active Warnings:\n[pat] §7 - §cspam §7(by §epat"), out);
        assertTrue(out.contains("[pat] §cNo data found for player: ghost"), out);
    }

    @Test
    void historyClearBeforeAndAfterKeepTheRightEntries() {
        SERVER.run("join hal op", "join hank", "join ivy");
        long now = System.currentTimeMillis();
        // hank gets entries 10 days old, 2 hours old and current, and ivy gets entries 10 days old
        // and current.
        addEntries("hank", now - 240 * HOUR, now - 2 * HOUR, now);
        addEntries("ivy", now - 240 * HOUR, now);

        // The global 5d-before clear removes the one 10-day entry of each player (2 across 2).
        // hank's 1h-after clear removes his current entry. His 3h-before clear finds only the
        // 2-hour entry, which isn't older, so 0. 5q is invalid.
        String out = SERVER.text("hal: /staffhelper punishment-history clear 5d before",
                "hal: /staffhelper punishment-history hank clear 1h after",
                "hal: /staffhelper punishment-history hank clear 3h before",
                "hal: /staffhelper punishment-history hank clear 5q before",
                "hal: /staffhelper punishment-history hank");
        assertTrue(out.contains("[hal] §aGlobally cleared 2 punishment history entries across 2 players."), out);
        assertTrue(out.contains("[hal] §aCleared 1 punishment history entries for §ehank\n"), out);
        assertTrue(out.contains("[hal] §aCleared 0 punishment history entries for §ehank"), out);
        assertTrue(out.contains("[hal] §cInvalid duration format. Use e.g. 30d, 12h, 45m."), out);
        // The "at" + timestamp tag shows in the listing, which identifies the surviving entry as
        // the 2-hour one.
        assertTrue(out.contains("§cWarn §7| §6at" + (now - 2 * HOUR)), out);
        assertEquals(1, history("hank").size());
        assertEquals(now, history("ivy").get(0).timestamp);
    }

    /**
     * Writes entries straight to storage and saves, so the commands find them. Each tag "at" + t
     * shows in the listing.
     */
    private static void addEntries(String name, long... times) {
        MinecraftServer server = SERVER.host.server;
        PlayerData data = PlayerDataManager.loadOrCreate(server, MinecraftServer.uuidOf(name), name);
        for (long t : times) data.getPunishmentHistory().add(new PlayerData.PunishmentEntry("d", "Warn", "at" + t, "", "hal", t));
        PlayerDataManager.save(server, data);
    }

    /**
     * Reloads from storage by name, so counts reflect what the clear commands saved.
     */
    private static java.util.List<PlayerData.PunishmentEntry> history(String name) {
        return PlayerDataManager.loadByName(SERVER.host.server, name).getPunishmentHistory();
    }
}

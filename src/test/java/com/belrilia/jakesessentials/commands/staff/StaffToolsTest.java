/*
 * Scripts one shared test server with joins, moves, block breaks and chat or command lines, then
 * searches the returned text for the chat, action-bar and show lines each feature must print. The
 * tests cover spectating, the x-ray block list, its alert threshold, its time window and persisted
 * counts, and the private-message and party spy. Each drives the same subcommands through several
 * aliases, such as /spec, /staffhelper spec and /jakesessentials staffhelper spectate. Every test
 * joins its own players.
 */
package com.belrilia.jakesessentials.commands.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.feature.xray.XRayManager;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** Jobs 33, 37, 38: spectate, x-ray monitoring, message spy. */
class StaffToolsTest {
    /**
     * Static, so one booted server, and whatever players and settings a test leaves on it, is
     * shared by every test in the class.
     */
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void spectateTogglesBackToThePreviousModeAndFollowsATarget() {
        // sam joins in survival, the first spectate enters spectator and the second restores
        // survival; after the switch to creative, spec with a target enters spectator and puts sam
        // beside tom in the nether.
        String out = SERVER.text("join sam op", "join tom", "move tom 100 70 -50 minecraft:the_nether",
                "sam: /jakesessentials staffhelper spectate", "sam: /spectate", "set sam gamemode creative",
                "sam: /staffhelper spec tom", "show sam", "sam: /spec", "show sam");
        assertTrue(out.contains("[sam] §aEntered spectator mode."), out);
        assertTrue(out.contains("[sam] §aRestored previous gamemode: §esurvival§a."), out);
        assertTrue(out.contains("[sam] §aNow spectating §etom§a.\n[sam show] pos=100.0 70.0 -50.0 level=minecraft:the_nether mode=spectator"), out);
        // The restored mode is creative, the one held when this spectate began, not the earlier
        // survival, and sam stays at tom's position instead of going back.
        assertTrue(out.contains("[sam] §aRestored previous gamemode: §ecreative§a.\n[sam show] pos=100.0 70.0 -50.0 level=minecraft:the_nether mode=creative"), out);
    }

    @Test
    void xrayBlockListTakesIdsAsTypedAndAlertsAtTheThreshold() {
        // Iron ore is added through the staffhelper alias, refused as a duplicate through /xray
        // and removed through the full path, so its later break falls on an unlisted block;
        // diamond ore is monitored without being added here.
        String out = SERVER.text("join xena op", "join xavi", "xena: /xray setthreshold 3",
                "xena: /staffhelper xray add minecraft:iron_ore", "xena: /xray add minecraft:iron_ore",
                "xena: /jakesessentials staffhelper xray remove minecraft:iron_ore",
                "break xavi minecraft:iron_ore 0 10 0", "break xavi minecraft:stone 0 10 1",
                "break xavi minecraft:diamond_ore 1 10 1", "break xavi minecraft:diamond_ore 2 10 1");
        assertTrue(out.contains("[xena] §a[StaffHelper] Added block §bminecraft:iron_ore §ato X-Ray monitoring."), out);
        assertTrue(out.contains("[xena] §cBlock 'minecraft:iron_ore' is already monitored."), out);
        assertTrue(out.contains("[xena] §a[StaffHelper] Removed block §bminecraft:iron_ore §afrom X-Ray monitoring."), out);
        assertFalse(out.contains("§fxavi §ehas broken"), out); // two breaks are below the threshold

        // The third diamond break meets the threshold of 3 and alerts; after the toggle the fourth
        // break is still counted, as check's 4 shows, but alerts no one.
        out = SERVER.text("break xavi minecraft:diamond_ore 3 10 1", "xena: /xray toggle",
                "break xavi minecraft:diamond_ore 4 10 1", "xena: /xray check xavi");
        assertTrue(out.contains("[xena] §6[StaffHelper X-Ray] §ePlayer §fxavi §ehas broken §c3 §eblocks of §bminecraft:diamond_ore"), out);
        assertFalse(out.contains("[xena] §6[StaffHelper X-Ray] §ePlayer §fxavi §ehas broken §c4"), out); // alerts switched off
        assertTrue(out.contains("[xena] §e- §bminecraft:diamond_ore§7: §c4 broken §a[ACTIVE]"), out);
    }

    @Test
    void xrayCountsOnlyBreaksWithinTheWindow() throws Exception {
        // The window of 1 must cover zed's break ten seconds ago but not yuri's two minutes ago
        // for the assertions below to hold.
        SERVER.run("join wes op", "join yuri", "join zed", "wes: /xray setthreshold 3", "wes: /xray setwindow 1");
        long now = System.currentTimeMillis();
        // Two persisted runs of ten breaks: yuri's last break two minutes ago, zed's ten seconds ago.
        Files.writeString(SERVER.data("xray_alerts.json"), "{" + session("yuri", now - 120_000) + "," + session("zed", now - 10_000) + "}");
        // Reads the file just written, so both ten-break runs are in place before the next command
        // or break.
        XRayManager.load(SERVER.host.server);
        // yuri's run is past the window but still persistent; its label shows the configured hours.
        String check = SERVER.text("wes: /xray setpersistencehours 5", "wes: /xray check yuri");
        assertTrue(check.contains("§c10 broken §e[5H PERSISTENT]"), check);
        // zed's 10 + 1 = 11 breaks meet the threshold of 3 and alert, while yuri's ten breaks lie
        // outside the window, so no line names yuri.
        String out = SERVER.text("break yuri minecraft:emerald_ore 0 10 0", "break zed minecraft:emerald_ore 0 10 0");
        assertTrue(out.contains("[wes] §6[StaffHelper X-Ray] §ePlayer §fzed §ehas broken §c11 §eblocks"), out);
        assertFalse(out.contains("§fyuri"), out);
    }

    /**
     * One player's JSON entry, keyed by uuidOf(name): ten emerald-ore breaks starting and ending
     * at lastBreak, persistent, expiring 3,600,000 ms (one hour) later, yet check shows the
     * configured 5H instead.
     */
    private static String session(String name, long lastBreak) {
        return "\"" + MinecraftServer.uuidOf(name) + "\":{\"minecraft:emerald_ore\":{\"blockId\":\"minecraft:emerald_ore\",\"count\":10,"
                + "\"sessionStartTime\":" + lastBreak + ",\"lastBreakTime\":" + lastBreak
                + ",\"persistent\":true,\"persistenceExpiration\":" + (lastBreak + 3_600_000) + "}}";
    }

    @Test
    void messageSpyCopiesPrivateAndPartyMessages() {
        // mia spies on everyone, turns spying off, then spies on ned alone, which catches ola's
        // reply to ned but not pip's message to ola; naming member ola finds ned's party crew.
        String out = SERVER.text("join mia op", "join ned", "join ola", "join pip", "mia: /ms spy all", "ned: /msg ola hi",
                "mia: /staffhelper messagespy spy off", "ned: /msg ola quiet",
                "mia: /jakesessentials staffhelper ms spy ned", "ola: /msg ned back", "pip: /msg ola unseen",
                "mia: /messagespy spy partychat nosuch", "ned: /pc create crew ola", "ola: /pc accept",
                "mia: /ms spy partychat ola", "ned: /pc", "ned: yo");
        assertTrue(out.contains("[mia] §8[PM Spy] §7[ned -> ola] §fhi"), out);
        assertTrue(out.contains("[mia] §8[PM Spy] §7[ola -> ned] §fback"), out);
        assertFalse(out.contains("§fquiet"), out);
        assertFalse(out.contains("[mia] §8[PM Spy] §7[pip"), out);
        assertTrue(out.contains("[mia] §cNo party or party member found matching 'nosuch'."), out);
        // After /pc, ned's plain chat line goes to the party, and the spy copy puts the party name
        // ahead of the party's own prefix.
        assertTrue(out.contains("[mia] §8[Party Spy: crew] §b[Party: crew] §ened§f: yo"), out);
    }
}

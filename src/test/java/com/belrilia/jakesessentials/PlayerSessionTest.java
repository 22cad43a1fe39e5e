/*
 * Runs login, logout, respawn, dimension-change and vanish scenarios and checks chat lines,
 * captured packets, player state printed by show, and stored player data. Vanish checks go below
 * the chat output: tracks reads the server's entity tracker to tell whether an observer is being
 * sent a player. Config switches changed by a test are restored in finally blocks. Players are
 * made to leave at the end so later tests start without them.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.mixin.ChunkMapAccessor;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Jobs 3, 8 and 34: login, logout, respawn, dimension change, join/leave texts and vanish. */
class PlayerSessionTest {
    private static final TestServer SERVER = TestServer.boot();

    /**
     * getPlayerByName returns null when no player of that name is online.
     */
    private static ServerPlayer player(String name) {
        return SERVER.host.server.getPlayerList().getPlayerByName(name);
    }

    private static boolean tracks(String observer, String entity) {
        ServerPlayer e = player(entity);
        // True when the observer is in the seenBy set of the entity's tracker entry, reached
        // through the ChunkMapAccessor mixin by the entity's id.
        Object entry = ((ChunkMapAccessor) e.serverLevel().getChunkSource().chunkMap).getEntityMap().get(e.getId());
        return ((ChunkMap.TrackedEntity) entry).seenBy.contains(player(observer));
    }

    @Test
    void firstJoinTeleportsToSpawnAndEveryoneSeesJoinAndLeaveTexts() throws Exception {
        // sam is op so it can set the spawn at 100 65 100. newbie's first join lands there, while
        // its second join, checked below, does not.
        SERVER.run("join sam op", "move sam 100 65 100", "sam: /setspawn");
        String first = SERVER.text("join newbie", "show newbie");
        assertTrue(first.contains("[sam] §aWelcome §enewbie §ato the server!"), first);
        assertTrue(first.contains("[newbie show] pos=100.0 65.0 100.0"), first);
        String leave = SERVER.text("leave newbie");
        assertTrue(leave.contains("[sam] §enewbie §cleft the game"), leave);
        String again = SERVER.text("join newbie", "show newbie");
        assertTrue(again.contains("[sam] §enewbie §ajoined the game"), again);
        assertTrue(again.contains("[newbie show] pos=0.5 65.0 0.5"), again);
        String data = Files.readString(SERVER.data("playerdata/" + MinecraftServer.uuidOf("newbie") + ".json"));
        assertTrue(data.contains("\"HasJoinedBefore\": true") && !data.contains("\"FirstJoined\": 0")
                && !data.contains("\"LastOnline\": 0"), data);
        SERVER.run("leave newbie", "leave sam");
    }

    @Test
    void storedFlightAndNicknameComeBackAtLoginRespawnAndDimensionChange() {
        // Flight is granted, flyer logs off, and the nickname is set while it is offline, so the
        // rejoin must restore both from stored data.
        SERVER.run("join flyer", "/fly flyer", "leave flyer", "/nick Zed flyer");
        assertTrue(SERVER.text("join flyer", "show flyer").contains("mayfly=true flying=false name=Zed tab=Zed"));
        // Going to creative and back to survival removes flight, the baseline that the next two
        // steps must restore.
        SERVER.run("set flyer gamemode creative", "set flyer gamemode survival");
        assertTrue(SERVER.text("show flyer").contains("mayfly=false"));
        assertTrue(SERVER.text("move flyer 5 65 5 minecraft:the_nether", "show flyer").contains("mayfly=true"));
        // 30 damage exceeds a full 20 health, so flyer dies and respawns in the overworld with
        // flight restored.
        assertTrue(SERVER.text("damage flyer 30", "show flyer").contains("level=minecraft:overworld mode=survival health=20.0 food=20 mayfly=true"));
        // A player who lost the fly permission does not get flight back when the switch is on.
        StaffHelperConfig.COMMON.disableFlyOnJoinWithoutPermission.set(true);
        try {
            assertTrue(SERVER.text("leave flyer", "join flyer", "show flyer").contains("mayfly=false"));
        } finally {
            StaffHelperConfig.COMMON.disableFlyOnJoinWithoutPermission.set(false);
            SERVER.run("leave flyer");
        }
    }

    @Test
    void vanishHidesFromOrdinaryPlayersAndSurvivesRelog() {
        // alice and dave are ops and carol is not; only carol is expected to lose sight of alice.
        SERVER.run("join alice op", "join carol", "join dave op");
        assertTrue(tracks("carol", "alice"));
        String out = SERVER.text("alice: /jakesessentials staffhelper vanish");
        assertTrue(out.contains("[carol] §ealice §cleft the game"), out);
        assertTrue(out.contains("[carol packet] ClientboundPlayerInfoRemovePacket"), out);
        assertTrue(out.contains("[carol packet] ClientboundRemoveEntitiesPacket"), out);
        assertFalse(out.contains("[dave packet]"), out);
        assertTrue(out.contains("[alice] §aVanish enabled. You are now invisible."), out);
        assertFalse(tracks("carol", "alice"));
        assertTrue(tracks("dave", "alice"));
        // Private messages treat a vanished player as absent.
        assertTrue(SERVER.text("carol: /msg alice hi").contains("[carol] §cPlayer not found."));
        // A later joiner is not taken on by the vanished player's tracker entry.
        SERVER.run("join erin");
        assertFalse(tracks("erin", "alice"));

        // Relogging keeps vanish on and gives carol no join or leave line for alice.
        String relog = SERVER.text("leave alice", "join alice op");
        assertFalse(relog.contains("[carol] §ealice"), relog);
        assertTrue(relog.contains("[alice] §aVanish enabled."), relog);
        assertFalse(tracks("carol", "alice"));
        assertTrue(tracks("dave", "alice"));

        String back = SERVER.text("alice: /staffhelper vanish");
        assertTrue(back.contains("[carol] §ealice §ajoined the game"), back);
        assertTrue(back.contains("[alice] §cVanish disabled. You are now visible."), back);
        // Unvanishing restores tracking for carol and also for erin, who joined while alice was
        // hidden.
        assertTrue(tracks("carol", "alice") && tracks("erin", "alice"));
        assertEquals("[console] No player was found", SERVER.text("/staffhelper vanish nobody"));
        SERVER.run("leave alice", "leave carol", "leave dave", "leave erin");
    }

    @Test
    void debugTestMessagesBroadcastTheConfiguredTexts() {
        SERVER.run("join tess op", "join tom");
        String out = SERVER.text("tess: /jakesessentials debug Test FirstJoinMessage",
                "tess: /jakesessentials debug Test JoinMessage", "tess: /jakesessentials debug Test LeaveMessage");
        assertTrue(out.contains("[tom] §aWelcome §etess §ato the server!"), out);
        assertTrue(out.contains("[tom] §etess §ajoined the game"), out);
        assertTrue(out.contains("[tom] §etess §cleft the game"), out);
        assertTrue(out.contains("[tess] §aLeave message tested successfully."), out);
        // Empties the leave text to reach the disabled path; finally restores the text that the
        // earlier leave assertions expect.
        StaffHelperConfig.COMMON.leaveMessage.set("");
        try {
            assertEquals("[tess] §cLeave message is empty/disabled.", SERVER.text("tess: /jakesessentials debug Test LeaveMessage"));
            // The custom leave text switched off by an empty value: nobody is told.
            assertFalse(SERVER.text("leave tom").contains("tom"));
        } finally {
            StaffHelperConfig.COMMON.leaveMessage.set("&e%player% &cleft the game");
        }
        // From the console the debug test is refused, since it needs a player as its source.
        assertEquals("[console] A player is required to run this command here",
                SERVER.text("/jakesessentials debug Test JoinMessage"));
        SERVER.run("leave tess");
    }
}

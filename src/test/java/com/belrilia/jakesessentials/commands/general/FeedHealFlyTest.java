/*
 * Checks /feed, /heal and /fly on a shared server, using the console lines "set", "show", "join"
 * and "leave" to change and read player state. The cooldown test uses reflection to swap entries
 * in Permissions' private NODES map for nodes that always deny the bypass. It also sets the
 * cooldown lengths in config, so self-use is refused while the cooldown runs.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;

import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

class FeedHealFlyTest {
    /**
     * One server for the class, so the players and config changed by one test remain for the
     * others.
     */
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void feedAndHealSelfAndOthers() {
        // f1 is op and f2 is not. /heal on f2 also restores food, since f2 shows food 20 though
        // only /heal touched it. f2 gets "Unknown or incomplete command" for /feed because it
        // lacks the permission.
        String out = SERVER.text("join f1 op", "join f2", "set f1 food 3", "set f2 health 4", "set f2 food 2",
                "f1: /feed", "f1: /heal f2", "show f1", "show f2", "f2: /feed");
        assertTrue(out.contains("[f1] §aYou have been fed!"), out);
        assertTrue(out.contains("[f2] §aYou have been healed by a staff member!\n[f1] §aHealed 1 players."), out);
        assertTrue(out.contains("[f1 show] pos=0.5 65.0 0.5 level=minecraft:overworld mode=survival health=20.0 food=20"), out);
        assertTrue(out.contains("[f2 show] pos=0.5 65.0 0.5 level=minecraft:overworld mode=survival health=20.0 food=20"), out);
        assertTrue(out.contains("[f2] Unknown or incomplete command"), out);
    }

    /**
     * With the default permission handler every holder of /feed and /heal (level 2) also holds the
     * cooldown bypass; the bypass is denied here as a permission mod could do.
     */
    @Test
    @SuppressWarnings("unchecked")
    void selfFeedAndHealRefusedDuringCooldown() throws Exception {
        // NODES is private and static, so reflection is needed; field.get(null) reads the static
        // map.
        Field field = Permissions.class.getDeclaredField("NODES");
        field.setAccessible(true);
        Map<String, PermissionNode<Boolean>> nodes = (Map<String, PermissionNode<Boolean>>) field.get(null);
        // Keys are "jakesessentials." plus the node name; each new node resolves to false for
        // every player.
        for (String node : new String[] {"feed.bypasscooldown", "heal.bypasscooldown"})
            nodes.put("jakesessentials." + node, new PermissionNode<>("jakesessentials", node, PermissionTypes.BOOLEAN, (p, u, c) -> false));
        // 90 seconds is shown as "1 minute 30 seconds" and 30 as "30 seconds" in the refusals
        // below.
        StaffHelperConfig.COMMON.feedCooldownSeconds.set(90);
        StaffHelperConfig.COMMON.healCooldownSeconds.set(30);
        // "/feed c1" names the player, so it takes the path for others: it succeeds with the staff
        // message despite the cooldown.
        String out = SERVER.text("join c1 op", "c1: /feed", "c1: /feed", "c1: /heal", "c1: /heal", "c1: /feed c1");
        assertTrue(out.contains("[c1] §aYou have been fed!\n[c1] §cYou must wait 1 minute 30 seconds before using /feed again!"), out);
        assertTrue(out.contains("[c1] §aYou have been healed!\n[c1] §cYou must wait 30 seconds before using /heal again!"), out);
        assertTrue(out.contains("[c1] §aYou have been fed by a staff member!"), out);
        // Zero restores no cooldown for the remaining tests on the shared server.
        StaffHelperConfig.COMMON.feedCooldownSeconds.set(0);
        StaffHelperConfig.COMMON.healCooldownSeconds.set(0);
    }

    @Test
    void flyTogglesAndIsStoredForOfflinePlayers() {
        // p2 is offline when p1 toggles its flight, so the change is stored and applied when p2
        // rejoins; zed has never joined, so no data exists.
        String out = SERVER.text("join p1 op", "join p2", "p1: /fly", "show p1", "leave p2", "p1: /fly p2", "p1: /fly zed",
                "join p2", "show p2");
        assertTrue(out.contains("[p1] §aFlight mode: §aEnabled"), out);
        // /fly grants mayfly but does not start flying.
        assertTrue(out.contains("mayfly=true flying=false name=p1"), out);
        assertTrue(out.contains("[p1] §aToggled flight mode for p2 to: Enabled"), out);
        assertTrue(out.contains("[p1] §cNo data found for player: zed"), out);
        assertTrue(out.contains("mayfly=true flying=false name=p2"), out);
    }
}

/*
 * Checks that each staff command answers as /jakesessentials staffhelper <cmd>, as /staffhelper
 * <cmd> and as the bare /<cmd>. The first test runs the same script under all three prefixes on
 * the shared server. The second test posts a RegisterCommandsEvent into a fresh dispatcher while
 * the config disable switches are on. It shows that a switch removes only the bare root, while
 * both staffhelper paths keep the command.
 */
package com.belrilia.jakesessentials.commands.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;

/** Issue 6: the group's staff commands under /jakesessentials staffhelper, /staffhelper and their roots. */
class StaffCommandRootsTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void operatorRunsEachCommandUnderAllThreeForms() {
        SERVER.run("join opal op", "join finn");
        // The trailing space in the first two prefixes joins them to the command name, and "/"
        // alone gives the bare root.
        for (String prefix : List.of("/jakesessentials staffhelper ", "/staffhelper ", "/")) {
            // messagespy runs twice to toggle on and then off, and spectate then spec toggles back
            // to survival. finn rejoins after each unban, so the tempban and the next prefix's
            // round each have an online target.
            String out = SERVER.text("opal: " + prefix + "sudo finn /rules", "opal: " + prefix + "xray check finn",
                    "opal: " + prefix + "ms", "opal: " + prefix + "messagespy spy all", "opal: " + prefix + "messagespy spy all",
                    "opal: " + prefix + "spectate", "opal: " + prefix + "spec",
                    "opal: " + prefix + "ban finn", "opal: " + prefix + "unban finn", "join finn",
                    "opal: " + prefix + "tempban finn 1h", "opal: " + prefix + "unban finn", "join finn");
            String[] expected = {"[finn] §6=== Server Rules", "[opal] §7No monitored ore breaks recorded for player §ffinn",
                    "[opal] §6=== Message Spy Commands ===", "[opal] §aMessage Spy (All PMs): §eEnabled",
                    "[opal] §cMessage Spy (All PMs): §cDisabled", "[opal] §aEntered spectator mode.",
                    "[opal] §aRestored previous gamemode: §esurvival§a.", "[opal] §cfinn was permanently banned by opal!",
                    "[opal] §cfinn was tempbanned by opal for 1 hour!", "[opal] §afinn was unbanned by opal."};
            // The failure message names the prefix and the missing line, so the failing form is
            // easy to tell apart.
            for (String line : expected) assertTrue(out.contains(line), prefix + " -> " + line + "\n" + out);
            assertFalse(out.contains("Unknown or incomplete command"), out);
        }
        String out = SERVER.text("opal: /staffhelper player-info finn", "opal: /jakesessentials staffhelper punishment-history finn");
        assertTrue(out.contains("[opal] §6=== Player Info: §efinn §6===") && out.contains("[opal] §6=== Punishment History for §efinn"), out);
    }

    @Test
    void rootDisappearsWhenItsSwitchIsSet() {
        var c = StaffHelperConfig.COMMON;
        List<ModConfigSpec.BooleanValue> switches = List.of(c.spectateDisabled, c.sudoDisabled, c.banDisabled, c.tempbanDisabled, c.unbanDisabled);
        // The switches are read while the commands register, so they must be set before the post.
        // finally clears them even if registration throws, because the config is shared with the
        // other tests.
        switches.forEach(s -> s.set(true));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        try {
            // A fresh dispatcher is used, so the running server's command tree is left untouched.
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        } finally {
            switches.forEach(s -> s.set(false));
        }
        CommandNode<CommandSourceStack> root = dispatcher.getRoot(), staff = root.getChild("staffhelper");
        for (String name : List.of("spectate", "spec", "sudo", "ban", "tempban", "unban")) {
            // spec disappears together with spectate, because both hang off the same switch.
            assertNull(root.getChild(name), name);
            assertNotNull(staff.getChild(name), name);
            assertNotNull(root.getChild("jakesessentials").getChild("staffhelper").getChild(name), name);
        }
        // Commands whose switches were not set here keep their bare root.
        for (String name : List.of("xray", "ms", "messagespy")) assertEquals(name, root.getChild(name).getName());
    }
}

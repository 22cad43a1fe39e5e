/*
 * Runs one shared server through private messages with replies and spying, then /rules with its
 * lazily written file. It also posts a fresh RegisterCommandsEvent to check what disabling rules
 * removes. /msg sets each party's reply target to the other, so /r and /reply go back to the last
 * partner. The rules file lives under config/JakesEssentials and is created on first use.
 */
package com.belrilia.jakesessentials.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

class MsgRulesTest {
    /**
     * One server for the whole class; players and files persist between its tests.
     */
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void privateMessagesSetReplyTargetsAndReachSpies() {
        // m3 is never messaged, so its /r has no target; m1 leaves before m2's /reply, so that
        // target is offline.
        String out = SERVER.text("join spy op", "join m1", "join m2", "join m3", "spy: /ms spy all",
                "m1: /msg m2 hi there", "m2: /r back", "m3: /r anyone", "leave m1", "m2: /reply gone");
        // The sender's "me -> target" line comes just before the recipient's "sender -> me" line.
        assertTrue(out.contains("[m1] §7[me -> m2] hi there\n[m2] §7[m1 -> me] hi there"), out);
        assertTrue(out.contains("[spy] §8[PM Spy] §7[m1 -> m2] §fhi there"), out);
        assertTrue(out.contains("[m2] §7[me -> m1] back\n[m1] §7[m2 -> me] back"), out);
        assertTrue(out.contains("[m3] §cYou have no one to reply to."), out);
        assertTrue(out.contains("[m2] §cThat player is no longer online."), out);
    }

    @Test
    void rulesFileWrittenOnFirstUseWithLinksAndPageButtons() throws Exception {
        // Kept under the run folder's config, not the world data folder that other files use.
        Path file = SERVER.runDir.resolve("config/JakesEssentials/rules.json");
        assertFalse(Files.exists(file));
        // Covers the short form, the long form with page 2, and page 3, which lies beyond the two
        // pages.
        String out = SERVER.text("join r1", "r1: /rules", "r1: /jakesessentials general rules 2", "r1: /rules 3");
        assertTrue(Files.exists(file));
        assertTrue(out.contains("[r1] §6=== Server Rules (Page 1/2) ===\n[r1] §6Links: §b[Official Website] {open: https://server.example/}"), out);
        assertTrue(out.contains("[r1] §b[Next Page »] {run: /jakesessentials general rules 2}"), out);
        assertTrue(out.contains("[r1] §66. Have fun!\n[r1] §b[« Previous Page] {run: /jakesessentials general rules 1}"), out);
        assertTrue(out.contains("[r1] §cInvalid page. Page must be between 1 and 2."), out);

        // An admin's file that does not parse is kept as written and read again at the next /rules.
        Files.writeString(file, "{\"pages\": [[\"§6Be kind.\"]], oops");
        // The reload is followed by /rules seeing a file it cannot parse: it reports no rules and
        // leaves the file untouched rather than writing defaults.
        assertTrue(SERVER.text("/jakesessentials reload", "r1: /rules").endsWith("[r1] §cRules are not configured."));
        assertTrue(Files.readString(file).endsWith("oops"));
        // A valid one-page file is picked up at the next /rules with no further reload.
        Files.writeString(file, "{\"pages\": [[\"§6Be kind.\"]]}");
        assertTrue(SERVER.text("r1: /rules").contains("[r1] §6Be kind."));
    }

    @Test
    void disabledRulesDropOnlyTheRootCommand() {
        // Set before the event is posted, since registration reads the flag; the finally block
        // restores it for the other tests on the shared server.
        StaffHelperConfig.COMMON.rulesDisabled.set(true);
        try {
            // A new dispatcher so the running server's command tree is left alone.
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
            assertNull(dispatcher.getRoot().getChild("rules"));
            assertNotNull(dispatcher.getRoot().getChild("home"));
            // The long form still parses to the end of the input and ends on an executable node,
            // so only the root alias is dropped.
            ParseResults<CommandSourceStack> parse = dispatcher.parse("jakesessentials general rules 2",
                    SERVER.host.server.createCommandSourceStack());
            assertFalse(parse.getReader().canRead());
            assertNotNull(parse.getContext().getCommand());
        } finally {
            StaffHelperConfig.COMMON.rulesDisabled.set(false);
        }
    }
}

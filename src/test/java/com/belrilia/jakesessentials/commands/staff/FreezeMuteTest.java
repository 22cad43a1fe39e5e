/*
 * Staff /freeze and /mute first answer with a click-to-confirm. The click runs the long form with
 * confirm-reason, and only that long form applies the punishment, tells the target and adds a
 * history entry to playerdata/<uuid>.json. Script lines with no "name:" prefix run as the console,
 * whose mutes and freezes apply straight away. The tests check that a frozen player is pinned to
 * his spot and /tp is cancelled, that expiry and unfreeze/unmute release him, and that bad times
 * get each command's own message.
 */
package com.belrilia.jakesessentials.commands.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;

import net.minecraft.server.MinecraftServer;

/** Freeze, unfreeze, mute and unmute as staff and the console run them. */
class FreezeMuteTest {
    private static final TestServer SERVER = TestServer.boot();

    /**
     * Returns the raw file text, and the assertions match its pretty-printed, six-space-indented
     * layout.
     */
    private static String history(String name) throws Exception {
        return Files.readString(SERVER.data("playerdata/" + MinecraftServer.uuidOf(name) + ".json"));
    }

    @Test
    void frozenPlayerIsHeldInPlaceTeleportsCancelledAndUnfreezeReleases() throws Exception {
        SERVER.run("join fstaff op", "join fbob", "move fstaff 20 65 20");
        // This first call only prompts for confirmation, and the prompt carries the long form with
        // the parsed duration.
        String out = SERVER.text("fstaff: /freeze fbob 1m griefing");
        assertTrue(out.contains("§afor §e1 minute for §egriefing§a? §e§n[Click to Confirm] "
                + "{run: /jakesessentials staffhelper freeze fbob 1m confirm-reason griefing}"), out);

        out = SERVER.text("fstaff: /jakesessentials staffhelper freeze fbob 1m confirm-reason griefing",
                "move fbob 10 65 10", "wait 0.1", "/tp fbob fstaff", "wait 2.1", "show fbob");
        assertTrue(out.contains("[fbob] §cYou have been frozen for 1 minute for: §egriefing"), out);
        assertFalse(out.contains("Teleported fbob"), out);
        assertTrue(out.contains("[fbob action bar] §cYou are currently frozen by a staff member!"), out);
        assertTrue(out.contains("[fbob show] pos=0.5 65.0 0.5 level=minecraft:overworld"), out);
        assertTrue(history("fbob").contains("\"Action\": \"Freeze\",\n      \"Duration\": \"1m\",\n      \"Reason\": \"griefing\""));

        // After the unfreeze, a move sticks. A second /unfreeze is refused, and endsWith checks
        // that the refusal is the last line.
        out = SERVER.text("fstaff: /staffhelper unfreeze fbob", "move fbob 10 65 10", "wait 0.1", "show fbob",
                "fstaff: /unfreeze fbob");
        assertTrue(out.contains("[fbob] §aYou have been unfrozen!"), out);
        assertTrue(out.contains("[fbob show] pos=10.0 65.0 10.0"), out);
        assertTrue(out.endsWith("[fstaff] §efbob §cis not frozen!"), out);
    }

    /** Issue 9 item 4: the anchor of an expired freeze is dropped, so the next freeze holds the new spot. */
    @Test
    void freezeAfterAnExpiredOneKeepsThePlayerWhereHeStands() {
        // The 1s freeze has ended by wait 1.2. The new 1m freeze must pin tbob at 10 65 10, not at
        // the spot of the expired freeze.
        SERVER.run("join tbob", "/freeze tbob 1s", "wait 1.2", "move tbob 10 65 10", "/freeze tbob 1m", "wait 0.2");
        assertTrue(SERVER.text("show tbob").contains("pos=10.0 65.0 10.0"));
    }

    /** Issue 9 item 3: a malformed time gets each command's own message, not the generic error. */
    @Test
    void badTimesAreAnsweredByTheCommandsOwnMessages() {
        SERVER.run("join istaff op", "join ibob");
        // Mute and freeze share the base message, with freeze adding ", or infinite", and 0s is
        // rejected like 5x. run returns the transcript as a list, so the check is exact and in
        // order.
        String mute = "[istaff] §cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y";
        assertEquals(List.of(mute, mute, mute + ", or infinite", "[istaff] §cInvalid duration format. Use e.g. 30d, 12h, 45m."),
                SERVER.run("istaff: /mute ibob 5x", "istaff: /mute ibob 0s confirm", "istaff: /freeze ibob 5x",
                        "istaff: /staffhelper punishment-history ibob clear 5x before"));
    }

    @Test
    void mutedPlayerCannotChatOrMessageUntilUnmuted() throws Exception {
        SERVER.run("join mstaff op", "join mbob");
        String out = SERVER.text("mstaff: /mute mbob 1h spam");
        assertTrue(out.contains("{run: /jakesessentials staffhelper mute mbob 1h confirm-reason spam}"), out);

        out = SERVER.text("mstaff: /jakesessentials staffhelper mute mbob 1h confirm-reason spam",
                "mbob: hello", "mbob: /msg mstaff psst");
        assertTrue(out.contains("[mstaff] §cmbob has been muted by mstaff for 1 hour! Reason: spam"), out);
        // The remaining time is read just after a 1h mute and shows 59 minutes, so the part-minute
        // is dropped.
        assertTrue(out.contains("[mbob] §cYou are muted! Time remaining: 59 minutes"), out);
        assertTrue(out.contains("[mbob] §cYou are muted and cannot send messages."), out);
        // Neither the public chat line nor the private message reaches anyone.
        assertFalse(out.contains(": hello") || out.contains("psst"), out);
        assertTrue(history("mbob").contains("\"Action\": \"Mute\",\n      \"Duration\": \"1h\",\n      \"Reason\": \"spam\""));

        out = SERVER.text("mstaff: /staffhelper unmute mbob", "mbob: hello again", "mstaff: /unmute mbob");
        assertTrue(out.contains("[mbob] §aYou have been unmuted."), out);
        // Once unmuted, mbob's chat reaches mstaff as his name with a copy action.
        assertTrue(out.contains("[mstaff] mbob {copy: mbob}"), out);
        assertTrue(out.endsWith("[mstaff] §embob §cis not muted!"), out);
    }

    @Test
    void muteRunsOut() {
        // Run from the console, the mute takes effect without a confirm step.
        SERVER.run("join xbob", "/mute xbob 1s");
        assertTrue(SERVER.text("xbob: too soon").contains("[xbob] §cYou are muted! Time remaining: "));
        // After 1.1 seconds the 1s mute has run out, and the chat reaches the console.
        assertTrue(SERVER.text("wait 1.1", "xbob: now").contains("[console] xbob {copy: xbob}"));
    }
}

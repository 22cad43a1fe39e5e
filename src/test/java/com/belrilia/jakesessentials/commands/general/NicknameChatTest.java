/*
 * Sets, shows and clears a nickname and follows it into the display name, the tab list update sent
 * to other players and chat names. It also sets a chat template with timestamps to check that '&'
 * codes are translated only for an op, and that a muted player's message is refused and not sent.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

/** /nick and the chat format (ChatEventHandler). */
class NicknameChatTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void nicknameShowsInDisplayTabAndChatNames() {
        // The quoted argument carries the '&c' code. Bare "/nick" reports the current nickname.
        // nk1 is not op, so naming nkop is refused. "off" clears the nickname.
        String out = SERVER.text("join nkop op", "join nk1", "nk1: /nick \"&cBobby\"", "show nk1", "nk1: hello",
                "nk1: /nick", "nk1: /nick Robert nkop", "nk1: /nick off", "show nk1");
        assertTrue(out.contains("[nk1] §aYour nickname has been set to: §cBobby"), out);
        // Another online player, nkop, receives a display-name update packet for nk1.
        assertTrue(out.contains("[nkop packet] ClientboundPlayerInfoUpdatePacket[UPDATE_DISPLAY_NAME][nk1=§cBobby]"), out);
        assertTrue(out.contains("[nk1 show] pos=0.5 65.0 0.5 level=minecraft:overworld mode=survival health=20.0 food=20 mayfly=false flying=false name=§cBobby tab=§cBobby"), out);
        // The chat name shows the nickname and carries a copy-IGN click and a hover with the real
        // name; ".*" skips whatever precedes it on the line.
        assertTrue(Pattern.compile("\\[nkop] .*§cBobby \\{copy: nk1} \\{hover: §7IGN: §fnk1 / §8\\(Click to copy IGN\\)}").matcher(out).find(), out);
        assertTrue(out.contains("[nk1] §aYour nickname is currently: §cBobby"), out);
        assertTrue(out.contains("[nk1] §cYou do not have permission to set nicknames for other players!"), out);
        assertTrue(out.contains("[nk1] §aYour nickname has been cleared."), out);
        assertTrue(out.contains("name=nk1 tab=nk1"), out);
    }

    @Test
    void chatFormatColourCodesOnlyWithPermissionAndMutedRefused() {
        // Prefix and Suffix render as nothing here, and enableTimestamp makes {Time} a bracketed
        // hh:mm:ss.
        StaffHelperConfig.COMMON.chatFormat.set("{Time}{Prefix}&7<{Name}&7>{Suffix} {Message}");
        StaffHelperConfig.COMMON.enableTimestamp.set(true);
        String out = SERVER.text("join chop op", "join ch1", "chop: hi &aall", "ch1: hi &aall",
                "chop: /jakesessentials staffhelper mute ch1 10m confirm-reason spam");
        // %1$s is filled with the player name at both the copy action and the hover.
        String name = " \\{copy: %1$s} \\{hover: §7IGN: §f%1$s / §8\\(Click to copy IGN\\)}";
        assertTrue(Pattern.compile("\\[ch1] \\[\\d\\d:\\d\\d:\\d\\d] §7<chop" + name.formatted("chop") + "§7> hi §aall").matcher(out).find(), out);
        // ch1 is not op, so its "&a" reaches others untranslated.
        assertTrue(Pattern.compile("\\[chop] \\[\\d\\d:\\d\\d:\\d\\d] §7<ch1" + name.formatted("ch1") + "§7> hi &aall").matcher(out).find(), out);
        // After the 10-minute mute, the refusal is the first output line and the message itself
        // never appears.
        out = SERVER.text("ch1: still here");
        assertTrue(out.startsWith("[ch1] §cYou are muted! Time remaining: "), out);
        assertFalse(out.contains("still here"), out);
    }
}

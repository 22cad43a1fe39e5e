/*
 * Runs /rtp on a shared server with no warmup; the "wait 0.3" line gives the search time to finish
 * before "show" reads the position. The flat test world puts the surface at y 65. A second /rtp
 * hits the cooldown, and dimensions left out of the allowed list are refused except for the op's
 * own teleport.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

class RtpCommandTest {
    private static final TestServer SERVER = TestServer.boot();

    @BeforeAll
    static void noWarmup() {
        // BeforeAll runs once after SERVER has booted; zero warmup lets the teleport happen within
        // the short wait.
        StaffHelperConfig.COMMON.rtpWarmupSeconds.set(0);
    }

    /** The flat world's top block is at y 64, so the player stands at 65 (issue 9 item 5). */
    @Test
    void rtpLandsOnTheSurfaceThenCoolsDown() {
        // The second /rtp straight after the first must be refused, and that refusal is the last
        // output line.
        String out = SERVER.text("join rtp1", "rtp1: /rtp", "wait 0.3", "show rtp1", "rtp1: /rtp");
        assertTrue(out.contains("[rtp1] §6Searching for a safe location..."), out);
        assertTrue(Pattern.compile("\\[rtp1] §aRandomly teleported to: §eX: -?\\d+, Y: 65, Z: -?\\d+ §ain §eminecraft:overworld").matcher(out).find(), out);
        Matcher show = Pattern.compile("\\[rtp1 show] pos=(\\S+) 65\\.0 (\\S+) level=minecraft:overworld").matcher(out);
        assertTrue(show.find(), out);
        // Joined players stand at 0.5 0.5, so a different x and z shows the player actually moved.
        assertNotEquals("0.5 0.5", show.group(1) + " " + show.group(2), out);
        assertTrue(out.endsWith("[rtp1] §cYou must wait 30 seconds before using RTP again!"), out);
    }

    @Test
    void dimensionOutsideTheAllowedListNeedsItsNode() {
        // Only the overworld is listed, so the end and the nether fall outside the list.
        StaffHelperConfig.COMMON.rtpAllowedDimensions.set(List.of("minecraft:overworld"));
        // rtpop is op and rtp2 is not. Sending rtp2 to the end is refused. rtp2, moved to the
        // nether, is refused and stays at 5 65 5. rtpop's own /rtp to the end succeeds.
        String out = SERVER.text("join rtpop op", "join rtp2", "rtpop: /rtp rtp2 minecraft:the_end",
                "move rtp2 5 65 5 minecraft:the_nether", "rtp2: /rtp", "rtpop: /rtp minecraft:the_end", "wait 0.3", "show rtp2", "show rtpop");
        assertTrue(out.contains("[rtpop] §cRTP is not allowed in dimension: §eminecraft:the_end"), out);
        assertTrue(out.contains("[rtp2] §cRTP is not allowed in dimension: §eminecraft:the_nether"), out);
        assertTrue(out.contains("[rtp2 show] pos=5.0 65.0 5.0 level=minecraft:the_nether"), out);
        assertTrue(Pattern.compile("\\[rtpop] §aRandomly teleported to: .* §ain §eminecraft:the_end").matcher(out).find(), out);
        assertTrue(out.contains("level=minecraft:the_end"), out);
    }
}

/*
 * Sets a one-second warp warmup and cooldown, creates a warp once, then drives /warp with waits,
 * moves and damage, checking action-bar messages and final positions. The lowercase /warp hub
 * reaching warp 'Hub' shows the lookup ignores case.
 */
package com.belrilia.jakesessentials.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

/** Warmups and cooldowns, driven through /warp with a one-second warmup and cooldown. */
class WarmupCooldownManagerTest {
    private static final TestServer SERVER = TestServer.boot();

    @BeforeAll
    static void hubWarp() {
        // Set before the warp exists and before any /warp runs, so every test here sees one-second
        // values.
        StaffHelperConfig.COMMON.defaultWarpWarmupSeconds.set(1);
        StaffHelperConfig.COMMON.defaultWarpCooldownSeconds.set(1);
        SERVER.run("join cdadmin op", "move cdadmin 40 65 40", "cdadmin: /setwarp Hub");
    }

    @Test
    void warmupCompletesThenCooldownRefusesUntilItExpires() {
        String out = SERVER.text("join wcuser", "wcuser: /warp hub", "wait 1.3", "show wcuser", "wcuser: /warp hub");
        assertTrue(out.contains("[wcuser action bar] §eTeleporting in 1 seconds... Don't move!"), out);
        assertTrue(out.contains("[wcuser] §aTeleported to warp 'Hub'!"), out);
        assertTrue(out.contains("[wcuser show] pos=40.0 65.0 40.0"), out);
        // endsWith shows the refusal is the last output, so no new warmup message follows a
        // cooldown refusal.
        assertTrue(out.endsWith("[wcuser] §cYou must wait 1 second before warping again!"), out);

        // The extra 1.1 seconds outlast the one-second cooldown, so the next /warp starts a fresh
        // warmup.
        out = SERVER.text("wait 1.1", "wcuser: /warp hub");
        assertFalse(out.contains("You must wait"), out);
        assertTrue(out.endsWith("[wcuser action bar] §eTeleporting in 1 seconds... Don't move!"), out);
    }

    @Test
    void warmupIsCancelledByMovingOrByDamage() {
        String out = SERVER.text("join wmover", "join whurt", "wmover: /warp hub", "whurt: /warp hub",
                "move wmover 3 65 3", "damage whurt 1", "wait 1.3", "show wmover", "show whurt");
        assertTrue(out.contains("[wmover action bar] §cTeleportation cancelled! You moved."), out);
        assertTrue(out.contains("[whurt action bar] §cTeleportation cancelled! You took damage."), out);
        assertFalse(out.contains("[wmover] §aTeleported") || out.contains("[whurt] §aTeleported"), out);
        assertTrue(out.contains("[wmover show] pos=3.0 65.0 3.0"), out);
        // whurt, never moved, is still where joining placed it, so the cancelled warmup did not
        // teleport it.
        assertTrue(out.contains("[whurt show] pos=0.5 65.0 0.5"), out);
    }
}

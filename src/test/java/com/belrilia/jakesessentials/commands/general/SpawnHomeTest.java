/*
 * Runs scripted lines against one booted TestServer and checks the returned transcript and the
 * JSON files it writes for /spawn, /setspawn and the home commands. Script lines either control a
 * player (join, move, wait, show) or send a command as a named player. Every test shares the
 * static SERVER and the static config values, so each test uses its own player names. A warmup
 * value set in one test stays in force for the tests that run after it.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

import net.minecraft.server.MinecraftServer;

class SpawnHomeTest {
    private static final TestServer SERVER = TestServer.boot();

    static {
        // The home warmup is zeroed before any test runs, so every /home in this class teleports
        // inside the same text call and needs no wait line.
        StaffHelperConfig.COMMON.homeWarmupSeconds.set(0);
    }

    @Test
    void spawnRefusedUntilSetThenTeleportsAfterWarmup() throws Exception {
        // With a zero warmup the refusals come back at once, with no timer message in front of
        // them.
        StaffHelperConfig.COMMON.spawnWarmupSeconds.set(0);
        // The player's own /spawn gets the full hint text, while the op's /spawn @a is matched
        // only on the leading refusal.
        String none = SERVER.text("join s0 op", "join s1", "s1: /spawn", "s0: /spawn @a");
        assertTrue(none.contains("[s1] §cNo spawn point has been set yet! Use /jakesessentials general setspawn to set one."), none);
        assertTrue(none.contains("[s0] §cNo spawn point has been set yet!"), none);
        StaffHelperConfig.COMMON.spawnWarmupSeconds.set(1);
        // The one-second warmup shows "1 seconds" on the action bar, and wait 1.3 lets the timer
        // finish with some margin before show reads the position.
        String out = SERVER.text("move s0 10 70 -5", "s0: /setspawn", "move s1 3 65 3", "s1: /spawn", "wait 1.3", "show s1");
        assertTrue(out.contains("[s0] §aSpawn point set at your current location!"), out);
        // The spawn is stored with doubles, so the block coordinate 10 is written as 10.0.
        assertTrue(Files.readString(SERVER.data("spawn.json")).contains("\"x\": 10.0"));
        assertTrue(out.contains("[s1 action bar] §eTeleporting in 1 seconds... Don't move!"), out);
        // The success line must be followed directly by the show line, and the position must be
        // the spot s0 set (10 70 -5), not s1's own 3 65 3.
        assertTrue(out.contains("[s1] §aTeleported to spawn!\n[s1 show] pos=10.0 70.0 -5.0"), out);
    }

    @Test
    void homesAreSetListedUsedAndDeleted() throws Exception {
        // The home is set in the nether and used from overworld coordinates, and it is looked up
        // as "base". The match therefore ignores case and the teleport also restores the
        // dimension.
        String out = SERVER.text("join h1", "move h1 5 70 5 minecraft:the_nether", "h1: /sethome Base", "move h1 40 65 40",
                "h1: /homes", "h1: /home base", "show h1", "h1: /delhome BASE", "h1: /home base");
        assertTrue(out.contains("[h1] §aHome 'Base' set at your current location!"), out);
        assertTrue(out.contains("[h1] §6Homes (1/3): §aBase {run: /home Base}"), out);
        assertTrue(out.contains("[h1] §aTeleported to home 'Base'!\n[h1 show] pos=5.0 70.0 5.0 level=minecraft:the_nether"), out);
        // BASE deletes 'Base', and the later lookup fails with the name exactly as typed.
        assertTrue(out.contains("[h1] §aHome 'Base' has been deleted.\n[h1] §cHome 'base' not found!"), out);
        assertFalse(Files.readString(SERVER.data("playerdata/" + MinecraftServer.uuidOf("h1") + ".json")).contains("Base"));
    }

    @Test
    void nonOpIsHeldToThreeHomesButMayMoveOne() {
        // The fourth home is refused at the limit of three, but "A" replaces the existing "a"
        // instead of counting as a new home. The op h3 has no limit.
        String out = SERVER.text("join h2", "join h3 op", "h2: /sethome a", "h2: /sethome b", "h2: /sethome c",
                "h2: /sethome d", "h2: /sethome A", "h2: /listhomes", "h3: /homes");
        assertTrue(out.contains("[h2] §cYou have reached your maximum home limit of 3! (3/3)"), out);
        assertTrue(out.contains("[h2] §aHome 'A' set at your current location!"), out);
        // After the replacement the count stays 3/3 and the list shows the newer capital spelling.
        assertTrue(out.contains("[h2] §6Homes (3/3): §aA {run: /home A}"), out);
        assertTrue(out.contains("[h3] §6Homes (0/Unlimited): §7None set."), out);
    }

    @Test
    void bareHomeCommandsUseTheDefaultOrTheOnlyHome() {
        // Bare /sethome names the home 'default'. While a default exists, bare /home and /delhome
        // act on it. With no default, bare /home uses the only home. Once two non-default homes
        // exist, both bare forms are refused.
        String out = SERVER.text("join h4", "h4: /home", "h4: /sethome", "h4: /sethome other", "h4: /home",
                "h4: /delhome", "h4: /home", "h4: /sethome third", "h4: /home", "h4: /delhome");
        assertTrue(out.contains("[h4] §cYou have not set any homes yet!"), out);
        assertTrue(out.contains("[h4] §aDefault home set at your current location!"), out);
        // Adjacent lines show that bare /delhome removed 'default' straight after the bare
        // teleport, even though 'other' also existed.
        assertTrue(out.contains("[h4] §aTeleported to your default home!\n[h4] §aHome 'default' has been deleted."), out);
        // Once 'default' is gone, 'other' is the only home left, so bare /home picks it.
        assertTrue(out.contains("[h4] §aTeleported to home 'other'!"), out);
        assertTrue(out.contains("[h4] §cNo default home set! Specify a home name: /home <name>."), out);
        assertTrue(out.contains("[h4] §cNo default home found! Specify which home to delete: /delhome <name>"), out);
    }
}

/*
 * One op sets a warp with /setwarp, another player lists it and uses it, and /delwarp removes it.
 * The test checks the chat transcript and warps.json on disk. The default warp warmup is zeroed,
 * so /warp teleports inside the same text call. A missing warp is refused both when used and when
 * deleted.
 */
package com.belrilia.jakesessentials.commands.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;
import com.belrilia.jakesessentials.config.StaffHelperConfig;

class WarpCommandTest {
    private static final TestServer SERVER = TestServer.boot();

    @Test
    void setListUseAndDeleteAWarp() throws Exception {
        StaffHelperConfig.COMMON.defaultWarpWarmupSeconds.set(0);
        // The lookup as "market" finds 'Market', and the list and messages keep the stored
        // spelling.
        String out = SERVER.text("join wadmin op", "join wuser", "move wadmin 20 65 -30", "wadmin: /setwarp Market",
                "wuser: /warps", "wuser: /warp market", "show wuser", "wuser: /warp nowhere");
        assertTrue(out.contains("[wadmin] §aWarp 'Market' created at your current location."), out);
        assertTrue(out.contains("[wuser] §6=== Available Warps ===\n§eMarket {run: /warp Market}"), out);
        assertTrue(out.contains("[wuser] §aTeleported to warp 'Market'!"), out);
        assertTrue(out.contains("[wuser show] pos=20.0 65.0 -30.0 level=minecraft:overworld"), out);
        assertTrue(out.contains("[wuser] §cWarp 'nowhere' does not exist!"), out);
        // The stored entry carries the name as typed at creation.
        assertTrue(Files.readString(SERVER.data("warps.json")).contains("\"name\": \"Market\""));

        // The second delete and the later /warp both fail, and the warp is gone from the file as
        // well.
        out = SERVER.text("wadmin: /delwarp Market", "wadmin: /delwarp Market", "wuser: /warp Market");
        assertTrue(out.contains("[wadmin] §aWarp 'Market' deleted successfully."), out);
        assertTrue(out.contains("[wadmin] §cWarp 'Market' does not exist."), out);
        assertTrue(out.contains("[wuser] §cWarp 'Market' does not exist!"), out);
        assertFalse(Files.readString(SERVER.data("warps.json")).contains("Market"));
    }
}

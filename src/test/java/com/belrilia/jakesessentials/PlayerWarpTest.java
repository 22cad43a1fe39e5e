/*
 * Exercises player warps through commands and chest menus: set and overwrite with confirmation,
 * teleports, search and list menus, favourites, filters, sorting, trust lists, icons, paging and
 * the per-player cap. Menu state comes out as "[name menu]" lines listing slot=item "title", and
 * slot steps click those slots, so the assertions pin exact layouts. warps reads player_warps.json
 * to check what was stored.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.config.StaffHelperConfig;

/** Job 41: player warps, their chest GUIs and the per-player limit. */
class PlayerWarpTest {
    private static final TestServer SERVER = TestServer.boot();

    static {
        StaffHelperConfig.COMMON.playerWarpWarmupSeconds.set(0);
    }

    private static String warps() throws Exception {
        // Files.readString throws if the file has not been written yet, so callers depend on a
        // warp having been set first.
        return Files.readString(SERVER.data("player_warps.json"));
    }

    @Test
    void setOverwriteTeleportSearchListTrustIconAndDelete() throws Exception {
        // Setting an existing name again only asks for confirmation. The confirm after moving wo
        // overwrites the location with 100 65 100, where wv's teleport by owner name then lands.
        String out = SERVER.text("join wo", "join wv", "move wo 120 65 -30", "wo: /pw set gqplaza",
                "wo: /pw set gqplaza", "move wo 100 65 100", "wo: /pw set gqplaza confirm",
                "wv: /pw tp gqnope", "wv: /pwarp tp gqplaza wo", "show wv");
        assertTrue(out.contains("[wo] §aPlayer warp §egqplaza §ahas been set at your location!"), out);
        assertTrue(out.contains("{run: /pw set gqplaza confirm}"), out);
        assertTrue(out.contains("[wo] §aPlayer warp §egqplaza §alocation updated successfully!"), out);
        assertTrue(out.contains("[wv] §cPlayer warp 'gqnope' does not exist!"), out);
        assertTrue(out.contains("[wv] §aTeleported to player warp: §egqplaza §7(wo)"), out);
        assertTrue(out.contains("[wv show] pos=100.0 65.0 100.0"), out);
        assertTrue(warps().contains("\"visits\": 1"), warps());
        // With <player> not the owner, an admin sends that player and stays; anyone else is refused.
        out = SERVER.text("join wa op", "move wv 0 65 0", "wa: /pw tp gqplaza wv", "wv: /pw tp gqplaza wa", "show wa", "show wv");
        assertTrue(out.contains("[wv] §cCould not find warp 'gqplaza' for owner/player 'wa'!"), out);
        assertTrue(out.contains("[wa show] pos=0.5 65.0 0.5") && out.contains("[wv show] pos=100.0 65.0 100.0"), out);

        out = SERVER.text("wv: /pw search gqpl", "close wv", "wv: /playerwarp list wo", "close wv",
                "give wo diamond", "wo: /pw icon gqplaza", "wv: /pw icon gqplaza");
        assertTrue(out.contains("[wv menu] Search: gqpl: 0=ender_pearl \"§6gqplaza\""), out);
        assertTrue(out.contains("[wv menu] Player Warps: wo: 0=ender_pearl \"§6gqplaza\""), out);
        assertTrue(out.contains("[wo] §aUpdated icon for warp §egqplaza §ato §eminecraft:diamond"), out);
        assertTrue(out.contains("[wv] §cYou must hold an item in your main hand to set it as warp icon!"), out);

        // wv trusting on wo's warp is reported as a missing warp, and the second untrust finds wv
        // already removed.
        out = SERVER.text("wo: /pw trust gqplaza wv", "wv: /pw trust gqplaza wv", "wo: /pw untrust gqplaza wv",
                "wo: /pw untrust gqplaza wv");
        assertTrue(out.contains("[wo] §aGranted §ewv §atrust access to warp §egqplaza"), out);
        assertTrue(out.contains("[wv] §cPlayer warp 'gqplaza' does not exist!"), out);
        assertTrue(out.contains("[wo] §aRemoved §ewv §afrom trust list for warp §egqplaza"), out);
        assertTrue(out.contains("[wo] §cPlayer 'wv' is not on the trust list for warp 'gqplaza'!"), out);

        // A non-owner delete is refused. The owner's first delete only offers the confirm link,
        // and the confirm with the owner name removes the warp from the file.
        out = SERVER.text("wv: /pw del gqplaza wo", "wo: /pw del gqplaza", "wo: /pw del gqplaza wo confirm");
        assertTrue(out.contains("[wv] §cYou do not have permission to delete warp 'gqplaza'!"), out);
        assertTrue(out.contains("{run: /pw del gqplaza wo confirm}"), out);
        assertTrue(out.contains("[wo] §aPlayer warp §egqplaza §7(wo) §ahas been deleted."), out);
        assertFalse(warps().contains("gqplaza"));
    }

    @Test
    void browseGuiFavouritesSortMineLeftClickAndOwnerOptions() throws Exception {
        // The short waits give go's two warps distinct creation times; gxmid, set by gv, is the
        // newest.
        SERVER.run("join go", "join gv", "go: /pw set gxzeta", "wait 0.01", "go: /pw set gxalpha", "wait 0.01", "gv: /pw set gxmid");
        // gv opens the gx search and right-clicks slot 2 to favourite gxzeta. It turns the
        // favourites filter at 49 on and off, then the my-warps filter at 51 on and off. It
        // switches the sort at 47, then left-clicks slot 0.
        String out = SERVER.text("gv: /pw search gx", "slot gv 2 right", "slot gv 49", "slot gv 49", "slot gv 51",
                "slot gv 51", "slot gv 47", "slot gv 0");
        assertTrue(out.contains("Search: gx: 0=ender_pearl \"§6gxalpha\" 1=ender_pearl \"§6gxmid\" 2=ender_pearl \"§6gxzeta\""), out);
        assertTrue(out.contains("2=ender_pearl \"§6gxzeta §e★\""), out);
        assertTrue(out.contains("0=ender_pearl \"§6gxzeta §e★\" 45=gray_stained_glass_pane \" \" 46=gray_stained_glass_pane \" \" 47=hopper \"§6Sort By: §eName\" 48=compass \"§6Search: §egx\" 49=nether_star \"§6Filter: §aFavorites Only\""), out);
        assertTrue(out.contains("0=ender_pearl \"§6gxmid\" 45=gray_stained_glass_pane \" \" 46=gray_stained_glass_pane \" \" 47=hopper \"§6Sort By: §eName\" 48=compass \"§6Search: §egx\" 49=feather \"§6Filter: §7All Warps\" 50=gray_stained_glass_pane \" \" 51=player_head \"§6Filter: §aMy Warps Only\""), out);
        // Date Created puts the newest first: gxmid, then gxalpha, then gxzeta.
        assertTrue(out.contains("0=ender_pearl \"§6gxmid\" 1=ender_pearl \"§6gxalpha\" 2=ender_pearl \"§6gxzeta §e★\" 45=gray_stained_glass_pane \" \" 46=gray_stained_glass_pane \" \" 47=hopper \"§6Sort By: §eDate Created\""), out);
        assertTrue(out.contains("[gv] §6[StaffHelper] §aClick here to confirm teleporting to §egxmid §7(gv)§a: §e§n[CONFIRM TELEPORT] {run: /pw tp gxmid gv}"), out);
        assertTrue(Files.readString(SERVER.data("player_favorites.json")).contains(":gxzeta"));

        // go right-clicks its own gxalpha for the options menu and makes it private at slot 10. It
        // trusts gv so gv may visit, removes gv again with a right click on slot 19, and goes back
        // at slot 45. Finally it reaches the delete prompt through slot 16.
        out = SERVER.text("go: /pw search gx", "slot go 0 right", "slot go 10", "gv: /pw tp gxalpha", "go: /pw trust gxalpha gv",
                "gv: /pw tp gxalpha", "slot go 19 right", "slot go 45", "go: /pw search gx", "slot go 0 right", "slot go 16");
        assertTrue(out.contains("[go menu] Options: gxalpha: "), out);
        assertTrue(out.contains("[go] §6[StaffHelper] §aWarp §egxalpha §ais now §cPRIVATE"), out);
        assertTrue(out.contains("[gv] §cThis warp is private!"), out);
        assertTrue(out.contains("[go menu] Player Warps: "), out);
        assertTrue(out.contains("[gv] §aTeleported to player warp: §egxalpha §7(go)"), out);
        assertTrue(out.contains("[go] §6[StaffHelper] §aRemoved §egv §afrom trust list for warp §egxalpha"), out);
        assertTrue(out.contains("[go] §6[StaffHelper] §aAre you sure you want to delete player warp §egxalpha §7(go)§a? §c§n[CLICK TO CONFIRM DELETE] {run: /pw del gxalpha go confirm}"), out);
    }

    @Test
    void pagesHoldFortyFiveWarpsEach() {
        SERVER.run("join gp op");
        // Two-digit padding makes name order match number order: pg01 to pg45 fill slots 0 to 44
        // of page one, and pg46 alone opens page two.
        for (int i = 1; i <= 46; i++) SERVER.run(String.format("gp: /pw set pg%02d", i));
        // Slot 53 is Next Page on page one and slot 45 is Previous Page on page two, giving three
        // menu lines: page one, page two, page one again.
        String out = SERVER.text("gp: /pw search pg", "slot gp 53", "slot gp 45");
        String[] menus = out.lines().filter(l -> l.startsWith("[gp menu]")).toArray(String[]::new);
        assertTrue(menus[0].contains("44=ender_pearl \"§6pg45\"") && menus[0].contains("53=arrow \"§aNext Page\""), menus[0]);
        assertTrue(menus[1].startsWith("[gp menu] Search: pg: 0=ender_pearl \"§6pg46\" 45=arrow \"§aPrevious Page\""), menus[1]);
        assertFalse(menus[1].contains("1=ender_pearl"), menus[1]);
        assertTrue(menus[2].contains("0=ender_pearl \"§6pg01\""), menus[2]);
    }

    @Test
    void nonOpMayOwnThreeWarpsAndStillMoveOneAtTheCap() {
        // The fourth new warp is refused at 3/3, yet confirming an overwrite of m1 still succeeds,
        // since it adds no warp.
        String out = SERVER.text("join wm", "wm: /pw set m1", "wm: /pw set m2", "wm: /pw set m3", "wm: /pw set m4",
                "wm: /pw set m1 confirm");
        assertTrue(out.contains("[wm] §aPlayer warp §em3 §ahas been set at your location!"), out);
        assertTrue(out.contains("[wm] §cYou have reached your maximum player warp limit of 3! You must delete an existing warp first using /pw del <name> (3/3)."), out);
        assertTrue(out.contains("[wm] §aPlayer warp §em1 §alocation updated successfully!"), out);
    }
}

/*
 * Drives broadcast, own and staff ender chest views, invsee, /near, /kick and /warn on the shared
 * TestServer. It checks chat, menus, sounds, audit logs and the per-player JSON. slot clicks a
 * menu slot by index, and the slot layout of each view is what the assertions rely on. The
 * inventory helper reads the live server's player object, so edits made through a view can be
 * checked directly on the target's inventory.
 */
package com.belrilia.jakesessentials.commands.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.TestServer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;

/** Broadcast, ender chests, invsee, near, kick and warn. */
class StaffInventoryTest {
    private static final TestServer SERVER = TestServer.boot();

    /**
     * Requires the player to be online, because the lookup goes through the live player list.
     */
    private static Inventory inventory(String name) {
        return SERVER.host.server.getPlayerList().getPlayerByName(name).getInventory();
    }

    private static String data(String name) throws Exception {
        return Files.readString(SERVER.data("playerdata/" + MinecraftServer.uuidOf(name) + ".json"));
    }

    @Test
    void broadcastReachesAllWithSoundAndIsAuditLogged() throws Exception {
        SERVER.run("join bstaff op", "join bbob");
        // &a is turned into §a for receivers. bbob is not an op, so /broadcast is unknown to him
        // and fails at position 0.
        String out = SERVER.text("bstaff: /bc Hello &aworld", "bbob: /broadcast hi");
        assertTrue(out.contains("[bbob] §d[Broadcast] §fHello §aworld"), out);
        assertTrue(out.contains("[sound] minecraft:block.note_block.pling for bbob"), out);
        assertTrue(out.endsWith("[bbob] Unknown or incomplete command, see below for error at position 0: <--[HERE]"), out);
        // The log file name is not fixed, so every file under Logs is scanned. The lambda rethrows
        // unchecked because a Predicate cannot throw IOException.
        try (Stream<Path> logs = Files.list(SERVER.data("Logs"))) {
            assertTrue(logs.anyMatch(f -> {
                try { return Files.readString(f).contains("bstaff (" + MinecraftServer.uuidOf("bstaff") + "): Broadcast: Hello &aworld"); }
                catch (Exception e) { throw new IllegalStateException(e); }
            }));
        }
    }

    @Test
    void ownEnderChestKeepsWhatIsPutIn() {
        SERVER.run("join ealice op", "give ealice diamond 5");
        // In the 27-slot chest menu, slot 54 is the first hotbar slot, which holds the given
        // diamonds. Clicking 54 then 0 moves them into chest slot 0. The console's /enderchest is
        // refused because it has no player.
        String out = SERVER.text("ealice: /ec", "slot ealice 54", "slot ealice 0", "close ealice", "ealice: /echest", "/enderchest");
        assertTrue(out.contains("[ealice] §aOpened Ender Chest."), out);
        // Reopening shows the diamonds still in slot 0, right before the next Opened line.
        assertTrue(out.contains("[ealice menu] Ender Chest: 0=diamond x5 \"Diamond\"\n[ealice] §aOpened"), out);
        assertTrue(out.endsWith("[console] A player is required to run this command here"), out);
    }

    /** Rule: a staff member's click in endersee or invsee changes the target's own items. */
    @Test
    void enderseeAndInvseeEditsReachTheTarget() {
        SERVER.run("join vstaff op", "join vbob op", "give vbob diamond 5", "give vstaff diamond 3");
        // vstaff carries his 3 diamonds from his hotbar (54) into chest slot 4 of vbob's ender
        // chest. vbob then sees them in his own /ec.
        String out = SERVER.text("vstaff: /staffhelper endersee vbob", "slot vstaff 54", "slot vstaff 4", "close vstaff",
                "vbob: /ec", "close vbob");
        assertTrue(out.contains("[vbob menu] Ender Chest: 4=diamond x3"), out);

        // View slots 0-26 are inventory 9-35, 27-35 the hotbar.
        out = SERVER.text("vstaff: /jakesessentials staffhelper invsee vbob", "slot vstaff 27", "slot vstaff 0", "close vstaff");
        assertTrue(out.startsWith("[vstaff menu] vbob's Inventory: 27=diamond x5"), out);
        assertTrue(inventory("vbob").getItem(0).isEmpty());
        assertEquals(5, inventory("vbob").getItem(9).getCount());

        // Armor view: 0-3 armor, 4 offhand, 5-8 locked panes; the viewer's hotbar starts at 36.
        SERVER.run("give vstaff diamond_helmet", "vstaff: /staffhelper invsee vbob armor", "slot vstaff 36", "slot vstaff 5",
                "slot vstaff 3", "give vstaff bread", "slot vstaff 36", "slot vstaff 4", "close vstaff");
        assertEquals(Items.DIAMOND_HELMET, inventory("vbob").armor.get(3).getItem());
        assertEquals(Items.BREAD, inventory("vbob").offhand.get(0).getItem());
        // An unknown name fails in argument parsing with the standard player-not-found message.
        assertEquals("[vstaff] No player was found", SERVER.text("vstaff: /staffhelper invsee nobody"));
    }

    /** Rule: once the target logs out (and is saved), the view takes no more clicks and closes. */
    @Test
    void viewsOfAPlayerWhoLogsOutTakeNoMoreClicks() {
        // Once lbob leaves, the click on his hotbar slot (27) is ignored and the view closes.
        // lstaff still holds only his gold and gains no diamond.
        String out = SERVER.text("join lstaff op", "join lbob", "give lbob diamond 5", "give lstaff gold_ingot 2",
                "lstaff: /staffhelper invsee lbob", "leave lbob", "slot lstaff 27", "wait 0.1", "show lstaff");
        assertTrue(out.endsWith("hand=gold_ingot x2 \"Gold Ingot\" menu=none"), out);
        assertTrue(inventory("lstaff").items.stream().noneMatch(stack -> stack.is(Items.DIAMOND)));
        // The gold taken onto the cursor from slot 54 returns to lstaff's hand after lbob leaves
        // and the endersee view closes.
        out = SERVER.text("join lbob", "lstaff: /staffhelper endersee lbob", "slot lstaff 54", "leave lbob",
                "slot lstaff 0", "wait 0.1", "show lstaff");
        assertTrue(out.endsWith("hand=gold_ingot x2 \"Gold Ingot\" menu=none"), out);
    }

    @Test
    void nearListsPlayersInRangeNearestFirst() {
        // From 500 65 500, ncarol is 3.5 away and nbob is 10 away. ndave is 1 block off but in the
        // nether, so he is left out and the list runs nearest first.
        SERVER.run("join nstaff op", "join nbob", "join ncarol", "join ndave", "move nstaff 500 65 500",
                "move nbob 510 65 500", "move ncarol 503.5 65 500", "move ndave 501 65 500 minecraft:the_nether");
        assertEquals(List.of("[nstaff] §6=== Players within §e20.0 §6blocks of §e[500.0, 65.0, 500.0] §6===",
                "[nstaff] §7- §encarol §7(§a3.5m§7) {copy: 503.5 65.0 500.0} {hover: §6Coordinates: §e503.5, 65.0, 500.0 / §bClick to copy to clipboard}",
                "[nstaff] §7- §enbob §7(§a10.0m§7) {copy: 510.0 65.0 500.0} {hover: §6Coordinates: §e510.0, 65.0, 500.0 / §bClick to copy to clipboard}"),
                SERVER.run("nstaff: /near 20"));
        // The given block position 510 65 499 is centred to 510.5 65 499.5, which puts nbob at
        // about 0.71, inside 1. A negative radius is rejected by the argument's 0.0 minimum.
        String out = SERVER.text("nstaff: /staffhelper near 1 510 65 499", "nstaff: /near -1");
        assertTrue(out.startsWith("[nstaff] §6=== Players within §e1.0 §6blocks of §e[510.5, 65.0, 499.5] §6===\n[nstaff] §7- §enbob"), out);
        assertTrue(out.endsWith("[nstaff] Double must not be less than 0.0, found -1.0 at position 5: near <--[HERE]"), out);
        // The console stands at the overworld's spawn.
        out = SERVER.text("join nemo", "/near 20");
        assertTrue(out.contains("[console] §6=== Players within §e20.0 §6blocks of §e[0.0, 65.0, 0.0] §6===")
                && out.contains("[console] §7- §enemo §7(§a0.7m§7)"), out);
    }

    @Test
    void kickDisconnectsBroadcastsAndRecords() throws Exception {
        SERVER.run("join kstaff op", "join kbob");
        // The reason is required, so /kick kbob is incomplete at position 9, the end of "kick
        // kbob". The full form disconnects kbob and notifies staff.
        String out = SERVER.text("kstaff: /kick kbob", "kstaff: /staffhelper kick kbob spamming chat");
        assertTrue(out.startsWith("[kstaff] Unknown or incomplete command, see below for error at position 9: kick kbob<--[HERE]"), out);
        assertTrue(out.contains("[kbob disconnected] §cYou have been kicked!\n\n§7Reason: §espamming chat\n\n§7Kicked by: §ckstaff"), out);
        assertTrue(out.endsWith("[kstaff] §c[StaffHelper] §ekbob §chas been kicked by §ekstaff §cfor: §espamming chat"), out);
        // The kick leaves kbob off the online player list.
        assertEquals(null, SERVER.host.server.getPlayerList().getPlayerByName("kbob"));
        assertTrue(data("kbob").contains("\"Action\": \"Kick\",\n      \"Duration\": \"N/A\",\n      \"Reason\": \"spamming chat\""));
    }

    @Test
    void warnTellsTargetRecordsAndNotesAnActiveWarning() throws Exception {
        SERVER.run("join wstaff op", "join wbob");
        // A first warning doesn't mention an earlier one. A second warning within 24 hours opens
        // with the active-warning notice.
        String out = SERVER.text("wstaff: /warn wbob be nice");
        assertTrue(out.contains("[wbob] §cYou have been warned for: §ebe nice"), out);
        assertTrue(out.contains("[wbob] §c[StaffHelper] §ewbob §chas been warned by §ewstaff §cfor: §ebe nice"), out);
        assertTrue(!out.contains("active warning"), out);
        assertTrue(SERVER.text("wstaff: /jakesessentials staffhelper warn wbob again")
                .startsWith("[wstaff] §e[StaffHelper] Warning: wbob already has an active warning within the last 24 hours!"));
        assertTrue(data("wbob").contains("\"Action\": \"Warn\",\n      \"Duration\": \"again\""));
    }
}

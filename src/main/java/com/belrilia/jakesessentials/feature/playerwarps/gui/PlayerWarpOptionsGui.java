/*
 * Shows a settings menu for a single warp and applies edits straight to that PlayerWarp object,
 * then saves through PlayerWarpManager.save and redraws with setupItems. PlayerWarpGui opens it on
 * a right-click by the warp's owner or an admin. Its back arrow opens a new PlayerWarpGui with no
 * filter, so the earlier page, sort order and filters are not carried back. Trusted-player heads
 * are laid out in map iteration order from slot 19, and removal rebuilds the same order to find
 * which entry a clicked slot stands for.
 */
package com.belrilia.jakesessentials.feature.playerwarps.gui;

import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarp;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpManager;
import com.belrilia.jakesessentials.gui.GuiItemBuilder;
import com.belrilia.jakesessentials.gui.ServerGui;
import com.belrilia.jakesessentials.permission.Permissions;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerWarpOptionsGui extends ServerGui {
    /**
     * Held by reference; the visibility, icon and trust edits change this object directly before
     * saving.
     */
    private final PlayerWarp warp;

    public PlayerWarpOptionsGui(int containerId, Inventory playerInventory, PlayerWarp warp, ServerPlayer player) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory, 6, player);
        this.warp = warp;
        setupItems();
    }

    private void setupItems() {
        ItemStack bgGlass = GuiItemBuilder.of(Items.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Every slot goes back to glass before the buttons are placed, so a redraw after an
        // untrust also clears the slot the last head used to occupy.
        for (int i = 0; i < 54; i++) {
            setItem(i, bgGlass);
        }

        // Header
        setItem(4, GuiItemBuilder.of(Items.MAP)
                .name("§6Warp Options: §e" + warp.name)
                .build());

        // Visibility toggle
        setItem(10, GuiItemBuilder.of(warp.isPrivate ? Items.REDSTONE_TORCH : Items.LEVER)
                .name("§6Visibility: " + (warp.isPrivate ? "§cPrivate" : "§aPublic"))
                .lore(warp.isPrivate ? "§7Click to make this warp PUBLIC" : "§7Click to make this warp PRIVATE")
                .build());

        // Set Display Icon
        setItem(11, GuiItemBuilder.of(Items.ITEM_FRAME)
                .name("§6Set Display Icon")
                .lore("§7Hold an item in main hand and click", "§7Current: §e" + (warp.iconItem != null ? warp.iconItem : "default"))
                .build());

        // Delete Warp
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        // Holding either permission is enough to see and use the delete button on another player's
        // warp.
        boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin") ||
                          Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.del.others");

        if (isOwner || isAdmin) {
            setItem(16, GuiItemBuilder.of(Items.REDSTONE_BLOCK)
                    .name("§cDelete Warp")
                    .lore("§7Click to delete this player warp.")
                    .build());
        }

        // List of trusted players
        setItem(18, GuiItemBuilder.of(Items.PLAYER_HEAD)
                .name("§6Trusted Players List")
                .build());

        if (warp.trustedPlayers != null && !warp.trustedPlayers.isEmpty()) {
            int slot = 19;
            for (java.util.Map.Entry<String, String> entry : warp.trustedPlayers.entrySet()) {
                // Heads fill slots 19–44, so at most 26 trusted players are shown.
                if (slot >= 45) break;
                java.util.UUID uuid = null;
                try {
                    // A key that is not a valid UUID leaves uuid null, and that null is passed to
                    // playerHead together with the stored name.
                    uuid = java.util.UUID.fromString(entry.getKey());
                } catch (IllegalArgumentException ignored) {}
                
                ItemStack head = GuiItemBuilder.playerHead(uuid, entry.getValue())
                        .name("§a" + entry.getValue())
                        .lore("§cRight-Click to untrust / remove")
                        .build();
                setItem(slot, head);
                slot++;
            }
        }

        // Back arrow
        setItem(45, GuiItemBuilder.of(Items.ARROW)
                .name("§aBack to Player Warps")
                .build());
    }

    @Override
    public void onClick(int slotId, int button, ClickType clickType) {
        if (slotId == 10) { // Toggle Visibility
            // The new visibility is saved right away, and the redraw swaps the lever or torch
            // icon.
            warp.isPrivate = !warp.isPrivate;
            PlayerWarpManager.save(player.getServer());
            setupItems();
            player.sendSystemMessage(Component.literal("§6[StaffHelper] §aWarp §e" + warp.name + " §ais now " + (warp.isPrivate ? "§cPRIVATE" : "§aPUBLIC")));
        } else if (slotId == 11) { // Set Display Icon
            ItemStack mainHand = player.getMainHandItem();
            if (mainHand.isEmpty()) {
                player.sendSystemMessage(Component.literal("§cYou must hold an item in your main hand to set it as warp icon!"));
                return;
            }
            // Only the held item's registry id is stored, not its count or any other data on the
            // stack.
            net.minecraft.resources.ResourceLocation loc = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(mainHand.getItem());
            warp.iconItem = loc.toString();
            PlayerWarpManager.save(player.getServer());
            setupItems();
            player.sendSystemMessage(Component.literal("§6[StaffHelper] §aWarp §e" + warp.name + " §adisplay icon updated to: §e" + warp.iconItem));
        } else if (slotId == 16) { // Delete Warp
            // Rights are checked again on click, matching the drawing condition, so a click on the
            // glass at slot 16 by someone without rights does nothing.
            boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
            boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin") ||
                              Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.del.others");
            if (isOwner || isAdmin) {
                player.closeContainer();
                // The deletion itself is left to the chat command, which this menu sends with a
                // trailing "confirm" argument.
                String confirmCmd = "/pw del " + warp.name + " " + warp.ownerName + " confirm";
                MutableComponent text = Component.literal("§6[StaffHelper] §aAre you sure you want to delete player warp §e" + warp.name + " §7(" + warp.ownerName + ")§a? ")
                        .append(Component.literal("§c§n[CLICK TO CONFIRM DELETE]")
                                .withStyle(style -> style
                                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to delete " + warp.name)))));
                player.sendSystemMessage(text);
            }
        } else if (slotId >= 19 && slotId < 45) { // Trusted player removal
            // Only button 1 removes a player; other clicks on a head do nothing.
            if (button == 1 && warp.trustedPlayers != null && !warp.trustedPlayers.isEmpty()) {
                // Find matching clicked entry
                int targetIndex = slotId - 19;
                // Convert the entry set to a list to index it by slot
                java.util.List<java.util.Map.Entry<String, String>> entries = new java.util.ArrayList<>(warp.trustedPlayers.entrySet());
                if (targetIndex < entries.size()) {
                    java.util.Map.Entry<String, String> targetEntry = entries.get(targetIndex);
                    warp.trustedPlayers.remove(targetEntry.getKey());
                    PlayerWarpManager.save(player.getServer());
                    // After removal, the redraw moves every later head one slot to the left.
                    setupItems();
                    player.sendSystemMessage(Component.literal("§6[StaffHelper] §aRemoved §e" + targetEntry.getValue() + " §afrom trust list for warp §e" + warp.name));
                }
            }
        } else if (slotId == 45) { // Back arrow
            // Passing a null owner filter opens the full list starting from page 0 with the
            // default sort.
            player.openMenu(new SimpleMenuProvider(
                    (cId, pInv, p) -> new PlayerWarpGui(cId, pInv, (ServerPlayer) p, null),
                    Component.literal("Player Warps")
            ));
        }
    }
}

/*
 * Shows a paged 9x6 chest menu of player warps to one viewing player, and turns slot clicks into
 * teleport prompts, favorite toggles, an options menu, or filter and sort changes. refreshWarps
 * rebuilds displayedWarps from the manager's map by passing each warp through visibility, owner or
 * name, search, my-warps and favorites checks. It then sorts the list and calls setupGuiItems to
 * redraw the menu. page, sortMode and the two filter flags are per-menu state that onClick changes
 * before calling refreshWarps, so every change re-reads warps and favorites. Slots 0–44 map to
 * list index page*45+slot in both drawing and clicking, and slots 45–53 form the control bar.
 */
package com.belrilia.jakesessentials.feature.playerwarps.gui;

import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarp;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpManager;
import com.belrilia.jakesessentials.gui.GuiItemBuilder;
import com.belrilia.jakesessentials.gui.ServerGui;
import com.belrilia.jakesessentials.permission.Permissions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerWarpGui extends ServerGui {
    private final String filterOwner; // If set, filters by owner name, owner UUID or warp name
    private final String searchQuery; // If set, filters warps by name/owner substring

    /**
     * The order of the constants sets the order in which the sort button cycles through them.
     */
    public enum SortMode {
        NAME("Name"),
        DATE("Date Created"),
        VISITS("Visits"),
        OWNER("Player Name");

        private final String displayName;
        SortMode(String displayName) {
            this.displayName = displayName;
        }
        public String getDisplayName() {
            return displayName;
        }
        public SortMode next() {
            SortMode[] values = SortMode.values();
            // Wraps from the last constant back to the first: OWNER has ordinal 3, (3+1)%4 is 0,
            // which is NAME.
            return values[(this.ordinal() + 1) % values.length];
        }
    }

    /**
     * Zero-based page index; only the favorites and my-warps toggles reset it to 0.
     */
    private int page = 0;
    private SortMode sortMode = SortMode.NAME;
    private boolean favoritesOnly = false;
    private boolean myWarpsOnly = false;
    /**
     * Filtered and sorted warps in display order; onClick indexes into this list with the same
     * page*45+slot arithmetic used when drawing.
     */
    private final List<PlayerWarp> displayedWarps = new ArrayList<>();

    public PlayerWarpGui(int containerId, Inventory playerInventory, ServerPlayer player, String filterOwner, String searchQuery) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory, 6, player);
        this.filterOwner = filterOwner;
        this.searchQuery = searchQuery;
        // Builds the list and draws the items before the menu is ever shown, so it opens already
        // filled.
        refreshWarps();
    }

    public PlayerWarpGui(int containerId, Inventory playerInventory, ServerPlayer player, String filterOwner) {
        // Passes a null search query, so only the owner or name filter narrows the list.
        this(containerId, playerInventory, player, filterOwner, null);
    }

    public void refreshWarps() {
        displayedWarps.clear();
        Map<String, PlayerWarp> allMap = PlayerWarpManager.getWarps(player.getServer());
        // Admin status is checked once per refresh and lets private warps through the visibility
        // check.
        boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin");
        java.util.UUID pUuid = player.getUUID();
        java.util.Set<String> favs = PlayerWarpManager.getFavorites(player.getServer(), pUuid);

        for (PlayerWarp warp : allMap.values()) {
            // ownerUuid is held as text and compared case-insensitively with the viewer's UUID
            // string.
            boolean isOwner = warp.ownerUuid.equalsIgnoreCase(pUuid.toString());
            boolean isTrusted = PlayerWarpManager.isTrusted(warp, pUuid);
            
            // 1. Visibility filter: Show if public, or if private but admin/owner/trusted
            if (!warp.isPrivate || isAdmin || isOwner || isTrusted) {
                // 2. Filter by owner name, owner UUID or warp name
                if (filterOwner == null || warp.ownerName.equalsIgnoreCase(filterOwner) || warp.ownerUuid.equalsIgnoreCase(filterOwner) || warp.name.equalsIgnoreCase(filterOwner)) {
                    
                    // 3. Filter by search query
                    if (searchQuery == null || searchQuery.isEmpty() || 
                        warp.name.toLowerCase().contains(searchQuery.toLowerCase()) || 
                        warp.ownerName.toLowerCase().contains(searchQuery.toLowerCase())) {
                        
                        // 4. My Warps only
                        if (!myWarpsOnly || isOwner) {
                            
                            // 5. Favorites only
                            if (!favoritesOnly || favs.contains(PlayerWarpManager.makeKey(warp.ownerUuid, warp.name))) {
                                // A warp is added only after it passes all five nested checks
                                // above.
                                displayedWarps.add(warp);
                            }
                        }
                    }
                }
            }
        }

        // Apply Sort
        switch (sortMode) {
            // NAME and OWNER sort ascending on lowercased text, and ties keep the map's iteration
            // order because List.sort is stable. DATE and VISITS swap their comparator arguments
            // so that the newest or most-visited warps come first.
            case NAME -> displayedWarps.sort(java.util.Comparator.comparing(w -> w.name.toLowerCase()));
            case DATE -> displayedWarps.sort((w1, w2) -> Long.compare(w2.createdAt, w1.createdAt)); // Descending
            case VISITS -> displayedWarps.sort((w1, w2) -> Long.compare(w2.visits, w1.visits)); // Descending
            case OWNER -> displayedWarps.sort(java.util.Comparator.comparing(w -> w.ownerName.toLowerCase()));
        }

        // The grid is redrawn after every rebuild, so any state change followed by refreshWarps
        // shows up at once.
        setupGuiItems();
    }

    private void setupGuiItems() {
        // Clear main grid area (0-44)
        for (int i = 0; i < 45; i++) {
            // Clearing first matters on a short last page; without it, warps from the previous
            // page would stay in the unused slots.
            setItem(i, ItemStack.EMPTY);
        }

        // Populate warps on current page
        int startIdx = page * 45;
        // Example: on page index 2 with 100 warps, startIdx is 90, so slots 0–9 show warps 90–99
        // and slots 10–44 stay empty.
        for (int i = 0; i < 45; i++) {
            int warpIdx = startIdx + i;
            if (warpIdx < displayedWarps.size()) {
                PlayerWarp warp = displayedWarps.get(warpIdx);
                setItem(i, createWarpItem(warp));
            }
        }

        // Bottom bar: Slots 45 to 53
        // Fill background with gray pane glass
        ItemStack bgGlass = GuiItemBuilder.of(Items.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // The glass fills the whole bar first, so slots 45 and 53 show glass when there is no
        // previous or next page, and slots 46, 50 and 52 always do.
        for (int i = 45; i < 54; i++) {
            setItem(i, bgGlass);
        }

        // 45: Previous Page
        if (page > 0) {
            // Because page is zero-based, the one-based number of the previous page equals page
            // itself; on index 2 the lore reads "Page 2 of N".
            setItem(45, GuiItemBuilder.of(Items.ARROW)
                    .name("§aPrevious Page")
                    .lore("§7Page " + page + " of " + getMaxPages())
                    .build());
        }

        // 47: Sort Button
        setItem(47, GuiItemBuilder.of(Items.HOPPER)
                .name("§6Sort By: §e" + sortMode.getDisplayName())
                .lore("§7Click to cycle sorting modes.")
                .build());

        // 48: Search Trigger
        String searchLabel = (searchQuery != null && !searchQuery.isEmpty()) ? "§6Search: §e" + searchQuery : "§6Search Warps";
        setItem(48, GuiItemBuilder.of(Items.COMPASS)
                .name(searchLabel)
                .lore("§7Click to open search prompt in chat.")
                .build());

        // 49: Favorites Filter
        setItem(49, GuiItemBuilder.of(favoritesOnly ? Items.NETHER_STAR : Items.FEATHER)
                .name("§6Filter: " + (favoritesOnly ? "§aFavorites Only" : "§7All Warps"))
                .lore("§7Click to toggle favorites view.")
                .build());

        // 51: My Warps Filter
        setItem(51, GuiItemBuilder.of(myWarpsOnly ? Items.PLAYER_HEAD : Items.MAP)
                .name("§6Filter: " + (myWarpsOnly ? "§aMy Warps Only" : "§7All Owners"))
                .lore("§7Click to toggle your warps view.")
                .build());

        // 53: Next Page
        if (page < getMaxPages() - 1) {
            // page + 2 is the one-based number of the next page; on index 0 with 100 warps it
            // reads "Page 2 of 3".
            setItem(53, GuiItemBuilder.of(Items.ARROW)
                    .name("§aNext Page")
                    .lore("§7Page " + (page + 2) + " of " + getMaxPages())
                    .build());
        }
    }

    private int getMaxPages() {
        // Ceiling division by 45, with a floor of 1 so an empty list still counts as one page and
        // hides the next button; 90 warps give 2 pages and 91 give 3.
        return Math.max(1, (int) Math.ceil(displayedWarps.size() / 45.0));
    }

    /**
     * Looks up favorite and admin status separately for each warp, so drawing a full page makes up
     * to 45 of each lookup.
     */
    private ItemStack createWarpItem(PlayerWarp warp) {
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        boolean isFav = PlayerWarpManager.isFavorite(player.getServer(), player.getUUID(), warp);
        boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin");

        Item baseItem = null;
        if (warp.iconItem != null && !warp.iconItem.isEmpty()) {
            // tryParse gives null for text that is not a valid resource location, which leaves
            // baseItem null and triggers the fallback icon.
            net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.tryParse(warp.iconItem);
            if (loc != null) {
                baseItem = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(loc);
            }
        }
        if (baseItem == null || baseItem == Items.AIR) {
            // A favorite takes precedence over privacy here, so a private favorite shows a nether
            // star rather than an ender eye.
            baseItem = isFav ? Items.NETHER_STAR : (warp.isPrivate ? Items.ENDER_EYE : Items.ENDER_PEARL);
        }

        String title = "§6" + warp.name;
        if (warp.isPrivate) title += " §c[PRIVATE]";
        if (isFav) title += " §e★";

        // createdAt is read as epoch milliseconds and formatted in the server JVM's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = sdf.format(new java.util.Date(warp.createdAt));

        List<String> lore = new ArrayList<>();
        lore.add("§7Owner: §e" + warp.ownerName);
        lore.add("§7Created: §f" + dateStr);
        lore.add("§7Visits: §b" + warp.visits);
        // The int casts truncate toward zero, so an x of -3.7 is shown as -3.
        lore.add("§7Location: §fX: " + (int) warp.x + ", Y: " + (int) warp.y + ", Z: " + (int) warp.z + " (" + warp.dimension + ")");
        lore.add("");
        lore.add("§eLeft-Click §7to teleport");
        // The hint follows the same owner-or-admin split that onClick uses for right-clicks.
        if (!isOwner && !isAdmin) {
            lore.add(isFav ? "§cRight-Click §7to unfavorite" : "§aRight-Click §7to favorite");
        } else {
            lore.add("§bRight-Click §7for Warp Options");
        }

        return GuiItemBuilder.of(baseItem)
                .name(title)
                .lore(lore)
                .build();
    }

    @Override
    public void onClick(int slotId, int button, ClickType clickType) {
        // Handles grid slots first; the later branches match the control-bar slots drawn in
        // setupGuiItems.
        if (slotId >= 0 && slotId < 45) {
            int warpIdx = page * 45 + slotId;
            // Empty slots on a short page map past the end of the list and are ignored.
            if (warpIdx < displayedWarps.size()) {
                PlayerWarp warp = displayedWarps.get(warpIdx);
                boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
                boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin");

                // Only button 1 takes this branch; every other button value takes the teleport
                // branch.
                if (button == 1) { // Right-click
                    if (isOwner || isAdmin) {
                        // Open Options Sub-Menu
                        player.openMenu(new SimpleMenuProvider(
                                (cId, pInv, p) -> new PlayerWarpOptionsGui(cId, pInv, warp, (ServerPlayer) p),
                                Component.literal("Options: " + warp.name)
                        ));
                    } else {
                        // Toggle Favorite
                        PlayerWarpManager.toggleFavorite(player.getServer(), player.getUUID(), warp);
                        // A refresh updates the star on the icon at once and, when favorites-only
                        // is on, drops or adds the warp in the list.
                        refreshWarps();
                    }
                } else { // Left-click: send a teleport confirmation to chat
                    // The warp is not teleported to here; the teleport happens only when the
                    // player clicks the chat link, which runs the pw tp command with the warp name
                    // and owner name.
                    player.closeContainer();
                    String cmd = "/pw tp " + warp.name + " " + warp.ownerName;
                    MutableComponent confirmText = Component.literal("§6[StaffHelper] §aClick here to confirm teleporting to §e" + warp.name + " §7(" + warp.ownerName + ")§a: ")
                            .append(Component.literal("§e§n[CONFIRM TELEPORT]")
                                    .withStyle(style -> style
                                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to teleport to " + warp.name)))));
                    player.sendSystemMessage(confirmText);
                }
            }
        } else if (slotId == 45) { // Previous Page
            // These guards match the drawing conditions, so clicking the glass pane shown in place
            // of a missing arrow does nothing.
            if (page > 0) {
                page--;
                refreshWarps();
            }
        } else if (slotId == 47) { // Sort Mode Toggle
            // Changing the sort order keeps the current page index.
            sortMode = sortMode.next();
            refreshWarps();
        } else if (slotId == 48) { // Search prompt
            player.closeContainer();
            // SUGGEST_COMMAND only puts "/pw search " into the player's chat box for them to
            // finish; nothing runs until they send it.
            MutableComponent searchPrompt = Component.literal("§6[StaffHelper] §aClick here to search player warps: ")
                    .append(Component.literal("§e§n[/pw search <query>]")
                            .withStyle(style -> style
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/pw search "))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to type search query")))));
            player.sendSystemMessage(searchPrompt);
        } else if (slotId == 49) { // Favorites Filter Toggle
            favoritesOnly = !favoritesOnly;
            // Resetting to page 0 avoids pointing past the end of a list that the new filter may
            // have shortened.
            page = 0;
            refreshWarps();
        } else if (slotId == 51) { // My Warps Filter Toggle
            myWarpsOnly = !myWarpsOnly;
            page = 0;
            refreshWarps();
        } else if (slotId == 53) { // Next Page
            if (page < getMaxPages() - 1) {
                page++;
                refreshWarps();
            }
        }
    }
}

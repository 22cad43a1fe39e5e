/*
 * Base for server-side chest menus whose top rows*9 slots act as buttons. Those slots are backed
 * by a container that drops changes and are wrapped in slots that refuse pickup and placement.
 * Server clicks on them go to the subclass's onClick, and the player's open menu is then resent so
 * the client drops any item movement it predicted. Shift-clicks are swallowed and resynced in the
 * same way, while other clicks on the player's inventory fall through to ChestMenu. Subclasses
 * fill the display through setItem, which briefly lifts the container's lock.
 */
package com.belrilia.jakesessentials.gui;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class ServerGui extends ChestMenu {

    protected final ServerPlayer player;
    private final int size;

    public ServerGui(
        MenuType<?> type,
        int containerId,
        Inventory playerInventory,
        int rows,
        ServerPlayer player
    ) {
        super(
            type,
            containerId,
            playerInventory,
            new ReadOnlyContainer(rows * 9),
            rows
        );

        this.player = player;
        this.size = rows * 9;

        // Lock GUI slots
        for (int i = 0; i < size; i++) {
            // The first rows*9 entries are the chest slots ChestMenu added before the player
            // inventory slots. Each is swapped for a locked slot over the same container index and
            // screen position.
            Slot oldSlot = this.slots.get(i);
            Slot newSlot = new Slot(
                this.getContainer(),
                oldSlot.getContainerSlot(),
                oldSlot.x,
                oldSlot.y
            ) {
                @Override public boolean mayPickup(Player pPlayer) { return false; }
                @Override public boolean mayPlace(ItemStack pStack) { return false; }
            };
            // index is the slot's position in the menu's list; copying it keeps click handling and
            // sync lookups pointing at this slot.
            newSlot.index = oldSlot.index;
            this.slots.set(i, newSlot);
        }
    }

    /**
     * A SimpleContainer that ignores all modifications unless they are explicitly allowed.
     */
    private static class ReadOnlyContainer extends SimpleContainer {
        /**
         * Stays false except inside ServerGui.setItem, so writes from any other path are dropped
         * and removals return EMPTY.
         */
        private boolean allowModifications = false;

        public ReadOnlyContainer(int size) {
            super(size);
        }

        public void setAllowModifications(boolean allow) {
            this.allowModifications = allow;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            if (allowModifications) {
                super.setItem(slot, stack);
            }
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            if (allowModifications) {
                return super.removeItem(slot, amount);
            }
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (allowModifications) {
                return super.removeItemNoUpdate(slot);
            }
            return ItemStack.EMPTY;
        }

        @Override
        public void clearContent() {
            if (allowModifications) {
                super.clearContent();
            }
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return allowModifications;
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The client runs the normal click path and relies on the server's resync to correct it.
        if (player.level().isClientSide) {
            super.clicked(slotId, button, clickType, player);
            return;
        }

        // Negative IDs, such as clicks outside the window, and player inventory slots at or above
        // size skip this branch.
        if (slotId >= 0 && slotId < this.size) {
            onClick(slotId, button, clickType);
            if (this.player != null) {
                // Resending all data overwrites whatever the client predicted, such as an item
                // lifted onto the cursor.
                this.player.containerMenu.broadcastChanges();
                this.player.containerMenu.sendAllDataToRemote();
            }
            return;
        }

        // Intercept logic for Shift-Clicking
        if (clickType == ClickType.QUICK_MOVE) {
            if (this.player != null) {
                this.player.containerMenu.broadcastChanges();
                this.player.containerMenu.sendAllDataToRemote();
            }
            return;
        }

        super.clicked(slotId, button, clickType, player);
    }

    public abstract void onClick(int slotId, int button, ClickType clickType);

    /**
     * The lock is lifted for this single write only, so the container refuses every change made
     * through other paths.
     */
    protected void setItem(int slot, ItemStack item) {
        if (this.getContainer() instanceof ReadOnlyContainer rc) {
            rc.setAllowModifications(true);
            rc.setItem(slot, item);
            rc.setAllowModifications(false);
        } else {
            this.getContainer().setItem(slot, item);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // Blocks any shift-clicking
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collection of matching items skips GUI slots, so display items never join
        // the cursor stack.
        if (slot.container == this.getContainer()) {
            return false;
        }
        return super.canTakeItemForPickAll(stack, slot);
    }
}

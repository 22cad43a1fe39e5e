/*
 * Builds the /endersee <player> node, which lets a staff player open an online target's ender
 * chest. The target's inventory is wrapped in EnderChestContainerWrapper, which forwards every
 * operation to it and keeps the view valid until the target is removed. The view is shown through
 * EnderseeMenu. Without the edit permission, that menu swaps its 27 chest slots for slots that
 * refuse pickup and placement, drops every click after resyncing the client, and turns away
 * shift-click and double-click collecting. Edit rights are fixed when the menu is built.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class EnderseeCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("endersee")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.endersee"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(EnderseeCommand::executeEndersee));
    }

    private static int executeEndersee(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // The viewer must be a player, because a menu can only be opened for one.
        ServerPlayer staffPlayer = src.getPlayerOrException();
        // EntityArgument.player resolves only online players, so an offline name fails here.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        // canEdit is computed once per opening, so a permission change does not affect a menu that
        // is already open.
        boolean canEdit = Permissions.admin(src, "jakesessentials.staffhelper.endersee.edit");
        String targetName = target.getName().getString();

        // Wrapper container backed by the target's real ender chest inventory.
        Container enderChest = new EnderChestContainerWrapper(target.getEnderChestInventory(), target);

        staffPlayer.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, p) -> new EnderseeMenu(
                        MenuType.GENERIC_9x3,
                        containerId,
                        playerInventory,
                        enderChest,
                        3,
                        canEdit
                ),
                Component.literal(targetName + "'s Ender Chest")
        ));

        return 1;
    }

    /**
     * A chest menu whose read-only mode is chosen at construction. Every restriction checks the
     * same canEdit field.
     */
    public static class EnderseeMenu extends ChestMenu {
        private final boolean canEdit;

        public EnderseeMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows, boolean canEdit) {
            super(type, containerId, playerInventory, container, rows);
            this.canEdit = canEdit;
            if (!canEdit) {
                // ChestMenu adds the container slots first and the player inventory after them, so
                // indexes 0 to 26 (3 × 9) are exactly the ender chest slots, and the viewer's own
                // slots stay normal slots.
                int containerSize = rows * 9;
                for (int i = 0; i < containerSize; i++) {
                    Slot oldSlot = this.slots.get(i);
                    // Copying the container, container slot and x/y keeps each replacement slot
                    // pointing at the same item and drawn at the same place.
                    Slot newSlot = new Slot(oldSlot.container, oldSlot.getContainerSlot(), oldSlot.x, oldSlot.y) {
                        @Override public boolean mayPickup(Player pPlayer) { return false; }
                        @Override public boolean mayPlace(ItemStack pStack) { return false; }
                    };
                    // The menu index is set by hand because the replacement slot did not go
                    // through addSlot, which is what normally assigns it.
                    newSlot.index = oldSlot.index;
                    this.slots.set(i, newSlot);
                }
            }
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            if (!this.canEdit) {
                // Even if the click handler rejects everything, we must resend the top container
                // to undo the client's predictive rendering; otherwise the item can appear for
                // a frame and then "snap back" without a full sync.
                this.broadcastChanges();
                this.sendAllDataToRemote();

                // Also resync the player's own inventory just in case a click mutated cursor/inventory
                if (player instanceof ServerPlayer sp) {
                    sp.inventoryMenu.broadcastChanges();
                    sp.inventoryMenu.sendAllDataToRemote();
                }
                // Returning without calling super rejects every click in read-only mode, including
                // clicks on the viewer's own inventory slots.
                return;
            }
            super.clicked(slotId, button, clickType, player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-click moves have a separate entry point, so it is blocked here as well;
            // returning EMPTY means nothing moved.
            if (!this.canEdit) return ItemStack.EMPTY;
            return super.quickMoveStack(player, index);
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // This turns away double-click gathering of matching stacks from the chest slots.
            if (!this.canEdit) return false;
            return super.canTakeItemForPickAll(stack, slot);
        }
    }

    /**
     * Container wrapper that forwards all operations to the target's real
     * EnderChestInventory.
     */
    public static class EnderChestContainerWrapper implements Container {
        /**
         * All item operations go to this inventory; owner is used only to decide whether the view
         * stays valid.
         */
        private final Container delegate;
        private final Player owner;

        public EnderChestContainerWrapper(Container delegate, Player owner) {
            this.delegate = delegate;
            this.owner = owner;
        }

        @Override
        public int getContainerSize() {
            return delegate.getContainerSize();
        }

        @Override
        public boolean isEmpty() {
            return delegate.isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return delegate.getItem(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Each change is followed by setChanged, which only forwards to the delegate, so the
            // underlying inventory is flagged as modified.
            ItemStack stack = delegate.removeItem(slot, amount);
            this.setChanged();
            return stack;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // The NoUpdate variant still flags a change here, unlike its usual meaning.
            ItemStack stack = delegate.removeItemNoUpdate(slot);
            this.setChanged();
            return stack;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            delegate.setItem(slot, stack);
            this.setChanged();
        }

        @Override
        public void setChanged() {
            delegate.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Distance and dimension never close the view; the owner logging out does, since the
            // ender chest is saved and unloaded with them.
            return !owner.isRemoved();
        }

        @Override
        public void clearContent() {
            // Clearing also goes through setChanged, like every other mutation in this wrapper.
            delegate.clearContent();
            this.setChanged();
        }
    }
}

/*
 * Registers a staff command that opens a chest-style view onto another online player's inventory.
 * The view shows either the main inventory with the hotbar as four rows, or one row of armor and
 * offhand padded with glass panes. The two container classes copy no items: they read and write
 * the target's own Inventory lists, so changes show on both sides at once. InvseeMenu swaps in
 * slots that cannot be taken from or placed into when the staff member lacks edit permission, and
 * always does this for the pane slots. Clicks it refuses are answered by resyncing the client, and
 * the view stays open only while the target's player entity has not been removed.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.gui.GuiItemBuilder;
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
import net.minecraft.world.item.Items;

public class InvseeCommand {
    /**
     * Only the view permission is needed to see the command. "/invsee <player>" opens the main
     * view and "/invsee <player> armor" opens the armor view, while edit rights are checked
     * separately each time the command runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("invsee")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.invsee"))
            .then(Commands.argument("player", EntityArgument.player())
                .executes(ctx -> executeInvsee(ctx, false))
                .then(Commands.literal("armor")
                    .executes(ctx -> executeInvsee(ctx, true))
                )
            );
    }

    private static int executeInvsee(CommandContext<CommandSourceStack> ctx, boolean armorOnly) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Throws when the source is not a player, such as the console, because a menu can only be
        // opened for a player.
        ServerPlayer staffPlayer = src.getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        // Check edit permission
        boolean canEdit = Permissions.admin(src, "jakesessentials.staffhelper.invsee.edit");
        
        String targetName = target.getName().getString();
        
        // canEdit is read once here and captured by the menu, so a permission change does not
        // affect a view that is already open.
        if (armorOnly) {
            // One row of nine slots: four armor slots, the offhand, then four pane slots.
            ArmorContainer armorContainer = new ArmorContainer(target.getInventory());
            staffPlayer.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, p) -> new InvseeMenu(MenuType.GENERIC_9x1, containerId, playerInventory, armorContainer, 1, canEdit),
                Component.literal(targetName + "'s Armor")
            ));
        } else {
            // The 36-slot container fills exactly four rows of nine, which is why GENERIC_9x4 is
            // paired with rows = 4.
            MainInventoryContainer mainInvContainer = new MainInventoryContainer(target.getInventory());
            staffPlayer.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, p) -> new InvseeMenu(MenuType.GENERIC_9x4, containerId, playerInventory, mainInvContainer, 4, canEdit),
                Component.literal(targetName + "'s Inventory")
            ));
        }

        return 1;
    }
    
    /**
     * Chest menu over one of the view containers. It decides per slot and per click whether the
     * staff member may change anything.
     */
    public static class InvseeMenu extends ChestMenu {
        private final boolean canEdit;
        
        public InvseeMenu(MenuType<?> type, int containerId, 
                        Inventory playerInventory, Container container, int rows, boolean canEdit) {
            super(type, containerId, playerInventory, container, rows);
            this.canEdit = canEdit;
            
            // Make viewable slots read-only if not allowed to edit; armor border slots are always read-only
            int containerSize = rows * 9;
            // ChestMenu adds the viewed container's slots first, so indices 0 to rows*9-1 are the
            // target's slots. The staff member's own inventory slots come after them and are not
            // replaced.
            for (int i = 0; i < containerSize; i++) {
                Slot oldSlot = this.slots.get(i);
                // With rows == 1 the container is the armor view, whose slots 5 to 8 hold panes.
                boolean isArmorBorderSlot = (rows == 1 && i >= 5);
                
                if (!canEdit || isArmorBorderSlot) {
                    // The replacement keeps the old slot's container, container index and screen
                    // position, so it still shows the same live item but refuses pickup and
                    // placement.
                    Slot newSlot = new Slot(oldSlot.container, oldSlot.getContainerSlot(), oldSlot.x, oldSlot.y) {
                        @Override
                        public boolean mayPickup(Player pPlayer) {
                            return false;
                        }
                        
                        @Override
                        public boolean mayPlace(ItemStack pStack) {
                            return false;
                        }
                    };
                    // The slot is put into the list with set rather than added, so its menu index
                    // has to be copied by hand to keep it equal to i.
                    newSlot.index = oldSlot.index;
                    this.slots.set(i, newSlot);
                }
            }
        }
        
        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Only ids 5 to 8 of the armor view count as panes. For example, slot 12 in the staff
            // member's inventory section, or an outside click with a negative id, does not.
            boolean isArmorBorderSlot = (this.getContainer() instanceof ArmorContainer && slotId >= 5 && slotId < 9);
            
            // This is the only path that lets a click change items. It requires edit permission
            // and a slot that is not a pane.
            if (canEdit && !isArmorBorderSlot) {
                super.clicked(slotId, button, clickType, player);
                return;
            }

            // Read-only: do not modify anything, just resync the client visually
            this.broadcastChanges();
            // Resends every slot and the carried stack, overwriting whatever the client predicted
            // locally from the refused click.
            this.sendAllDataToRemote();
            
            // Re-sync inventory menu just in case
            if (player instanceof ServerPlayer serverPlayer) {
                // The staff member's own inventory menu is pushed too, because the bottom rows of
                // this menu show that same Inventory.
                serverPlayer.inventoryMenu.broadcastChanges();
                serverPlayer.inventoryMenu.sendAllDataToRemote();
            }
        }

        /**
         * Shift-click moves normally go through super.clicked, which the click guard already
         * blocks. This check refuses the move a second time when edit is off.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            if (!canEdit) return ItemStack.EMPTY;
            return super.quickMoveStack(player, index);
        }

        /**
         * Stops a double-click collect from gathering items from any slot when edit is off.
         */
        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            if (!canEdit) return false;
            return super.canTakeItemForPickAll(stack, slot);
        }
    }

    /**
     * Presents the target's 36 main-inventory stacks with the hotbar moved to the last row,
     * mapping each view slot to the underlying index on every call.
     */
    public static class MainInventoryContainer implements Container {
        private final Inventory targetInv;

        public MainInventoryContainer(Inventory targetInv) {
            this.targetInv = targetInv;
        }

        /**
         * 36 slots fill four rows of nine in the view.
         */
        @Override public int getContainerSize() { return 36; } // 27 main + 9 hotbar
        @Override public boolean isEmpty() { return targetInv.isEmpty(); }
        
        @Override 
        public ItemStack getItem(int slot) {
            // 0-26 to 9-35 (main), 27-35 to 0-8 (hotbar)
            if (slot >= 0 && slot < 27) return targetInv.items.get(slot + 9);
            // For example, view slot 27 maps to item index 0, the first hotbar slot, and view slot
            // 0 maps to index 9, the first main slot.
            if (slot >= 27 && slot < 36) return targetInv.items.get(slot - 27);
            // Indices outside 0 to 35 return an empty stack instead of throwing.
            return ItemStack.EMPTY;
        }
        
        @Override 
        public ItemStack removeItem(int slot, int amount) {
            // split mutates the stack that is still in the target's list, so taking 4 from a stack
            // of 10 returns 4 and leaves 6 in place. The slot is cleared only when nothing
            // remains.
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            ItemStack result = stack.split(amount);
            if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
            setChanged();
            return result;
        }
        
        @Override 
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            // Returns the whole stack object and leaves an empty stack in the target's slot.
            setItem(slot, ItemStack.EMPTY);
            setChanged();
            return stack;
        }
        
        @Override
        public void setItem(int slot, ItemStack stack) {
            // An out-of-range slot writes nothing, but setChanged still runs.
            if (slot >= 0 && slot < 27) targetInv.items.set(slot + 9, stack);
            else if (slot >= 27 && slot < 36) targetInv.items.set(slot - 27, stack);
            setChanged();
        }
        
        /**
         * Marks the target's own inventory as changed, since this view holds no state of its own.
         */
        @Override public void setChanged() { targetInv.setChanged(); }
        /**
         * True while the target is online, so the view stays open regardless of where the target
         * is, and closes once their inventory is saved and unloaded at logout.
         */
        @Override public boolean stillValid(Player player) { return !targetInv.player.isRemoved(); }
        @Override public void clearContent() {
            // Each setItem call also calls setChanged, so this marks the inventory changed 36
            // times.
            for (int i = 0; i < 36; i++) setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * Exposes the target's four armor stacks and offhand stack as slots 0 to 4 and fills slots 5
     * to 8 with panes that are generated on each read.
     */
    public static class ArmorContainer implements Container {
        private final Inventory targetInv;

        /**
         * One shared template. getItem hands out copies, so changing a returned pane never alters
         * it.
         */
        private static final ItemStack BORDER_PANE = GuiItemBuilder.of(Items.GRAY_STAINED_GLASS_PANE).name("").build();

        public ArmorContainer(Inventory targetInv) {
            this.targetInv = targetInv;
        }

        @Override public int getContainerSize() { return 9; }
        @Override public boolean isEmpty() { 
            // Only slots 0 to 4 are checked, because the pane slots always hold an item.
            for(int i=0; i<5; i++) if(!getItem(i).isEmpty()) return false;
            return true; 
        }

        @Override 
        public ItemStack getItem(int slot) {
            // Slots 0-3: armor slots 0-3, 4: offhand, 5-8: border panes
            if (slot >= 0 && slot < 4) {
                // View slots 0 to 3 follow the order of the target's armor list.
                return targetInv.armor.get(slot);
            }
            if (slot == 4) {
                return targetInv.offhand.get(0);
            }
            if (slot >= 5 && slot < 9) {
                // A fresh copy on every read, which means removing or writing a pane never affects
                // anything stored.
                return BORDER_PANE.copy();
            }
            return ItemStack.EMPTY;
        }
        
        @Override 
        public ItemStack removeItem(int slot, int amount) {
            // Pane slots cannot be removed from, even if a caller asks directly.
            if (slot >= 5) return ItemStack.EMPTY;
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            // As in the main view, split takes the amount out of the live stack in the target's
            // list.
            ItemStack result = stack.split(amount);
            if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
            setChanged();
            return result;
        }
        
        @Override 
        public ItemStack removeItemNoUpdate(int slot) {
            if (slot >= 5) return ItemStack.EMPTY;
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) return ItemStack.EMPTY;
            setItem(slot, ItemStack.EMPTY);
            setChanged();
            return stack;
        }
        
        @Override
        public void setItem(int slot, ItemStack stack) {
            // Writes to slots 5 to 8 are ignored because panes are never stored, but setChanged
            // still runs.
            if (slot >= 0 && slot < 4) {
                targetInv.armor.set(slot, stack);
            } else if (slot == 4) {
                targetInv.offhand.set(0, stack);
            }
            setChanged();
        }
        
        @Override public void setChanged() { targetInv.setChanged(); }
        /**
         * The same online check as the main view: the menu closes once the target's player entity
         * is removed.
         */
        @Override public boolean stillValid(Player player) { return !targetInv.player.isRemoved(); }
        /**
         * Clears armor and offhand directly and marks the inventory changed once, leaving the pane
         * slots untouched.
         */
        @Override public void clearContent() {
            for (int i = 0; i < 4; i++) {
                targetInv.armor.set(i, ItemStack.EMPTY);
            }
            targetInv.offhand.set(0, ItemStack.EMPTY);
            setChanged();
        }
    }
}

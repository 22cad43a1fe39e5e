// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slot list, the item on the cursor, and plain click handling.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int slotId) { return slots.get(slotId); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack; }

    public abstract boolean stillValid(Player player);

    /** Shift-click: moves the stack out of the slot; returns a copy of what the slot held, or EMPTY when nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    /** Would send changed slots to the client; there is no client here, the server's state is the truth. */
    public void broadcastChanges() { }

    /** Would resend every slot and the cursor to the client; nothing to do here. */
    public void sendAllDataToRemote() { }

    /** The menu closes: an item left on the cursor goes back into the player's inventory. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().add(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * A click on slot slotId (-999 = outside the menu). PICKUP: button 0 = left (whole stack), 1 = right
     * (half / one). QUICK_MOVE: shift-click. SWAP: button = hotbar slot 0-8 or 40 (offhand).
     * PICKUP_ALL: double-click gathering onto the cursor. CLONE, THROW and QUICK_CRAFT do nothing here.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Any slot number outside the list, -999 included, makes the click do nothing here; in
        // Minecraft a PICKUP click at -999 drops the carried stack, all of it with button 0 or one
        // item with button 1.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (clickType) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                for (int i = 0; i < 64; i++) {
                    ItemStack moved = quickMoveStack(player, slotId);
                    if (moved.isEmpty() || !ItemStack.isSameItem(slot.getItem(), moved)) break;
                }
            }
            case SWAP -> swap(slot, button, player);
            case PICKUP_ALL -> pickupAll(player);
            default -> { }
        }
        setCarried(carried);
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty() || !slot.mayPickup(player)) return;
            int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            setCarried(slot.remove(n));
            slot.setChanged();
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(carried)) return;
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(n));
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            if (!slot.mayPlace(carried)) return;
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
            if (n > 0) {
                inSlot.grow(n);
                carried.shrink(n);
                slot.setChanged();
            }
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = inSlot;
            slot.set(carried);
            setCarried(old);
        }
    }

    private void swap(Slot slot, int button, Player player) {
        if (!(button >= 0 && button < 9 || button == 40)) return;
        Inventory inventory = player.getInventory();
        ItemStack fromInventory = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInventory.isEmpty() && inSlot.isEmpty()) return;
        if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInventory.isEmpty() && (!slot.mayPlace(fromInventory) || fromInventory.getCount() > slot.getMaxStackSize(fromInventory))) return;
        slot.set(fromInventory.isEmpty() ? ItemStack.EMPTY : fromInventory);
        inventory.setItem(button, inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
    }

    /**
     * The button is not passed on, so gathering always runs forward through the slots in a single
     * pass; Minecraft goes backwards on button 1 and takes partly filled stacks before full ones.
     */
    private void pickupAll(Player player) {
        if (carried.isEmpty()) return;
        for (Slot s : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            ItemStack stack = s.getItem();
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, carried)
                    && s.mayPickup(player) && canTakeItemForPickAll(carried, s)) {
                int n = Math.min(stack.getCount(), carried.getMaxStackSize() - carried.getCount());
                carried.grow(s.remove(n).getCount());
                s.setChanged();
            }
        }
    }

    /** Puts stack into slots start..end-1 (backwards if reverse): first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack target = s.getItem();
                if (!s.mayPlace(stack)) continue;
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize(target) - target.getCount());
                    if (n > 0) {
                        target.grow(n);
                        stack.shrink(n);
                        s.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && target.isEmpty()) {
                    s.set(stack.split(Math.min(stack.getCount(), s.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}

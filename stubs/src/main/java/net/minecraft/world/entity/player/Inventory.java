// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 hotbar), 4 armor, 1 offhand = 41 container slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /** 0 feet, 1 legs, 2 chest, 3 head. */
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    /** Selected hotbar slot 0-8. */
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    /** The main-hand stack (the selected hotbar slot). */
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /**
     * Adds the stack: first onto equal stacks (selected slot, offhand, then main slots), then into free main
     * slots. The given stack shrinks by what was taken; returns true if anything was added.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        int[] order = new int[2 + INVENTORY_SIZE];
        order[0] = selected;
        order[1] = SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) order[2 + i] = i;
        for (int slot : order) {
            ItemStack target = getItem(slot);
            if (!target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
                int n = Math.min(stack.getCount(), Math.min(target.getMaxStackSize(), getMaxStackSize()) - target.getCount());
                if (n > 0) {
                    target.grow(n);
                    stack.shrink(n);
                }
            }
            if (stack.isEmpty()) break;
        }
        // When nothing fits, the given stack is left as it is and false is returned, even for a
        // player with infinite materials; in the game, such a player's stack is emptied and true
        // is returned.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        if (stack.getCount() < before) setChanged();
        return stack.getCount() < before;
    }

    /** First empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE + 4 + 1; }

    @Override public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    private NonNullList<ItemStack> list(int slot) {
        return slot < INVENTORY_SIZE ? items : slot < SLOT_OFFHAND ? armor : offhand;
    }

    private static int offset(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? slot - INVENTORY_SIZE : slot - SLOT_OFFHAND;
    }

    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < getContainerSize() ? list(slot).get(offset(slot)) : ItemStack.EMPTY;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        list(slot).set(offset(slot), stack);
        setChanged();
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) list(slot).set(offset(slot), ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        list(slot).set(offset(slot), ItemStack.EMPTY);
        return stack;
    }

    @Override public void setChanged() { timesChanged++; }

    public int getTimesChanged() { return timesChanged; }

    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() {
        items.clear();
        armor.clear();
        offhand.clear();
        setChanged();
    }
}

/*
 * Holds a married pair, the officiating priest, the creation time, an optional home location and a
 * shared chest kept as one item-tag string per slot. serializeChestItems writes that string list
 * from item stacks, and deserializeChestItems and isChestEmpty parse it back through a registry
 * lookup, so all three rely on the same slot-indexed layout. The partner lookups resolve one
 * player's UUID to the other member.
 */
package com.belrilia.jakesessentials.feature.marriage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

public class Marriage {
    private String id;
    private UUID player1Uuid;
    private String player1Name;
    private UUID player2Uuid;
    private String player2Name;
    private UUID priestUuid;
    private String priestName;
    private long marriedAtTimestamp;
    private MarriageLocation home;
    /**
     * One stringified item tag per chest slot, in slot order; an empty string marks an empty slot.
     */
    private List<String> sharedChestNbt;

    /**
     * Stores the dimension as a plain string rather than a level key, with the facing kept
     * alongside the coordinates.
     */
    public static class MarriageLocation {
        private String dimension;
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;

        public MarriageLocation() {}

        public MarriageLocation(String dimension, double x, double y, double z, float yaw, float pitch) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public String getDimension() { return dimension; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
    }

    /**
     * Assigns no id, so getMarriageKey falls back to the UUID pair until an id is set some other
     * way; the chest list starts empty.
     */
    public Marriage() {
        this.sharedChestNbt = new ArrayList<>();
    }

    public Marriage(UUID player1Uuid, String player1Name, UUID player2Uuid, String player2Name, UUID priestUuid, String priestName) {
        // A random id keeps the key distinct per marriage record, even when the same two players
        // appear in another one.
        this.id = UUID.randomUUID().toString();
        this.player1Uuid = player1Uuid;
        this.player1Name = player1Name;
        this.player2Uuid = player2Uuid;
        this.player2Name = player2Name;
        this.priestUuid = priestUuid;
        this.priestName = priestName;
        this.marriedAtTimestamp = System.currentTimeMillis();
        this.sharedChestNbt = new ArrayList<>();
    }

    public String getId() { return id; }
    
    /**
     * Returns the key for this marriage record: the id, or the two partner
     * UUIDs joined by '_' when no id is set.
     */
    public String getMarriageKey() {
        if (id != null && !id.trim().isEmpty()) {
            return id;
        }
        // A missing UUID becomes an empty string, so a record with only player1 set yields a key
        // of that UUID followed by a lone underscore.
        return (player1Uuid != null ? player1Uuid.toString() : "") + "_" + (player2Uuid != null ? player2Uuid.toString() : "");
    }

    public UUID getPlayer1Uuid() { return player1Uuid; }
    public String getPlayer1Name() { return player1Name; }
    public UUID getPlayer2Uuid() { return player2Uuid; }
    public String getPlayer2Name() { return player2Name; }
    public UUID getPriestUuid() { return priestUuid; }
    public String getPriestName() { return priestName; }
    public long getMarriedAtTimestamp() { return marriedAtTimestamp; }
    public MarriageLocation getHome() { return home; }
    public void setHome(MarriageLocation home) { this.home = home; }

    public boolean isPartner(UUID playerUuid) {
        if (playerUuid == null) return false;
        return playerUuid.equals(player1Uuid) || playerUuid.equals(player2Uuid);
    }

    /**
     * Checks the player1 slot first, so a record holding the same UUID twice returns player2Uuid;
     * a null or unmatched UUID yields null.
     */
    public UUID getPartnerUuid(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) {
            return player2Uuid;
        } else if (playerUuid.equals(player2Uuid)) {
            return player1Uuid;
        }
        return null;
    }

    public String getPartnerName(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) {
            return player2Name;
        } else if (playerUuid.equals(player2Uuid)) {
            return player1Name;
        }
        return null;
    }

    /**
     * Renames at most one slot, preferring player1; an unknown UUID leaves both names unchanged.
     */
    public void updatePlayerNames(UUID playerUuid, String newName) {
        if (player1Uuid != null && player1Uuid.equals(playerUuid)) {
            this.player1Name = newName;
        } else if (player2Uuid != null && player2Uuid.equals(playerUuid)) {
            this.player2Name = newName;
        }
    }

    /**
     * Replaces a null list with an empty one and returns the live field, so edits to the returned
     * list change the stored chest directly.
     */
    public List<String> getSharedChestNbt() {
        if (sharedChestNbt == null) {
            sharedChestNbt = new ArrayList<>();
        }
        return sharedChestNbt;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show up in this
     * record.
     */
    public void setSharedChestNbt(List<String> nbtList) {
        this.sharedChestNbt = nbtList;
    }

    /**
     * Fills exactly size slots with EMPTY, then parses at most size stored entries into the
     * matching indices; for example, 3 stored strings with size 27 fill slots 0 to 2 and leave the
     * rest empty. Blank strings and any parse exception leave that slot empty.
     */
    public NonNullList<ItemStack> deserializeChestItems(HolderLookup.Provider registries, int size) {
        NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        if (sharedChestNbt != null) {
            for (int i = 0; i < Math.min(sharedChestNbt.size(), size); i++) {
                String tagStr = sharedChestNbt.get(i);
                if (tagStr != null && !tagStr.trim().isEmpty()) {
                    try {
                        CompoundTag tag = TagParser.parseTag(tagStr);
                        items.set(i, ItemStack.parseOptional(registries, tag));
                    } catch (Exception e) {
                        items.set(i, ItemStack.EMPTY);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Builds a new list with one string per input slot, so its length equals the number of stacks
     * passed in and its indices line up with deserializeChestItems.
     */
    public void serializeChestItems(HolderLookup.Provider registries, NonNullList<ItemStack> items) {
        this.sharedChestNbt = new ArrayList<>();
        for (ItemStack item : items) {
            if (item.isEmpty()) {
                this.sharedChestNbt.add("");
            } else {
                this.sharedChestNbt.add(item.save(registries).toString());
            }
        }
    }

    /**
     * Checks if the shared marriage chest is completely empty.
     * Entries that fail to parse are skipped.
     */
    public boolean isChestEmpty(HolderLookup.Provider registries) {
        // A null or zero-length list counts as empty without parsing anything.
        if (sharedChestNbt == null || sharedChestNbt.isEmpty()) {
            return true;
        }
        for (String str : sharedChestNbt) {
            if (str != null && !str.trim().isEmpty()) {
                try {
                    CompoundTag tag = TagParser.parseTag(str);
                    ItemStack stack = ItemStack.parseOptional(registries, tag);
                    // Returns on the first entry that parses to a non-empty stack; blank entries
                    // and entries that throw while parsing count as empty.
                    if (!stack.isEmpty()) {
                        return false;
                    }
                } catch (Exception ignored) {}
            }
        }
        return true;
    }
}

// Stand-in for Minecraft's IntArrayTag: an int array, printed as [I;1,2,3] in SNBT (used for UUIDs).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class IntArrayTag implements Tag {
    private final int[] data;

    /**
     * Copies the array in and out, whereas the game's IntArrayTag shares the array it is given and
     * returns.
     */
    public IntArrayTag(int[] data) { this.data = data.clone(); }

    public int[] getAsIntArray() { return data.clone(); }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(data); }
    @Override public String toString() {
        return "[I;" + Arrays.stream(data).mapToObj(Integer::toString).collect(Collectors.joining(",")) + "]";
    }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}

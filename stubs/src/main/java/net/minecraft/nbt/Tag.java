// Stand-in for Minecraft's NBT Tag: a value that prints itself as SNBT text (toString).
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    /** The SNBT text of this tag (same as toString). */
    default String getAsString() { return toString(); }
}

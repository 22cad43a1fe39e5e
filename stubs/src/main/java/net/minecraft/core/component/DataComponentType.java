// Stand-in for Minecraft's DataComponentType: a named item component kind that can write its value to a tag and read it back.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/**
 * The game's DataComponentType is an interface built with codecs, not these tag converters.
 */
public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> writer;
    private final Function<Tag, T> reader;

    public DataComponentType(String id, Function<T, Tag> writer, Function<Tag, T> reader) {
        this.id = id;
        this.writer = writer;
        this.reader = reader;
    }

    public String id() { return id; }

    public Tag write(Object value) {
        @SuppressWarnings("unchecked") T t = (T) value;
        return writer.apply(t);
    }

    public T read(Tag tag) { return reader.apply(tag); }

    @Override public String toString() { return id; }
}

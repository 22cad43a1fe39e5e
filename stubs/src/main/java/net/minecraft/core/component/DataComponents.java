// Stand-in for Minecraft's DataComponents: the item components the mod uses (custom name, lore, player-head profile).
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    /** All component types by id, e.g. "minecraft:custom_name" (used when an item stack is parsed). */
    public static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    // Text is stored as its plain string (§ colour codes included).
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            c -> StringTag.valueOf(c.getString()),
            t -> Component.literal(t instanceof StringTag s ? s.value() : t.toString()));

    /**
     * Lore lines are kept as plain strings and lose their style, whereas the game stores each line
     * as full component data.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore",
            lore -> {
                ListTag list = new ListTag();
                for (Component line : lore.lines()) list.add(StringTag.valueOf(line.getString()));
                return list;
            },
            t -> {
                List<Component> lines = new ArrayList<>();
                if (t instanceof ListTag list) for (int i = 0; i < list.size(); i++) lines.add(Component.literal(list.getString(i)));
                return new ItemLore(lines);
            });

    /**
     * Only id and name are written; the game's profile component also stores the profile's
     * properties, such as skin textures.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            p -> {
                CompoundTag tag = new CompoundTag();
                UUID id = p.gameProfile().getId();
                if (id != null) {
                    long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
                    tag.putIntArray("id", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
                }
                if (p.gameProfile().getName() != null) tag.putString("name", p.gameProfile().getName());
                return tag;
            },
            t -> {
                CompoundTag tag = t instanceof CompoundTag c ? c : new CompoundTag();
                int[] a = tag.getIntArray("id");
                UUID id = a.length == 4
                        ? new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL))
                        : null;
                return new ResolvableProfile(new GameProfile(id, tag.contains("name") ? tag.getString("name") : null));
            });

    private DataComponents() { }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> writer, Function<Tag, T> reader) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + name, writer, reader);
        BY_ID.put(type.id(), type);
        return type;
    }
}

// Stand-in for Minecraft's SoundEvents: the sounds the mod names, registered in BuiltInRegistries.SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** Plays the part of the game's registry holder: gives the registered sound through value(). */
    public record Holder<T>(T value) {}

    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder<>(register("block.note_block.pling"));
    public static final SoundEvent VILLAGER_YES = register("entity.villager.yes");
    public static final SoundEvent CAT_PURR = register("entity.cat.purr");

    private SoundEvents() {}

    private static SoundEvent register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }
}

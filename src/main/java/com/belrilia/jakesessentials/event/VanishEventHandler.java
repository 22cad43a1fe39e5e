package com.belrilia.jakesessentials.event;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * Intercepts world sounds around vanished players.
 *
 * <p>Sounds emitted <em>at</em> a vanished player (footsteps, armor rustles, etc.) are
 * completely suppressed.  Positional sounds played close to a vanished player
 * (block breaks, item use, etc.) are also cancelled to avoid revealing
 * the player's presence near a location.</p>
 */
@EventBusSubscriber(modid = ModConstants.MODID)
public class VanishEventHandler {

    /**
     * Suppress sounds emitted directly at a vanished player (footsteps,
     * equipment noise, etc.).
     */
    @SubscribeEvent
    public static void onPlaySoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        // Only server-side players are checked, so sounds at other entity types or client-side
        // player instances always play.
        if (event.getEntity() instanceof ServerPlayer player && VanishManager.isVanished(player.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Suppress positional sounds that originate within 2 blocks (squared
     * distance 4) of a vanished player, so their position cannot be inferred
     * from block interaction sounds.
     */
    @SubscribeEvent
    public static void onPlaySoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        // The vanish state is only looked up for server players, so client-side events would never
        // match.
        if (event.getLevel().isClientSide()) return; // server-side only

        // Collect all currently vanished players and check proximity in one pass
        Vec3 soundPos = event.getPosition();
        // The radius is compared squared to avoid a square root. A sound offset by (1, 1, 1) gives
        // 3 and is cancelled; one offset by (2, 1, 0) gives 5 and plays. A match on any vanished
        // player in the level cancels it, whoever made the sound.
        boolean nearVanished = event.getLevel().players().stream()
                .filter(p -> p instanceof ServerPlayer sp && VanishManager.isVanished(sp.getUUID()))
                .anyMatch(p -> p.position().distanceToSqr(soundPos) <= 4.0);

        if (nearVanished) {
            event.setCanceled(true);
        }
    }
}

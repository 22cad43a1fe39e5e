/*
 * Stops a frozen server player from being teleported by cancelling the teleport event whenever
 * FreezeManager reports them frozen; other entities pass through.
 */
package com.belrilia.jakesessentials.event;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.feature.freeze.FreezeManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

@EventBusSubscriber(modid = ModConstants.MODID)
public class FreezeEventHandler {

    // Cancel teleports for frozen players
    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        // Only server-side players are checked, so client-side player entities never match.
        if (event.getEntity() instanceof ServerPlayer player && FreezeManager.isFrozen(player)) {
            event.setCanceled(true);
        }
    }
}

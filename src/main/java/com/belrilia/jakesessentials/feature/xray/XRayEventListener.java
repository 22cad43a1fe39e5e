/*
 * Passes each uncanceled block break by a server player who is in neither creative nor spectator
 * mode to XRayManager, as the broken block's registry ID string; all checks on which blocks are
 * monitored happen there.
 */
package com.belrilia.jakesessentials.feature.xray;

import com.belrilia.jakesessentials.ModConstants;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = ModConstants.MODID)
public class XRayEventListener {

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // A canceled break leaves the block in place, so it must not count toward a vein.
        if (event.isCanceled()) return;

        if (event.getPlayer() instanceof ServerPlayer player) {
            if (player.isCreative() || player.isSpectator()) return;

            BlockState state = event.getState();
            ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());

            XRayManager.recordBlockBreak(player, key.toString());
        }
    }
}

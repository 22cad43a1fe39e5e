/*
 * Mod entry point: the constructor registers two config specs, hooks common setup on the mod event
 * bus, and subscribes permission node registration and the two sequence classes to the game-wide
 * NeoForge bus. Setup then queues the update check as deferred work and logs startup.
 */
package com.belrilia.jakesessentials;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.sequence.SequenceManager;
import com.belrilia.jakesessentials.feature.sequence.SequenceScheduler;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.UpdateChecker;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(ModConstants.MODID)
public class JakesEssentials {
    public static final Logger LOGGER = LogManager.getLogger("JakesEssentials");

    public JakesEssentials(IEventBus modEventBus, ModContainer modContainer) {
        StaffHelperConfig.register(modContainer);
        MessageConfig.register(modContainer);

        modEventBus.addListener(this::setup);
        // The event type this listener receives comes from the parameter type of
        // Permissions.registerNodes.
        NeoForge.EVENT_BUS.addListener(Permissions::registerNodes);
        // Registering a Class object subscribes only its static event handler methods, not
        // instance ones.
        NeoForge.EVENT_BUS.register(SequenceManager.class);
        NeoForge.EVENT_BUS.register(SequenceScheduler.class);
    }

    private void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the task until after the parallel setup phase rather than running it
        // here.
        event.enqueueWork(UpdateChecker::checkAsync);
        LOGGER.info("{} initialized.", "JakesEssentials");
    }
}

/*
 * Connects server start and stop, command registration, ticks, and player join, leave, respawn and
 * dimension changes to the mod's managers. Startup builds the player index and loads stored data,
 * and stopping saves and then clears per-world caches. Login stamps join times, checks the fly
 * flag and saves. Logout adds the session to playTime, and the player tick flushes play time every
 * 1200 ticks, using lastLoginTime as the start of the unsaved stretch. applyFlyIfNeeded grants
 * stored flight again on login, respawn and dimension change.
 */
package com.belrilia.jakesessentials.event;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.commands.JakesEssentialsCommand;
import com.belrilia.jakesessentials.commands.MsgCommand;
import com.belrilia.jakesessentials.commands.RulesCommand;
import com.belrilia.jakesessentials.commands.general.FeedCommand;
import com.belrilia.jakesessentials.commands.general.FlyCommand;
import com.belrilia.jakesessentials.commands.general.HealCommand;
import com.belrilia.jakesessentials.commands.general.HomeCommand;
import com.belrilia.jakesessentials.commands.general.NicknameCommand;
import com.belrilia.jakesessentials.commands.general.RtpCommand;
import com.belrilia.jakesessentials.commands.general.SpawnCommand;
import com.belrilia.jakesessentials.commands.general.TpaCommand;
import com.belrilia.jakesessentials.commands.general.WarpCommand;
import com.belrilia.jakesessentials.commands.staff.StaffHelperCommand;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.freeze.FreezeManager;
import com.belrilia.jakesessentials.feature.marriage.MarriageCommand;
import com.belrilia.jakesessentials.feature.marriage.MarriageManager;
import com.belrilia.jakesessentials.feature.messagespy.MessageSpyCommand;
import com.belrilia.jakesessentials.feature.party.PartyCommand;
import com.belrilia.jakesessentials.feature.party.PartyManager;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpCommand;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpManager;
import com.belrilia.jakesessentials.feature.sequence.SequenceCommand;
import com.belrilia.jakesessentials.feature.sequence.SequenceManager;
import com.belrilia.jakesessentials.feature.sequence.SequenceScheduler;
import com.belrilia.jakesessentials.feature.spawn.SpawnManager;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.feature.warp.WarpManager;
import com.belrilia.jakesessentials.feature.xray.XRayManager;
import com.belrilia.jakesessentials.logging.AuditLogger;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.UpdateChecker;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = ModConstants.MODID)
public class PlayerLifecycleHandler {

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        PlayerDataManager.buildIndex(server);
        XRayManager.load(server);
        AuditLogger.cleanupOldLogs(server);
        SequenceManager.reloadSequences();
        SequenceScheduler.loadSchedules();
        // The results are discarded, so these calls are made here only for their effect at
        // startup.
        PartyManager.getParties(server);
        MarriageManager.getMarriages(server);
        MarriageManager.getEngagements(server);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // The saves run before the cache clears below, so parties are written while they are still
        // held in memory.
        XRayManager.save(server);
        PartyManager.saveParties(server);
        MarriageManager.saveMarriages(server);
        MarriageManager.saveEngagements(server);
        // Cached spawn, warps, player warps and parties belong to this world; another world
        // started in the same game reads its own.
        SpawnManager.clearCache();
        WarpManager.clearCache();
        PlayerWarpManager.clearCache();
        PartyManager.clearCache();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick, to advance pending warmups.
        WarmupCooldownManager.tickWarmups(event.getServer());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // The disabled flags are read only here, when commands are registered, so a changed flag
        // takes effect at the next registration.
        JakesEssentialsCommand.register(dispatcher);
        StaffHelperCommand.register(dispatcher);
        
        // A disabled command is left unregistered, so it does not exist at all rather than
        // refusing to run.
        if (!StaffHelperConfig.COMMON.flyDisabled.get()) dispatcher.register(FlyCommand.buildNode());
        if (!StaffHelperConfig.COMMON.feedDisabled.get()) dispatcher.register(FeedCommand.buildNode());
        if (!StaffHelperConfig.COMMON.healDisabled.get()) dispatcher.register(HealCommand.buildNode());
        
        if (!StaffHelperConfig.COMMON.spawnDisabled.get()) {
            dispatcher.register(SpawnCommand.buildSpawnNode());
            dispatcher.register(SpawnCommand.buildSetSpawnNode());
        }
        
        HomeCommand.register(dispatcher);
        WarpCommand.register(dispatcher);
        
        if (!StaffHelperConfig.COMMON.tpaDisabled.get()) dispatcher.register(TpaCommand.buildTpaNode());
        if (!StaffHelperConfig.COMMON.tpahereDisabled.get()) dispatcher.register(TpaCommand.buildTpaHereNode());
        // Accept and reject serve both request kinds, so they are registered if either request
        // command is enabled.
        if (!StaffHelperConfig.COMMON.tpaDisabled.get() || !StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            dispatcher.register(TpaCommand.buildTpAcceptNode());
            dispatcher.register(TpaCommand.buildTpRejectNode());
        }
        
        if (!StaffHelperConfig.COMMON.rtpDisabled.get()) dispatcher.register(RtpCommand.buildNode());
        
        NicknameCommand.register(dispatcher);
        MsgCommand.register(dispatcher);
        RulesCommand.register(dispatcher);
        PlayerWarpCommand.register(dispatcher);
        PartyCommand.register(dispatcher);
        MessageSpyCommand.register(dispatcher);
        SequenceCommand.register(dispatcher);
        MarriageCommand.register(dispatcher);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        var server = player.getServer();
        if (server == null) return;
        var uuid = player.getUUID();
        var playerName = player.getName().getString();
        var data = PlayerDataManager.loadOrCreate(server, uuid, playerName);
        var now = System.currentTimeMillis();

        // hasJoinedBefore marks the first join, so firstJoined is stamped once and the optional
        // spawn teleport happens only then.
        boolean isFirstJoin = !data.hasJoinedBefore;
        if (isFirstJoin) {
            data.firstJoined = now;
            data.hasJoinedBefore = true;
            if (StaffHelperConfig.COMMON.spawnNewPlayersAtSpawn.get()) SpawnManager.teleportToSpawn(player);
        }

        // lastLoginTime opens the play-time session that the tick flush and the logout handler add
        // to playTime.
        data.lastLoginTime = now;
        data.lastOnline = now;
        data.playerName = playerName;

        // The stored flag is cleared before the save and applyFlyIfNeeded. A player who lost the
        // fly permission does not get flight back on join, nor keeps the ability the game saved
        // with them.
        if (StaffHelperConfig.COMMON.disableFlyOnJoinWithoutPermission.get()) {
            var source = player.createCommandSourceStack();
            if (!Permissions.admin(source, "jakesessentials.fly")) {
                // Creative and spectator players keep mayfly because their game mode grants it.
                if (data.flyEnabled && !player.isCreative() && !player.isSpectator()) {
                    player.getAbilities().mayfly = false;
                    player.onUpdateAbilities();
                }
                data.flyEnabled = false;
            }
        }
        PlayerDataManager.save(server, data);
        applyFlyIfNeeded(player, data);
        VanishManager.initPlayer(player);

        if (VanishManager.isVanished(player)) player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.vanishEnabled));
        MarriageManager.processOfflineNotifications(player);
        UpdateChecker.notifyPlayerIfUpdateAvailable(player);
        // Refreshing fires the name and tab-list format events, so a stored nickname shows from
        // the moment of joining.
        player.refreshDisplayName();
        player.refreshTabListName();
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Stored flight is granted again after a dimension change.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
        applyFlyIfNeeded(player, data);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Stored flight is granted again after a respawn.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
        applyFlyIfNeeded(player, data);
    }

    /**
     * This method only ever grants flight: a false flag leaves mayfly as it is. Creative and
     * spectator players are skipped because their mode already decides it.
     */
    private static void applyFlyIfNeeded(ServerPlayer player, PlayerData data) {
        if (data.flyEnabled && !player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var server = player.getServer();
        if (server == null) return;
        var uuid = player.getUUID();
        var data = PlayerDataManager.loadOrCreate(server, uuid, player.getName().getString());
        var now = System.currentTimeMillis();

        // A lastLoginTime of zero means no open session, so a second logout adds nothing. Example:
        // with a login at 0 ms, a tick flush at 60,000 adds 60,000 and moves the start there, and
        // a logout at 90,000 adds the remaining 30,000.
        if (data.lastLoginTime > 0) {
            data.playTime += (now - data.lastLoginTime);
            data.lastLoginTime = 0;
        }
        data.lastOnline = now;
        data.playerName = player.getName().getString();
        PlayerDataManager.save(server, data);
        // A warmup still pending for the departing player is cancelled, and their vanish state is
        // cleared.
        WarmupCooldownManager.cancelWarmup(uuid);
        VanishManager.clearPlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) return;
        // At 20 ticks per second, this shows the vanish reminder about every two seconds; true
        // sends it to the action bar.
        if (VanishManager.isVanished(player) && player.tickCount % 40 == 0) player.displayClientMessage(MessageConfig.format(MessageConfig.COMMON.vanishActionBar), true);
        
        // Every player is ticked, so an anchor left by an expired freeze is dropped.
        FreezeManager.tickFrozenPlayer(player);

        // Flush accumulated play time every 1200 ticks
        if (player.tickCount % 1200 == 0) {
            var data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
            long now = System.currentTimeMillis();
            // The session start moves to now after each flush, so the same time is never added
            // twice. With no open session, nothing is added or saved.
            if (data.lastLoginTime > 0) {
                data.playTime += (now - data.lastLoginTime);
                data.lastLoginTime = now;
                PlayerDataManager.save(player.getServer(), data);
            }
        }
    }
}

/*
 * Registers the player home commands (/home, /sethome, /delhome, /homes and the /listhomes alias)
 * on a Brigadier dispatcher. Each command is skipped when its config flag disables it, and each is
 * gated by a permission predicate. Every handler loads the caller's PlayerData through
 * PlayerDataManager.loadOrCreate and works on its homes map, which is keyed by lower-cased name.
 * Handlers that change the map save the data afterwards. Teleports go through teleportToHome,
 * which checks a cooldown and then starts a warmup whose callback does the actual move; sources
 * that are not players get a failure message and a result of 0.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.belrilia.jakesessentials.util.TeleportHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Provides a home system with permission-based limits and warmup/cooldown.
 * Any existing command with the same name is unregistered before registering this one.
 */
public class HomeCommand {

    /**
     * Suggests the names of the caller's stored homes as they were typed (h.name), not the
     * lower-cased map keys. Player data is loaded on every suggestion request, so the list
     * reflects homes set or deleted moments earlier.
     */
    private static final SuggestionProvider<CommandSourceStack> HOME_SUGGESTIONS = (ctx, builder) -> {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            PlayerData data = PlayerDataManager.loadOrCreate(ctx.getSource().getServer(), player.getUUID(), player.getName().getString());
            return SharedSuggestionProvider.suggest(data.getHomes().values().stream().map(h -> h.name), builder);
        }
        // Sources that are not players, such as the console, get an empty suggestion list instead
        // of an error.
        return builder.buildFuture();
    };

    /** Registers /home, /sethome etc. dynamically. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier's register merges a new literal into any existing child with the same name, so
        // each label is unregistered first to make this tree the only definition. Each label has
        // its own disable flag and is handled on its own.
        if (!StaffHelperConfig.COMMON.homeDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "home");
            dispatcher.register(buildHomeNode("home"));
        }
        if (!StaffHelperConfig.COMMON.sethomeDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "sethome");
            dispatcher.register(buildSetHomeNode("sethome"));
        }
        if (!StaffHelperConfig.COMMON.delhomeDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "delhome");
            dispatcher.register(buildDelHomeNode("delhome"));
        }
        if (!StaffHelperConfig.COMMON.homesDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "homes");
            dispatcher.register(buildHomesNode("homes"));
        }
        // /listhomes is an alias of /homes
        if (!StaffHelperConfig.COMMON.listhomesDisabled.get()) {
            // Same node builder as /homes under a second label, with an independent disable flag,
            // so either name can be turned off alone.
            CommandUtil.unregisterCommands(dispatcher, "listhomes");
            dispatcher.register(buildHomesNode("listhomes"));
        }
    }

    /**
     * The bare form goes to the default or only home, and the argument form goes to a named one.
     * StringArgumentType.word() accepts one unquoted token, so home names cannot contain spaces.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildHomeNode(String label) {
        return Commands.literal(label)
                .requires(Permissions::hasHomePermission)
                .executes(HomeCommand::executeHome)
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(HOME_SUGGESTIONS)
                        .executes(HomeCommand::executeHomeWithName));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSetHomeNode(String label) {
        return Commands.literal(label)
                .requires(Permissions::hasSetHomePermission)
                .executes(HomeCommand::executeSetHome)
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(HOME_SUGGESTIONS)
                        .executes(HomeCommand::executeSetHomeWithName));
    }

    /**
     * Deleting is gated by the set-home permission, not the home permission, so whoever may create
     * homes may also remove them.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildDelHomeNode(String label) {
        return Commands.literal(label)
                .requires(Permissions::hasSetHomePermission)
                .executes(HomeCommand::executeDelHome)
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(HOME_SUGGESTIONS)
                        .executes(HomeCommand::executeDelHomeWithName));
    }

    /**
     * Takes no arguments; both the /homes and /listhomes labels use this builder.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildHomesNode(String label) {
        return Commands.literal(label)
                .requires(Permissions::hasHomePermission)
                .executes(HomeCommand::executeListHomes);
    }

    // ========== /home Commands ==========

    private static int executeHome(CommandContext<CommandSourceStack> ctx) {
        // Only a ServerPlayer entity has homes; the pattern variable binds the player for the rest
        // of the branch.
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();
            // An empty map is rejected first, so the single-home shortcut below never runs on zero
            // entries.
            if (homes.isEmpty()) {
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.homeNoHomesSet));
                return 0;
            }
            
            // Get default home or only home
            PlayerData.HomeLocation targetHome = homes.get("default");
            // A home stored under "default" always wins. Without one, exactly one home is used
            // whatever its name: homes {base} sends the player to base, while {base, mine} with no
            // default falls through to the failure below.
            if (targetHome == null && homes.size() == 1) {
                targetHome = homes.values().iterator().next();
            }
            
            if (targetHome == null) {
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.homeNoDefaultSet));
                return 0;
            }
            
            // A result of 1 from teleportToHome means the warmup was scheduled, not that the
            // teleport has already happened.
            return teleportToHome(player, targetHome);
        }
        // The § prefix is a legacy colour code (c is red) rendered by the client.
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeHomeWithName(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            String name = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            // The typed name is lower-cased to match the stored key, so "/home BASE" finds a home
            // saved as "Base". The not-found message echoes the spelling as typed.
            PlayerData.HomeLocation targetHome = data.getHomes().get(name.toLowerCase());
            if (targetHome == null) {
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.homeNotFound, "%home%", name));
                return 0;
            }
            
            return teleportToHome(player, targetHome);
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    // ========== /sethome Commands ==========

    private static int executeSetHome(CommandContext<CommandSourceStack> ctx) {
        // The bare /sethome stores under "default", the key that the bare /home and /delhome look
        // for first.
        return setHomeInternal(ctx, "default");
    }

    private static int executeSetHomeWithName(CommandContext<CommandSourceStack> ctx) {
        return setHomeInternal(ctx, StringArgumentType.getString(ctx, "name"));
    }

    private static int setHomeInternal(CommandContext<CommandSourceStack> ctx, String homeName) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();
            
            // Check max homes limit
            int maxHomes = Permissions.getMaxHomes(player);
            // Overwriting an existing name does not count against the limit, so a player at the
            // cap can still move a home. With a maximum of 3 and homes {a,b,c}, "/sethome B"
            // replaces b, while "/sethome d" fails with count 3.
            boolean isUpdatingExisting = homes.containsKey(homeName.toLowerCase());
            
            if (!isUpdatingExisting && homes.size() >= maxHomes) {
                // Integer.MAX_VALUE from getMaxHomes is shown as "Unlimited". A maximum of 0
                // rejects every new name, even when the player has no homes.
                String maxStr = maxHomes == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(maxHomes);
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.homeMaxLimitReached, 
                        "%max%", maxStr, "%count%", String.valueOf(homes.size())));
                return 0;
            }
            
            // Create new home location at player's current position
            PlayerData.HomeLocation newHome = new PlayerData.HomeLocation(
                    homeName,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    player.getYRot(),
                    player.getXRot(),
                    player.level().dimension().location().toString()
            );
            
            // Homes are keyed by the lower-cased name, while HomeLocation keeps the name as typed.
            // Every lookup must lower-case first (as in executeHomeWithName and
            // executeDelHomeWithName), and messages show the typed spelling. "Base", "BASE" and
            // "base" share one slot.
            homes.put(homeName.toLowerCase(), newHome);
            // Saving happens only after the put, so the persisted data includes the new or
            // replaced entry.
            PlayerDataManager.save(server, data);
            
            // The comparison ignores case, so "/sethome Default" also reports the default message,
            // which matches its key being lower-cased to "default".
            if (homeName.equalsIgnoreCase("default")) {
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.homeDefaultSet), false);
            } else {
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.homeSet, "%home%", homeName), false);
            }
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    // ========== /delhome Commands ==========

    private static int executeDelHome(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();
            // With nothing stored the command fails early, so the single-entry branch below always
            // has a key to read.
            if (homes.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal("§cYou have no homes set to delete!"));
                return 0;
            }
            
            // Delete default home or only home
            String targetKey = null;
            // Keys are stored lower-cased, so this finds a default saved under any capitalisation.
            // A sole home is deleted whatever its name.
            if (homes.containsKey("default")) {
                targetKey = "default";
            } else if (homes.size() == 1) {
                targetKey = homes.keySet().iterator().next();
            }
            
            if (targetKey == null) {
                // This message and the empty-map one above are fixed text rather than
                // MessageConfig entries.
                ctx.getSource().sendFailure(Component.literal("§cNo default home found! Specify which home to delete: /delhome <name>"));
                return 0;
            }
            
            // targetKey came either from a successful containsKey or from the key set itself, so
            // removed is non-null here. The confirmation uses removed.name, the spelling the
            // player typed when setting it.
            PlayerData.HomeLocation removed = homes.remove(targetKey);
            PlayerDataManager.save(server, data);
            
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.homeDeleted, "%home%", removed.name), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeDelHomeWithName(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            String name = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            // Removal doubles as the lookup, since remove returns null when no home has that
            // lower-cased key. The data is saved only when something was actually removed.
            PlayerData.HomeLocation removed = data.getHomes().remove(name.toLowerCase());
            if (removed == null) {
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.homeNotFound, "%home%", name));
                return 0;
            }
            
            PlayerDataManager.save(server, data);
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.homeDeleted, "%home%", removed.name), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    // ========== /homes Command ==========

    private static int executeListHomes(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().getServer();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
            
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();
            // The limit is read for the header only; listing works even when the count exceeds the
            // current maximum, for example after a permission change.
            int maxHomes = Permissions.getMaxHomes(player);
            String maxStr = maxHomes == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(maxHomes);
            
            if (homes.isEmpty()) {
                // An empty list counts as success (returns 1) rather than a failure, with a hint
                // to use /sethome.
                ctx.getSource().sendSuccess(() -> Component.literal("§6Homes (0/" + maxStr + "): §7None set. Use /sethome to set a home."), false);
                return 1;
            }
            
            MutableComponent comp = Component.literal("§6Homes (" + homes.size() + "/" + maxStr + "): ");
            
            // index exists only to insert ", " between entries and never before the first one.
            int index = 0;
            for (PlayerData.HomeLocation home : homes.values()) {
                if (index > 0) comp.append(Component.literal("§7, "));
                
                // Each entry runs "/home <name>" when clicked. Because executeHomeWithName
                // lower-cases the argument, the typed spelling still resolves to the stored key.
                MutableComponent homeComp = Component.literal("§a" + home.name).withStyle(style -> 
                        style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/home " + home.name))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                                        Component.literal("§eClick to teleport to " + home.name))));
                
                comp.append(homeComp);
                index++;
            }
            
            // The finished component is built once and handed over through the supplier that
            // sendSuccess expects.
            ctx.getSource().sendSuccess(() -> comp, false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    // ========== Teleport Helper ==========

    private static int teleportToHome(ServerPlayer player, PlayerData.HomeLocation loc) {
        // With no server, the method returns 0 without sending the player any message.
        MinecraftServer server = player.getServer();
        if (server == null) return 0;
        
        // Both values are read from config on every use, so changes apply to the next /home
        // without re-registering commands.
        int warmupSec = StaffHelperConfig.COMMON.homeWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.homeCooldownSeconds.get();
        
        // Check cooldown
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, 
                WarmupCooldownManager.FeatureType.HOME, 
                "jakesessentials.home.bypasscooldown", 
                cooldownSec);
        
        // cooldownLeft is in seconds and is multiplied by the long 1000L to give milliseconds for
        // formatRemainingTime, so 90 becomes 90000 ms. The long multiply keeps large values from
        // overflowing int.
        if (cooldownLeft > 0) {
            String timeStr = TimeHelper.formatRemainingTime(cooldownLeft * 1000L);
            player.sendSystemMessage(Component.literal("§cYou must wait " + timeStr + " before using /home again!"));
            return 0;
        }
        
        // Start warmup
        WarmupCooldownManager.startWarmup(player, 
                WarmupCooldownManager.FeatureType.HOME,
                warmupSec,
                cooldownSec,
                "jakesessentials.home.bypasswarmup",
                () -> {
                    // Runs once the warmup completes
                    boolean success = TeleportHelper.teleport(
                            player,
                            loc.x,
                            loc.y,
                            loc.z,
                            loc.yaw,
                            loc.pitch,
                            loc.dimension
                    );
                    
                    // When TeleportHelper reports failure, the player is moved to the stored
                    // coordinates in the level they are currently in. The stored dimension is not
                    // used in this branch.
                    if (!success) {
                        // Fallback
                        player.teleportTo(player.serverLevel(), loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
                    }
                    
                    // Clearing velocity after the move stops any momentum the player had from
                    // carrying on at the home position.
                    player.setDeltaMovement(0, 0, 0);
                    
                    // The message depends on the stored name, and the comparison ignores case,
                    // matching how /sethome chose its own message.
                    if (loc.name.equalsIgnoreCase("default")) {
                        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.homeTeleportDefault));
                    } else {
                        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.homeTeleport, "%home%", loc.name));
                    }
                });
        
        // Returns 1 as soon as the warmup is handed to WarmupCooldownManager. Whether the callback
        // later runs, and whether its teleport succeeds, is not reflected in this result.
        return 1;
    }
}

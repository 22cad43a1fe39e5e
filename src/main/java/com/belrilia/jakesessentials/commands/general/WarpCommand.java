/*
 * Registers the warp commands on a Brigadier dispatcher and carries them out. Players teleport to
 * named warps, admins create and delete warps, and players list the warps they may use as
 * clickable chat links. Warps are read and written through WarpManager for the running server.
 * Access to each warp comes from a wildcard node or from a node built from the warp's lowercased
 * name. Before a teleport, the player's cooldown is resolved from permission nodes (LuckPerms data
 * read by reflection or, when that yields nothing, a probe of fixed second values), falling back
 * to a configured default. The move then runs as a WarmupCooldownManager warmup whose callback
 * teleports the player and records the time in two shared static maps.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.warp.WarpManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class WarpCommand {

    /**
     * Epoch-millisecond time of each player's last successful warp to any destination, written by
     * the warmup callback in executeWarp.
     */
    private static final Map<UUID, Long> globalWarpCooldowns = new ConcurrentHashMap<>();
    /**
     * The same timestamp split by player and then by lowercased warp name, so "Spawn" and "spawn"
     * share one entry.
     */
    private static final Map<UUID, Map<String, Long>> perWarpCooldowns = new ConcurrentHashMap<>();

    /**
     * Second values probed smallest first when no LuckPerms permissions are resolved. Through the
     * native handler only a cooldown node ending in one of these numbers can be found, so a node
     * such as ".cooldown.25" is never matched there.
     */
    private static final int[] COMMON_COOLDOWNS = {1, 2, 3, 4, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300, 450, 600, 900, 1200, 1800, 2700, 3600, 7200, 14400, 28800, 43200, 86400};

    /**
     * Each command is added only when its disabled flag in config is false. Any existing node with
     * the same literal is removed first, so the new node replaces it instead of merging with it.
     * Both /warps and /listwarps use the list builder and differ only in the permission it picks.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!StaffHelperConfig.COMMON.warpDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "warp");
            dispatcher.register(buildWarpNode("warp"));
        }
        if (!StaffHelperConfig.COMMON.setwarpDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "setwarp");
            dispatcher.register(buildSetWarpNode("setwarp"));
        }
        if (!StaffHelperConfig.COMMON.delwarpDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "delwarp");
            dispatcher.register(buildDelWarpNode("delwarp"));
        }
        if (!StaffHelperConfig.COMMON.warpsDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "warps");
            dispatcher.register(buildWarpsNode("warps"));
        }
        if (!StaffHelperConfig.COMMON.listwarpsDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "listwarps");
            dispatcher.register(buildWarpsNode("listwarps"));
        }
    }

    /**
     * /warp takes one string argument, a bare word or a quoted phrase. Suggestions list only the
     * warps that pass the same wildcard or per-warp check executeWarp applies, so tab completion
     * does not show warps the source cannot use.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildWarpNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.warp"))
                .then(Commands.argument("name", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            MinecraftServer server = ctx.getSource().getServer();
                            if (server != null) {
                                for (WarpManager.WarpLocation warp : WarpManager.getWarps(server).values()) {
                                    if (Permissions.check(ctx.getSource(), "jakesessentials.warp.*", 0) || Permissions.check(ctx.getSource(), "jakesessentials.warp." + warp.name.toLowerCase(), 0)) {
                                        suggestions.add(warp.name);
                                    }
                                }
                            }
                            return SharedSuggestionProvider.suggest(suggestions, builder);
                        })
                        .executes(WarpCommand::executeWarp));
    }

    /**
     * /setwarp is gated by the admin check and offers no suggestions, since the name is free text.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildSetWarpNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.admin(src, "jakesessentials.setwarp"))
                .then(Commands.argument("name", StringArgumentType.string())
                        .executes(WarpCommand::executeSetWarp));
    }

    /**
     * /delwarp suggests every warp with no per-warp filtering; only the admin check on the node
     * limits who sees them.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildDelWarpNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.admin(src, "jakesessentials.delwarp"))
                .then(Commands.argument("name", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            MinecraftServer server = ctx.getSource().getServer();
                            if (server != null) {
                                for (WarpManager.WarpLocation warp : WarpManager.getWarps(server).values()) {
                                    suggestions.add(warp.name);
                                }
                            }
                            return SharedSuggestionProvider.suggest(suggestions, builder);
                        })
                        .executes(WarpCommand::executeDelWarp));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildWarpsNode(String literal) {
        // Any literal other than "warps" gets the listwarps node, so the two aliases can be
        // granted separately.
        String perm = "warps".equals(literal) ? "jakesessentials.warps" : "jakesessentials.listwarps";
        return Commands.literal(literal)
                .requires(src -> Permissions.player(src, perm))
                .executes(WarpCommand::executeListWarps);
    }

    /**
     * Only a player entity can warp; console and command blocks reach the failure at the end.
     * Returns 1 once the warmup has been handed off, not once the teleport has happened.
     */
    private static int executeWarp(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            String warpName = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = src.getServer();
            if (server == null) return 0;

            WarpManager.WarpLocation loc = WarpManager.getWarp(server, warpName);
            if (loc == null) {
                src.sendFailure(Component.literal("§cWarp '" + warpName + "' does not exist!"));
                return 0;
            }

            // The node is built from loc.name, lowercased, not from the text the player typed.
            boolean hasWarpPerm = Permissions.check(src, "jakesessentials.warp.*", 0) ||
                                  Permissions.check(src, "jakesessentials.warp." + loc.name.toLowerCase(), 0);
            if (!hasWarpPerm) {
                src.sendFailure(Component.literal("§cYou do not have permission to use this warp!"));
                return 0;
            }

            int cooldownSec = getWarpCooldown(player, loc.name);
            // checkCooldown yields the seconds still to wait; a positive value blocks the warp.
            // The bypass node is passed along so the manager can waive the wait.
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.WARP, "jakesessentials.warp.bypasscooldown", cooldownSec);
            if (cooldownLeft > 0) {
                // formatRemainingTime takes milliseconds. Multiplying by 1000L widens to long
                // first, so 90 seconds becomes 90000 ms with no int overflow for large values.
                src.sendFailure(Component.literal("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before warping again!"));
                return 0;
            }

            // The warmup length is one global config value, while the cooldown is per player and
            // per warp; startWarmup receives both along with the warmup bypass node.
            int warmupSec = StaffHelperConfig.COMMON.defaultWarpWarmupSeconds.get();
            WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.WARP, warmupSec, cooldownSec, "jakesessentials.warp.bypasswarmup", () -> {
                // Runs after the warmup ends. Timestamps and the confirmation are written only if
                // teleportToWarp reports success, so a failed teleport leaves the earlier times
                // untouched.
                if (WarpManager.teleportToWarp(player, loc)) {
                    long now = System.currentTimeMillis();
                    globalWarpCooldowns.put(player.getUUID(), now);
                    // The inner per-warp map is created on a player's first successful warp.
                    perWarpCooldowns.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).put(loc.name.toLowerCase(), now);
                    player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.warpTeleport, "%warp%", loc.name));
                }
            });
            return 1;
        }
        src.sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    private static int executeSetWarp(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Only players can set a warp, because the position, yaw (getYRot), pitch (getXRot) and
        // dimension id are all read from the player entity.
        if (src.getEntity() instanceof ServerPlayer player) {
            String warpName = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = src.getServer();
            if (server == null) return 0;

            WarpManager.setWarp(server, warpName, player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.level().dimension().location().toString());
            // The true flag lets this feedback also be broadcast to other operators, as with
            // vanilla admin commands.
            src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.warpSet, "%warp%", warpName), true);
            return 1;
        }
        src.sendFailure(Component.literal("§cThis command can only be executed by a player!"));
        return 0;
    }

    /**
     * Unlike the other handlers, this one does not require a player, so the console can delete
     * warps. A false result from deleteWarp is reported as not found.
     */
    private static int executeDelWarp(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String warpName = StringArgumentType.getString(ctx, "name");
        MinecraftServer server = src.getServer();
        if (server == null) return 0;

        if (WarpManager.deleteWarp(server, warpName)) {
            src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.warpDeleted, "%warp%", warpName), true);
            return 1;
        }
        src.sendFailure(MessageConfig.format(MessageConfig.COMMON.warpNotFound, "%warp%", warpName));
        return 0;
    }

    private static int executeListWarps(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();
        if (server == null) return 0;

        Map<String, WarpManager.WarpLocation> warps = WarpManager.getWarps(server);

        // An empty warp table still returns 1, so the command counts as having run.
        if (warps.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§6=== Available Warps ===\n§cNo warps have been set yet."), false);
            return 1;
        }

        // Filter warps by permission - only show warps player can access
        List<WarpManager.WarpLocation> allowedWarps = new ArrayList<>();
        for (WarpManager.WarpLocation warp : warps.values()) {
            boolean hasWarpPerm = Permissions.check(src, "jakesessentials.warp.*", 0) ||
                    Permissions.check(src, "jakesessentials.warp." + warp.name.toLowerCase(), 0);
            if (hasWarpPerm) {
                allowedWarps.add(warp);
            }
        }

        // Warps exist but none pass the permission filter; this case gets its own message and
        // still returns success.
        if (allowedWarps.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§6=== Available Warps ===\n§cYou do not have permission to use any warps."), false);
            return 1;
        }

        MutableComponent message = Component.literal("§6=== Available Warps ===\n");

        for (int i = 0; i < allowedWarps.size(); i++) {
            WarpManager.WarpLocation warp = allowedWarps.get(i);

            // Create hover text with warp details using String.format for consistent formatting
            String hoverText = String.format("§aWarp: §e%s\n§aLocation: §fX: %.1f, Y: %.1f, Z: %.1f\n§aDimension: §f%s\n\n§bClick to teleport!",
                    warp.name, warp.x, warp.y, warp.z, warp.dimension);

            // Clicking the name runs "/warp <name>", the name quoted where it holds a space or
            // another character a plain word cannot.
            MutableComponent warpComponent = Component.literal("§e" + warp.name)
                    .withStyle(style -> style
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                    "/warp " + StringArgumentType.escapeIfRequired(warp.name)))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                    Component.literal(hoverText))));

            // Each name is its own component, so its click and hover events cover only that name
            // and not the separators.
            message.append(warpComponent);

            // Add comma separator except for the last item
            if (i < allowedWarps.size() - 1) {
                message.append("§7, ");
            }
        }

        // With false, the list goes only to the sender and is not broadcast to operators.
        src.sendSuccess(() -> message, false);
        return 1;
    }

    /**
     * Returns the cooldown in seconds, checked in this order: the bypass node gives 0, then a
     * per-warp node, then a global warp node, then the configured default. For example, with
     * LuckPerms granting jakesessentials.warp.spawn.cooldown.30 and
     * jakesessentials.warp.cooldown.120, warping to Spawn gives 30 and any other warp gives 120.
     */
    public static int getWarpCooldown(ServerPlayer player, String warpName) {
        if (Permissions.check(player.createCommandSourceStack(), "jakesessentials.warp.bypasscooldown", 2)) return 0;

        // Lowercased to match the keys from getResolvedPermissions, which are also lowercased, so
        // prefix matching ignores case on both sides.
        String warpLower = warpName.toLowerCase();
        Map<String, Boolean> lpPerms = getResolvedPermissions(player);

        // 1. Check LuckPerms exact specific cooldown (preferred)
        String perWarpPrefix = "jakesessentials.warp." + warpLower + ".cooldown.";
        for (Map.Entry<String, Boolean> entry : lpPerms.entrySet()) {
            // Only granted (true) entries count, and the text after the prefix must parse as an
            // int, so ".cooldown.abc" is skipped. If several numeric nodes match, the one returned
            // depends on HashMap iteration order, not on size.
            if (entry.getValue() && entry.getKey().startsWith(perWarpPrefix)) {
                try { return Integer.parseInt(entry.getKey().substring(perWarpPrefix.length())); } catch (NumberFormatException ignored) {}
            }
        }
        // 1b. Fallback: Try server-native permission handler
        if (lpPerms.isEmpty()) {
            // This probe runs only when the map is empty: LuckPerms is absent, the query failed,
            // the user is not loaded, or the user has no nodes. Values are tried smallest first,
            // so a player granted both .10 and .60 gets 10.
            for (int sec : COMMON_COOLDOWNS) {
                if (Permissions.check(player.createCommandSourceStack(), perWarpPrefix + sec, 0)) return sec;
            }
        }

        // 2. Check LuckPerms global warp cooldown (preferred)
        String allWarpPrefix = "jakesessentials.warp.cooldown.";
        // Same rules as the per-warp loop; a per-warp match above has already returned, so this
        // loop only applies when none was found.
        for (Map.Entry<String, Boolean> entry : lpPerms.entrySet()) {
            if (entry.getValue() && entry.getKey().startsWith(allWarpPrefix)) {
                try { return Integer.parseInt(entry.getKey().substring(allWarpPrefix.length())); } catch (NumberFormatException ignored) {}
            }
        }
        // 2b. Fallback: Try server-native permission handler
        if (lpPerms.isEmpty()) {
            for (int sec : COMMON_COOLDOWNS) {
                if (Permissions.check(player.createCommandSourceStack(), allWarpPrefix + sec, 0)) return sec;
            }
        }

        // Reached when no per-warp or global node gave a usable number.
        return StaffHelperConfig.COMMON.defaultWarpCooldownSeconds.get();
    }

    /**
     * Queries LuckPerms via reflection for all resolved permissions of a player.
     * Returns empty map if LuckPerms is not installed.
     */
    public static Map<String, Boolean> getResolvedPermissions(ServerPlayer player) {
        // Keys are stored lowercased, and entries whose key is not a String or whose value is not
        // a Boolean are dropped.
        Map<String, Boolean> perms = new HashMap<>();
        try {
            Class<?> lpProviderClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            // Each call is looked up by name on the runtime class of the object returned, so the
            // LuckPerms API is used without compiling against it.
            Object luckPerms = lpProviderClass.getMethod("get").invoke(null);

            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            // getUser yields null when the player is not loaded in LuckPerms' user cache, which
            // leaves the map empty.
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());

            if (user != null) {
                Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                Object permMapObj = permissionData.getClass().getMethod("getPermissionMap").invoke(permissionData);

                if (permMapObj instanceof Map<?, ?> rawMap) {
                    for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                        if (entry.getKey() instanceof String s && entry.getValue() instanceof Boolean b) {
                            perms.put(s.toLowerCase(), b);
                        }
                    }
                }
            }
        } catch (ClassNotFoundException ignored) {
            // LuckPerms not installed - server's native permission handler will handle things
        } catch (Exception e) {
            // Any other failure is logged, and whatever was collected, normally nothing, is
            // returned, so getWarpCooldown falls back to the native permission probes.
            JakesEssentials.LOGGER.error("[JakesEssentials] LuckPerms permission query failed: " + e.getMessage(), e);
        }
        return perms;
    }

}

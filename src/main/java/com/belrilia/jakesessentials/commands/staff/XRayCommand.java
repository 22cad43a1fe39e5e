/*
 * Builds the /xray command tree, which lets staff toggle their own X-Ray alerts, inspect a
 * player's ore-break summary and edit the X-Ray settings. Every branch needs the base xray
 * permission plus its own, and the setting branches rely on Brigadier's integer ranges to reject
 * out-of-range values before any handler runs. Each setting handler changes one field on the
 * config object returned by XRayManager.getConfig and then calls save. The check branch also works
 * for offline players by falling back to a stored record when no online player matches the name.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.xray.XRayConfig;
import com.belrilia.jakesessentials.feature.xray.XRayManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class XRayCommand {

    /**
     * Registers the tree as its own root command; buildNode can instead be attached under another
     * root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildNode());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The root requirement is checked first, so a source without hasXRayPermission cannot
        // reach any subcommand even if it holds that subcommand's own permission.
        return Commands.literal("xray")
                .requires(Permissions::hasXRayPermission)
                // /xray toggle - Toggle alerts for current staff
                .then(Commands.literal("toggle")
                        .requires(Permissions::hasXRayTogglePermission)
                        .executes(XRayCommand::executeToggle))
                // /xray check <player> - Inspect break statistics
                .then(Commands.literal("check")
                        .requires(Permissions::hasXRayCheckPermission)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                                .executes(XRayCommand::executeCheck)))
                // /xray add <block>
                .then(Commands.literal("add")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                        BuiltInRegistries.BLOCK.keySet().stream().map(ResourceLocation::toString), builder))
                                .executes(XRayCommand::executeAddBlock)))
                // /xray remove <block>
                .then(Commands.literal("remove")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // Removal suggestions come from the current monitored list, so
                                    // only entries that can actually be removed are offered.
                                    XRayConfig cfg = XRayManager.getConfig(ctx.getSource().getServer());
                                    return SharedSuggestionProvider.suggest(cfg.monitoredBlocks, builder);
                                })
                                .executes(XRayCommand::executeRemoveBlock)))
                // /xray setthreshold <amount>
                .then(Commands.literal("setthreshold")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1000))
                                .executes(XRayCommand::executeSetThreshold)))
                // /xray setwindow <minutes>
                .then(Commands.literal("setwindow")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 1440))
                                .executes(XRayCommand::executeSetWindow)))
                // /xray setpersistencethreshold <count>
                .then(Commands.literal("setpersistencethreshold")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 100))
                                .executes(XRayCommand::executeSetPersistenceThreshold)))
                // /xray setpersistencehours <hours>
                .then(Commands.literal("setpersistencehours")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.argument("hours", IntegerArgumentType.integer(1, 8760))
                                .executes(XRayCommand::executeSetPersistenceHours)));
    }

    private static int executeToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Console sources fail here with a CommandSyntaxException, since toggleAlerts is keyed by
        // a player's UUID.
        ServerPlayer staff = ctx.getSource().getPlayerOrException();
        // toggleAlerts returns the new state for this staff UUID, and that state selects the
        // enabled or disabled message.
        boolean enabled = XRayManager.toggleAlerts(staff.getUUID());

        if (enabled) {
            ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] X-Ray alerts enabled for you."), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("§c[StaffHelper] X-Ray alerts disabled for you."), false);
        }
        return 1;
    }

    /**
     * This handler does not declare CommandSyntaxException because the name is a plain string and
     * nothing here throws it.
     */
    private static int executeCheck(CommandContext<CommandSourceStack> ctx) {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();

        // Find UUID: try online player first, then data store
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);
        UUID targetUuid = null;

        if (targetPlayer != null) {
            targetUuid = targetPlayer.getUUID();
        } else {
            PlayerData targetData = PlayerDataManager.loadByName(server, targetName);
            if (targetData != null && targetData.uuid != null) {
                try {
                    // A stored UUID string that cannot be parsed is swallowed and leaves
                    // targetUuid null, so the player is reported as not found instead of the
                    // command erroring.
                    targetUuid = UUID.fromString(targetData.uuid);
                } catch (Exception ignored) {}
            }
        }

        if (targetUuid == null) {
            ctx.getSource().sendFailure(Component.literal("§cPlayer '" + targetName + "' was not found."));
            return 0;
        }

        // Both the typed name and the resolved UUID are passed on, and each returned line is sent
        // as its own chat message, in order.
        List<String> summary = XRayManager.getOreBreakSummary(server, targetName, targetUuid);
        for (String line : summary) {
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int executeAddBlock(CommandContext<CommandSourceStack> ctx) {
        String blockId = StringArgumentType.getString(ctx, "block");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        // The contains check keeps duplicates out of the list. IDs are compared exactly as typed,
        // so differently written IDs count as separate entries.
        if (!cfg.monitoredBlocks.contains(blockId)) {
            cfg.monitoredBlocks.add(blockId);
            // Saving right after the add writes the updated list, so the new entry is kept.
            cfg.save(server);
            ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] Added block §b" + blockId + " §ato X-Ray monitoring."), true);
        } else {
            ctx.getSource().sendFailure(Component.literal("§cBlock '" + blockId + "' is already monitored."));
        }
        return 1;
    }

    private static int executeRemoveBlock(CommandContext<CommandSourceStack> ctx) {
        String blockId = StringArgumentType.getString(ctx, "block");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        // remove reports whether anything was removed, so the config is saved only when the list
        // actually changed.
        if (cfg.monitoredBlocks.remove(blockId)) {
            cfg.save(server);
            ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] Removed block §b" + blockId + " §afrom X-Ray monitoring."), true);
        } else {
            ctx.getSource().sendFailure(Component.literal("§cBlock '" + blockId + "' was not in the monitored list."));
        }
        return 1;
    }

    private static int executeSetThreshold(CommandContext<CommandSourceStack> ctx) {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        // The new value replaces the old one outright and save writes it; the three handlers below
        // follow the same set-then-save pattern.
        cfg.threshold = amount;
        cfg.save(server);

        ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] X-Ray alert block threshold set to §e" + amount + " §ablocks."), true);
        return 1;
    }

    private static int executeSetWindow(CommandContext<CommandSourceStack> ctx) {
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        cfg.timeWindowMinutes = minutes;
        cfg.save(server);

        ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] X-Ray inactivity time window set to §e" + minutes + " §aminutes."), true);
        return 1;
    }

    private static int executeSetPersistenceThreshold(CommandContext<CommandSourceStack> ctx) {
        int count = IntegerArgumentType.getInteger(ctx, "count");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        cfg.alertPersistenceTriggerCount = count;
        cfg.save(server);

        ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] X-Ray persistent retention trigger count set to §e" + count + " §aalerts per ore."), true);
        return 1;
    }

    private static int executeSetPersistenceHours(CommandContext<CommandSourceStack> ctx) {
        int hours = IntegerArgumentType.getInteger(ctx, "hours");
        MinecraftServer server = ctx.getSource().getServer();
        XRayConfig cfg = XRayManager.getConfig(server);

        cfg.alertPersistenceHours = hours;
        cfg.save(server);

        ctx.getSource().sendSuccess(() -> Component.literal("§a[StaffHelper] X-Ray persistent retention duration set to §e" + hours + " §ahours."), true);
        return 1;
    }
}

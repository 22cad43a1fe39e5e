/*
 * Registers the /pw, /pwarp and /playerwarp command trees and runs their subcommands against the
 * warp store held by PlayerWarpManager. Most subcommands first look up the warp under the caller's
 * UUID. Callers with the admin permission then fall back to getWarpByOwnerOrOnly with a null
 * owner. Overwriting and deleting take two steps: the first call sends a clickable chat line that
 * re-runs the command with "confirm" appended, and only the confirm branch changes data. Teleports
 * pass through initiateTeleport, which picks one warp or opens PlayerWarpGui. initiateTeleportWarp
 * then checks privacy and cooldown and hands performTeleportNow to WarmupCooldownManager as the
 * action to run when the warmup ends.
 */
package com.belrilia.jakesessentials.feature.playerwarps;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.playerwarps.gui.PlayerWarpGui;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.belrilia.jakesessentials.util.TeleportHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static methods and keeps no state of its own; all warp data is read and written
 * through PlayerWarpManager.
 */
public class PlayerWarpCommand {

    /**
     * Registers player warp commands /pw, /pwarp, /playerwarp with aliases.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Removes earlier nodes first, also when the feature is now disabled. Brigadier merges a
        // re-registered literal into the existing node, so without this, children from an earlier
        // registration would remain alongside the new tree.
        CommandUtil.unregisterCommands(dispatcher, "pw", "pwarp", "playerwarp");

        // Returning here after the unregister call leaves none of the three literals in the
        // dispatcher, so a disabled feature has no command at all.
        if (StaffHelperConfig.COMMON.playerWarpDisabled.get()) {
            return;
        }

        // Register /pw
        dispatcher.register(buildNode("pw"));

        // Register /pwarp
        dispatcher.register(buildNode("pwarp"));

        // Register /playerwarp
        dispatcher.register(buildNode("playerwarp"));
    }

    /**
     * Builds one complete literal tree for the given name, and register calls it once per alias so
     * each alias gets its own copy. The requires check sits on the root, so a source without the
     * player warp permission can reach no subcommand. "list" with no player argument reuses
     * executeGui and opens the unfiltered menu.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String name) {
        return Commands.literal(name)
                .requires(Permissions::hasPlayerWarpPermission)
                // Main player warp GUI
                .executes(PlayerWarpCommand::executeGui)
                // Search
                .then(Commands.literal("search")
                        .then(Commands.argument("query", StringArgumentType.greedyString())
                                .executes(PlayerWarpCommand::executeSearch)))
                // List
                .then(Commands.literal("list")
                        .executes(PlayerWarpCommand::executeGui)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                                .executes(PlayerWarpCommand::executeListForPlayer)))
                // Set
                .then(Commands.literal("set")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .executes(PlayerWarpCommand::executeSetWarpPrompt)
                                .then(Commands.literal("confirm")
                                        .executes(PlayerWarpCommand::executeSetWarpConfirm))))
                // Icon
                .then(Commands.literal("icon")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeIcon)))
                // Delete
                .then(Commands.literal("del")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeDelWarpPrompt)
                                .then(Commands.argument("owner", StringArgumentType.word())
                                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                                        .executes(PlayerWarpCommand::executeDelWarpPromptWithOwner)
                                        .then(Commands.literal("confirm")
                                                .executes(PlayerWarpCommand::executeDelWarpConfirm)))
                                .then(Commands.literal("confirm")
                                        .executes(PlayerWarpCommand::executeDelWarpConfirmNoOwner))))
                // Teleport
                .then(Commands.literal("tp")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestAllWarpNames(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeTpSelf)
                                .then(Commands.argument("owner", StringArgumentType.word())
                                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                                        .executes(PlayerWarpCommand::executeTpOther))))
                // Trust
                .then(Commands.literal("trust")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .executes(PlayerWarpCommand::executeTrust))))
                // Untrust
                .then(Commands.literal("untrust")
                        .then(Commands.argument("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Exceptions raised while building suggestions are
                                            // swallowed, so a failed lookup just offers nothing
                                            // instead of breaking tab completion.
                                            try {
                                                String wName = StringArgumentType.getString(ctx, "warpName");
                                                ServerPlayer p = ctx.getSource().getPlayer();
                                                String pUuid = p != null ? p.getUUID().toString() : "";
                                                // The lookup goes only by the caller's own UUID. An
                                                // admin typing untrust on another player's warp
                                                // therefore gets no name suggestions, although
                                                // executeUntrust itself still accepts the command.
                                                PlayerWarp pw = PlayerWarpManager.getWarp(ctx.getSource().getServer(), pUuid, wName);
                                                if (pw != null && pw.trustedPlayers != null) {
                                                    // Suggests display names, the same form removeTrust
                                                    // receives in executeUntrust.
                                                    return SharedSuggestionProvider.suggest(pw.trustedPlayers.values(), builder);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(PlayerWarpCommand::executeUntrust))));
    }

    // --- SUGGESTION PROVIDERS ---

    private static CompletableFuture<Suggestions> suggestWarpNamesForPlayer(CommandSourceStack src, SuggestionsBuilder builder) {
        // A set is used because several owners may each have a warp with the same name; each name
        // is offered once.
        Set<String> names = new HashSet<>();
        ServerPlayer p = src.getPlayer();
        if (p != null) {
            for (PlayerWarp w : PlayerWarpManager.getWarpsByOwner(src.getServer(), p.getUUID().toString())) {
                names.add(w.name);
            }
        }
        // Admins also get every warp name on the server, since del, icon, trust and untrust let
        // them act on warps they do not own.
        if (Permissions.admin(src, "jakesessentials.playerwarp.admin")) {
            for (PlayerWarp w : PlayerWarpManager.getWarps(src.getServer()).values()) {
                names.add(w.name);
            }
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }

    /**
     * Used for tp: every warp name is offered, private ones included. Privacy is checked only when
     * the teleport is attempted, in initiateTeleportWarp.
     */
    private static CompletableFuture<Suggestions> suggestAllWarpNames(CommandSourceStack src, SuggestionsBuilder builder) {
        Set<String> names = new HashSet<>();
        for (PlayerWarp w : PlayerWarpManager.getWarps(src.getServer()).values()) {
            names.add(w.name);
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }

    // --- EXECUTORS ---

    private static int executeGui(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // getPlayerOrException throws for non-player sources, so the GUI commands only work for
        // players.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Both filter arguments are null, which opens the menu without a name filter or search
        // query.
        player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new PlayerWarpGui(containerId, playerInventory, (ServerPlayer) menuPlayer, null, null),
                Component.literal("Player Warps")
        ));
        return 1;
    }

    private static int executeSearch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // The query is a greedy string, so it takes the rest of the input, spaces included.
        String query = StringArgumentType.getString(ctx, "query");
        // The query goes into the last constructor argument, the same slot executeGui leaves null.
        player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new PlayerWarpGui(containerId, playerInventory, (ServerPlayer) menuPlayer, null, query),
                Component.literal("Search: " + query)
        ));
        return 1;
    }

    private static int executeListForPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String targetName = StringArgumentType.getString(ctx, "player");
        // The typed name goes in unchecked as the GUI's name filter. A name with no warps still
        // opens the menu, and the title shows the name as typed.
        player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new PlayerWarpGui(containerId, playerInventory, (ServerPlayer) menuPlayer, targetName, null),
                Component.literal("Player Warps: " + targetName)
        ));
        return 1;
    }

    private static int executeSetWarpPrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeSetWarpInternal(ctx, false);
    }

    private static int executeSetWarpConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeSetWarpInternal(ctx, true);
    }

    /**
     * Shared by the plain and confirm forms of /pw set. isConfirmed only matters when the caller
     * already owns a warp with this name; a new name is created at once without a prompt.
     */
    private static int executeSetWarpInternal(CommandContext<CommandSourceStack> ctx, boolean isConfirmed) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        // A limit of zero or less blocks both creating and overwriting, because this check runs
        // before the existing-warp branch.
        int maxWarps = Permissions.getMaxPlayerWarps(player);
        if (maxWarps <= 0) {
            ctx.getSource().sendFailure(Component.literal("§cYou are not allowed to create player warps!"));
            return 0;
        }

        // Check if warp already exists and prompt for overwrite
        PlayerWarp existingWarp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        // The existing-warp branch runs before the limit check below, so a player already at the
        // cap can still move a warp they own. Only creating a new name is counted against the
        // limit.
        if (existingWarp != null) {
            if (!isConfirmed) {
                // The confirm command always uses the /pw alias. That works whichever alias was
                // typed, because buildNode gives all three the same tree.
                String confirmCmd = "/pw set " + warpName + " confirm";
                MutableComponent text = Component.literal("§6[StaffHelper] §aYou already own a player warp named §e" + warpName + "§a! Are you sure you want to overwrite its location? ")
                        .append(Component.literal("§c§n[CLICK TO CONFIRM OVERWRITE]")
                                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to overwrite " + warpName)))));
                // Prompts are sent with broadcast off, while the completed overwrite and new warp
                // below are also reported to operators.
                ctx.getSource().sendSuccess(() -> text, false);
                return 1;
            } else {
                // Update existing warp at player's location
                existingWarp.x = player.getX();
                existingWarp.y = player.getY();
                existingWarp.z = player.getZ();
                existingWarp.yaw = player.getYRot();
                existingWarp.pitch = player.getXRot();
                existingWarp.dimension = player.level().dimension().location().toString();
                ItemStack mainHand = player.getMainHandItem();
                // An empty hand keeps the warp's current icon on overwrite. A new warp falls back
                // to an ender pearl instead, see below.
                if (!mainHand.isEmpty()) {
                    // The icon is stored as the item's registry key string, for example
                    // "minecraft:diamond".
                    ResourceLocation loc = BuiltInRegistries.ITEM.getKey(mainHand.getItem());
                    existingWarp.iconItem = loc.toString();
                }
                // Saving is required here because only the in-memory object changed; no manager
                // setter was called.
                PlayerWarpManager.save(server);
                ctx.getSource().sendSuccess(() -> Component.literal("§aPlayer warp §e" + warpName + " §alocation updated successfully!"), true);
                return 1;
            }
        }

        // Check max allowed limit
        int currentCount = PlayerWarpManager.getPlayerWarpCount(server, player.getUUID());
        // Integer.MAX_VALUE is treated as unlimited. With a limit of 3 and 3 warps owned, creation
        // is refused and the message ends in "(3/3)".
        if (currentCount >= maxWarps && maxWarps != Integer.MAX_VALUE) {
            ctx.getSource().sendFailure(Component.literal("§cYou have reached your maximum player warp limit of " + maxWarps + "! You must delete an existing warp first using /pw del <name> (" + currentCount + "/" + maxWarps + ")."));
            return 0;
        }

        // Set warp
        ItemStack mainHand = player.getMainHandItem();
        // Default icon for a new warp made with an empty main hand.
        String iconItem = "minecraft:ender_pearl";
        if (!mainHand.isEmpty()) {
            ResourceLocation loc = BuiltInRegistries.ITEM.getKey(mainHand.getItem());
            iconItem = loc.toString();
        }

        // The owner's display name is copied at creation time. promptDelWarp and executeTpOther
        // later match and print this stored name.
        PlayerWarp warp = new PlayerWarp(
                warpName,
                player.getUUID().toString(),
                player.getName().getString(),
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(),
                player.level().dimension().location().toString()
        );
        warp.iconItem = iconItem;
        PlayerWarpManager.setWarp(server, warp);
        ctx.getSource().sendSuccess(() -> Component.literal("§aPlayer warp §e" + warpName + " §ahas been set at your location!"), true);
        return 1;
    }

    /**
     * Unlike set, an empty main hand is an error here, since the held item is the whole point of
     * the command.
     */
    private static int executeIcon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§cYou must hold an item in your main hand to set it as warp icon!"));
            return 0;
        }

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        // Admin fallback. With a null owner, getWarpByOwnerOrOnly looks up the warp by name alone,
        // so admins can change icons on warps they do not own.
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, null);
        }
        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cPlayer warp '" + warpName + "' not found!"));
            return 0;
        }

        ResourceLocation loc = BuiltInRegistries.ITEM.getKey(mainHand.getItem());
        // The warp is changed in place, so the explicit save below is what writes it out.
        warp.iconItem = loc.toString();
        PlayerWarpManager.save(server);
        ctx.getSource().sendSuccess(() -> Component.literal("§aUpdated icon for warp §e" + warpName + " §ato §e" + loc), true);
        return 1;
    }

    /**
     * First step of /pw del <name>: it finds the warp, first among the caller's own and then
     * through the admin fallback, and only sends the confirmation prompt.
     */
    private static int executeDelWarpPrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, null);
        }

        if (warp == null) {
            // The error points to the owner form, which a non-admin needs for a warp they do not
            // own. That form still checks permissions.
            ctx.getSource().sendFailure(Component.literal("§cPlayer warp '" + warpName + "' not found! Specify owner: /pw del <warp> <owner>"));
            return 0;
        }

        return promptDelWarp(ctx, warp);
    }

    private static int executeDelWarpPromptWithOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerName = StringArgumentType.getString(ctx, "owner");

        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, ownerName);
        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cWarp '" + warpName + "' owned by '" + ownerName + "' not found!"));
            return 0;
        }

        // Ownership compares UUID strings without regard to case, the same way as the other
        // handlers.
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        // Either the admin or the del.others permission allows deleting someone else's warp. The
        // no-owner paths accept only the admin permission for their fallback.
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin") ||
                Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.del.others");

        if (!isOwner && !isAdmin) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to delete warp '" + warpName + "'!"));
            return 0;
        }

        return promptDelWarp(ctx, warp);
    }

    private static int promptDelWarp(CommandContext<CommandSourceStack> ctx, PlayerWarp warp) {
        // The owner's name is always put in the confirm command, so a click routes to
        // executeDelWarpConfirm, which runs the permission check again.
        String confirmCmd = "/pw del " + warp.name + " " + warp.ownerName + " confirm";
        MutableComponent text = Component.literal("§6[StaffHelper] §aAre you sure you want to delete player warp §e" + warp.name + " §7(" + warp.ownerName + ")§a? ")
                .append(Component.literal("§c§n[CLICK TO CONFIRM DELETE]")
                        .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to delete " + warp.name)))));

        // The prompt is not broadcast; only the actual deletion below is reported to operators.
        ctx.getSource().sendSuccess(() -> text, false);
        return 1;
    }

    /**
     * Runs when /pw del <name> confirm is typed by hand; promptDelWarp never builds this form. It
     * deletes with no prompt, using the same lookup as executeDelWarpPrompt.
     */
    private static int executeDelWarpConfirmNoOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cWarp '" + warpName + "' not found!"));
            return 0;
        }

        // Deletes using the warp's own owner UUID rather than the caller's. This way the admin
        // fallback above removes the entry that was actually found.
        PlayerWarpManager.deleteWarp(server, warp.ownerUuid, warp.name);
        ctx.getSource().sendSuccess(() -> Component.literal("§aPlayer warp §e" + warpName + " §ahas been deleted."), true);
        return 1;
    }

    /**
     * The confirm command can be typed directly without going through the prompt, so the lookup
     * and ownership or permission check are all repeated before anything is deleted.
     */
    private static int executeDelWarpConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerName = StringArgumentType.getString(ctx, "owner");

        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, ownerName);
        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cWarp '" + warpName + "' owned by '" + ownerName + "' not found!"));
            return 0;
        }

        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin") ||
                Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.del.others");

        if (!isOwner && !isAdmin) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to delete warp '" + warpName + "'!"));
            return 0;
        }

        PlayerWarpManager.deleteWarp(server, warp.ownerUuid, warp.name);
        // The warp variable is never reassigned in this method, so the lambda can read
        // warp.ownerName directly.
        ctx.getSource().sendSuccess(() -> Component.literal("§aPlayer warp §e" + warpName + " §7(" + warp.ownerName + ") §ahas been deleted."), true);
        return 1;
    }

    // --- TELEPORT HANDLERS ---

    private static int executeTpSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        // No owner hint is passed; when several warps share the name, initiateTeleport opens the
        // selection GUI.
        return initiateTeleport(player, warpName, null);
    }

    private static int executeTpOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer caller = ctx.getSource().getPlayerOrException();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerOrTargetName = StringArgumentType.getString(ctx, "owner");

        // Try to match a player warp named "warpName" owned by "ownerOrTargetName"
        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrOnly(caller.getServer(), warpName, ownerOrTargetName);
        // The returned warp is used only if its stored owner name or UUID string equals the
        // argument, ignoring case. A warp returned for a different owner falls through to the
        // target-player branch.
        if (warp != null && (warp.ownerName.equalsIgnoreCase(ownerOrTargetName) || warp.ownerUuid.equalsIgnoreCase(ownerOrTargetName))) {
            return initiateTeleportWarp(caller, warp);
        }

        // Otherwise admins may send the online player named "ownerOrTargetName" to the warp
        if (Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.tp.others") ||
            Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            ServerPlayer targetPlayer = ctx.getSource().getServer().getPlayerList().getPlayerByName(ownerOrTargetName);
            if (targetPlayer != null) {
                // The target is sent through the normal path, so privacy, cooldown and warmup are
                // checked against the target player, not the caller.
                return initiateTeleport(targetPlayer, warpName, null);
            }
        }

        ctx.getSource().sendFailure(Component.literal("§cCould not find warp '" + warpName + "' for owner/player '" + ownerOrTargetName + "'!"));
        return 0;
    }

    /**
     * Resolves a warp by name across all owners. No match sends an error, exactly one match
     * teleports directly, and several matches use the owner hint when one is given. Otherwise the
     * player picks from a filtered GUI.
     */
    private static int initiateTeleport(ServerPlayer player, String warpName, String ownerName) {
        MinecraftServer server = player.getServer();
        if (server == null) return 0;

        List<PlayerWarp> matches = PlayerWarpManager.getWarpsByName(server, warpName);
        if (matches.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        if (matches.size() == 1) {
            return initiateTeleportWarp(player, matches.get(0));
        }

        // If multiple match, try match by owner if provided
        if (ownerName != null) {
            PlayerWarp w = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, ownerName);
            if (w != null) return initiateTeleportWarp(player, w);
        }

        // Several warps share this name: let the player pick one in the GUI
        player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new PlayerWarpGui(containerId, playerInventory, (ServerPlayer) menuPlayer, warpName, null),
                Component.literal("Warps: " + warpName)
        ));
        return 1;
    }

    /**
     * Returns 1 once the warmup has started, not once the teleport has happened. A private warp or
     * an active cooldown returns 0 without starting a warmup.
     */
    private static int initiateTeleportWarp(ServerPlayer player, PlayerWarp warp) {
        MinecraftServer server = player.getServer();
        if (server == null || warp == null) return 0;

        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        // There is no command context here, so the admin permission is checked on a command source
        // built from the player.
        boolean isAdmin = Permissions.admin(player.createCommandSourceStack(), "jakesessentials.playerwarp.admin");
        boolean isTrusted = PlayerWarpManager.isTrusted(warp, player.getUUID());

        // Public warps skip these checks. A private warp needs the player to be its owner, an
        // admin or on its trust list.
        if (warp.isPrivate && !isOwner && !isAdmin && !isTrusted) {
            player.sendSystemMessage(Component.literal("§cThis warp is private!"));
            return 0;
        }

        // Cooldown check
        int cooldownSec = StaffHelperConfig.COMMON.playerWarpCooldownSeconds.get();
        // checkCooldown returns the seconds still left. For example, 5 is shown through
        // formatRemainingTime(5000), since that helper takes milliseconds.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(
                player,
                WarmupCooldownManager.FeatureType.PLAYERWARP,
                "jakesessentials.playerwarp.bypasscooldown",
                cooldownSec
        );
        if (cooldownLeft > 0) {
            player.sendSystemMessage(Component.literal("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using player warps again!"));
            return 0;
        }

        int warmupSec = StaffHelperConfig.COMMON.playerWarpWarmupSeconds.get();
        // Both the warmup and cooldown lengths are passed in, along with the bypass permission and
        // the deferred action. The warp object captured in the lambda is the one teleported to
        // when the warmup ends.
        WarmupCooldownManager.startWarmup(
                player,
                WarmupCooldownManager.FeatureType.PLAYERWARP,
                warmupSec,
                cooldownSec,
                "jakesessentials.playerwarp.bypasswarmup",
                () -> performTeleportNow(player, warp)
        );
        return 1;
    }

    /**
     * The final step once any warmup has ended. It does not check privacy or cooldown again; those
     * checks happen in initiateTeleportWarp.
     */
    public static int performTeleportNow(ServerPlayer player, PlayerWarp warp) {
        MinecraftServer server = player.getServer();
        if (server == null) return 0;

        // If TeleportHelper reports failure, the player is moved to the same coordinates in their
        // current level, so warp.dimension is not applied in that case.
        if (!TeleportHelper.teleport(player, warp.x, warp.y, warp.z, warp.yaw, warp.pitch, warp.dimension)) {
            player.teleportTo(player.serverLevel(), warp.x, warp.y, warp.z, warp.yaw, warp.pitch);
        }
        // Clears momentum so the player does not keep sliding or falling with the speed they had
        // before the teleport.
        player.setDeltaMovement(0, 0, 0);
        // Visits are counted only when the teleport actually happens, not when the warmup starts.
        PlayerWarpManager.incrementVisits(server, warp);
        player.sendSystemMessage(Component.literal("§aTeleported to player warp: §e" + warp.name + " §7(" + warp.ownerName + ")"));
        return 1;
    }

    // --- TRUST/UNTRUST HANDLERS ---

    private static int executeTrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String targetName = StringArgumentType.getString(ctx, "player");

        // Same lookup order as the other handlers: the caller's own warp first, then any warp with
        // this name for admins.
        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        // For a non-admin this holds whenever the lookup above succeeded, because the warp was
        // found under their own UUID. The check decides things only in the fallback case.
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin");
        if (!isOwner && !isAdmin) {
            ctx.getSource().sendFailure(Component.literal("§cYou are not the owner of warp '" + warpName + "'!"));
            return 0;
        }

        // Resolve target player
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);
        UUID targetUuid;
        String resolvedName;

        if (targetPlayer != null) {
            targetUuid = targetPlayer.getUUID();
            resolvedName = targetPlayer.getName().getString();
        } else {
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data != null) {
                try {
                    // If data.uuid is not a valid UUID string, fromString throws and the
                    // name-derived UUID below is used instead.
                    targetUuid = UUID.fromString(data.uuid);
                    resolvedName = data.playerName;
                } catch (Exception e) {
                    // Builds a version 3 (MD5-based) UUID from "OfflinePlayer:" plus the name,
                    // using the platform's default charset for the bytes. The same name always
                    // gives the same UUID, so trust can be granted to players who have never
                    // joined.
                    targetUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + targetName).getBytes());
                    resolvedName = targetName;
                }
            } else {
                targetUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + targetName).getBytes());
                resolvedName = targetName;
            }
        }

        // The trust entry stores both the UUID, which PlayerWarpManager.isTrusted checks with the
        // player's UUID in initiateTeleportWarp, and the resolved display name.
        PlayerWarpManager.addTrust(server, warp, targetUuid, resolvedName);
        String finalName = resolvedName;
        // warp is reassigned in the admin fallback above, so it is not effectively final and the
        // lambda needs these copies.
        String finalWarpName = warp.name;
        ctx.getSource().sendSuccess(() -> Component.literal("§aGranted §e" + finalName + " §atrust access to warp §e" + finalWarpName), true);
        return 1;
    }

    private static int executeUntrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String targetName = StringArgumentType.getString(ctx, "player");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.getUUID().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrOnly(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().sendFailure(Component.literal("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        // Same owner-or-admin rule as executeTrust, checked after the same two-step lookup.
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.getUUID().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin");
        if (!isOwner && !isAdmin) {
            ctx.getSource().sendFailure(Component.literal("§cYou are not the owner of warp '" + warpName + "'!"));
            return 0;
        }

        // Removal goes by the typed name, while trust in executeTrust is stored with a resolved
        // UUID. The name is matched as typed, with no resolution step.
        boolean removed = PlayerWarpManager.removeTrust(server, warp, targetName);
        // removeTrust reports whether an entry was removed; false means nothing matched the typed
        // name, and the command fails with 0.
        if (removed) {
            String finalWarpName = warp.name;
            ctx.getSource().sendSuccess(() -> Component.literal("§aRemoved §e" + targetName + " §afrom trust list for warp §e" + finalWarpName), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(Component.literal("§cPlayer '" + targetName + "' is not on the trust list for warp '" + warpName + "'!"));
            return 0;
        }
    }
}

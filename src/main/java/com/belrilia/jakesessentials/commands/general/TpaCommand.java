/*
 * Implements teleport requests between players. /tpa asks to move the sender to the target,
 * /tpahere asks to move the target to the sender, and /tpaccept or /tpreject answers either the
 * newest request or one from a named player. Requests live in a static map keyed by the target's
 * UUID, with each list kept in arrival order. They expire after a fixed timeout, which is applied
 * lazily whenever a target's list is read. Accepting checks the disabled flags, that the sender is
 * online and the mover's cooldown, then removes the request and runs the teleport as a
 * WarmupCooldownManager warmup callback.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class TpaCommand {

    public enum RequestType {
        TPA,      // Sender teleports to target
        TPA_HERE  // Target teleports to sender
    }

    /**
     * Holds one immutable request. The names are captured at send time, so the reject message can
     * still show the sender's name after they have gone offline.
     */
    public static class TpaRequest {
        private final UUID senderId;
        private final String senderName;
        private final UUID targetId;
        private final String targetName;
        private final RequestType type;
        /**
         * Absolute wall-clock deadline in milliseconds, fixed when the request is built.
         */
        private final long expiryTime;

        public TpaRequest(UUID senderId, String senderName, UUID targetId, String targetName, RequestType type, long durationMs) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.targetId = targetId;
            this.targetName = targetName;
            this.type = type;
            this.expiryTime = System.currentTimeMillis() + durationMs;
        }

        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public UUID getTargetId() { return targetId; }
        public String getTargetName() { return targetName; }
        public RequestType getType() { return type; }
        /**
         * The test is strictly greater than the deadline, so a request created at time t with
         * 120000 ms is still valid at exactly t + 120000.
         */
        public boolean isExpired() { return System.currentTimeMillis() > expiryTime; }
    }

    /**
     * Keyed by target UUID. A target's list holds at most one request per sender, oldest first,
     * and a list is removed from the map once it becomes empty.
     */
    private static final Map<UUID, List<TpaRequest>> pendingRequests = new ConcurrentHashMap<>();
    private static final long TIMEOUT_MS = 120000L; // 2 minutes

    /**
     * Expiry is applied only here, so every lookup calls this first. Dropping the empty list keeps
     * targets with no live requests out of the map.
     */
    private static void cleanExpiredRequests(UUID targetId) {
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list != null) {
            list.removeIf(TpaRequest::isExpired);
            if (list.isEmpty()) {
                pendingRequests.remove(targetId);
            }
        }
    }

    private static void addRequest(UUID senderId, String senderName, UUID targetId, String targetName, RequestType type) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.computeIfAbsent(targetId, k -> new ArrayList<>());
        // Replacing a sender's earlier request moves it to the end, which makes it the latest.
        // With requests from A and then B, a new one from A leaves the order B, A, and a bare
        // /tpaccept picks A.
        list.removeIf(req -> req.getSenderId().equals(senderId)); // remove old request from same sender
        list.add(new TpaRequest(senderId, senderName, targetId, targetName, type, TIMEOUT_MS));
    }

    private static TpaRequest getLatestRequest(UUID targetId) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list != null && !list.isEmpty()) {
            // The last element is the newest because addRequest always appends.
            return list.get(list.size() - 1); // most recent
        }
        return null;
    }

    /**
     * The first match is the only one, because addRequest keeps a single request per sender.
     */
    private static TpaRequest getRequestFrom(UUID targetId, UUID senderId) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list == null) return null;
        for (TpaRequest req : list) {
            if (req.getSenderId().equals(senderId)) {
                return req;
            }
        }
        return null;
    }

    /**
     * TpaRequest does not override equals, so remove matches this exact instance. The list is then
     * dropped from the map if it became empty, as cleanExpiredRequests does.
     */
    private static void removeRequest(TpaRequest req) {
        List<TpaRequest> list = pendingRequests.get(req.getTargetId());
        if (list != null) {
            list.remove(req);
            if (list.isEmpty()) {
                pendingRequests.remove(req.getTargetId());
            }
        }
    }

    // ==== Command Nodes ====

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpaNode() {
        return Commands.literal("tpa")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> executeTpa(ctx, RequestType.TPA)));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpaHereNode() {
        return Commands.literal("tpahere")
                .requires(src -> Permissions.player(src, "jakesessentials.tpahere"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> executeTpa(ctx, RequestType.TPA_HERE)));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpAcceptNode() {
        // Either request permission is enough to answer, whatever the type of the pending request.
        return Commands.literal("tpaccept")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa") || Permissions.player(src, "jakesessentials.tpahere"))
                .executes(TpaCommand::executeAcceptLatest)
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(TpaCommand::executeAcceptPlayer));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpRejectNode() {
        return Commands.literal("tpreject")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa") || Permissions.player(src, "jakesessentials.tpahere"))
                .executes(TpaCommand::executeRejectLatest)
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(TpaCommand::executeRejectPlayer));
    }

    // ==== Executors ====

    private static int executeTpa(CommandContext<CommandSourceStack> ctx, RequestType type) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // getPlayerOrException throws for non-player sources, so nothing is stored for them.
        ServerPlayer sender = src.getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        // Compares UUIDs, so naming yourself is refused for both request types.
        if (sender.getUUID().equals(target.getUUID())) {
            src.sendFailure(Component.literal("§cYou cannot teleport to yourself!"));
            return 0;
        }

        // A vanished target gets the same reply as an unknown player unless the source may see
        // vanished players, checked at permission level 2. No request is stored in that case.
        if (VanishManager.isVanished(target.getUUID())
                && !Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2)) {
            src.sendFailure(Component.literal("§cPlayer not found."));
            return 0;
        }

        String senderName = sender.getName().getString();
        String targetName = target.getName().getString();

        // Add request
        addRequest(sender.getUUID(), senderName, target.getUUID(), targetName, type);

        // The buttons run the accept or reject subcommand with the sender's name as the player
        // argument. Clicking therefore only resolves while that sender is online. The hover text
        // shows the same command.
        Component acceptBtn = Component.literal("§6§l[Accept]")
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general tpaccept " + senderName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§e/jakesessentials general tpaccept " + senderName))));

        Component rejectBtn = Component.literal("§c§l[Reject]")
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general tpreject " + senderName))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§e/jakesessentials general tpreject " + senderName))));

        // Only the wording differs between the branches. The stored request type decides who moves
        // when the request is accepted.
        if (type == RequestType.TPA) {
            sender.sendSystemMessage(Component.literal("§aTeleport request sent to §e" + targetName + "§a."));
            target.sendSystemMessage(Component.literal("§e" + senderName + " §ahas requested to teleport to you. ")
                    .append(acceptBtn)
                    .append(" ")
                    .append(rejectBtn));
        } else {
            sender.sendSystemMessage(Component.literal("§aTeleport here request sent to §e" + targetName + "§a."));
            target.sendSystemMessage(Component.literal("§e" + senderName + " §ahas requested that you teleport to them. ")
                    .append(acceptBtn)
                    .append(" ")
                    .append(rejectBtn));
        }

        return 1;
    }

    private static int executeAcceptLatest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getPlayerOrException();
        TpaRequest req = getLatestRequest(target.getUUID());
        if (req == null) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have any pending teleport requests."));
            return 0;
        }
        return processAccept(ctx, req, target);
    }

    private static int executeAcceptPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getPlayerOrException();
        ServerPlayer sender = EntityArgument.getPlayer(ctx, "player");
        // EntityArgument only resolves online players, and only a live request from that player to
        // the caller matches.
        TpaRequest req = getRequestFrom(target.getUUID(), sender.getUUID());
        if (req == null) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have a pending teleport request from §e" + sender.getName().getString() + "§c."));
            return 0;
        }
        return processAccept(ctx, req, target);
    }

    private static int processAccept(CommandContext<CommandSourceStack> ctx, TpaRequest req, ServerPlayer target) {
        // The disabled flags are checked when a request is answered, not when it is sent. A
        // blocked request is discarded, so it cannot be accepted later.
        if (req.getType() == RequestType.TPA && StaffHelperConfig.COMMON.tpaDisabled.get()) {
            ctx.getSource().sendFailure(Component.literal("§cThe /tpa command is currently disabled!"));
            removeRequest(req);
            return 0;
        }
        if (req.getType() == RequestType.TPA_HERE && StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            ctx.getSource().sendFailure(Component.literal("§cThe /tpahere command is currently disabled!"));
            removeRequest(req);
            return 0;
        }

        // The sender is looked up again by UUID because the request stores no player reference. If
        // the sender is offline, their request is dropped.
        ServerPlayer sender = ctx.getSource().getServer().getPlayerList().getPlayer(req.getSenderId());
        if (sender == null) {
            ctx.getSource().sendFailure(Component.literal("§cThat player is no longer online!"));
            removeRequest(req);
            return 0;
        }

        // For TPA the sender moves to the accepter; for TPA_HERE the accepter moves to the sender.
        ServerPlayer teleportingPlayer = req.getType() == RequestType.TPA ? sender : target;
        ServerPlayer destinationPlayer = req.getType() == RequestType.TPA ? target : sender;

        int warmupSec = StaffHelperConfig.COMMON.tpaWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.tpaCooldownSeconds.get();

        // The cooldown is checked against whoever will move. Unlike the other failures, this one
        // keeps the request, so it can be accepted again after the cooldown ends if it has not
        // expired.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(teleportingPlayer,
                WarmupCooldownManager.FeatureType.TPA, "jakesessentials.tpa.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            ctx.getSource().sendFailure(Component.literal("§c" + teleportingPlayer.getName().getString() + " must wait " +
                    TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before teleporting again!"));
            return 0;
        }

        // The request is removed before the warmup starts, so a second accept during the warmup
        // finds no request.
        removeRequest(req);
        sender.sendSystemMessage(Component.literal("§aTeleport request accepted."));

        WarmupCooldownManager.startWarmup(teleportingPlayer, WarmupCooldownManager.FeatureType.TPA,
                warmupSec, cooldownSec, "jakesessentials.tpa.bypasswarmup", () -> {
                    // Both players are checked again when the callback runs, since either may have
                    // died during the warmup. If either is dead, the teleport is skipped without a
                    // message.
                    if (teleportingPlayer.isAlive() && destinationPlayer.isAlive()) {
                        // Passing the destination's level lets the move cross dimensions. The
                        // destination's yaw and pitch are copied, so the mover faces the same way.
                        teleportingPlayer.teleportTo((ServerLevel) destinationPlayer.level(),
                                destinationPlayer.getX(), destinationPlayer.getY(), destinationPlayer.getZ(),
                                destinationPlayer.getYRot(), destinationPlayer.getXRot());
                        // Clears any velocity the player carried from before the teleport.
                        teleportingPlayer.setDeltaMovement(0, 0, 0);
                        teleportingPlayer.sendSystemMessage(Component.literal("§aTeleported to §e" + destinationPlayer.getName().getString() + "§a."));
                    }
                });

        return 1;
    }

    private static int executeRejectLatest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getPlayerOrException();
        TpaRequest req = getLatestRequest(target.getUUID());
        if (req == null) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have any pending teleport requests."));
            return 0;
        }
        return processReject(ctx, req, target);
    }

    private static int executeRejectPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getPlayerOrException();
        ServerPlayer sender = EntityArgument.getPlayer(ctx, "player");
        TpaRequest req = getRequestFrom(target.getUUID(), sender.getUUID());
        if (req == null) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have a pending teleport request from §e" + sender.getName().getString() + "§c."));
            return 0;
        }
        return processReject(ctx, req, target);
    }

    /**
     * Rejecting is blocked by the same disabled flags as accepting. In every path the request is
     * removed.
     */
    private static int processReject(CommandContext<CommandSourceStack> ctx, TpaRequest req, ServerPlayer target) {
        if (req.getType() == RequestType.TPA && StaffHelperConfig.COMMON.tpaDisabled.get()) {
            ctx.getSource().sendFailure(Component.literal("§cThe /tpa command is currently disabled!"));
            removeRequest(req);
            return 0;
        }
        if (req.getType() == RequestType.TPA_HERE && StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            ctx.getSource().sendFailure(Component.literal("§cThe /tpahere command is currently disabled!"));
            removeRequest(req);
            return 0;
        }

        removeRequest(req);
        target.sendSystemMessage(Component.literal("§aTeleport request from §e" + req.getSenderName() + " §arejected."));
        // The sender is notified only if still online. The target's message uses the stored sender
        // name, so it works either way.
        ServerPlayer sender = ctx.getSource().getServer().getPlayerList().getPlayer(req.getSenderId());
        if (sender != null) {
            sender.sendSystemMessage(Component.literal("§cYour teleport request to §e" + target.getName().getString() + " §chas been rejected."));
        }
        return 1;
    }
}

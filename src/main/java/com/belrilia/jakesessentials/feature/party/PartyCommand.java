/*
 * Registers the /pc and /partychat command trees, unless config disables party chat, and runs each
 * subcommand against PartyManager, which holds parties, pending invites and per-player chat
 * toggles. Each handler first resolves the calling player, so non-player sources fail. It then
 * checks membership and leadership, changes the Party or PartyManager state, saves where it
 * changed membership, and reports back. Handlers return 1 on success and 0 on a refusal. Invites
 * are recorded by invitePlayerToParty and used up by accept or deny, which find them by an
 * optional party-or-leader word.
 */
package com.belrilia.jakesessentials.feature.party;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PartyCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.partyChatDisabled.get()) {
            return;
        }

        // Existing nodes under both names are dropped first, so the trees built below are not
        // merged into earlier registrations of the same literals.
        CommandUtil.unregisterCommands(dispatcher, "pc", "partychat");

        dispatcher.register(buildPartyNode("pc"));
        dispatcher.register(buildPartyNode("partychat"));
    }

    /**
     * Builds one tree per literal, so /pc and /partychat behave the same. The bare literal toggles
     * chat, and accept and deny take an optional argument. StringArgumentType.word() limits party
     * names to one unquoted word, which keeps the clickable "/pc accept <name>" command parseable.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildPartyNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.partychat"))
                .executes(PartyCommand::executeToggle)
                .then(Commands.literal("list")
                        .executes(PartyCommand::executeList))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(PartyCommand::executeCreate)
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(PartyCommand::executeCreateWithPlayer))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(PartyCommand::executeInvite)))
                .then(Commands.literal("accept")
                        .executes(PartyCommand::executeAccept)
                        .then(Commands.argument("partyOrLeader", StringArgumentType.word())
                                .executes(PartyCommand::executeAcceptArg)))
                .then(Commands.literal("deny")
                        .executes(PartyCommand::executeDeny)
                        .then(Commands.argument("partyOrLeader", StringArgumentType.word())
                                .executes(PartyCommand::executeDenyArg)))
                .then(Commands.literal("leave")
                        .executes(PartyCommand::executeLeave))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(PartyCommand::executeKick)))
                .then(Commands.literal("disband")
                        .executes(PartyCommand::executeDisband));
    }

    /**
     * Toggling is refused outside a party. togglePartyChat returns the state after the flip, and
     * that state picks the enabled or disabled message.
     */
    private static int executeToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());
        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        boolean newState = PartyManager.togglePartyChat(player.getUUID());
        ctx.getSource().sendSuccess(() -> MessageConfig.format(newState ? MessageConfig.COMMON.partyChatEnabled : MessageConfig.COMMON.partyChatDisabled), false);
        return 1;
    }

    /**
     * Prints a header with the member count, then one line per member in list order, with a role
     * tag and an online or offline status.
     */
    private static int executeList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());
        
        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        
        List<UUID> members = party.getMembers();
        int memberCount = members.size();
        
        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Party: §e" + party.getName() + " §6(§e" + memberCount + " members§6) ==="), false);
        
        for (UUID memberUuid : members) {
            // Online members are named from the live player list. Offline ones need the stored
            // player data.
            ServerPlayer memberPlayer = server.getPlayerList().getPlayer(memberUuid);
            String name;
            String status;
            
            if (memberPlayer != null) {
                name = memberPlayer.getName().getString();
                status = "§aOnline";
            } else {
                // The UUID string is passed as the lookup key. A missing record or name falls back
                // to showing the raw UUID.
                PlayerData data = PlayerDataManager.loadByUuidOrName(server, memberUuid.toString());
                name = data != null && data.playerName != null ? data.playerName : memberUuid.toString();
                status = "§7Offline";
            }
            
            String role = party.isLeader(memberUuid) ? "§c[Leader] " : "§b[Member] ";
            // name, status and role are each assigned once per loop pass, so the Supplier lambda
            // can capture them.
            ctx.getSource().sendSuccess(() -> Component.literal(" §7- " + role + "§e" + name + " " + status), false);
        }
        
        return 1;
    }

    /**
     * Plain create: no player is invited.
     */
    private static int executeCreate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return createPartyInternal(ctx, player, player.getServer(), StringArgumentType.getString(ctx, "name"), null);
    }

    /**
     * Create and invite the named online player in one step.
     */
    private static int executeCreateWithPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return createPartyInternal(ctx, player, player.getServer(), StringArgumentType.getString(ctx, "name"), EntityArgument.getPlayer(ctx, "player"));
    }

    /**
     * The checks run in a fixed order: self-invite, caller already in a party, name already taken,
     * then creation. None of them creates anything, so a refused command leaves no party behind.
     * The invite is sent only after the party exists and the creator has been told.
     */
    private static int createPartyInternal(CommandContext<CommandSourceStack> ctx, ServerPlayer player, MinecraftServer server, String name, ServerPlayer inviteTarget) {
        // Self-invite is refused before anything is created, so a bad "/pc create X <self>" leaves
        // no party.
        if (inviteTarget != null && player.getUUID().equals(inviteTarget.getUUID())) {
            ctx.getSource().sendFailure(Component.literal("§cYou cannot invite yourself to a party!"));
            return 0;
        }
        
        if (PartyManager.getPartyByPlayer(server, player.getUUID()) != null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyAlreadyInParty));
            return 0;
        }
        if (PartyManager.getPartyByName(server, name) != null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNameExists, "%name%", name));
            return 0;
        }

        Party party = PartyManager.createParty(server, name, player.getUUID());
        // A null from createParty is reported with the same name-exists message as the lookup
        // above.
        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNameExists, "%name%", name));
            return 0;
        }

        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.partyCreated, "%name%", party.getName()), false);
        
        if (inviteTarget != null) {
            invitePlayerToParty(player, party, inviteTarget);
        }
        return 1;
    }

    /**
     * Only a party leader may invite, and neither the leader nor anyone already in a party can be
     * the target.
     */
    private static int executeInvite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        if (player.getUUID().equals(target.getUUID())) {
            ctx.getSource().sendFailure(Component.literal("§cYou cannot invite yourself to a party!"));
            return 0;
        }

        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());
        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        if (!party.isLeader(player.getUUID())) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }
        // This runs before the any-party check, so a target already in the caller's party gets the
        // more specific already-member message rather than the in-another-party one.
        if (party.containsMember(target.getUUID())) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyAlreadyMember, "%player%", target.getName().getString()));
            return 0;
        }
        if (PartyManager.getPartyByPlayer(server, target.getUUID()) != null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyTargetInParty, "%player%", target.getName().getString()));
            return 0;
        }

        invitePlayerToParty(player, party, target);
        return 1;
    }

    /**
     * Records the invite first, then confirms to the inviter. It then sends the target one message
     * made of the notice followed by Accept and Deny buttons.
     */
    private static void invitePlayerToParty(ServerPlayer inviter, Party party, ServerPlayer target) {
        PartyManager.createInvite(inviter.getUUID(), party.getName(), target.getUUID());

        inviter.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.partyInviteSent, "%player%", target.getName().getString()));

        Component inviteNotice = MessageConfig.format(MessageConfig.COMMON.partyInviteReceived,
                "%party%", party.getName(), "%inviter%", inviter.getName().getString());

        MutableComponent acceptBtn = Component.literal(" [§a[Accept]§r]")
                .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pc accept " + party.getName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§aClick to accept party invitation")))
                );

        MutableComponent denyBtn = Component.literal(" [§c[Deny]§r]")
                .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pc deny " + party.getName()))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§cClick to deny party invitation")))
                );

        target.sendSystemMessage(Component.empty().append(inviteNotice).append(acceptBtn).append(denyBtn));
    }

    private static int executeAccept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleAcceptInternal(ctx, null);
    }

    private static int executeAcceptArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleAcceptInternal(ctx, StringArgumentType.getString(ctx, "partyOrLeader"));
    }

    /**
     * A null query comes from a bare "/pc accept". Players already in a party cannot accept, and
     * an empty pending list is reported before any lookup.
     */
    private static int handleAcceptInternal(CommandContext<CommandSourceStack> ctx, String query) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        
        if (PartyManager.getPartyByPlayer(server, player.getUUID()) != null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyAlreadyInParty));
            return 0;
        }

        List<PartyInvite> pending = PartyManager.getPendingInvitesForPlayer(player.getUUID());
        if (pending.isEmpty()) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            return 0;
        }

        // getPendingInvite matches the query, and a null query, against this player's invites. A
        // null result is then explained below.
        PartyInvite invite = PartyManager.getPendingInvite(player.getUUID(), query, server);
        if (invite == null) {
            // Example: two pending invites and a bare "/pc accept" ask the player to name the
            // party. One invite that doesn't match the query gets the plain no-invites message.
            if (pending.size() > 1 && (query == null || query.isEmpty())) {
                ctx.getSource().sendFailure(Component.literal("§cYou have multiple pending party invitations. Please specify: /pc accept <PartyName>"));
            } else {
                ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            }
            return 0;
        }

        Party party = PartyManager.getPartyByName(server, invite.partyName);
        // The party may be gone since the invite was sent. The stale invite is removed so the same
        // query doesn't find it again.
        if (party == null) {
            PartyManager.removeInvite(invite);
            ctx.getSource().sendFailure(Component.literal("§cThat party no longer exists."));
            return 0;
        }

        // The return value is not needed: the check at the top already showed the player is in no
        // party.
        party.addMember(player.getUUID());
        PartyManager.removeInvite(invite);
        // Membership has changed, so parties are saved before the join is announced.
        PartyManager.saveParties(server);

        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.partyJoined, "%party%", party.getName()), false);

        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyMemberJoined,
                "%player%", player.getName().getString()));
        
        return 1;
    }

    private static int executeDeny(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleDenyInternal(ctx, null);
    }

    private static int executeDenyArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleDenyInternal(ctx, StringArgumentType.getString(ctx, "partyOrLeader"));
    }

    /**
     * Unlike accept, deny needs no membership check. It only removes the matched invite, and it
     * takes the name in the reply from the invite, so it still works after the party is gone.
     */
    private static int handleDenyInternal(CommandContext<CommandSourceStack> ctx, String query) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        
        PartyInvite invite = PartyManager.getPendingInvite(player.getUUID(), query, server);
        if (invite == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            return 0;
        }
        
        PartyManager.removeInvite(invite);
        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.partyInviteDenied, "%party%", invite.partyName), false);
        return 1;
    }

    private static int executeLeave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());

        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }

        // Read before leaveParty, which may change the party's leader.
        boolean wasLeader = party.isLeader(player.getUUID());
        String playerName = player.getName().getString();
        
        PartyManager.leaveParty(server, player.getUUID());

        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.partyLeft, "%party%", party.getName()), false);
        
        // The same Party object is read after leaving. An empty member list means nobody is left
        // to notify.
        if (!party.getMembers().isEmpty()) {
            if (wasLeader) {
                // After a leader leaves, getLeader gives the successor. Their name falls back to
                // the UUID string when they are offline.
                ServerPlayer newLeaderPlayer = server.getPlayerList().getPlayer(party.getLeader());
                String newLeaderName = newLeaderPlayer != null ? newLeaderPlayer.getName().getString() : party.getLeader().toString();
                PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyLeadershipTransferred,
                        "%oldleader%", playerName, "%newleader%", newLeaderName));
            } else {
                PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyMemberLeft, "%player%", playerName));
            }
        }
        return 1;
    }

    /**
     * The leader check comes before the self-kick check, so a non-leader gets the not-leader
     * message whoever they name. Since the caller is the leader and cannot kick themselves, the
     * leader is never removed here.
     */
    private static int executeKick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");

        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());
        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        if (!party.isLeader(player.getUUID())) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }
        if (player.getUUID().equals(target.getUUID())) {
            ctx.getSource().sendFailure(Component.literal("§cYou cannot kick yourself! Use /pc leave or /pc disband instead."));
            return 0;
        }
        if (!party.containsMember(target.getUUID())) {
            ctx.getSource().sendFailure(Component.literal("§cThat player is not in your party."));
            return 0;
        }

        party.removeMember(target.getUUID());
        // Party chat is switched off for the kicked player, so their chat toggle does not stay on
        // after they leave the party.
        PartyManager.setPartyChatEnabled(target.getUUID(), false);
        PartyManager.saveParties(server);

        target.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.partyKickedNotice, "%staff%", player.getName().getString()));
        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyKickedBroadcast,
                "%player%", target.getName().getString(), "%staff%", player.getName().getString()));

        ctx.getSource().sendSuccess(() -> Component.literal("§aKicked §e" + target.getName().getString() + " §afrom the party."), false);
        return 1;
    }

    private static int executeDisband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();
        Party party = PartyManager.getPartyByPlayer(server, player.getUUID());

        if (party == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        if (!party.isLeader(player.getUUID())) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }

        // Name and leader are read before disbandParty so the notice can still use them.
        String partyName = party.getName();
        String leaderName = player.getName().getString();

        // The broadcast runs before disbandParty, while the party still lists its members as
        // recipients.
        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyDisbandedNotice,
                        "%party%", partyName, "%leader%", leaderName));

        PartyManager.disbandParty(server, party);
        return 1;
    }
}

/*
 * Defines the /marriage command tree, also reachable as /jakesessentials marriage, and the handler
 * behind each literal. A relationship moves through three stages: executePropose stores a Proposal
 * keyed by the target, executeRespondProposal turns an accepted one into a saved Engagement, and a
 * priest's perform command opens a CeremonySession whose two yes vows create the Marriage. Pending
 * state (proposals, teleport requests, divorce confirmations, ceremonies and cooldowns) lives in
 * MarriageManager collections that the handlers read and remove entries from. Clickable chat
 * prompts send the respond and divorce confirm/cancel subcommands, so their command strings must
 * match the tree built here. Most handlers return 0 after an error message and 1 otherwise.
 */
package com.belrilia.jakesessentials.feature.marriage;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Has no fields. Everything the handlers share lives in MarriageManager: proposals, engagements,
 * marriages, ceremonies, teleport requests, divorce confirmations and cooldowns. The handlers
 * coordinate only through those collections and through the click commands their prompts send.
 */
public class MarriageCommand {

    /**
     * Registers the same marriage subtree twice: once as the root /marriage and once as a child of
     * /jakesessentials. Both spellings reach identical handlers and permission gates. It is called
     * with the server's command dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The node is built once and attached in both places. Any literal added in
        // buildMarriageNode appears under both roots without touching this method.
        LiteralArgumentBuilder<CommandSourceStack> marriageNode = buildMarriageNode();
        dispatcher.register(marriageNode);
        dispatcher.register(Commands.literal("jakesessentials").then(marriageNode));
    }

    /**
     * Builds the whole /marriage tree. Bare /marriage and /marriage status both run executeStatus.
     * The divorce literal runs the prompt both with and without a partner argument, so
     * executeDivorcePrompt must cope with that argument being absent. The priest, admin and
     * respond branches come from their own builders and are attached last.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildMarriageNode() {
        // The requires check on this root covers every child, including the respond branch, which
        // has no check of its own. If marriageDisabled is on, or the source lacks
        // jakesessentials.marriage.use, Brigadier hides the whole tree. The clickable ACCEPT and I
        // DO buttons then stop working for that player too.
        return Commands.literal("marriage")
                .requires(src -> !StaffHelperConfig.COMMON.marriageDisabled.get() && Permissions.hasPermission(src, "jakesessentials.marriage.use"))
                .executes(MarriageCommand::executeStatus) // /marriage executes status
                .then(Commands.literal("status").executes(MarriageCommand::executeStatus))
                .then(Commands.literal("seen").executes(MarriageCommand::executeSeen))
                .then(Commands.literal("anniversary").executes(MarriageCommand::executeAnniversary))
                .then(Commands.literal("propose")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(MarriageCommand::executePropose)))
                .then(Commands.literal("engagement")
                        .then(Commands.literal("cancel").executes(MarriageCommand::executeEngagementCancel)))
                .then(Commands.literal("toggleproposals").executes(MarriageCommand::executeToggleProposals))
                .then(Commands.literal("kiss").executes(MarriageCommand::executeKiss))
                .then(Commands.literal("hug").executes(MarriageCommand::executeHug))
                .then(Commands.literal("gift").executes(MarriageCommand::executeGift))
                .then(Commands.literal("chest").executes(MarriageCommand::executeChest))
                .then(Commands.literal("sethome").executes(MarriageCommand::executeSetHome))
                .then(Commands.literal("home").executes(MarriageCommand::executeHome))
                .then(Commands.literal("tp").executes(MarriageCommand::executeTp))
                .then(Commands.literal("chat")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(MarriageCommand::executeChat)))
                .then(Commands.literal("divorce")
                        .executes(MarriageCommand::executeDivorcePrompt)
                        .then(Commands.literal("confirm").executes(MarriageCommand::executeDivorceConfirm))
                        .then(Commands.literal("cancel").executes(MarriageCommand::executeDivorceCancel))
                        .then(Commands.argument("partner", StringArgumentType.string())
                                .executes(MarriageCommand::executeDivorcePrompt)))
                .then(buildPriestNode())
                .then(buildAdminNode())
                .then(buildRespondNode());
    }

    /**
     * Priest branch. Its requires check adds jakesessentials.marriage.priest on top of the root's
     * use permission. perform takes two online player arguments; list takes none.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildPriestNode() {
        return Commands.literal("priest")
                .requires(src -> Permissions.hasPermission(src, "jakesessentials.marriage.priest"))
                .then(Commands.literal("perform")
                        .then(Commands.argument("player1", EntityArgument.player())
                                .then(Commands.argument("player2", EntityArgument.player())
                                        .executes(MarriageCommand::executePriestPerform))))
                .then(Commands.literal("list").executes(MarriageCommand::executePriestList));
    }

    /**
     * Admin branch, gated by jakesessentials.marriage.admin. Its arguments are game profiles
     * rather than entities. That lets force-marry, force-divorce, check and chestsee name players
     * who are offline, as long as the server can resolve their profile.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildAdminNode() {
        return Commands.literal("admin")
                .requires(src -> Permissions.hasPermission(src, "jakesessentials.marriage.admin"))
                .then(Commands.literal("force-marry")
                        .then(Commands.argument("player1", GameProfileArgument.gameProfile())
                                .then(Commands.argument("player2", GameProfileArgument.gameProfile())
                                        .executes(MarriageCommand::executeAdminForceMarry))))
                .then(Commands.literal("force-divorce")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(MarriageCommand::executeAdminForceDivorce)))
                .then(Commands.literal("check")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(MarriageCommand::executeAdminCheck)))
                .then(Commands.literal("chestsee")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(MarriageCommand::executeAdminChestsee)));
    }

    /**
     * Targets of the clickable prompts. Proposal buttons send respond proposal yes|no, vow buttons
     * send respond ceremony yes|no, and teleport buttons send respond tp yes|no. The choice is a
     * single word. Each handler treats only a case-insensitive yes as acceptance, so typing
     * /marriage respond tp maybe denies the request.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRespondNode() {
        return Commands.literal("respond")
                .then(Commands.literal("proposal")
                        .then(Commands.argument("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondProposal)))
                .then(Commands.literal("ceremony")
                        .then(Commands.argument("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondCeremony)))
                .then(Commands.literal("tp")
                        .then(Commands.argument("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondTp)));
    }

    // --- Command Implementations ---

    private static int executeStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reports one of three states to the caller, and always returns 1 because every outcome is
        // a valid answer.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        // Marriage is checked before engagement, so the married view wins if both lookups would
        // match. The single view prints only when neither matches.
        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage != null) {
            String partnerName = marriage.getPartnerName(player.getUUID());
            // Formats with the JVM's default time zone. For example, a timestamp of epoch millis 0
            // prints as 1970-01-01 00:00:00 only on a server running in UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));
            // A marriage stored without a priest name shows Server Admin here. The admin check
            // command shows the same case as Admin Override.
            String priestName = marriage.getPriestName() != null ? marriage.getPriestName() : "Server Admin";

            player.sendSystemMessage(Component.literal("§d=== Relationship Status ==="));
            player.sendSystemMessage(Component.literal("§aStatus: §eMarried"));
            player.sendSystemMessage(Component.literal("§aPartner: §e" + partnerName));
            player.sendSystemMessage(Component.literal("§aMarried Since: §e" + dateStr));
            player.sendSystemMessage(Component.literal("§aPriest: §e" + priestName));
            return 1;
        }

        Engagement engagement = MarriageManager.getEngagement(server, player.getUUID());
        if (engagement != null) {
            String partnerName = engagement.getPartnerName(player.getUUID());
            player.sendSystemMessage(Component.literal("§d=== Relationship Status ==="));
            player.sendSystemMessage(Component.literal("§aStatus: §eEngaged to " + partnerName));
            player.sendSystemMessage(Component.literal("§7Waiting for a priest to perform the wedding ceremony (/marriage priest perform)."));
            return 1;
        }

        player.sendSystemMessage(Component.literal("§d=== Relationship Status ==="));
        player.sendSystemMessage(Component.literal("§aStatus: §eSingle"));
        player.sendSystemMessage(Component.literal("§7Use /marriage propose <player> to propose to someone!"));
        return 1;
    }

    /**
     * Tells a married player whether their partner is online and, if not, how long ago the partner
     * was last recorded online. Engaged players are refused like single ones.
     */
    private static int executeSeen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou are not married."));
            return 0;
        }

        UUID partnerUuid = marriage.getPartnerUuid(player.getUUID());
        String partnerName = marriage.getPartnerName(player.getUUID());
        // Online presence is decided by the player list alone. If the partner is absent from it,
        // the last-seen time comes from their stored PlayerData.
        ServerPlayer partner = server.getPlayerList().getPlayer(partnerUuid);

        if (partner != null) {
            player.sendSystemMessage(Component.literal("§aPartner §e" + partnerName + " §ais currently ONLINE!"));
        } else {
            // loadOrCreate gets the name kept in the marriage record, so a partner with no saved
            // data still yields a PlayerData object. A lastOnline of zero or less is treated as
            // never recorded and takes the plain OFFLINE branch below.
            PlayerData data = PlayerDataManager.loadOrCreate(server, partnerUuid, partnerName);
            long lastOnline = data.lastOnline;
            if (lastOnline > 0) {
                // diff is the milliseconds elapsed since the stored lastOnline. For example, a
                // lastOnline 90,000 ms before now gives a diff of 90000, which TimeHelper turns
                // into the text shown before "ago".
                long diff = System.currentTimeMillis() - lastOnline;
                String formattedTime = TimeHelper.formatRemainingTime(diff);
                player.sendSystemMessage(Component.literal("§cPartner §e" + partnerName + " §cis OFFLINE (last seen " + formattedTime + " ago)."));
            } else {
                player.sendSystemMessage(Component.literal("§cPartner §e" + partnerName + " §cis currently OFFLINE."));
            }
        }
        return 1;
    }

    /**
     * Shows the wedding date in long form together with the partner's name. Married players only.
     */
    private static int executeAnniversary(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou are not married."));
            return 0;
        }

        // Uses a month-name pattern in the server's default locale and time zone, so the date is
        // the server's calendar day, not the player's.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
        String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));

        player.sendSystemMessage(Component.literal("§d=== Marriage Anniversary ==="));
        player.sendSystemMessage(Component.literal("§aMarried On: §e" + dateStr));
        player.sendSystemMessage(Component.literal("§aPartner: §e" + marriage.getPartnerName(player.getUUID())));
        return 1;
    }

    /**
     * Validates in a fixed order and stops at the first failure, so the sender gets exactly one
     * reason. The order is: proposing to self, sender married, sender engaged, target married,
     * target engaged, target opted out. Only after all checks pass is a Proposal recorded and the
     * clickable prompt sent.
     */
    private static int executePropose(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().getPlayerOrException();
        // EntityArgument.player() resolves to one online player, so the target can always receive
        // the prompt below.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        MinecraftServer server = sender.getServer();

        if (sender.getUUID().equals(target.getUUID())) {
            sender.sendSystemMessage(Component.literal("§cYou cannot propose to yourself!"));
            return 0;
        }

        if (MarriageManager.isMarried(server, sender.getUUID())) {
            sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyMarried));
            return 0;
        }
        if (MarriageManager.isEngaged(server, sender.getUUID())) {
            sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyEngaged));
            return 0;
        }
        if (MarriageManager.isMarried(server, target.getUUID())) {
            sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageTargetMarried, "%target%", target.getName().getString()));
            return 0;
        }
        if (MarriageManager.isEngaged(server, target.getUUID())) {
            sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageTargetEngaged, "%target%", target.getName().getString()));
            return 0;
        }

        // The opt-out set by /marriage toggleproposals is checked only here, before a proposal is
        // stored. Proposals already pending are unaffected. After this check the proposal is
        // stored under the target's UUID, the key executeRespondProposal removes by. Both names
        // are stored with it, so the response can message and record them even if the sender has
        // logged off.
        if (MarriageManager.hasProposalsDisabled(target)) {
            sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalsDisabled, "%target%", target.getName().getString()));
            return 0;
        }

        // Set active proposal
        MarriageManager.getActiveProposals().put(target.getUUID(), new Proposal(sender.getUUID(), sender.getName().getString(), target.getUUID(), target.getName().getString()));

        sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposeSent, "%target%", target.getName().getString()));

        // Send custom clickable prompt to target
        MutableComponent prompt = Component.literal("==================================================\n")
                .append(MessageConfig.format(MessageConfig.COMMON.marriageProposeReceived, "%player%", sender.getName().getString()))
                .append("\n§eDo you accept this marriage proposal?\n ");

        // Each button runs a respond command as the clicking player. That is why
        // executeRespondProposal finds the proposal under the clicker's own UUID. The hover text
        // only explains the click.
        MutableComponent acceptBtn = Component.literal("§a[ ACCEPT ] ")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond proposal yes"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§aClick to ACCEPT proposal"))));

        MutableComponent rejectBtn = Component.literal("§c[ REJECT ]")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond proposal no"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§cClick to REJECT proposal"))));

        // The plain text appended after the buttons carries no click event, so only the two button
        // labels are clickable.
        prompt.append(acceptBtn).append(rejectBtn).append("\n==================================================");
        target.sendSystemMessage(prompt);

        return 1;
    }

    /**
     * Consumes the proposal addressed to the responder whatever the answer. It is removed before
     * any check, so an expired proposal is discarded too and a second click finds nothing.
     * Acceptance re-checks both people before the engagement is created.
     */
    private static int executeRespondProposal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String choice = StringArgumentType.getString(ctx, "choice");
        MinecraftServer server = player.getServer();

        Proposal proposal = MarriageManager.getActiveProposals().remove(player.getUUID());
        // An expired proposal is answered exactly like a missing one. Because it was already
        // removed above, it cannot be answered later either.
        if (proposal == null || proposal.isExpired()) {
            player.sendSystemMessage(Component.literal("§cYou have no active marriage proposal."));
            return 0;
        }

        // The sender is looked up only to deliver messages and is null if they logged off. The
        // engagement is still created from the UUIDs and names stored in the proposal.
        ServerPlayer sender = server.getPlayerList().getPlayer(proposal.getSenderUuid());

        if (choice.equalsIgnoreCase("yes")) {
            // Either side may have become engaged or married since the proposal was sent.
            boolean married = MarriageManager.isMarried(server, player.getUUID());
            if (married || MarriageManager.isEngaged(server, player.getUUID())) {
                // The responder gets the message for their own state. Married takes precedence
                // over engaged because the married lookup result is kept and tested first.
                player.sendSystemMessage(MessageConfig.format(married ? MessageConfig.COMMON.marriageAlreadyMarried : MessageConfig.COMMON.marriageAlreadyEngaged));
                return 0;
            }
            // married is reused for the sender. The responder is then told the sender is taken,
            // using the target-side messages with %target% set to the sender's name.
            married = MarriageManager.isMarried(server, proposal.getSenderUuid());
            if (married || MarriageManager.isEngaged(server, proposal.getSenderUuid())) {
                player.sendSystemMessage(MessageConfig.format(married ? MessageConfig.COMMON.marriageTargetMarried : MessageConfig.COMMON.marriageTargetEngaged,
                        "%target%", proposal.getSenderName()));
                return 0;
            }
            // Success! Move to Engagement
            MarriageManager.getEngagements(server).add(new Engagement(proposal.getSenderUuid(), proposal.getSenderName(), proposal.getTargetUuid(), proposal.getTargetName()));
            // The engagement was added just above, with the sender as first party and the
            // responder as second. It is saved immediately, before either player is messaged.
            MarriageManager.saveEngagements(server);

            // Both sides get the same accepted message, with %player% set to the other person's
            // name.
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalAccepted, "%player%", proposal.getSenderName()));
            if (sender != null) {
                sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalAccepted, "%player%", proposal.getTargetName()));
            }
        } else {
            // Rejected
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalRejected, "%player%", proposal.getSenderName()));
            if (sender != null) {
                sender.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalRejected, "%player%", proposal.getTargetName()));
            }
        }
        return 1;
    }

    /**
     * Breaks off the caller's engagement from either side. The record is removed and saved before
     * any message is sent. An offline partner is told through a queued notification instead of
     * chat.
     */
    private static int executeEngagementCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Engagement engagement = MarriageManager.getEngagement(server, player.getUUID());
        if (engagement == null) {
            player.sendSystemMessage(Component.literal("§cYou are not currently engaged."));
            return 0;
        }

        // Removes the exact object getEngagement returned. From then on, the priest perform
        // command no longer finds this couple.
        MarriageManager.getEngagements(server).remove(engagement);
        MarriageManager.saveEngagements(server);

        String partnerName = engagement.getPartnerName(player.getUUID());
        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageEngagementCancelled, "%partner%", partnerName));

        UUID partnerUuid = engagement.getPartnerUuid(player.getUUID());
        ServerPlayer partner = server.getPlayerList().getPlayer(partnerUuid);
        if (partner != null) {
            partner.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageEngagementCancelled, "%partner%", player.getName().getString()));
        } else {
            // Offline partners get a queued notice built here from the caller's name.
            MarriageManager.queueOfflineNotification(server, partnerUuid, "§cYour engagement with " + player.getName().getString() + " was cancelled.");
        }
        return 1;
    }

    /**
     * toggleProposals flips the stored preference and returns the resulting state. true is shown
     * as ENABLED, false as DISABLED.
     */
    private static int executeToggleProposals(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        boolean enabled = MarriageManager.toggleProposals(player);
        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageProposalsToggled, "%state%", enabled ? "ENABLED" : "DISABLED"));
        return 1;
    }

    /**
     * Cosmetic action between spouses. The partner must be online, in the same level and within
     * interactionDistance blocks. Both players get heart particles and a message, and the
     * configured sound plays once at the caller's position.
     */
    private static int executeKiss(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        // Comparing the level objects first shuts out players in other dimensions. distanceToSqr
        // below compares coordinates only, so without this check a player at the same x/y/z in
        // another dimension would pass.
        if (partner == null || partner.level() != player.level()) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        double maxDist = StaffHelperConfig.COMMON.interactionDistance.get();
        // Squared distances avoid a square root. With interactionDistance 5 the limit is 25: a
        // partner 3 blocks east and 4 north (9 + 16 = 25) passes, one 4 east and 4 north (32) is
        // refused.
        if (player.distanceToSqr(partner) > maxDist * maxDist) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        // Visual & Audio Effects
        ServerLevel level = player.serverLevel();
        // Particles spawn 1.2 blocks above each player's feet. 8 is the count, the three 0.3
        // values are the random spread on each axis, and 0.1 is the particle speed.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                player.getX(), player.getY() + 1.2, player.getZ(),
                8, 0.3, 0.3, 0.3, 0.1);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                partner.getX(), partner.getY() + 1.2, partner.getZ(),
                8, 0.3, 0.3, 0.3, 0.1);

        // tryParse returns null when the configured string is not a valid resource location. In
        // that case the kiss is silent rather than failing.
        net.minecraft.resources.ResourceLocation soundLoc = net.minecraft.resources.ResourceLocation.tryParse(StaffHelperConfig.COMMON.kissSound.get());
        if (soundLoc != null) {
            net.minecraft.sounds.SoundEvent sound = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(soundLoc);
            // A null player argument excludes no one, so the caller hears the sound along with
            // everyone nearby.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    sound, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        }

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageKissSelf, "%partner%", partner.getName().getString()));
        partner.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageKissPartner, "%partner%", player.getName().getString()));
        return 1;
    }

    /**
     * Same preconditions as executeKiss: married, partner online in the same level and within
     * interactionDistance. Unlike the kiss, only the caller's position gets particles and sound.
     */
    private static int executeHug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        if (partner == null || partner.level() != player.level()) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        double maxDist = StaffHelperConfig.COMMON.interactionDistance.get();
        if (player.distanceToSqr(partner) > maxDist * maxDist) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        // Five particles 1.0 above the feet, with spread 0.2 and speed 0.05: fewer, tighter and
        // slower than the kiss.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                player.getX(), player.getY() + 1.0, player.getZ(),
                5, 0.2, 0.2, 0.2, 0.05);

        // Reads hugSound. An id that does not parse skips the sound, as in the kiss.
        net.minecraft.resources.ResourceLocation soundLoc = net.minecraft.resources.ResourceLocation.tryParse(StaffHelperConfig.COMMON.hugSound.get());
        if (soundLoc != null) {
            net.minecraft.sounds.SoundEvent sound = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(soundLoc);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    sound, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        }

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHugSelf, "%partner%", partner.getName().getString()));
        partner.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHugPartner, "%partner%", player.getName().getString()));
        return 1;
    }

    /**
     * Moves the caller's main-hand stack into the online partner's inventory. The stack is copied
     * and the copy is offered to the partner. Whatever the copy still holds afterwards is written
     * back to the hand, so a partial fit neither duplicates nor loses items. No distance or
     * dimension check applies here, unlike kiss and hug.
     */
    private static int executeGift(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        if (partner == null) {
            player.sendSystemMessage(Component.literal("§cYour partner must be online to send gifts."));
            return 0;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageGiftNoItem));
            return 0;
        }

        // toGive is the copy that Inventory.add shrinks. amount is read before the transfer, so
        // the count in the message text is the stack size before any items moved.
        ItemStack toGive = held.copy();
        int amount = held.getCount();

        // Create a clean tooltip hover component representing the count and name
        Component itemHoverComp = Component.literal("[" + amount + "x ").append(held.getHoverName()).append("]")
                .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.YELLOW)
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_ITEM,
                                new net.minecraft.network.chat.HoverEvent.ItemStackInfo(toGive))));

        // Try to add to partner inventory; add shrinks toGive to what did not fit, which stays in hand.
        if (partner.getInventory().add(toGive)) {
            // Worked case: holding 64 with room for 40, add returns true and leaves toGive at 24,
            // so the hand is set to 24. If all 64 fit, toGive is empty and the hand count becomes
            // 0.
            player.getMainHandItem().setCount(toGive.getCount());
            player.sendSystemMessage(MessageConfig.formatWithComponent(MessageConfig.COMMON.marriageGiftSent, "%item%", itemHoverComp, "%partner%", partner.getName().getString()));
            partner.sendSystemMessage(MessageConfig.formatWithComponent(MessageConfig.COMMON.marriageGiftReceived, "%item%", itemHoverComp, "%partner%", player.getName().getString()));
        } else {
            // Reached when add reports that nothing was placed. The hand is left untouched.
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageGiftInventoryFull, "%partner%", partner.getName().getString()));
        }
        return 1;
    }

    /**
     * Opens the couple's shared chest for the caller. The feature switch is checked before the
     * marriage, so a disabled server gives everyone the same answer. The cooldown is read only for
     * players without the chest bypass permission.
     */
    private static int executeChest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (StaffHelperConfig.COMMON.marriageChestDisabled.get()) {
            player.sendSystemMessage(Component.literal("§cShared marriage chest feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.getServer(), player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        if (!Permissions.hasPermission(player, "jakesessentials.marriage.chest.bypasscooldown")) {
            // The remaining value is inserted as %seconds%. Any value above zero blocks opening
            // the chest.
            long remaining = MarriageManager.getRemainingCooldown(player.getUUID(), MarriageManager.getChestCooldowns());
            if (remaining > 0) {
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageChestCooldown, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        // false marks this as a spouse's own view. The admin chestsee command passes true.
        MarriageManager.openSharedChestGUI(player, marriage, false);
        return 1;
    }

    /**
     * Replaces the couple's single shared home with the caller's current position, facing and
     * dimension, then saves all marriages. Either spouse may set it, overwriting what the other
     * set.
     */
    private static int executeSetHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (StaffHelperConfig.COMMON.marriageHomeDisabled.get()) {
            player.sendSystemMessage(Component.literal("§cShared marriage home feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.getServer(), player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        // The dimension is stored as its id text, such as minecraft:overworld. executeHome turns
        // it back into a level when teleporting.
        String dim = player.level().dimension().location().toString();
        Marriage.MarriageLocation loc = new Marriage.MarriageLocation(
                dim, player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()
        );

        marriage.setHome(loc);
        MarriageManager.saveMarriages(player.getServer());

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHomeSet));
        // The online partner gets the same marriageHomeSet text as the caller.
        ServerPlayer partner = player.getServer().getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        if (partner != null) {
            partner.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHomeSet));
        }
        return 1;
    }

    /**
     * Teleports the caller to the shared home after the feature switch, marriage, home and
     * cooldown checks, either at once or after a warmup. The cooldown starts only inside the task,
     * so a teleport that never runs does not start it.
     */
    private static int executeHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (StaffHelperConfig.COMMON.marriageHomeDisabled.get()) {
            player.sendSystemMessage(Component.literal("§cShared marriage home feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.getServer(), player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        Marriage.MarriageLocation loc = marriage.getHome();
        if (loc == null) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHomeNotSet));
            return 0;
        }

        if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasscooldown")) {
            long remaining = MarriageManager.getRemainingCooldown(player.getUUID(), MarriageManager.getHomeCooldowns());
            if (remaining > 0) {
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        // The task resolves the dimension when it runs, not when the command is typed. If the id
        // does not parse or that level is not loaded, targetLevel is null and the task does
        // nothing: no teleport, no message, no cooldown.
        Runnable tpTask = () -> {
            net.minecraft.resources.ResourceLocation dimLoc = net.minecraft.resources.ResourceLocation.tryParse(loc.getDimension());
            ServerLevel targetLevel = dimLoc != null ? player.getServer().getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dimLoc)) : null;
            if (targetLevel != null) {
                player.teleportTo(targetLevel, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageHomeTeleport));
                // Permission is checked again inside the task because the task may run only after
                // a warmup.
                if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasscooldown")) {
                    MarriageManager.setCooldown(player.getUUID(), StaffHelperConfig.COMMON.marryHomeCooldownSeconds.get(), MarriageManager.getHomeCooldowns());
                }
            }
        };

        // A warmup applies only when the player lacks the bypasswarmup node and the configured
        // warmup is above zero. A warmup of 0 runs the task immediately. The cooldown seconds and
        // the bypass node are handed to startWarmup along with the task.
        if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasswarmup") && StaffHelperConfig.COMMON.marryHomeWarmupSeconds.get() > 0) {
            WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.MARRIAGE_HOME, StaffHelperConfig.COMMON.marryHomeWarmupSeconds.get(), StaffHelperConfig.COMMON.marryHomeCooldownSeconds.get(), "jakesessentials.marriage.home.bypasswarmup", tpTask);
        } else {
            tpTask.run();
        }
        return 1;
    }

    /**
     * Partner teleport with two modes. With marriageTpRequireAcceptance off, the caller is moved
     * straight to the partner, after an optional warmup. With it on, a request is stored for the
     * partner to answer through /marriage respond tp. The cooldown is checked here in both modes,
     * but started only when a teleport actually runs.
     */
    private static int executeTp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        if (StaffHelperConfig.COMMON.marriageTpDisabled.get()) {
            player.sendSystemMessage(Component.literal("§cPartner teleportation feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.getServer(), player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = player.getServer().getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        if (partner == null) {
            player.sendSystemMessage(Component.literal("§cYour partner must be online to teleport to them."));
            return 0;
        }

        if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasscooldown")) {
            long remaining = MarriageManager.getRemainingCooldown(player.getUUID(), MarriageManager.getTpCooldowns());
            if (remaining > 0) {
                player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        if (!StaffHelperConfig.COMMON.marriageTpRequireAcceptance.get()) {
            Runnable tpTask = () -> {
                // The partner's coordinates are read when the task runs. After a warmup, the
                // caller lands where the partner is at that moment, not where they stood when the
                // command was typed.
                player.teleportTo(partner.serverLevel(), partner.getX(), partner.getY(), partner.getZ(), partner.getYRot(), partner.getXRot());
                player.sendSystemMessage(Component.literal("§aTeleported to partner §e" + partner.getName().getString() + "§a!"));
                if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasscooldown")) {
                    MarriageManager.setCooldown(player.getUUID(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), MarriageManager.getTpCooldowns());
                }
            };
            if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasswarmup") && StaffHelperConfig.COMMON.marryTpWarmupSeconds.get() > 0) {
                WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.MARRIAGE_TP, StaffHelperConfig.COMMON.marryTpWarmupSeconds.get(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), "jakesessentials.marriage.tp.bypasswarmup", tpTask);
            } else {
                tpTask.run();
            }
            return 1;
        }

        // Request acceptance
        MarriageManager.getActiveTpRequests().put(partner.getUUID(), player.getUUID());
        // The request was stored just above under the partner's UUID, with the caller's UUID as
        // the value. That lets executeRespondTp find it from the clicking partner.
        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageTpRequested, "%partner%", partner.getName().getString()));

        MutableComponent prompt = Component.literal("==================================================\n")
                .append(MessageConfig.format(MessageConfig.COMMON.marriageTpReceived, "%partner%", player.getName().getString()))
                .append("\n ");

        // The buttons run /marriage respond tp yes or no as the partner.
        MutableComponent acceptBtn = Component.literal("§a[ ACCEPT ] ")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond tp yes"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§aClick to ACCEPT TP request"))));

        MutableComponent rejectBtn = Component.literal("§c[ DENY ]")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond tp no"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§cClick to DENY TP request"))));

        prompt.append(acceptBtn).append(rejectBtn).append("\n==================================================");
        partner.sendSystemMessage(prompt);

        return 1;
    }

    /**
     * Runs as the partner answering a teleport request. The entry is removed first, so it can be
     * answered at most once, and it is dropped even if the requester has logged off since.
     * Accepting starts the requester's teleport using the requester's own warmup and cooldown
     * permissions, not the partner's.
     */
    private static int executeRespondTp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer partner = ctx.getSource().getPlayerOrException();
        String choice = StringArgumentType.getString(ctx, "choice");

        // The stored value is only the requester's UUID; no timestamp is kept alongside it.
        UUID requesterUuid = MarriageManager.getActiveTpRequests().remove(partner.getUUID());
        if (requesterUuid == null) {
            partner.sendSystemMessage(Component.literal("§cYou have no active teleport requests."));
            return 0;
        }

        ServerPlayer requester = partner.getServer().getPlayerList().getPlayer(requesterUuid);
        if (requester == null) {
            partner.sendSystemMessage(Component.literal("§cThe player is no longer online."));
            return 0;
        }

        if (choice.equalsIgnoreCase("yes")) {
            partner.sendSystemMessage(Component.literal("§aAccepted partner teleport request."));
            Runnable tpTask = () -> {
                // The partner's position is read when the task runs, as in executeTp.
                requester.teleportTo(partner.serverLevel(), partner.getX(), partner.getY(), partner.getZ(), partner.getYRot(), partner.getXRot());
                requester.sendSystemMessage(Component.literal("§aTeleported to partner §e" + partner.getName().getString() + "§a!"));
                if (!Permissions.hasPermission(requester, "jakesessentials.marriage.tp.bypasscooldown")) {
                    MarriageManager.setCooldown(requester.getUUID(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), MarriageManager.getTpCooldowns());
                }
            };

            if (!Permissions.hasPermission(requester, "jakesessentials.marriage.tp.bypasswarmup") && StaffHelperConfig.COMMON.marryTpWarmupSeconds.get() > 0) {
                WarmupCooldownManager.startWarmup(requester, WarmupCooldownManager.FeatureType.MARRIAGE_TP, StaffHelperConfig.COMMON.marryTpWarmupSeconds.get(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), "jakesessentials.marriage.tp.bypasswarmup", tpTask);
            } else {
                tpTask.run();
            }
        } else {
            partner.sendSystemMessage(Component.literal("§cDenied partner teleport request."));
            requester.sendSystemMessage(Component.literal("§cPartner denied teleport request."));
        }
        return 1;
    }

    /**
     * Private message between spouses. greedyString captures the rest of the line, spaces
     * included, as %message%. The same formatted component goes to both partners, so the sender
     * sees exactly what the partner received.
     */
    private static int executeChat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String message = StringArgumentType.getString(ctx, "message");
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou must be married to use partner chat."));
            return 0;
        }

        ServerPlayer partner = server.getPlayerList().getPlayer(marriage.getPartnerUuid(player.getUUID()));
        if (partner == null) {
            player.sendSystemMessage(Component.literal("§cYour partner is currently offline."));
            return 0;
        }

        Component formatted = MessageConfig.format(MessageConfig.COMMON.marriageChatFormat, "%player%", player.getName().getString(), "%message%", message);
        player.sendSystemMessage(formatted);
        partner.sendSystemMessage(formatted);
        return 1;
    }

    /**
     * First stage of a two-step divorce. It rejects a named partner that does not match and
     * refuses while the shared chest holds items. Otherwise it records a confirmation that expires
     * 30 seconds later and shows confirm and cancel buttons. Nothing about the marriage itself
     * changes here.
     */
    private static int executeDivorcePrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou are not married."));
            return 0;
        }

        String partnerName = marriage.getPartnerName(player.getUUID());

        // This one handler serves both /marriage divorce and /marriage divorce <partner>. Without
        // the argument, Brigadier's getString throws IllegalArgumentException, which is caught and
        // treated as no name given.
        try {
            String targetNameInput = StringArgumentType.getString(ctx, "partner");
            // The name comparison trims the input and ignores case. An argument made only of
            // spaces counts as no argument, and a name differing only in case or surrounding
            // spaces still matches.
            if (targetNameInput != null && !targetNameInput.trim().isEmpty() && !partnerName.equalsIgnoreCase(targetNameInput.trim())) {
                player.sendSystemMessage(Component.literal("§cYou are not married to '" + targetNameInput + "'! Your partner is " + partnerName + "."));
                return 0;
            }
        } catch (IllegalArgumentException ignored) {
            // No argument provided, proceed normally
        }

        // Check if chest is empty
        if (!marriage.isChestEmpty(server.registryAccess())) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageChestNotEmptyDivorce));
            return 0;
        }

        // Add 30s confirmation
        MarriageManager.getActiveDivorceConfirmations().put(player.getUUID(), System.currentTimeMillis() + 30000);

        // The confirmation stored just above is an absolute deadline: now plus 30000 ms. A prompt
        // at 1,000,000 ms therefore expires at 1,030,000.
        MutableComponent prompt = Component.literal("==================================================\n")
                .append(MessageConfig.format(MessageConfig.COMMON.marriageDivorceConfirmPrompt, "%partner%", partnerName))
                .append("\n ");

        // CONFIRM runs /marriage divorce confirm and CANCEL runs /marriage divorce cancel, both as
        // the caller.
        MutableComponent confirmBtn = Component.literal("§c§l[ CONFIRM DIVORCE ] ")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage divorce confirm"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§cClick to CONFIRM divorce"))));

        MutableComponent cancelBtn = Component.literal("§a[ CANCEL ]")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage divorce cancel"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§aClick to CANCEL divorce"))));

        prompt.append(confirmBtn).append(cancelBtn).append("\n==================================================");
        player.sendSystemMessage(prompt);
        return 1;
    }

    /**
     * Second stage of divorce. The confirmation is removed before any check, so it works only
     * once. The marriage and the empty chest are then verified again, because either may have
     * changed during the 30 seconds. On success the cached chest is dropped, the marriage removed
     * and saved, both partners told, and the whole server notified.
     */
    private static int executeDivorceConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = player.getServer();

        Long expiry = MarriageManager.getActiveDivorceConfirmations().remove(player.getUUID());
        // Expired only when now is past the stored deadline; exactly at the deadline still counts
        // as valid.
        if (expiry == null || System.currentTimeMillis() > expiry) {
            player.sendSystemMessage(Component.literal("§cNo active divorce confirmation found or it has expired. Type /marriage divorce to start."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(server, player.getUUID());
        if (marriage == null) {
            player.sendSystemMessage(Component.literal("§cYou are not married."));
            return 0;
        }

        String partnerName = marriage.getPartnerName(player.getUUID());

        // Verify chest is still empty
        if (!marriage.isChestEmpty(server.registryAccess())) {
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageChestNotEmptyDivorce));
            return 0;
        }

        // The cached chest for this marriage is discarded together with the record. Both admin
        // commands use the same pairing.
        MarriageManager.removeCachedChest(marriage);
        MarriageManager.getMarriages(server).remove(marriage);
        MarriageManager.saveMarriages(server);

        player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedNotice, "%partner%", partnerName));

        // The partner's UUID is read from the removed marriage object, which still holds both
        // parties.
        UUID partnerUuid = marriage.getPartnerUuid(player.getUUID());
        ServerPlayer partner = server.getPlayerList().getPlayer(partnerUuid);
        if (partner != null) {
            partner.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedNotice, "%partner%", player.getName().getString()));
        } else {
            MarriageManager.queueOfflineNotification(server, partnerUuid, "&c[Notice] While you were offline, your marriage with &e" + player.getName().getString() + " &cwas ended.");
        }

        // false sends the broadcast to chat rather than the action bar.
        server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedBroadcast, "%p1%", player.getName().getString(), "%p2%", partnerName), false);
        return 1;
    }

    /**
     * Always returns 1, even when there was nothing to cancel; the message tells the two cases
     * apart.
     */
    private static int executeDivorceCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Long expiry = MarriageManager.getActiveDivorceConfirmations().remove(player.getUUID());
        player.sendSystemMessage(Component.literal(expiry != null ? "§aDivorce request cancelled." : "§cNo active divorce confirmation to cancel."));
        return 1;
    }

    // --- Priest Commands ---

    private static int executePriestPerform(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // A priest starts a wedding for two online players who must be engaged to each other. When
        // priestCeremonyDistance is above zero, all three must also be in the same level, within
        // that distance of the priest.
        ServerPlayer priest = ctx.getSource().getPlayerOrException();
        ServerPlayer p1 = EntityArgument.getPlayer(ctx, "player1");
        ServerPlayer p2 = EntityArgument.getPlayer(ctx, "player2");
        MinecraftServer server = priest.getServer();

        if (p1.getUUID().equals(p2.getUUID())) {
            priest.sendSystemMessage(Component.literal("§cCannot marry a player to themselves!"));
            return 0;
        }

        // Verify both are engaged to each other
        Engagement engagement = MarriageManager.getEngagement(server, p1.getUUID());
        // The engagement is found through p1 and must also contain p2, so the order of the two
        // arguments does not matter.
        if (engagement == null || !engagement.isEngaged(p2.getUUID())) {
            priest.sendSystemMessage(Component.literal("§c" + p1.getName().getString() + " and " + p2.getName().getString() + " are not engaged to each other!"));
            return 0;
        }

        double maxDist = StaffHelperConfig.COMMON.priestCeremonyDistance.get();
        // A distance of 0 or less turns off the proximity check. With 10, each spouse's squared
        // distance to the priest must be at most 100; 6 east and 8 south gives exactly 100 and
        // passes.
        if (maxDist > 0) {
            if (priest.level() != p1.level() || priest.level() != p2.level() ||
                priest.distanceToSqr(p1) > maxDist * maxDist || priest.distanceToSqr(p2) > maxDist * maxDist) {
                priest.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageNotNearCouple));
                return 0;
            }
        }

        // Start ceremony session
        MarriageManager.CeremonySession session = new MarriageManager.CeremonySession(priest, p1, p2);
        // Both keys point at one shared session object, so a flag set by either spouse is seen
        // when the other answers.
        MarriageManager.getActiveCeremonies().put(p1.getUUID(), session);
        MarriageManager.getActiveCeremonies().put(p2.getUUID(), session);

        server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyStarted, "%p1%", p1.getName().getString(), "%p2%", p2.getName().getString()), false);

        // Send clickable prompts to the couple
        promptVows(p1, p2.getName().getString());
        promptVows(p2, p1.getName().getString());

        return 1;
    }

    /**
     * Sends one spouse the vow prompt naming the other. Its I DO and I DO NOT buttons run
     * /marriage respond ceremony yes or no as that spouse.
     */
    private static void promptVows(ServerPlayer player, String partnerName) {
        MutableComponent prompt = Component.literal("==================================================\n")
                .append(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowsPrompt, "%partner%", partnerName))
                .append("\n ");

        MutableComponent yesBtn = Component.literal("§a[ I DO ] ")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond ceremony yes"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§aClick to say I DO"))));

        MutableComponent noBtn = Component.literal("§c[ I DO NOT ]")
                .withStyle(s -> s.withClickEvent(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/marriage respond ceremony no"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT, Component.literal("§cClick to say I DO NOT"))));

        prompt.append(yesBtn).append(noBtn).append("\n==================================================");
        player.sendSystemMessage(prompt);
    }

    /**
     * Records a spouse's vow. A yes sets that spouse's flag and is announced server-wide. Once
     * both flags are set, the session is cleared, the engagement removed and a Marriage created
     * with the priest recorded. Any other answer ends the ceremony for both and leaves the
     * engagement in place, so a priest can run perform again.
     */
    private static int executeRespondCeremony(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String choice = StringArgumentType.getString(ctx, "choice");
        MinecraftServer server = player.getServer();

        // Looking up by the responder's UUID works for either spouse because the session is stored
        // under both.
        MarriageManager.CeremonySession session = MarriageManager.getActiveCeremonies().get(player.getUUID());
        if (session == null) {
            player.sendSystemMessage(Component.literal("§cYou are not in an active wedding ceremony."));
            return 0;
        }

        if (choice.equalsIgnoreCase("yes")) {
            // Spouses are matched by UUID, not by player object, so a spouse who relogged after
            // the ceremony started is still recognized.
            if (player.getUUID().equals(session.getPlayer1().getUUID())) {
                session.setP1Accepted(true);
            } else if (player.getUUID().equals(session.getPlayer2().getUUID())) {
                session.setP2Accepted(true);
            }

            // Announced even when the same spouse says yes twice; the flag simply stays true.
            server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowAccepted, "%player%", player.getName().getString()), false);

            // If both accepted, formalize the marriage!
            if (session.isP1Accepted() && session.isP2Accepted()) {
                // Both entries are removed before the records change. A repeated click then finds
                // no session and cannot create a second marriage.
                MarriageManager.getActiveCeremonies().remove(session.getPlayer1().getUUID());
                MarriageManager.getActiveCeremonies().remove(session.getPlayer2().getUUID());

                // Remove engagement
                Engagement engagement = MarriageManager.getEngagement(server, session.getPlayer1().getUUID());
                // The engagement may already be gone, for instance after /marriage engagement
                // cancel during the ceremony. The marriage is still created in that case.
                if (engagement != null) {
                    MarriageManager.getEngagements(server).remove(engagement);
                    MarriageManager.saveEngagements(server);
                }

                // Create Marriage record
                Marriage marriage = new Marriage(
                        session.getPlayer1().getUUID(), session.getPlayer1().getName().getString(),
                        session.getPlayer2().getUUID(), session.getPlayer2().getName().getString(),
                        session.getPriest().getUUID(), session.getPriest().getName().getString()
                );
                // The new record stores both spouses, in the order given to the priest command,
                // plus the priest who ran perform. It is saved at once.
                MarriageManager.getMarriages(server).add(marriage);
                MarriageManager.saveMarriages(server);

                server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyCompleted, "%p1%", session.getPlayer1().getName().getString(), "%p2%", session.getPlayer2().getName().getString()), false);
            }
        } else {
            // Reject ceremony
            MarriageManager.getActiveCeremonies().remove(session.getPlayer1().getUUID());
            MarriageManager.getActiveCeremonies().remove(session.getPlayer2().getUUID());
            // A refusal from either spouse, or any word other than yes, ends the session for both
            // and is broadcast to the server.
            server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowRejected, "%player%", player.getName().getString()), false);
        }
        return 1;
    }

    /**
     * Lists online players for whom MarriageManager.isPriest is true; offline priests are never
     * shown. count only decides whether the fallback line appears.
     */
    private static int executePriestList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();

        src.sendSuccess(() -> Component.literal("§d=== Registered Priests ==="), false);
        int count = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (MarriageManager.isPriest(player)) {
                count++;
                // The enhanced for variable is effectively final in each iteration, so each
                // supplier captures its own player.
                src.sendSuccess(() -> Component.literal("§a- " + player.getName().getString() + " §7(Online)"), false);
            }
        }

        if (count == 0) {
            src.sendSuccess(() -> Component.literal("§7No online priests found with permission node 'jakesessentials.marriage.priest' or OP."), false);
        }
        return 1;
    }

    // --- Admin Commands ---

    private static int executeAdminForceMarry(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Marries any two resolvable profiles from the admin side, online or not. Existing
        // marriages and engagements of both are removed, and the new marriage gets a null priest
        // UUID with the name Admin Override. Both lists are then saved.
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();

        Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player1");
        Collection<com.mojang.authlib.GameProfile> profiles2 = GameProfileArgument.getGameProfiles(ctx, "player2");

        // A profile argument may resolve to several profiles. An empty result returns 0 with no
        // message; otherwise only the first profile of each argument is used.
        if (profiles.isEmpty() || profiles2.isEmpty()) {
            return 0;
        }

        com.mojang.authlib.GameProfile prof1 = profiles.iterator().next();
        com.mojang.authlib.GameProfile prof2 = profiles2.iterator().next();
        UUID u1 = prof1.getId();
        UUID u2 = prof2.getId();
        String n1 = prof1.getName();
        String n2 = prof2.getName();

        if (u1.equals(u2)) {
            src.sendFailure(Component.literal("§cCannot force marry a player to themselves!"));
            return 0;
        }

        // Wipe out any old marriages of these players
        Marriage m1 = MarriageManager.getMarriage(server, u1);
        if (m1 != null) {
            MarriageManager.removeCachedChest(m1);
            MarriageManager.getMarriages(server).remove(m1);
        }
        Marriage m2 = MarriageManager.getMarriage(server, u2);
        // m2 != m1 skips the second removal when the two were already married to each other, since
        // both lookups then return the same object.
        if (m2 != null && m2 != m1) {
            MarriageManager.removeCachedChest(m2);
            MarriageManager.getMarriages(server).remove(m2);
        }

        // Remove any engagements
        Engagement e1 = MarriageManager.getEngagement(server, u1);
        if (e1 != null) MarriageManager.getEngagements(server).remove(e1);
        Engagement e2 = MarriageManager.getEngagement(server, u2);
        // Same guard for engagements: if the pair were engaged to each other, e1 and e2 are one
        // object and it is removed once.
        if (e2 != null && e2 != e1) MarriageManager.getEngagements(server).remove(e2);

        // Register the new marriage
        Marriage newMarriage = new Marriage(u1, n1, u2, n2, null, "Admin Override");
        // The marriage built just above uses a null priest UUID and the literal priest name Admin
        // Override, which marks admin-made marriages.
        MarriageManager.getMarriages(server).add(newMarriage);
        // Both lists are saved whether or not anything was removed from them.
        MarriageManager.saveMarriages(server);
        MarriageManager.saveEngagements(server);

        // true also sends this feedback to other operators and to the server log.
        src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminForceMarried, "%p1%", n1, "%p2%", n2), true);
        return 1;
    }

    /**
     * Ends the marriage of one resolvable profile from the admin side. There is no empty-chest
     * requirement, unlike the player divorce. The cached chest is dropped, the record removed and
     * saved, and each spouse told either directly or through a queued offline notice.
     */
    private static int executeAdminForceDivorce(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();

        Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        if (profiles.isEmpty()) return 0;

        com.mojang.authlib.GameProfile prof = profiles.iterator().next();
        UUID targetUuid = prof.getId();
        String targetName = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, targetUuid);
        if (marriage == null) {
            src.sendFailure(Component.literal("§cPlayer " + targetName + " is not currently married."));
            return 0;
        }

        MarriageManager.removeCachedChest(marriage);
        MarriageManager.getMarriages(server).remove(marriage);
        MarriageManager.saveMarriages(server);

        // Notify both if online
        String p1Name = marriage.getPlayer1Name();
        String p2Name = marriage.getPlayer2Name();

        // The names come from the removed record. They are the names stored at marriage time,
        // which can differ from the profile name typed.
        src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminForceDivorced, "%p1%", p1Name, "%p2%", p2Name), true);

        // Each stored spouse is checked separately, so if one is online and the other offline,
        // each gets the matching kind of notice.
        ServerPlayer p1 = server.getPlayerList().getPlayer(marriage.getPlayer1Uuid());
        if (p1 != null) {
            p1.sendSystemMessage(Component.literal("§c[Admin Notice] Your marriage with " + marriage.getPartnerName(p1.getUUID()) + " was ended by a staff member."));
        } else {
            MarriageManager.queueOfflineNotification(server, marriage.getPlayer1Uuid(), "&c[Admin Notice] Your marriage was ended by a staff member.");
        }

        ServerPlayer p2 = server.getPlayerList().getPlayer(marriage.getPlayer2Uuid());
        if (p2 != null) {
            p2.sendSystemMessage(Component.literal("§c[Admin Notice] Your marriage with " + marriage.getPartnerName(p2.getUUID()) + " was ended by a staff member."));
        } else {
            MarriageManager.queueOfflineNotification(server, marriage.getPlayer2Uuid(), "&c[Admin Notice] Your marriage was ended by a staff member.");
        }

        return 1;
    }

    /**
     * Read-only report for one profile, with the same precedence as executeStatus: married, then
     * engaged, then single. All three use the marriageAdminCheckFormat template, with N/A or None
     * filling fields that do not apply.
     */
    private static int executeAdminCheck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.getServer();

        Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        if (profiles.isEmpty()) return 0;

        com.mojang.authlib.GameProfile prof = profiles.iterator().next();
        UUID uuid = prof.getId();
        String name = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, uuid);
        if (marriage != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));
            String partner = marriage.getPartnerName(uuid);
            // A null priest name is shown as Admin Override here.
            String priest = marriage.getPriestName() != null ? marriage.getPriestName() : "Admin Override";

            src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Married", "%partner%", partner, "%priest%", priest, "%date%", dateStr), false);
            return 1;
        }

        Engagement engagement = MarriageManager.getEngagement(server, uuid);
        if (engagement != null) {
            String partner = engagement.getPartnerName(uuid);
            src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Engaged", "%partner%", partner, "%priest%", "N/A", "%date%", "N/A"), false);
            return 1;
        }

        src.sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Single", "%partner%", "None", "%priest%", "N/A", "%date%", "N/A"), false);
        return 1;
    }

    /**
     * Lets an admin open any married player's shared chest. The admin must be a player, since a
     * chest screen is opened; run from the console, getPlayerOrException fails. Passing true marks
     * this as the admin view, and no cooldown or feature switch is checked here.
     */
    private static int executeAdminChestsee(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer admin = ctx.getSource().getPlayerOrException();
        MinecraftServer server = admin.getServer();

        Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
        if (profiles.isEmpty()) return 0;

        com.mojang.authlib.GameProfile prof = profiles.iterator().next();
        UUID uuid = prof.getId();
        String name = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, uuid);
        if (marriage == null) {
            // Only married profiles have a shared chest to open; anyone else gets this refusal and
            // a result of 0.
            admin.sendSystemMessage(Component.literal("§cPlayer " + name + " is not married."));
            return 0;
        }

        MarriageManager.openSharedChestGUI(admin, marriage, true);
        admin.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.marriageAdminChestseeOpened, "%p1%", marriage.getPlayer1Name(), "%p2%", marriage.getPlayer2Name()));
        return 1;
    }
}

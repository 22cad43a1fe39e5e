/*
 * Builds the Brigadier command tree that runs, stops, deletes, lists, reloads, builds and
 * schedules command sequences, and maps each subcommand to one call on SequenceManager or
 * SequenceScheduler followed by a chat reply. `buildNode` builds the whole tree, and `register`
 * adds it under "sequence" only while the disabled flag in StaffHelperConfig is false. Permissions
 * are checked in two layers: `requires` hides whole branches from sources without any matching
 * right, and the executors then check rights for the specific id, because `requires` cannot see
 * argument values. The setup subcommands share a per-player session held by SequenceManager and
 * keyed by UUID, so `setup <id>` must come before `addstep`, `save` or `cancel`. Executors return
 * 1 or 0 for single actions and an item count for bulk actions and listings.
 */
package com.belrilia.jakesessentials.feature.sequence;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class SequenceCommand {

    /**
     * Tab completion lists only loaded ids that the source may run, by checking each id against
     * its run permission. The delete and setup arguments reuse this provider, so their suggestions
     * are also filtered by run permission rather than by the delete or setup right.
     */
    private static final SuggestionProvider<CommandSourceStack> LOADED_SEQUENCES_SUGGESTION = (ctx, builder) -> {
        List<String> allowedIds = SequenceManager.getLoadedSequenceIds().stream()
                .filter(id -> Permissions.hasSequenceRunPermission(ctx.getSource(), id))
                .toList();
        return SharedSuggestionProvider.suggest(allowedIds, builder);
    };

    /**
     * Suggests only running sequences the source may stop, so a source with no per-id stop rights
     * sees an empty list.
     */
    private static final SuggestionProvider<CommandSourceStack> RUNNING_SEQUENCES_SUGGESTION = (ctx, builder) -> {
        List<String> allowedIds = SequenceManager.getRunningSequenceIds().stream()
                .filter(id -> Permissions.hasSequenceStopPermission(ctx.getSource(), id))
                .toList();
        return SharedSuggestionProvider.suggest(allowedIds, builder);
    };

    /**
     * Schedule ids are suggested without a per-id filter, because the whole schedule branch
     * already requires the schedule permission.
     */
    private static final SuggestionProvider<CommandSourceStack> SCHEDULE_IDS_SUGGESTION = (ctx, builder) ->
            SharedSuggestionProvider.suggest(SequenceScheduler.getScheduleIds(), builder);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Toggle check for master feature availability
        if (!StaffHelperConfig.COMMON.sequenceDisabled.get()) {

            dispatcher.register(buildRootNode());
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildRootNode() {
        return buildNode("sequence");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String commandName) {
        // The root gate is the broadest check; each child adds its own narrower `requires`, so a
        // source must pass both to see a subcommand.
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal(commandName)
                .requires(Permissions::hasAnySequencePermission);

        // The node only requires some run right; the right for the chosen id is checked again in
        // executeRun.
        builder.then(Commands.literal("run")
                .requires(Permissions::hasAnySequenceRunPermission)
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests(LOADED_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeRun)));

        builder.then(Commands.literal("stop")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.stop", 2) || Permissions.hasAnySequenceRunPermission(src))
                .executes(SequenceCommand::executeStopAll)
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests(RUNNING_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeStopId)));

        // Unlike run and stop, delete checks only the node-level permission and has no per-id
        // check.
        builder.then(Commands.literal("delete")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.delete", 2))
                .then(Commands.argument("id", StringArgumentType.string())
                        .suggests(LOADED_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeDelete)));

        builder.then(Commands.literal("list")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.list", 2))
                .executes(SequenceCommand::executeList));

        builder.then(Commands.literal("reload")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.reload", 2))
                .executes(SequenceCommand::executeReload));

        LiteralArgumentBuilder<CommandSourceStack> setupNode = Commands.literal("setup")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.setup", 2));

        // A delay is limited to 1 through 86400 seconds, one day, and Brigadier rejects values
        // outside that range before the executor runs. The greedy `cmd` argument takes the rest of
        // the input, spaces included, as one step.
        setupNode.then(Commands.literal("addstep")
                .then(Commands.literal("command")
                        .then(Commands.argument("cmd", StringArgumentType.greedyString())
                                .executes(SequenceCommand::executeAddStepCommand)))
                .then(Commands.literal("delay")
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86400))
                                .executes(SequenceCommand::executeAddStepDelay))));

        setupNode.then(Commands.literal("save")
                .executes(SequenceCommand::executeSetupSave));

        setupNode.then(Commands.literal("cancel")
                .executes(SequenceCommand::executeSetupCancel));

        // This argument sits beside the literals save, cancel and addstep. Brigadier picks a
        // literal child when the word matches it, so `setup save` saves the session instead of
        // starting one for an id named "save".
        setupNode.then(Commands.argument("id", StringArgumentType.string())
                .suggests(LOADED_SEQUENCES_SUGGESTION)
                .executes(SequenceCommand::executeSetupStart));

        builder.then(setupNode);

        // Add schedule and sched subcommands
        builder.then(buildScheduleNode("schedule"));
        // The alias is a second, separate subtree built by the same method rather than a redirect,
        // so both spellings accept identical syntax and permissions.
        builder.then(buildScheduleNode("sched"));

        return builder;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> buildScheduleNode(String subName) {
        LiteralArgumentBuilder<CommandSourceStack> schedNode = Commands.literal(subName)
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.schedule", 2));

        // The cron text is greedy and therefore last, so it may contain spaces. The two ids before
        // it are single words unless quoted.
        schedNode.then(Commands.literal("create")
                .then(Commands.argument("scheduleId", StringArgumentType.string())
                        .then(Commands.argument("sequenceId", StringArgumentType.string())
                                .suggests(LOADED_SEQUENCES_SUGGESTION)
                                .then(Commands.argument("cron", StringArgumentType.greedyString())
                                        .executes(SequenceCommand::executeScheduleCreate)))));

        schedNode.then(Commands.literal("pause")
                .executes(SequenceCommand::executeSchedulePauseAll)
                .then(Commands.argument("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeSchedulePauseId)));

        schedNode.then(Commands.literal("resume")
                .executes(SequenceCommand::executeScheduleResumeAll)
                .then(Commands.argument("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleResumeId)));

        schedNode.then(Commands.literal("remove")
                .then(Commands.argument("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleRemove)));

        // Delete is an alias that calls the same executor as remove.
        schedNode.then(Commands.literal("delete")
                .then(Commands.argument("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleRemove)));

        schedNode.then(Commands.literal("list")
                .executes(SequenceCommand::executeScheduleList));

        return schedNode;
    }

    /**
     * The checks run in a set order: existence, then per-id permission, then already-running, then
     * start. A missing id therefore reports "not found" even to a source that lacks the right to
     * run it.
     */
    private static int executeRun(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");
        SequenceDefinition def = SequenceManager.getSequence(id);

        if (def == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }

        if (!Permissions.hasSequenceRunPermission(ctx.getSource(), id)) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to run sequence '" + id + "'."));
            return 0;
        }

        // This refuses a second concurrent run of the same id before startSequence is tried.
        if (SequenceManager.isSequenceRunning(id)) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceAlreadyRunning, "%id%", id));
            return 0;
        }

        // The `true` flag broadcasts the success to other operators. A false return from
        // startSequence is reported with the not-found message.
        if (SequenceManager.startSequence(id, ctx.getSource())) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStarted, "%id%", id), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }
    }

    private static int executeStopAll(CommandContext<CommandSourceStack> ctx) {
        // This check is needed because the stop node also admits sources that only have run
        // rights.
        if (!Permissions.check(ctx.getSource(), "jakesessentials.sequence.stop", 2)) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to stop all running sequences."));
            return 0;
        }
        int count = SequenceManager.stopAllSequences();
        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStoppedAll, "%count%", String.valueOf(count)), true);
        // The result is the number of sequences stopped, so it is 0 when nothing was running even
        // though a success message is sent.
        return count;
    }

    private static int executeStopId(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");

        // The per-id stop right is checked first, so a refused source learns nothing about whether
        // the sequence is running.
        if (!Permissions.hasSequenceStopPermission(ctx.getSource(), id)) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to stop sequence '" + id + "'."));
            return 0;
        }

        if (SequenceManager.stopSequence(id)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStopped, "%id%", id), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotRunning, "%id%", id));
            return 0;
        }
    }

    private static int executeDelete(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");
        
        // The pre-check gives a missing id the not-found message; a false result from
        // deleteSequence later is also reported as not found.
        if (SequenceManager.getSequence(id) == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }

        if (SequenceManager.deleteSequence(id)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sequenceDeleted, "%id%", id), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }
    }

    private static int executeList(CommandContext<CommandSourceStack> ctx) {
        Map<String, SequenceDefinition> loaded = SequenceManager.getLoadedSequences();
        CommandSourceStack src = ctx.getSource();

        // Listing replies pass `false`, so they go only to the caller and are not broadcast to
        // operators.
        src.sendSuccess(() -> Component.literal("=== [ Command Sequences ] ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        if (loaded.isEmpty()) {
            src.sendSuccess(() -> Component.literal("No sequence definitions loaded.").withStyle(ChatFormatting.GRAY), false);
        } else {
            for (SequenceDefinition def : loaded.values()) {
                // Running state is read once per entry while the list is being built, so it is a
                // snapshot at that moment.
                String status = SequenceManager.isSequenceRunning(def.getId()) ? " §a[RUNNING]" : " §7[STOPPED]";
                src.sendSuccess(() -> Component.literal("• §e" + def.getId() + "§7 - " + def.getDescription() + status), false);
            }
        }
        // The result is the number of loaded definitions, for example 3 when three are listed, and
        // 0 for the empty case.
        return loaded.size();
    }

    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        // reloadSequences supplies the count that is both shown in the message and returned as the
        // result.
        int count = SequenceManager.reloadSequences();
        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sequenceReloaded, "%count%", String.valueOf(count)), true);
        return count;
    }

    private static int executeSetupStart(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // This throws a command syntax error for non-player sources such as the console, so every
        // setup subcommand works only for players.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String id = StringArgumentType.getString(ctx, "id");
        SequenceManager.startSetupSession(player, id);
        return 1;
    }

    private static int executeAddStepCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Sessions are looked up by player UUID, so each player has at most one session through
        // this lookup.
        SequenceSetupSession session = SequenceManager.getSetupSession(player.getUUID());
        if (session == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo active sequence setup session. Start one with /sequence setup <id>"));
            return 0;
        }
        String cmd = StringArgumentType.getString(ctx, "cmd");
        session.addCommandStep(cmd);
        // The summary menu is re-sent after each added step so the player sees the updated step
        // list.
        session.sendSummaryMenu(player);
        return 1;
    }

    private static int executeAddStepDelay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.getUUID());
        if (session == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo active sequence setup session. Start one with /sequence setup <id>"));
            return 0;
        }
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        session.addDelayStep(seconds);
        session.sendSummaryMenu(player);
        return 1;
    }

    private static int executeSetupSave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.getUUID());
        if (session == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo active sequence setup session."));
            return 0;
        }
        // The id is read before saveSetupSession runs, so the reply does not depend on the session
        // still existing afterwards.
        String id = session.getSequenceId();
        if (SequenceManager.saveSetupSession(player.getUUID())) {
            ctx.getSource().sendSuccess(() -> Component.literal("§a[Sequence] Successfully compiled and saved sequence: §e" + id), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(Component.literal("§c[Sequence] Failed to save sequence: " + id));
            return 0;
        }
    }

    private static int executeSetupCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.getUUID());
        if (session == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo active sequence setup session."));
            return 0;
        }
        // The id is captured before cancelSetupSession for the same reason as in save.
        String id = session.getSequenceId();
        SequenceManager.cancelSetupSession(player.getUUID());
        ctx.getSource().sendSuccess(() -> Component.literal("§c[Sequence] Cancelled setup session for sequence: §e" + id), false);
        return 1;
    }

    private static int executeScheduleCreate(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        String sequenceId = StringArgumentType.getString(ctx, "sequenceId");
        String cron = StringArgumentType.getString(ctx, "cron");

        // This rejects a schedule for a sequence that is not loaded before any scheduler state is
        // touched.
        if (SequenceManager.getSequence(sequenceId) == null) {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", sequenceId));
            return 0;
        }
        // A schedule runs the sequence on its own later, so it needs the right to run it now.
        if (!Permissions.hasSequenceRunPermission(ctx.getSource(), sequenceId)) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to run sequence '" + sequenceId + "'."));
            return 0;
        }

        // Parsing and validating the cron text is left to createSchedule; any false result gets a
        // single generic failure message.
        if (SequenceScheduler.createSchedule(scheduleId, sequenceId, cron)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.scheduleCreated,
                    "%id%", scheduleId,
                    "%sequence%", sequenceId,
                    "%cron%", cron
            ), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(Component.literal("§c[Sequence] Failed to create schedule: " + scheduleId));
            return 0;
        }
    }

    private static int executeSchedulePauseAll(CommandContext<CommandSourceStack> ctx) {
        // The count comes from the scheduler, and this path sends a success message even when it
        // is 0.
        int count = SequenceScheduler.setAllPaused(true);
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                MessageConfig.COMMON.schedulePausedAll,
                "%count%", String.valueOf(count)
        ), true);
        return count;
    }

    private static int executeSchedulePauseId(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        // setPaused returns false for an unknown id, and that case is reported as
        // schedule-not-found.
        if (SequenceScheduler.setPaused(scheduleId, true)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.schedulePaused,
                    "%id%", scheduleId
            ), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    private static int executeScheduleResumeAll(CommandContext<CommandSourceStack> ctx) {
        // This mirrors pause-all, using the resumed-all message and the count from the scheduler.
        int count = SequenceScheduler.setAllPaused(false);
        ctx.getSource().sendSuccess(() -> MessageConfig.format(
                MessageConfig.COMMON.scheduleResumedAll,
                "%count%", String.valueOf(count)
        ), true);
        return count;
    }

    private static int executeScheduleResumeId(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        if (SequenceScheduler.setPaused(scheduleId, false)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.scheduleResumed,
                    "%id%", scheduleId
            ), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    private static int executeScheduleRemove(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        // A false result is treated as an unknown schedule id.
        if (SequenceScheduler.removeSchedule(scheduleId)) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(
                    MessageConfig.COMMON.scheduleRemoved,
                    "%id%", scheduleId
            ), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    private static int executeScheduleList(CommandContext<CommandSourceStack> ctx) {
        Map<String, SequenceSchedule> schedules = SequenceScheduler.getSchedules();
        CommandSourceStack src = ctx.getSource();

        // One timestamp is taken for the whole listing, so every "next run" hover is measured from
        // the same moment.
        LocalDateTime now = LocalDateTime.now();

        src.sendSuccess(() -> Component.literal("=== [ Sequence Schedules ] ===")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);

        if (schedules.isEmpty()) {
            src.sendSuccess(() -> Component.literal("No sequence schedules configured.").withStyle(ChatFormatting.GRAY), false);
        } else {
            for (SequenceSchedule sched : schedules.values()) {
                String status = sched.isPaused() ? " §c[PAUSED]" : " §a[ACTIVE]";
                // Paused schedules get an explanation instead of a countdown, so CronEvaluator is
                // called only for active schedules.
                String hoverTextStr = sched.isPaused() 
                        ? "§cSchedule is currently PAUSED\n§7(Will not run automatically until resumed)"
                        : "§aNext run in:\n§e" + CronEvaluator.formatDurationUntilNextRun(sched.getCron(), now);
                
                // Each line carries its own hover tooltip, so players can see the time to the next
                // run without another command.
                MutableComponent lineComponent = Component.literal(
                        "• §e" + sched.getId() + "§7 -> §b" + sched.getSequenceId() + " §7(" + sched.getCron() + ")" + status
                ).withStyle(style -> style.withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal(hoverTextStr)
                )));

                // The component is built before the lambda and captured, so the supplier returns
                // the finished line unchanged.
                src.sendSuccess(() -> lineComponent, false);
            }
        }
        // The result is the schedule count, matching the number of lines sent below the header.
        return schedules.size();
    }
}

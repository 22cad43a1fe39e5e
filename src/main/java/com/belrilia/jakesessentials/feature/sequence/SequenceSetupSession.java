/*
 * Holds one player's in-progress sequence: the target id and an ordered list of command and delay
 * steps. SequenceManager fills the list from an existing definition and later copies it into a
 * saved one. sendSummaryMenu prints the numbered steps in the player's chat, followed by clickable
 * buttons. These buttons suggest or run the setup subcommands that add steps, save or cancel.
 */
package com.belrilia.jakesessentials.feature.sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class SequenceSetupSession {
    private final UUID playerUuid;
    private final String sequenceId;
    private final List<SequenceStep> steps = new ArrayList<>();

    public SequenceSetupSession(UUID playerUuid, String sequenceId) {
        this.playerUuid = playerUuid;
        this.sequenceId = sequenceId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    /**
     * Returns the live list, not a copy, so changes to it change the session.
     */
    public List<SequenceStep> getSteps() {
        return steps;
    }

    /**
     * One leading slash is stripped, so "/say hi" and "say hi" store the same step; the menu adds
     * the slash back for display.
     */
    public void addCommandStep(String commandAction) {
        if (commandAction.startsWith("/")) {
            commandAction = commandAction.substring(1);
        }
        steps.add(SequenceStep.command(commandAction));
    }

    public void addDelayStep(int seconds) {
        steps.add(SequenceStep.delay(seconds));
    }

    public void sendSummaryMenu(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("========================================")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("   Sequence Builder: ")
                .withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(sequenceId).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        player.sendSystemMessage(Component.literal("----------------------------------------")
                .withStyle(ChatFormatting.GRAY));

        if (steps.isEmpty()) {
            player.sendSystemMessage(Component.literal("No steps added yet.")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            for (int i = 0; i < steps.size(); i++) {
                SequenceStep step = steps.get(i);
                // Steps are shown numbered from 1, although the list index starts at 0.
                MutableComponent stepText = Component.literal("  " + (i + 1) + ". ").withStyle(ChatFormatting.GRAY);
                if (step.isDelay()) {
                    stepText.append(Component.literal("[WAIT] ").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                            .append(Component.literal(step.getSeconds() + " seconds").withStyle(ChatFormatting.WHITE));
                } else {
                    stepText.append(Component.literal("[EXEC] ").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD))
                            .append(Component.literal("/" + step.getAction()).withStyle(ChatFormatting.WHITE));
                }
                player.sendSystemMessage(stepText);
            }
        }

        player.sendSystemMessage(Component.literal("----------------------------------------")
                .withStyle(ChatFormatting.GRAY));

        MutableComponent actions = Component.literal("");

        // The two add buttons use SUGGEST_COMMAND, which only fills the player's chat input so
        // they can type the command or the seconds. Save and cancel use RUN_COMMAND and act at
        // once.
        MutableComponent addCmdBtn = Component.literal("[+ Add Command] ")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sequence setup addstep command "))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to auto-fill command step input with Minecraft auto-completion"))));

        MutableComponent addDelayBtn = Component.literal("[+ Add Delay] ")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/sequence setup addstep delay "))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to auto-fill delay step input in seconds"))));

        MutableComponent saveBtn = Component.literal("[✔ Save] ")
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sequence setup save"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to compile and save sequence JSON"))));

        MutableComponent cancelBtn = Component.literal("[✖ Cancel]")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sequence setup cancel"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to cancel setup session"))));

        // All four buttons go on one chat line, appended to an empty root component.
        actions.append(addCmdBtn).append(addDelayBtn).append(saveBtn).append(cancelBtn);
        player.sendSystemMessage(actions);
        player.sendSystemMessage(Component.literal("========================================")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
    }
}

/*
 * Keeps the server's named sequences of console commands and delays. Definitions are read from
 * JSON files in a sequences folder under the config directory and held in memory under lowercased
 * ids. startSequence registers one running instance per id, and onServerTick advances each
 * instance until its steps run out, then drops it. A player can also build or edit a sequence
 * through a setup session keyed by player UUID; saving the session turns its steps into a
 * definition that is written to disk and replaces the loaded copy. Ids are lowercased before every
 * lookup, so they match case-insensitively.
 */
package com.belrilia.jakesessentials.feature.sequence;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.data.JsonStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class SequenceManager {
    /**
     * Definitions by lowercased id. reloadSequences clears and refills it, and saveSequence
     * updates one entry at a time.
     */
    private static final Map<String, SequenceDefinition> LOADED_SEQUENCES = new ConcurrentHashMap<>();
    /**
     * At most one running instance per lowercased sequence id, because startSequence refuses an id
     * that is already here.
     */
    private static final Map<String, ActiveSequenceInstance> ACTIVE_INSTANCES = new ConcurrentHashMap<>();
    /**
     * One builder session per player; starting another replaces the old one.
     */
    private static final Map<UUID, SequenceSetupSession> ACTIVE_SETUP_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Creates the folder and seeds the default restart sequence only when the folder does not
     * exist yet, so a deleted default is not recreated while the folder remains. Creation errors
     * are logged and the path is returned anyway.
     */
    public static Path getSequencesDirectory() {
        Path seqDir = JsonStorage.getConfigDir().resolve("sequences");
        if (!Files.exists(seqDir)) {
            try {
                Files.createDirectories(seqDir);
                createDefaultRestartSequence(seqDir);
            } catch (IOException e) {
                JakesEssentials.LOGGER.error("Failed to create sequences directory", e);
            }
        }
        return seqDir;
    }

    private static void createDefaultRestartSequence(Path seqDir) {
        Path defaultFile = seqDir.resolve("restart_5m.json");
        // Leaves an existing file alone so an edited copy is not overwritten.
        if (Files.exists(defaultFile)) return;

        // The delays add up to 60 + 180 + 30 + 30 = 300 seconds, matching the five-minute warning,
        // after which the world is saved and the server stopped.
        List<SequenceStep> steps = new ArrayList<>();
        steps.add(SequenceStep.command("broadcast &cServer restarting in 5 minutes!"));
        steps.add(SequenceStep.delay(60)); // 1 min
        steps.add(SequenceStep.command("broadcast &eServer restarting in 4 minutes!"));
        steps.add(SequenceStep.delay(180)); // 3 min
        steps.add(SequenceStep.command("broadcast &cServer restarting in 1 minute!"));
        steps.add(SequenceStep.delay(30)); // 30 sec
        steps.add(SequenceStep.command("broadcast &cServer restarting in 30 seconds!"));
        steps.add(SequenceStep.delay(30)); // final 30 sec
        steps.add(SequenceStep.command("save-all"));
        steps.add(SequenceStep.command("stop"));

        SequenceDefinition restart5m = new SequenceDefinition("restart_5m", "5-Minute Server Restart Sequence", "jakesessentials.sequence.run", steps);
        JsonStorage.writeAtomic(defaultFile, restart5m);
    }

    /**
     * Clears every loaded definition before reading, so a file removed from disk also disappears
     * from memory. Returns how many distinct ids ended up loaded.
     */
    public static int reloadSequences() {
        LOADED_SEQUENCES.clear();
        Path seqDir = getSequencesDirectory();
        if (Files.exists(seqDir)) {
            try (Stream<Path> files = Files.list(seqDir)) {
                // Only names ending in .json, in any letter case, are read. Entries that come back
                // null or have a blank id are skipped, and when two files share an id the one read
                // last wins.
                files.filter(p -> p.toString().toLowerCase().endsWith(".json"))
                        .forEach(p -> {
                            SequenceDefinition def = JsonStorage.read(p, SequenceDefinition.class, () -> null);
                            if (def != null && def.getId() != null && !def.getId().trim().isEmpty()) {
                                LOADED_SEQUENCES.put(def.getId().toLowerCase(), def);
                            }
                        });
            } catch (IOException e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Error loading sequences", e);
            }
        }
        return LOADED_SEQUENCES.size();
    }

    public static SequenceDefinition getSequence(String id) {
        return id == null ? null : LOADED_SEQUENCES.get(id.toLowerCase());
    }

    public static Set<String> getLoadedSequenceIds() {
        return Collections.unmodifiableSet(LOADED_SEQUENCES.keySet());
    }

    public static Set<String> getRunningSequenceIds() {
        return Collections.unmodifiableSet(ACTIVE_INSTANCES.keySet());
    }

    public static Map<String, SequenceDefinition> getLoadedSequences() {
        return Collections.unmodifiableMap(LOADED_SEQUENCES);
    }

    /**
     * The file name comes from the lowercased id, so saving Foo writes foo.json. The in-memory
     * copy is replaced only when the write reports success.
     */
    public static boolean saveSequence(SequenceDefinition def) {
        if (def == null || def.getId() == null || def.getId().trim().isEmpty()) return false;
        Path file = getSequencesDirectory().resolve(def.getId().toLowerCase() + ".json");
        if (JsonStorage.writeAtomic(file, def)) {
            LOADED_SEQUENCES.put(def.getId().toLowerCase(), def);
            return true;
        }
        return false;
    }

    /**
     * Stops any running instance first, then forgets the definition even if the file cannot be
     * deleted. Returns true only when a file existed and was removed.
     */
    public static boolean deleteSequence(String id) {
        if (id == null) return false;
        String cleanId = id.toLowerCase();
        stopSequence(cleanId);
        LOADED_SEQUENCES.remove(cleanId);
        Path file = getSequencesDirectory().resolve(cleanId + ".json");
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fails when no definition is loaded for the id or that id is already running.
     */
    public static boolean startSequence(String id, CommandSourceStack source) {
        String cleanId = id.toLowerCase();
        SequenceDefinition def = getSequence(cleanId);
        if (def == null || ACTIVE_INSTANCES.containsKey(cleanId)) return false;

        ActiveSequenceInstance instance = new ActiveSequenceInstance(def, source);
        ACTIVE_INSTANCES.put(cleanId, instance);
        return true;
    }

    public static boolean stopSequence(String id) {
        return id != null && ACTIVE_INSTANCES.remove(id.toLowerCase()) != null;
    }

    public static int stopAllSequences() {
        int count = ACTIVE_INSTANCES.size();
        ACTIVE_INSTANCES.clear();
        return count;
    }

    public static boolean isSequenceRunning(String id) {
        return id != null && ACTIVE_INSTANCES.containsKey(id.toLowerCase());
    }

    /**
     * Pre-fills the session with an existing definition's steps, so setup edits it rather than
     * starting empty. It then replaces any earlier session for this player and shows the builder
     * menu.
     */
    public static SequenceSetupSession startSetupSession(ServerPlayer player, String id) {
        String cleanId = id.toLowerCase();
        SequenceSetupSession session = new SequenceSetupSession(player.getUUID(), cleanId);
        SequenceDefinition existingDef = getSequence(cleanId);
        if (existingDef != null && existingDef.getSteps() != null) {
            for (SequenceStep step : existingDef.getSteps()) {
                if (step.isDelay()) {
                    session.addDelayStep(step.getSeconds());
                } else {
                    session.addCommandStep(step.getAction());
                }
            }
        }
        ACTIVE_SETUP_SESSIONS.put(player.getUUID(), session);
        session.sendSummaryMenu(player);
        return session;
    }

    public static SequenceSetupSession getSetupSession(UUID playerUuid) {
        return ACTIVE_SETUP_SESSIONS.get(playerUuid);
    }

    public static void cancelSetupSession(UUID playerUuid) {
        ACTIVE_SETUP_SESSIONS.remove(playerUuid);
    }

    /**
     * The session is removed before saving, so it ends even if the write fails. Description and
     * permission carry over from an existing definition; a new one gets the id plus " sequence"
     * and the default run permission. The steps are copied, so later changes to the session list
     * do not reach the saved definition.
     */
    public static boolean saveSetupSession(UUID playerUuid) {
        SequenceSetupSession session = ACTIVE_SETUP_SESSIONS.remove(playerUuid);
        if (session == null) return false;

        SequenceDefinition existing = getSequence(session.getSequenceId());
        String description = existing != null ? existing.getDescription() : session.getSequenceId() + " sequence";
        String permission = existing != null ? existing.getPermission() : "jakesessentials.sequence.run";

        SequenceDefinition newDef = new SequenceDefinition(
                session.getSequenceId(),
                description,
                permission,
                new ArrayList<>(session.getSteps())
        );
        return saveSequence(newDef);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE_INSTANCES.isEmpty()) return;

        // Finished ids are collected and removed after the loop, so each instance still present
        // advances once per tick.
        List<String> completedIds = new ArrayList<>();
        for (Map.Entry<String, ActiveSequenceInstance> entry : ACTIVE_INSTANCES.entrySet()) {
            if (entry.getValue().tick()) {
                completedIds.add(entry.getKey());
            }
        }
        for (String id : completedIds) {
            ACTIVE_INSTANCES.remove(id);
        }
    }

    private static class ActiveSequenceInstance {
        private final SequenceDefinition definition;
        private final CommandSourceStack source;
        private int currentStepIndex = 0;
        private int remainingWaitTicks = 0;

        public ActiveSequenceInstance(SequenceDefinition definition, CommandSourceStack source) {
            this.definition = definition;
            this.source = source;
        }

        /**
         * Returns true once the sequence is finished. Consecutive command steps all run in the
         * same tick, and a delay step ends the tick. A 1-second delay sets 20 wait ticks, the next
         * 20 calls only count down, and the following step runs on the 21st call. A delay of 0 or
         * less still waits one tick.
         */
        public boolean tick() {
            List<SequenceStep> steps = definition.getSteps();
            if (steps == null || steps.isEmpty() || currentStepIndex >= steps.size()) {
                return true; // Done
            }

            if (remainingWaitTicks > 0) {
                remainingWaitTicks--;
                return false;
            }

            while (currentStepIndex < steps.size()) {
                SequenceStep step = steps.get(currentStepIndex);
                if (step.isDelay()) {
                    remainingWaitTicks = Math.max(1, step.getSeconds() * 20);
                    currentStepIndex++;
                    return false; // Pause for the delay
                } else {
                    String action = step.getAction();
                    if (action != null && !action.trim().isEmpty()) {
                        String cleanCmd = action.trim();
                        if (cleanCmd.startsWith("/")) {
                            cleanCmd = cleanCmd.substring(1);
                        }
                        // Commands run with the server's own command source, not the source that
                        // started the sequence. Without a server the command is skipped, but the
                        // step still counts as done.
                        CommandSourceStack execSource = source != null && source.getServer() != null ? source.getServer().createCommandSourceStack() : null;
                        if (execSource != null) {
                            source.getServer().getCommands().performPrefixedCommand(execSource, cleanCmd);
                        }
                    }
                    currentStepIndex++;
                }
            }
            return currentStepIndex >= steps.size();
        }
    }
}

/*
 * A plain data object for one stored sequence: an id, a description, the permission node needed to
 * run it, and an ordered list of steps. It has getters only, so once built its fields change only
 * by building a new one.
 */
package com.belrilia.jakesessentials.feature.sequence;

import java.util.List;

/**
 * One sequence as stored in {@code config/JakesEssentials/sequences/<id>.json}. The field names
 * are the JSON keys (id, description, permission, steps).
 */
public class SequenceDefinition {
    private String id;
    private String description;
    private String permission; // node needed to run this sequence
    private List<SequenceStep> steps;

    /**
     * This no-argument constructor lets Gson build instances when reading the JSON file. Keys
     * missing from the file stay null.
     */
    public SequenceDefinition() {
    }

    /**
     * The list is kept as given, not copied, so later changes the caller makes to it show through
     * getSteps.
     */
    public SequenceDefinition(String id, String description, String permission, List<SequenceStep> steps) {
        this.id = id;
        this.description = description;
        this.permission = permission;
        this.steps = steps;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * May be null for a file without a steps key; the runner treats that as an empty sequence.
     */
    public List<SequenceStep> getSteps() {
        return steps;
    }
}

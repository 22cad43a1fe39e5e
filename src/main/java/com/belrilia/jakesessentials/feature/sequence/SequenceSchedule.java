/*
 * Ties a cron expression to a sequence id and carries the two pieces of state that change while
 * the server runs. The id, sequence id and cron text are fixed once made; only the paused flag and
 * the last-run minute have setters.
 */
package com.belrilia.jakesessentials.feature.sequence;

/**
 * One cron schedule that starts a sequence. Schedules are written together as a JSON list in
 * config/JakesEssentials/schedules.json; the field names are the JSON keys.
 */
public class SequenceSchedule {
    private String id;
    private String sequenceId;
    private String cron; // five fields: minute hour day-of-month month day-of-week
    /**
     * A file without a paused key leaves this false, so such a schedule runs.
     */
    private boolean paused;
    /**
     * The yyyy-MM-dd-HH-mm minute in which this schedule last fired, so it fires at most once per
     * minute. Null until the first run.
     */
    private String lastRunMinuteKey;

    /**
     * This no-argument constructor lets Gson build instances when reading the JSON file.
     */
    public SequenceSchedule() {
    }

    /**
     * The last-run key starts null here, so a new schedule can fire in its first matching minute.
     */
    public SequenceSchedule(String id, String sequenceId, String cron, boolean paused) {
        this.id = id;
        this.sequenceId = sequenceId;
        this.cron = cron;
        this.paused = paused;
    }

    public String getId() {
        return id;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public String getCron() {
        return cron;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getLastRunMinuteKey() {
        return lastRunMinuteKey;
    }

    public void setLastRunMinuteKey(String lastRunMinuteKey) {
        this.lastRunMinuteKey = lastRunMinuteKey;
    }
}

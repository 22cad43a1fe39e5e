/*
 * Covers command sequences from a setup session through saving, running, stopping, deleting and
 * reloading, then binds one to a cron schedule that the scheduler fires by itself. A schedule runs
 * once per minute key, which is kept in schedules.json, so the tests force another run by
 * overwriting that key. The last test calls CronEvaluator directly against fixed times. It pins
 * lists, ranges, steps, the two day fields, rejection of malformed expressions and the
 * time-to-next-run text.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import com.belrilia.jakesessentials.feature.sequence.CronEvaluator;
import com.belrilia.jakesessentials.feature.sequence.SequenceScheduler;

/** Job 42: command sequences, their schedules and the cron rules those rest on. */
class SequenceTest {
    private static final TestServer SERVER = TestServer.boot();

    private static Path config(String name) {
        return SERVER.runDir.resolve("config/JakesEssentials").resolve(name);
    }

    private static long count(String out, String line) {
        // Counts whole lines equal to the given text, so two broadcasts are told apart from one.
        return out.lines().filter(line::equals).count();
    }

    @Test
    void setupSaveListRunStopAndDelete() throws Exception {
        // addstep before setup is refused. The steps are Hi, a 1 s delay, then Bye written without
        // a slash, which the listing shows as step 3 with the slash added. After 0.3 s only Hi has
        // run, and a second run while active is refused.
        String out = SERVER.text("join sq op", "sq: /sequence list", "sq: /sequence setup addstep delay 1",
                "sq: /sequence setup greet", "sq: /sequence setup addstep command /broadcast Hi seq",
                "sq: /sequence setup addstep delay 1", "sq: /sequence setup addstep command broadcast Bye seq",
                "sq: /sequence setup save", "sq: /sequence run greet", "wait 0.3", "sq: /sequence run greet",
                "sq: /sequence list");
        assertTrue(out.contains("[sq] • §erestart_5m§7 - 5-Minute Server Restart Sequence §7[STOPPED]"), out);
        assertTrue(out.contains("[sq] §cNo active sequence setup session. Start one with /sequence setup <id>"), out);
        assertTrue(out.contains("[sq]   3. [EXEC] /broadcast Bye seq"), out);
        assertTrue(out.contains("[sq] §a[Sequence] Successfully compiled and saved sequence: §egreet"), out);
        assertTrue(Files.readString(config("sequences/greet.json")).contains("broadcast Bye seq"));
        assertTrue(out.contains("[sq] §a[Sequence] Started sequence: §egreet"), out);
        assertTrue(out.contains("[sq] §d[Broadcast] §fHi seq"), out);
        assertFalse(out.contains("§fBye seq"), out);
        assertTrue(out.contains("[sq] §c[Sequence] Sequence §egreet §cis already running!"), out);
        assertTrue(out.contains("[sq] • §egreet§7 - greet sequence §a[RUNNING]"), out);
        out = SERVER.text("wait 1.2");
        assertTrue(out.contains("[sq] §d[Broadcast] §fBye seq"), out);

        // Stopping right after the start drops the pending delay, so Bye never prints even after
        // 1.2 s, and the second stop finds nothing running.
        out = SERVER.text("sq: /sequence run greet", "sq: /sequence stop greet", "wait 1.2", "sq: /sequence stop greet",
                "sq: /sequence setup tmp", "sq: /sequence setup cancel", "sq: /sequence delete greet",
                "sq: /sequence run greet", "sq: /sequence reload");
        assertFalse(out.contains("§fBye seq"), out);
        assertTrue(out.contains("[sq] §c[Sequence] Stopped sequence: §egreet"), out);
        assertTrue(out.contains("[sq] §c[Sequence] Sequence §egreet §cis not running!"), out);
        assertTrue(out.contains("[sq] §c[Sequence] Cancelled setup session for sequence: §etmp"), out);
        assertTrue(out.contains("[sq] §a[Sequence] Deleted sequence definition: §egreet"), out);
        assertTrue(out.contains("[sq] §c[Sequence] Sequence not found: §egreet"), out);
        assertTrue(out.contains("[sq] §a[Sequence] Sequence definitions reloaded. Loaded §e"), out);
        assertFalse(Files.exists(config("sequences/greet.json")));
        // A player without sequence nodes is refused through the per-sequence nodes, not an error.
        assertTrue(SERVER.text("join sqp", "sqp: /sequence list").endsWith("[sqp] Unknown or incomplete command, see below for error at position 0: <--[HERE]"));
    }

    @Test
    void scheduleCreatePauseResumeRemoveAndEveryMinuteScheduleRunsByItself() throws Exception {
        // The run and the no-second-run check below must fall in one minute.
        if (LocalDateTime.now().getSecond() >= 55) Thread.sleep((61 - LocalDateTime.now().getSecond()) * 1000L);
        // nope has no definition, so that create fails. s1 fires tock once, and the second wait
        // within the same minute adds no run.
        String out = SERVER.text("join sc op", "sc: /sequence setup tock", "sc: /sequence setup addstep command broadcast Tock",
                "sc: /sequence setup save", "sc: /sequence schedule create s1 nope * * * * *",
                "sc: /sequence schedule create s1 tock * * * * *", "wait 1.1", "wait 1.1");
        assertTrue(out.contains("[sc] §c[Sequence] Sequence not found: §enope"), out);
        assertTrue(out.contains("[sc] §a[Sequence] Created schedule §es1 §afor sequence §etock §a(§f* * * * *§a)"), out);
        assertEquals(1, count(out, "[sc] §d[Broadcast] §fTock"), out);
        String minute = SequenceScheduler.getSchedule("s1").getLastRunMinuteKey();
        // The key is the current local minute in yyyy-MM-dd-HH-mm form and is persisted to
        // schedules.json.
        assertEquals(LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm")), minute);
        assertTrue(Files.readString(config("schedules.json")).contains(minute));

        // A new minute for the scheduler: its minute key no longer names the current minute.
        SequenceScheduler.getSchedule("s1").setLastRunMinuteKey("2000-01-01-00-00");
        out = SERVER.text("wait 1.1", "sc: /sequence schedule pause s1", "sc: /sequence schedule pause nope",
                "sc: /sequence schedule list");
        assertEquals(1, count(out, "[sc] §d[Broadcast] §fTock"), out);
        assertTrue(out.contains("[sc] §e[Sequence] Paused schedule: §es1"), out);
        assertTrue(out.contains("[sc] §c[Sequence] Schedule not found: §enope"), out);
        assertTrue(out.contains("[sc] • §es1§7 -> §btock §7(* * * * *) §c[PAUSED]"), out);

        // The key is made stale again while paused, so the absent Tock shows that pausing alone
        // holds the schedule back.
        SequenceScheduler.getSchedule("s1").setLastRunMinuteKey("2000-01-01-00-00");
        out = SERVER.text("wait 1.1", "sc: /sequence schedule resume", "sc: /sequence schedule list",
                "sc: /sequence schedule remove s1", "sc: /sequence schedule remove s1");
        assertFalse(out.contains("Tock"), out);
        assertTrue(out.contains("[sc] §a[Sequence] Resumed ALL schedules (1 updated)."), out);
        assertTrue(out.contains("[sc] • §es1§7 -> §btock §7(* * * * *) §a[ACTIVE] {hover: §aNext run in: / §e"), out);
        assertTrue(out.contains("[sc] §c[Sequence] Removed schedule: §es1"), out);
        assertTrue(out.contains("[sc] §c[Sequence] Schedule not found: §es1"), out);
        assertFalse(Files.readString(config("schedules.json")).contains("s1"));
    }

    @Test
    void cronMatchingRules() {
        // Matching ignores the 45 seconds, but they count in the time-to-next-run texts below.
        LocalDateTime fri = LocalDateTime.of(2027, 8, 13, 10, 30, 45); // Friday 13 August 2027
        LocalDateTime sun = LocalDateTime.of(2027, 8, 15, 0, 0);
        assertTrue(CronEvaluator.matches("* * * * *", fri));
        assertTrue(CronEvaluator.matches("15,30,45 10 * * *", fri));
        assertFalse(CronEvaluator.matches("15,31 10 * * *", fri));
        // 25-35 covers minute 30, 9-11 covers hour 10, and 8 is fri's month; 31-35 starts past 30.
        assertTrue(CronEvaluator.matches("25-35 9-11 * 8 *", fri));
        assertFalse(CronEvaluator.matches("31-35 * * * *", fri));
        assertTrue(CronEvaluator.matches("*/15 * * * *", fri));
        assertFalse(CronEvaluator.matches("*/20 * * * *", fri));
        // 0/10 steps from 0 and reaches 30, and 10-40/20 yields 10 and 30. 5/10 yields 5, 15, 25,
        // 35 and so skips 30.
        assertTrue(CronEvaluator.matches("0/10 * * * *", fri) && CronEvaluator.matches("10-40/20 * * * *", fri));
        assertFalse(CronEvaluator.matches("5/10 * * * *", fri));
        // Day of week: 5 = Friday, Sunday is 0 or 7.
        assertTrue(CronEvaluator.matches("30 10 * * 5", fri));
        assertFalse(CronEvaluator.matches("30 10 * * 1-4", fri));
        assertTrue(CronEvaluator.matches("0 0 * * 0", sun) && CronEvaluator.matches("0 0 * * 7", sun));
        // Both day fields restricted: either may match; one restricted: it must match.
        assertTrue(CronEvaluator.matches("30 10 1 * 5", fri));
        assertTrue(CronEvaluator.matches("30 10 13 * 1", fri));
        assertFalse(CronEvaluator.matches("30 10 1 * 1", fri));
        assertFalse(CronEvaluator.matches("30 10 1 * *", fri));
        assertFalse(CronEvaluator.matches("30 10 * * 1", fri));
        assertTrue(CronEvaluator.matches("30 10 13 * *", fri));
        // Each malformed form returns false rather than throwing: null, empty, four or six fields,
        // and out-of-range minute, hour, day, month or weekday. So do a zero step, text, a
        // reversed range, an empty list item and a leading dash.
        for (String bad : new String[] {null, "", "* * * *", "* * * * * *", "60 * * * *", "* 24 * * *", "* * 0 * *",
                "* * * 13 *", "* * * * 8", "*/0 * * * *", "a * * * *", "5-1 * * * *", "1,,2 * * * *", "-5 * * * *"}) {
            assertFalse(CronEvaluator.matches(bad, fri), bad);
        }

        // From 10:30:45 the next every-minute match is 10:31:00, 15 seconds away.
        assertEquals("15 seconds", CronEvaluator.formatDurationUntilNextRun("* * * * *", fri));
        assertEquals("1 hour 29 minutes 15 seconds", CronEvaluator.formatDurationUntilNextRun("0 12 * * *", fri));
        // The next Sunday midnight is one day plus 13:29:15 after Friday 10:30:45.
        assertEquals("1 day 13 hours 29 minutes 15 seconds", CronEvaluator.formatDurationUntilNextRun("0 0 * * 0", fri));
        // Minute 10:30 is already under way at 10:30:45, so the next run is the following day's
        // 10:30, 23:59:15 ahead.
        assertEquals("23 hours 59 minutes 15 seconds", CronEvaluator.formatDurationUntilNextRun("30 10 * * *", fri));
        // February never has a 31st, so no next run exists.
        assertEquals("Never", CronEvaluator.formatDurationUntilNextRun("0 0 31 2 *", fri));
        assertEquals("Invalid cron expression", CronEvaluator.formatDurationUntilNextRun("61 * * * *", fri));
    }
}

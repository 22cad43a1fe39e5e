/*
 * Wraps StartServer for tests: boot makes or takes a run folder, starts the server there and mutes
 * its console printer. run feeds input lines to the host and returns only the output lines they
 * added, read from the server's output list. text joins that slice, and data maps a file name into
 * the mod's data folder inside the run folder.
 */
package com.belrilia.jakesessentials;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.server.StartServer;

/**
 * Boots the stand-in server as the start program does, in a fresh run folder, and drives it with
 * the start program's input lines. Surefire gives each test class its own JVM, because the event
 * bus and the mod's managers are static.
 */
public final class TestServer {
    /**
     * Public so tests can reach host.server and the config values of a running server directly.
     */
    public final StartServer host;
    public final Path runDir;

    private TestServer(StartServer host, Path runDir) {
        this.host = host;
        this.runDir = runDir;
    }

    public static TestServer boot() {
        try {
            // A fresh temp folder per boot, so a test class starts with no data from any other
            // class.
            return boot(Files.createTempDirectory("jakesessentials"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Boots in the given run folder, which may already hold files the server finds at start. */
    public static TestServer boot(Path dir) {
        try {
            StartServer host = StartServer.boot(dir);
            // The no-op printer stops echoing, while run still reads every line from
            // server.output.
            host.server.setPrinter(line -> {});
            return new TestServer(host, dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the lines and returns what they printed, one entry per output line. */
    public List<String> run(String... lines) {
        List<String> output = host.server.output;
        // The size is recorded before the lines run, so only entries they add are returned;
        // earlier output stays in the list.
        int from = output.size();
        for (String line : lines) host.run(line);
        // List.copyOf takes a snapshot, because a subList view would fail after later output
        // changes the list's size.
        return List.copyOf(output.subList(from, output.size()));
    }

    /** What the lines printed, joined with newlines. */
    public String text(String... lines) {
        return String.join("\n", run(lines));
    }

    /** A file of the mod's data folder. */
    public Path data(String file) {
        // All mod data lives under world/serverconfig/JakesEssentials of the run folder, the same
        // path the start test seeds.
        return runDir.resolve("world/serverconfig/JakesEssentials").resolve(file);
    }
}

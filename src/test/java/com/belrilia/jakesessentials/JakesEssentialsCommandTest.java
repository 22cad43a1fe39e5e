/*
 * Boots one TestServer in a temporary folder for the whole class and drives it with scripted
 * lines. A join or leave line adds or removes a player, with an optional op flag. "name: /command"
 * runs a command as that player, a bare command runs as the console, and wait steps pause the
 * script. text() returns what was sent, one "[recipient] message" line each, with click and hover
 * targets shown in braces. All tests share the server and the config file, so each one makes its
 * own players leave when it ends.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Jobs 4 to 7: help, wiki, reload, debug version and the update check; who may use which command. */
class JakesEssentialsCommandTest {
    /**
     * Static, so every test runs against the one booted server. The order of tests is not fixed,
     * so no test may rely on players or state left by another.
     */
    private static final TestServer SERVER;
    /**
     * The config file the tests edit on disk; a change takes effect only when a reload command
     * runs.
     */
    private static final Path TOML;

    static {
        // No update address at start, so no check is still running when the test below sets one.
        try {
            Path dir = Files.createTempDirectory("jakesessentials");
            TOML = Files.createDirectories(dir.resolve("config/JakesEssentials")).resolve("jakesessentials.toml");
            // Only the update checker table is written, with an empty address. The later edit of
            // joinMessage expects the mod to have filled in the rest of the file at boot.
            Files.writeString(TOML, "[\"General - DisabledCommands\".\"Update Checker\"]\nupdateCheckerUrl = \"\"\n");
            SERVER = TestServer.boot(dir);
        } catch (Exception e) {
            // A failure here aborts class initialisation, so every test in the class fails rather
            // than running without a server.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces every regex match in the whole file. If nothing matches, the file is rewritten
     * unchanged and no error is raised.
     */
    private static void edit(Path file, String regex, String replacement) throws Exception {
        Files.writeString(file, Files.readString(file).replaceAll(regex, replacement));
    }

    @Test
    void helpListsOnlyWhatTheCallerMayUseAndWikiLinks() {
        // One operator and one plain player, so the two help outputs can be compared by permission
        // level.
        SERVER.run("join hal op", "join hank");
        String player = SERVER.text("hank: /jakesessentials help", "hank: /jakesessentials wiki");
        assertTrue(player.contains("[hank] §7- §e/jakesessentials general pc create <name> [player] "
                + "{suggest: /jakesessentials general pc create } {hover: §aDescription: §fCreates a new party"), player);
        // The staff and reload entries must be absent from the plain player's help, not merely
        // unusable.
        assertFalse(player.contains("staffhelper") || player.contains("reload"), player);
        assertTrue(player.contains("{open: https://modwiki.example/essentials}"), player);
        String op = SERVER.text("hal: /jakesessentials help");
        assertTrue(op.contains("[hal] §7- §e/jakesessentials reload {suggest: /jakesessentials reload}"), op);
        assertTrue(op.contains("[hal] §7- §e/jakesessentials staffhelper ban <player> [reason]"), op);
        SERVER.run("leave hal", "leave hank");
    }

    @Test
    void reloadRereadsConfigAndRulesAndReportsABrokenFile() throws Exception {
        SERVER.run("join rita op", "join rob", "rita: /rules");
        // Two files are edited on disk, the rules file and the join message in the config; neither
        // change is expected to show until the reload.
        Path rules = SERVER.runDir.resolve("config/JakesEssentials/rules.json");
        edit(rules, "Respect all players", "Be kind to all players");
        edit(TOML, "joinMessage = \".*\"", "joinMessage = \"&bHi %player%\"");
        // The new join text reaching the second online player shows that the config change took
        // effect.
        String out = SERVER.text("rita: /jakesessentials reload", "rita: /rules", "rita: /jakesessentials debug Test JoinMessage");
        assertTrue(out.contains("[rita] §6[JakesEssentials] §aConfiguration, messages, and rules reloaded successfully from disk."), out);
        assertTrue(out.contains("[rita] §61. Be kind to all players and staff."), out);
        assertTrue(out.contains("[rob] §bHi rita"), out);
        // A plain player gets a parse error rather than a refusal, because Brigadier does not
        // parse a branch whose requirement fails.
        assertTrue(SERVER.text("rob: /jakesessentials reload").contains("[rob] Incorrect argument for command"));

        String good = Files.readString(TOML);
        // A doubled "=" makes the TOML unparsable, so the reload must report its failure in chat.
        Files.writeString(TOML, good + "\nbroken = = 1\n");
        try {
            assertTrue(SERVER.text("rita: /jakesessentials reload").contains("[rita] §c[JakesEssentials] Config reload failed: "));
        } finally {
            // Restores the file with the join message reset, then reloads so that later tests see
            // the normal config.
            Files.writeString(TOML, good.replaceAll("joinMessage = \".*\"", "joinMessage = \"&e%player% &ajoined the game\""));
            SERVER.run("rita: /jakesessentials reload", "leave rita", "leave rob");
        }
    }

    @Test
    void debugVersionReadsTheUpdateJsonAndOperatorsAreToldAtLogin() throws Exception {
        // Held in an AtomicReference so the test can change the served version while the HTTP
        // handler thread reads it.
        AtomicReference<String> latest = new AtomicReference<>("1.0.0");
        // Port 0 lets the OS pick a free port, which is read back later from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/u.json", ex -> {
            byte[] body = ("{\"latestVersion\": \"" + latest.get() + "\", \"downloadUrl\": \"https://dl.example/je.jar\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // A listening socket that the code never accepts from. Connections still complete through
        // the OS backlog, but no reply ever comes, which drives the checker into its timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            edit(TOML, "updateCheckerUrl = \".*\"", "updateCheckerUrl = \"http://127.0.0.1:" + http.getAddress().getPort() + "/u.json\"");
            // The wait gives the background check started by the reload time to finish. The
            // assertion looks only at the end of the output, from the second debug version onward.
            String same = SERVER.text("join uma op", "uma: /jakesessentials reload", "uma: /jakesessentials debug version",
                    "wait 2", "uma: /jakesessentials debug version", "join ulf op");
            // A served version equal to the mod's shows as up to date, and an operator joining
            // gets only the welcome, with no update notice.
            assertTrue(same.endsWith("[uma] §6[JakesEssentials] §aMod Version: §e1.0.0 §7(Latest / Up to date!)"
                    + "\n[console] §aWelcome §eulf §ato the server!\n[uma] §aWelcome §eulf §ato the server!\n[ulf] §aWelcome §eulf §ato the server!"), same);

            latest.set("1.2.0");
            // The served version is now newer, and after the wait the console's debug output
            // reports it as outdated with the download link.
            String out = SERVER.text("/jakesessentials debug version", "wait 2", "/jakesdebug", "join ute op", "join ugo");
            assertTrue(out.contains("[console] §6[JakesEssentials] §aMod Version: §e1.0.0 §7(Outdated)\n§c[UPDATE AVAILABLE] §aLatest Version: "
                    + "§e1.2.0\n§aDownload: §e§nhttps://dl.example/je.jar {open: https://dl.example/je.jar}"), out);
            // An operator joining at this point is told about the update at login, while the plain
            // player who joins must get no such notice.
            assertTrue(out.contains("[ute] §6[JakesEssentials] §cA new version is available: §e1.2.0 §7(current: 1.0.0)\n§aDownload: "
                    + "§e§nhttps://dl.example/je.jar {open: https://dl.example/je.jar}"), out);
            assertFalse(out.contains("[ugo] §6"), out);
            // A level-4 operator counts as the owner for /jakesdebug; a plain player gets neither screen.
            String debug = SERVER.text("ugo: /jakesessentials debug version", "uma: /jakesdebug");
            assertTrue(debug.contains("[ugo] Incorrect argument") && debug.contains("[uma] §6[JakesEssentials] §aMod Version"), debug);

            // An address that accepts but never answers: the command still replies at once.
            edit(TOML, "updateCheckerUrl = \".*\"", "updateCheckerUrl = \"http://127.0.0.1:" + silent.getLocalPort() + "/u.json\"");
            // The reload points the checker at the silent socket, so any check from here on hangs
            // until its timeout.
            SERVER.run("uma: /jakesessentials reload");
            long start = System.nanoTime();
            assertTrue(SERVER.text("uma: /jakesessentials debug version").startsWith("[uma] §6[JakesEssentials] §aMod Version: §e1.0.0"));
            // The reply must come within one second, well under the ten-second timeout, which
            // shows that the command does not wait on the network.
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
        } finally {
            // The HTTP server is stopped here; the silent socket is closed by the try block.
            http.stop(0);
            SERVER.run("leave uma", "leave ulf", "leave ute", "leave ugo");
        }
    }

    @Test
    void playersUsePlayerCommandsWhileStaffCommandsNeedOperatorOrConsole() {
        SERVER.run("join pia op", "join pete");
        // Each plain-player reply is matched by a leading fragment, so later changes to the rest
        // of the wording do not break the test.
        String player = SERVER.text("pete: /sethome", "pete: /home", "pete: /tpa pia", "pete: /rules", "pete: /pc create pcx",
                "pete: /marriage");
        for (String reply : new String[] {"[pete] §aDefault home set", "[pete action bar] §eTeleporting in", "[pete] §aTeleport request sent",
                "[pete] §6=== Server Rules", "[pete] §aParty §epcx §acreated", "[pete] §aStatus: §eSingle"}) {
            assertTrue(player.contains(reply), reply + "\n" + player);
        }
        // The exact text pins where parsing stops, just after staffhelper, the branch a plain
        // player may not enter.
        assertEquals("[pete] Incorrect argument for command at position 28: ...affhelper <--[HERE]",
                SERVER.text("pete: /jakesessentials staffhelper near 10"));
        // /fly is missing from the plain player's command tree entirely, so the reply is "unknown
        // command" rather than an argument error.
        assertTrue(SERVER.text("pete: /fly").startsWith("[pete] Unknown or incomplete command"));
        // The operator and the console both run staff commands, and the operator still gets the
        // ordinary player commands.
        String op = SERVER.text("pia: /jakesessentials staffhelper near 10", "pia: /fly", "pia: /sethome", "pia: /marriage",
                "/jakesessentials staffhelper near 10", "/fly pete");
        assertTrue(op.contains("[pia] §6=== Players within §e10.0"), op);
        assertTrue(op.contains("[pia] §aFlight mode: §aEnabled"), op);
        assertTrue(op.contains("[pia] §aDefault home set"), op);
        assertTrue(op.contains("[pia] §aStatus: §eSingle"), op);
        assertTrue(op.contains("[console] §6=== Players within §e10.0"), op);
        // When the console sets another player's flight, the target is told that a staff member
        // did it.
        assertTrue(op.contains("[pete] §aFlight mode: §aEnabled §aby staff member!"), op);
        // The developer identity (by name here) gets the developer join text and /jakesdebug without being an operator.
        String dev = SERVER.text("join mod_developer", "mod_developer: /jakesdebug");
        // The developer identity's join text is seen by another online player.
        assertTrue(dev.contains("[pete] ExampleDev, The Developer of the amazing Jake's Essentials Mod {open: "), dev);
        assertTrue(dev.contains("[mod_developer] §6[JakesEssentials] §aMod Version: §e1.0.0"), dev);
        SERVER.run("leave pia", "leave pete", "leave mod_developer");
    }
}

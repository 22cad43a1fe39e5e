/*
 * Fetches a small JSON document over HTTP on a daemon thread, compares its version with the loaded
 * mod's version, and stores the outcome in three volatile fields. checkAsync starts a fetch, and
 * fetch writes the fields only after a usable reply. notifyPlayerIfUpdateAvailable and the getters
 * read those fields from any thread. A read made right after checkAsync still sees the earlier
 * result, because the caller never waits for the fetch.
 */
package com.belrilia.jakesessentials.util;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;
import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Checks the JSON at the updateCheckerUrl setting for a newer release. The file only needs two
 * keys, for example {"latestVersion": "1.2.0", "downloadUrl": "https://..."}; any other keys are
 * ignored. The check runs on a background thread, and the last result is kept in memory until
 * the next check.
 */
public final class UpdateChecker {
    /**
     * A single Gson instance is shared by every checker thread; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /**
     * Used both for connecting and for waiting on the response. A server that accepts the
     * connection but never replies ends the check with an exception, which checkAsync logs.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Volatile so that a read on the server thread sees what the checker thread last wrote.
     */
    private static volatile String latestVersion = null;
    private static volatile String downloadUrl = null;
    private static volatile boolean updateAvailable = false;

    /**
     * The fields are the JSON keys Gson reads.
     */
    private static final class UpdateInfo {
        String latestVersion;
        String downloadUrl;
    }

    private UpdateChecker() {
    }

    /**
     * Starts a check in the background and returns at once. Nothing happens when the checker is
     * disabled. An unreachable address or a bad file is logged as a warning and leaves the
     * previous result in place.
     */
    public static void checkAsync() {
        // The config is read at each call, so a config reload takes effect at the next check.
        if (!StaffHelperConfig.COMMON.enableUpdateChecker.get()) return;
        String url = StaffHelperConfig.COMMON.updateCheckerUrl.get();
        // A blank address skips the check without logging anything.
        if (url == null || url.isBlank()) return;

        // Each call starts a new thread. Two calls close together run two fetches, and whichever
        // finishes last sets the result.
        Thread thread = new Thread(() -> {
            try {
                fetch(url.trim());
            } catch (Exception e) {
                // Malformed addresses, network errors, timeouts and bad JSON all land here, and
                // the stored result is left as it was.
                JakesEssentials.LOGGER.warn("Update check against {} failed: {}", url, e.toString());
            }
        }, "JakesEssentials-UpdateChecker");
        // Daemon, so a request that is still waiting does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    private static void fetch(String url) throws Exception {
        // A new client is built for every check. Under the NORMAL policy, redirects are followed
        // except from HTTPS to HTTP.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // URI.create throws on a malformed address, and that too ends in the warning logged by
        // checkAsync.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Only status 200 counts; any other code leaves the stored result unchanged.
        if (response.statusCode() != 200) {
            JakesEssentials.LOGGER.warn("Update check against {} failed: HTTP {}", url, response.statusCode());
            return;
        }

        // Gson leaves absent keys null and ignores extra ones. An empty body parses to null, which
        // the next check catches.
        UpdateInfo info = GSON.fromJson(response.body(), UpdateInfo.class);
        if (info == null || info.latestVersion == null || info.latestVersion.isBlank()) {
            JakesEssentials.LOGGER.warn("Update check against {} found no latestVersion.", url);
            return;
        }

        // Example: when the mod is not listed, this is "unknown", whose leading number is 0, so
        // any release starting with 1 or more counts as newer.
        String current = getCurrentVersion();
        latestVersion = info.latestVersion.trim();
        // An absent address is stored as empty, which makes the notice skip the download line.
        downloadUrl = info.downloadUrl != null ? info.downloadUrl.trim() : "";
        // Example: "1.2.0" against "1.0.0" first differs in the second part, 2 > 0, so the flag is
        // set. An equal or older version clears a flag set by an earlier check.
        updateAvailable = compareVersions(latestVersion, current) > 0;
        if (updateAvailable) {
            JakesEssentials.LOGGER.info("A new version of JakesEssentials is available: {} (current {}). {}",
                    latestVersion, current, downloadUrl);
        }
    }

    /**
     * The mod's own version as the loader reports it, or "unknown" if the mod is not listed.
     */
    public static String getCurrentVersion() {
        return ModList.get().getModContainerById(ModConstants.MODID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * Null until a check has succeeded.
     */
    public static String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Null until a check has succeeded; empty if the file carried no download address.
     */
    public static String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Tells a player who may use the debug command that an update exists, with a clickable link.
     * Uses the same check as the debug node: developer/owner or the jakesessentials.debug node.
     */
    public static void notifyPlayerIfUpdateAvailable(ServerPlayer player) {
        // The config switch is checked again here, so turning the checker off hides a result found
        // earlier.
        if (player == null || !updateAvailable || !StaffHelperConfig.COMMON.enableUpdateChecker.get()) return;
        CommandSourceStack src = player.createCommandSourceStack();
        if (!Permissions.isDeveloperOrOwner(src) && !Permissions.admin(src, "jakesessentials.debug")) return;

        // Copied to a local so that the empty check and the click event use the same value even if
        // a check finishing meanwhile rewrites the field.
        String download = downloadUrl;
        MutableComponent msg = Component.literal("§6[JakesEssentials] §cA new version is available: §e"
                + latestVersion + " §7(current: " + getCurrentVersion() + ")");
        if (download != null && !download.isEmpty()) {
            msg.append(Component.literal("\n§aDownload: "))
                    .append(Component.literal("§e§n" + download)
                            .withStyle(style -> style
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, download))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to open download page")))));
        }
        player.sendSystemMessage(msg);
    }

    /**
     * Compares dot-separated versions part by part by their leading digits, so "1.10.0" is newer
     * than "1.9.2" and a missing part counts as 0. Returns a positive number if a is newer.
     */
    private static int compareVersions(String a, String b) {
        // Splits on dots, hyphens and plus signs, so "1.2.0-beta" gives 1, 2, 0, beta. The "beta"
        // part counts as 0, which makes it equal to "1.2.0".
        String[] pa = a.split("[.\\-+]");
        String[] pb = b.split("[.\\-+]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Example: "1.10" against "1.9.2" ties on 1, then 10 > 9 returns a positive result
            // before the third part is read.
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) return Long.compare(na, nb);
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}

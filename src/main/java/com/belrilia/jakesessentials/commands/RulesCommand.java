/*
 * Serves a paged list of server rules read from rules.json in the config directory, with optional
 * clickable header links on the first page. The first rules call loads the file through Gson, or
 * writes and uses built-in defaults when the file is absent or empty. The result stays in a static
 * cache until clearCache is called. Each call checks the requested page against the page count and
 * sends a title, the links, the page's lines and previous/next buttons that run a command for the
 * neighbouring page.
 */
package com.belrilia.jakesessentials.commands;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.JsonStorage;
import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public class RulesCommand {

    /**
     * Gson maps rules.json onto this shape: each entry of pages is one page, given as its lines in
     * order. The field initializers run through the implicit no-arg constructor, so a file that
     * leaves out a key ends up with an empty list rather than null.
     */
    public static class RulesData {
        public List<HeaderLink> headerLinks = new ArrayList<>();
        public List<List<String>> pages = new ArrayList<>();
    }

    public static class HeaderLink {
        public String text;
        public String url;

        /**
         * Gson uses this constructor to build instances while parsing; the two-argument form
         * builds the built-in defaults.
         */
        public HeaderLink() {
        }

        public HeaderLink(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    /**
     * Null means not yet loaded; execute loads on demand, and a failed load leaves this null so
     * each later call retries.
     */
    private static RulesData cachedRules = null;

    /**
     * With no argument the first page is shown. The page argument rejects values below 1 at parse
     * time, but its upper bound depends on the file and is checked in execute.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("rules")
                .requires(src -> Permissions.player(src, "jakesessentials.rules"))
                .executes(ctx -> execute(ctx, 1))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> execute(ctx, IntegerArgumentType.getInteger(ctx, "page"))));
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!StaffHelperConfig.COMMON.rulesDisabled.get()) dispatcher.register(buildNode());
    }

    private static RulesData loadOrCreateRules() {
        Path file = JsonStorage.getConfigDir().resolve("rules.json");
        if (Files.exists(file)) {
            try {
                String content = Files.readString(file);
                // Drops a leading byte-order mark, which some editors write and which Gson would
                // otherwise meet as a stray character before the JSON.
                if (content.startsWith("\uFEFF")) {
                    content = content.substring(1);
                }
                RulesData data = JsonStorage.GSON.fromJson(content, RulesData.class);
                // Gson yields null for an empty file. That case and a missing file fall through to
                // the defaults, which are then written over rules.json.
                if (data != null) {
                    cachedRules = data;
                    return data;
                }
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to load rules.json: ", e);
                // A file that cannot be read or parsed is left for the admin to mend; nothing is
                // cached, so the next /rules reads it again.
                return null;
            }
        }

        RulesData defaultRules = new RulesData();

        defaultRules.headerLinks.add(new HeaderLink("§b[Official Website]", "https://server.example/"));
        defaultRules.headerLinks.add(new HeaderLink("§d[Discord]", "https://discord.gg/example"));

        List<String> page1 = new ArrayList<>();
        page1.add("§61. Respect all players and staff.");
        page1.add("§62. No hacking, cheating, or client-side exploits.");
        page1.add("§63. No griefing or stealing in protected areas.");
        defaultRules.pages.add(page1);

        List<String> page2 = new ArrayList<>();
        page2.add("§64. No spamming or advertising in public chat.");
        page2.add("§65. Do not abuse bugs; report them to staff.");
        page2.add("§66. Have fun!");
        defaultRules.pages.add(page2);

        // The defaults are written to disk before caching so the admin has a file to edit; calling
        // clearCache afterwards lets an edited file take effect on the next rules call.
        JsonStorage.writeAtomic(file, defaultRules);
        cachedRules = defaultRules;
        return defaultRules;
    }

    /**
     * Makes the next rules call read rules.json again, or recreate it if the file is gone.
     */
    public static void clearCache() {
        cachedRules = null;
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, int page) {
        RulesData rules = cachedRules != null ? cachedRules : loadOrCreateRules();
        // Covers both a load failure and a file whose pages list is empty.
        if (rules == null || rules.pages.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§cRules are not configured."));
            return 0;
        }

        int totalPages = rules.pages.size();
        // Example: with two pages, asking for page 3 fails with a message naming 2 as the upper
        // bound.
        if (page < 1 || page > totalPages) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid page. Page must be between 1 and " + totalPages + "."));
            return 0;
        }

        // The false flag keeps these lines from being relayed to operators as admin feedback.
        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Server Rules (Page " + page + "/" + totalPages + ") ==="), false);

        // Header clickable links are shown on page 1 only
        if (page == 1 && rules.headerLinks != null && !rules.headerLinks.isEmpty()) {
            MutableComponent linksLine = Component.literal("§6Links: ");
            // A link missing either its text or its url is skipped. An '&' in the text becomes the
            // section sign, so admins can write formatting codes with an ordinary keyboard
            // character.
            for (int i = 0; i < rules.headerLinks.size(); i++) {
                HeaderLink link = rules.headerLinks.get(i);
                if (link.text != null && link.url != null) {
                    MutableComponent linkComponent = Component.literal(link.text.replace('&', '§'))
                            .withStyle(style -> style
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, link.url))
                                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to open: §n" + link.url)))
                            );
                    linksLine.append(linkComponent);
                    if (i < rules.headerLinks.size() - 1) {
                        linksLine.append("  "); // spaces between links
                    }
                }
            }
            ctx.getSource().sendSuccess(() -> linksLine, false);
        }

        // Players count pages from 1 and the list counts from 0, so page 2 reads index 1.
        List<String> rulesList = rules.pages.get(page - 1);
        for (String rule : rulesList) {
            ctx.getSource().sendSuccess(() -> Component.literal(rule.replace('&', '§')), false);
        }

        // The footer follows the page's position. With three pages, page 1 gets only Next, page 2
        // gets Previous, three spaces, then Next, and page 3 gets only Previous. A single page
        // gets no footer, because the check before sending is then false.
        MutableComponent footer = Component.literal("");
        if (page > 1) {
            MutableComponent prevBtn = Component.literal("§b[« Previous Page]")
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general rules " + (page - 1)))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to go to page " + (page - 1))))
                    );
            footer.append(prevBtn);
        }

        if (page > 1 && page < totalPages) {
            footer.append("   ");
        }

        if (page < totalPages) {
            MutableComponent nextBtn = Component.literal("§b[Next Page »]")
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general rules " + (page + 1)))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to go to page " + (page + 1))))
                    );
            footer.append(nextBtn);
        }

        if (page > 1 || page < totalPages) {
            ctx.getSource().sendSuccess(() -> footer, false);
        }

        return 1;
    }
}

/*
 * Tests the text and storage helpers directly, without booting a server. MessageConfig.format
 * fills placeholder pairs and translates '&' codes, and formatWithComponent splices in a styled
 * component. TextHelper translates colours and builds click buttons, and JsonStorage writes and
 * reads JSON files with a fallback. MinecraftServer.render prints a component's click and hover
 * events in braces, so the expected strings show them inline.
 */
package com.belrilia.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.data.JsonStorage;
import com.belrilia.jakesessentials.util.TextHelper;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: message formatting, colour codes and the JSON files. */
class TextAndStorageTest {
    /**
     * An unregistered config value holding the template; the key "m" only satisfies define.
     */
    private static ModConfigSpec.ConfigValue<String> message(String text) {
        return new ModConfigSpec.Builder().define("m", text);
    }

    @Test
    void formatFillsPlaceholderPairsInOrderThenTurnsAmpersandsIntoColourCodes() {
        // Every occurrence of a placeholder is filled: %target% appears twice and both become Bob;
        // only then do the '&' codes become '§'.
        assertEquals("§aFlight for Bob: §eon §7(Bob)", MessageConfig.format(message("&aFlight for %target%: &e%state% &7(%target%)"),
                "%target%", "Bob", "%state%", "on").getString());
        // A trailing key without value is ignored; a pair holding null is skipped, later pairs still apply.
        assertEquals("1 %b% 3", MessageConfig.format(message("%a% %b% %c%"), "%a%", "1", "%b%", null, "%c%", "3", "%d%").getString());
        // Pairs run in sequence, and an '&' inside a filled-in value becomes a colour code too.
        assertEquals("§chi R§D", MessageConfig.format(message("%player%"), "%player%", "&chi %message%", "%message%", "R&D").getString());
        // A null pair array leaves the template's text as is, with colours still translated.
        assertEquals("§aplain", MessageConfig.format(message("&aplain"), (String[]) null).getString());

        // The item keeps its own click event once spliced in, which shows as "{run: /look}" in the
        // render.
        Component item = Component.literal("§bSword").withStyle(s -> s.withClickEvent(
                new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/look")));
        assertEquals("§aSent §e§bSword {run: /look} §ato Ann!", MinecraftServer.render(MessageConfig.formatWithComponent(
                message("&aSent &e%item% &ato %who%!"), "%item%", item, "%who%", "Ann")));
        // With no matching placeholder in the template, the component is ignored and the text is
        // unchanged.
        assertEquals("§anone here", MinecraftServer.render(MessageConfig.formatWithComponent(message("&anone here"), "%item%", item)));
    }

    @Test
    void textHelperTranslatesEveryAmpersandAndBuildsButtons() {
        // Null gives the empty string rather than an exception.
        assertEquals("", TextHelper.translateColors(null));
        // Every '&' is translated, even one followed by a space, so "& B" becomes "§ B".
        assertEquals("§cA § B", TextHelper.literal("&cA & B").getString());
        // Label and hover text are translated but the command is not: "&x" stays in the run
        // action.
        assertEquals("§aGo {run: /go &x} {hover: §7Click}", MinecraftServer.render(TextHelper.clickableButton("&aGo", "&7Click", "/go &x")));
        assertEquals("§bType {suggest: /pc } {hover: §7Fill}", MinecraftServer.render(TextHelper.suggestButton("&bType", "&7Fill", "/pc ")));
        assertEquals("§9Site {open: https://x.example} {hover: §7Open}",
                MinecraftServer.render(TextHelper.urlButton("&9Site", "&7Open", "https://x.example")));
    }

    @Test
    void jsonFilesAreReplacedWholeAndUnreadableOnesFallBack(@TempDir Path dir) throws Exception {
        // Neither a nor b exists yet; writeAtomic must create the parent folders.
        Path file = dir.resolve("a/b/data.json");
        assertTrue(JsonStorage.writeAtomic(file, Map.of("k", 1)));
        // A second write replaces the whole file, even with a different JSON shape.
        assertTrue(JsonStorage.writeAtomic(file, List.of("x", "y")));
        assertEquals(List.of("x", "y"), JsonStorage.read(file, new TypeToken<List<String>>() {}.getType(), List::of));
        // Only the target file is left in the folder, so no temporary file from the write remains.
        try (var files = Files.list(file.getParent())) {
            assertEquals(List.of(file), files.toList());
        }
        // Malformed JSON, an empty file and a missing file all yield the supplier's value instead
        // of throwing.
        Files.writeString(file, "{broken");
        assertEquals("fallback", JsonStorage.read(file, String.class, () -> "fallback"));
        Files.writeString(file, "");
        assertEquals("fallback", JsonStorage.read(file, String.class, () -> "fallback"));
        assertEquals(List.of(), JsonStorage.read(dir.resolve("missing.json"), new TypeToken<List<String>>() {}.getType(), List::of));
        // A folder that cannot be made (a file stands in its place) gives false, not an exception.
        assertFalse(JsonStorage.writeAtomic(file.resolve("child.json"), "x"));
    }
}

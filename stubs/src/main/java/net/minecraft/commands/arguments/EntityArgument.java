// Stand-in for Minecraft's EntityArgument: online players by name or the selectors @s, @p and @a.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** What was typed: a player name or a selector. */
    public record Selector(String text) {}

    private final boolean single;

    private EntityArgument(boolean single) { this.single = single; }

    public static EntityArgument player() { return new EntityArgument(true); }

    public static EntityArgument players() { return new EntityArgument(false); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw reader.error("Expected a player name or selector");
        // Any text starting with @ is accepted here, whereas the game parses the selector type and
        // its bracketed options and rejects unknown types.
        if (!text.startsWith("@") && text.length() > 16 && !isUuid(text)) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        if (single && text.equals("@a")) {
            reader.setCursor(start);
            throw reader.error("Only one player is allowed, but the provided selector allows more than one");
        }
        return new Selector(text);
    }

    private static boolean isUuid(String text) {
        try {
            java.util.UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof SharedSuggestionProvider source) {
            List<String> names = new ArrayList<>(source.getOnlinePlayerNames());
            names.addAll(single ? List.of("@s", "@p") : List.of("@s", "@p", "@a"));
            return SharedSuggestionProvider.suggest(names, builder);
        }
        return Suggestions.empty();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = getPlayers(ctx, name);
        if (players.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return players.iterator().next();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        String text = ctx.getArgument(name, Selector.class).text();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@a" -> found.addAll(online);
            case "@s" -> { if (source.getPlayer() != null) found.add(source.getPlayer()); }
            case "@p" -> source.getLevel().players().stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            default -> {
                // A UUID passes parse but is looked up here only as a name, so it finds no player,
                // whereas the game looks the player up by UUID; an unsupported selector such as @e
                // also ends here and finds no one.
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                if (player != null) found.add(player);
            }
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }
}

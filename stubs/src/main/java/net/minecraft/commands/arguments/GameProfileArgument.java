// Stand-in for Minecraft's GameProfileArgument: known players by name (online, or remembered by the server)
// or the selectors @s, @p and @a.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/**
 * Parses to EntityArgument's player selector and reuses its parsing and suggestions, while the
 * game's GameProfileArgument parses to its own Result type.
 */
public class GameProfileArgument implements ArgumentType<EntityArgument.Selector> {
    private static final EntityArgument SELECTOR = EntityArgument.players();

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    @Override
    public EntityArgument.Selector parse(StringReader reader) throws CommandSyntaxException {
        return SELECTOR.parse(reader);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SELECTOR.listSuggestions(context, builder);
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String text = ctx.getArgument(name, EntityArgument.Selector.class).text();
        if (text.startsWith("@")) {
            return EntityArgument.getPlayers(ctx, name).stream().map(ServerPlayer::getGameProfile).toList();
        }
        ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayerByName(text);
        GameProfile profile = online != null ? online.getGameProfile() : ctx.getSource().getServer().findProfile(text);
        if (profile == null) throw new CommandSyntaxException("That player does not exist");
        return List.of(profile);
    }
}

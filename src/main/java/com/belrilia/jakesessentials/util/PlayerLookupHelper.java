package com.belrilia.jakesessentials.util;

import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Provides shared Brigadier {@link SuggestionProvider} instances for
 * player-name arguments.
 */
public final class PlayerLookupHelper {

    private PlayerLookupHelper() {}

    /**
     * Suggests all currently online players <em>plus</em> the offline players
     * known to {@link PlayerDataManager}.
     */
    public static final SuggestionProvider<CommandSourceStack> ALL_PLAYERS_SUGGESTION = (ctx, builder) -> {
        // Online names come first and offline names are appended without removing duplicates.
        // SharedSuggestionProvider.suggest then filters the list by what has been typed.
        List<String> suggestions = new ArrayList<>(ctx.getSource().getOnlinePlayerNames());
        suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().getServer()));
        return SharedSuggestionProvider.suggest(suggestions, builder);
    };
}

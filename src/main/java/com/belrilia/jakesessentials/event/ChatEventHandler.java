/*
 * Intercepts server chat and name display to apply mutes, party chat, a configurable chat layout
 * and nicknames. A highest-priority chat handler blocks muted players and diverts party chat. A
 * lowest-priority handler then replaces vanilla chat, for messages still not cancelled, with a
 * system broadcast built by formatChatMessage and assembleChatComponent. The name and tab-list
 * handlers show a stored nickname, with a hover and click that reveal the real name. Player state
 * comes from PlayerDataManager.loadOrCreate on each call, and replaceUsernameInComponent rewrites
 * an existing component tree so a username becomes a nickname component.
 */
package com.belrilia.jakesessentials.event;

import com.belrilia.jakesessentials.ModConstants;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.party.Party;
import com.belrilia.jakesessentials.feature.party.PartyManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.permission.PrefixManager;
import com.belrilia.jakesessentials.util.TextHelper;
import com.belrilia.jakesessentials.util.TimeHelper;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = ModConstants.MODID)
public class ChatEventHandler {

    /**
     * Runs before other chat listeners, so a muted player's message or a party-chat message is
     * cancelled before the formatting handler below sees it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChatHighest(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || player.getServer() == null) return;

        PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
        // A mutedUntil of -1 is a permanent mute, zero or a negative value other than -1 means not
        // muted, and a positive value is the end time in milliseconds. Example: a value 90,000 ms
        // in the future fails this check and lands in the muted branch, while a value already past
        // passes it and chat continues.
        if (data.mutedUntil != -1 && (data.mutedUntil <= 0 || data.mutedUntil <= System.currentTimeMillis())) {
            if (PartyManager.isPartyChatEnabled(player.getUUID())) {
                Party party = PartyManager.getPartyByPlayer(player.getServer(), player.getUUID());
                if (party != null) {
                    event.setCanceled(true);
                    PartyManager.sendPartyChatMessage(player.getServer(), player, party, event.getRawText());
                } else {
                    // Party chat left on after the player's party is gone is switched off, and the
                    // message then goes on to normal chat because the event is not cancelled.
                    PartyManager.setPartyChatEnabled(player.getUUID(), false);
                    player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
                }
            }
        } else {
            // Remaining time is the end time minus now, so a mute ending 90,000 ms from now is
            // formatted from 90000.
            String timeStr = data.mutedUntil == -1 ? "Permanent" : TimeHelper.formatRemainingTime(data.mutedUntil - System.currentTimeMillis());
            player.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.msgMuted, "%time%", timeStr));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerChatLowest(ServerChatEvent event) {
        // A message cancelled by the mute or party-chat check above is not broadcast again here.
        if (event.isCanceled()) return;

        ServerPlayer player = event.getPlayer();
        if (player == null || player.getServer() == null) return;

        if (!StaffHelperConfig.COMMON.chatFormatDisabled.get()) {
            // Cancelling drops the vanilla chat broadcast, and the formatted text is sent instead
            // as a system message, where false means chat rather than the action bar. With
            // chatFormatDisabled set, vanilla chat passes through untouched.
            event.setCanceled(true);

            PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
            Component formattedChat = formatChatMessage(player, data, event.getRawText());

            player.getServer().getPlayerList().broadcastSystemMessage(formattedChat, false);
        }
    }

    @SubscribeEvent
    public static void onPlayerNameFormat(PlayerEvent.NameFormat event) {
        if (StaffHelperConfig.COMMON.nicknameDisabled.get()) return;
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
            
            if (data != null && data.nickname != null && !data.nickname.isEmpty()) {
                String realIgn = player.getName().getString();
                // Hovering shows the real name and clicking copies it, so the player behind a
                // nickname can still be identified.
                Component hoverComponent = Component.literal("§7IGN: §f" + realIgn + "\n§8(Click to copy IGN)");
                Component formattedNick = TextHelper.literal(data.nickname).withStyle(style ->
                        style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponent))
                             .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, realIgn))
                );
                event.setDisplayname(formattedNick);
            }
        }
    }

    @SubscribeEvent
    public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
        // The tab-list name is left alone only when both features are off; either one alone still
        // changes it.
        if (StaffHelperConfig.COMMON.nicknameDisabled.get() && StaffHelperConfig.COMMON.chatFormatDisabled.get()) return;
        if (event.getEntity() instanceof ServerPlayer player && player.getServer() != null) {
            String prefix = "";
            String suffix = "";
            if (!StaffHelperConfig.COMMON.chatFormatDisabled.get()) {
                prefix = PrefixManager.getPrefix(player);
                suffix = PrefixManager.getSuffix(player);
            }

            String name = player.getName().getString();
            if (!StaffHelperConfig.COMMON.nicknameDisabled.get()) {
                PlayerData data = PlayerDataManager.loadOrCreate(player.getServer(), player.getUUID(), player.getName().getString());
                if (data != null && data.nickname != null && !data.nickname.isEmpty()) {
                    name = data.nickname;
                }
            }
            
            // The display name is replaced only when something differs from the plain real name;
            // otherwise the game's default entry stays.
            if (!prefix.isEmpty() || !suffix.isEmpty() || !name.equals(player.getName().getString())) {
                event.setDisplayName(TextHelper.literal(prefix + name + suffix));
            }
        }
    }

    /**
     * Builds the broadcast line: it reads the template, fills the timestamp, prefix and suffix
     * strings, makes the name and message components, and hands them all to assembleChatComponent.
     */
    public static Component formatChatMessage(ServerPlayer player, PlayerData data, String rawMessage) {
        String formatTemplate = StaffHelperConfig.COMMON.chatFormat.get();
        // A null or empty template falls back to the default layout, so the five tokens below
        // always have a layout to fill.
        if (formatTemplate == null || formatTemplate.isEmpty()) formatTemplate = "{Time}{Prefix}{Name}{Suffix}: {Message}";

        String timeStr = "";
        if (StaffHelperConfig.COMMON.enableTimestamp.get()) {
            String tsPattern = StaffHelperConfig.COMMON.timestampFormat.get();
            if (tsPattern != null && !tsPattern.isEmpty()) {
                try {
                    // ofPattern throws on a malformed pattern, and format throws on a date field
                    // that a bare time cannot supply. In either case the fallback shows
                    // LocalTime's default text in brackets rather than dropping the timestamp.
                    timeStr = LocalTime.now().format(DateTimeFormatter.ofPattern(tsPattern));
                } catch (Exception e) {
                    timeStr = "[" + LocalTime.now() + "] ";
                }
            }
        }

        String prefixStr = PrefixManager.getPrefix(player);
        String suffixStr = PrefixManager.getSuffix(player);
        
        String realIgn = player.getName().getString();
        Component hoverComponent = Component.literal("§7IGN: §f" + realIgn + "\n§8(Click to copy IGN)");
        // The nickname is used only when nicknames are enabled and one is stored, with & turned
        // into § colour codes; otherwise the real name shows.
        String nameText = !StaffHelperConfig.COMMON.nicknameDisabled.get() && data != null && data.nickname != null && !data.nickname.isEmpty() ? data.nickname.replace('&', '§') : realIgn;
        
        Component nameComponent = Component.literal(nameText).withStyle(style ->
                style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponent))
                     .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, realIgn))
        );

        boolean hasColorPermission = Permissions.hasChatColorPermission(player);
        // Without the colour permission, & characters stay as typed. The message is its own
        // component and is never run through the template replacements.
        String formattedMsgText = hasColorPermission ? rawMessage.replace('&', '§') : rawMessage;
        Component messageComponent = Component.literal(formattedMsgText);

        return assembleChatComponent(formatTemplate, timeStr, prefixStr, nameComponent, suffixStr, messageComponent);
    }

    private static Component assembleChatComponent(String template, String time, String prefix, Component nameComp, String suffix, Component msgComp) {
        String timeFormatted = time.replace('&', '§');
        String prefixFormatted = prefix.replace('&', '§');
        String suffixFormatted = suffix.replace('&', '§');

        MutableComponent result = Component.empty();

        // Zero-width lookarounds split on both sides of {Name} and {Message} without removing
        // them, so each becomes its own element. Example: the default template gives
        // "{Time}{Prefix}", "{Name}", "{Suffix}: ", "{Message}", and split drops the empty
        // trailing piece.
        String[] parts = template.split("(?<=\\{Name\\})|(?=\\{Name\\})|(?<=\\{Message\\})|(?=\\{Message\\})");

        for (String part : parts) {
            if ("{Name}".equals(part)) {
                result.append(nameComp);
            } else if ("{Message}".equals(part)) {
                result.append(msgComp);
            } else {
                // Only the text around the two component tokens is rewritten here, so a player's
                // name or message containing {Prefix} or & is never expanded.
                String subText = part.replace("{Time}", timeFormatted)
                               .replace("{Prefix}", prefixFormatted)
                               .replace("{Suffix}", suffixFormatted)
                               .replace('&', '§');
                // Pieces that end up empty, such as a lone {Time} with timestamps off, add no
                // sibling.
                if (!subText.isEmpty()) {
                    result.append(Component.literal(subText));
                }
            }
        }
        return result;
    }

    /**
     * Swaps the username inside an existing component tree for the nickname component, keeping the
     * rest of the tree and its styles. A null original yields the nickname alone, and a tree whose
     * flattened text lacks the name is returned as the same object.
     */
    public static Component replaceUsernameInComponent(Component original, String username, Component nicknameComp) {
        if (original == null) return nicknameComp;
        if (!original.getString().contains(username)) return original;

        return deepReplace(original, username, nicknameComp);
    }

    /**
     * Rebuilds one node and, recursively, its siblings: plain text is split around the name,
     * translation arguments are rewritten one by one, and other contents are copied. Each text
     * node or string argument replaces only its first match, so for "Steve joined Steve" with
     * username Steve only the leading one changes.
     */
    private static MutableComponent deepReplace(Component component, String username, Component nicknameComp) {
        MutableComponent result;

        if (component.getContents() instanceof PlainTextContents literal) {
            String text = literal.text();
            if (text.contains(username)) {
                int idx = text.indexOf(username);
                String prefix = text.substring(0, idx);
                String suffix = text.substring(idx + username.length());

                // The wrapper carries the original style, which the siblings re-attached below
                // inherit. The original style goes back onto the text before and after the name,
                // while the nickname keeps its own style.
                result = Component.empty().withStyle(component.getStyle());
                if (!prefix.isEmpty()) {
                    result.append(Component.literal(prefix).withStyle(component.getStyle()));
                }
                // A fresh copy is appended each time, so one nickname component is not shared
                // between places in the tree.
                result.append(nicknameComp.copy());
                if (!suffix.isEmpty()) {
                    result.append(Component.literal(suffix).withStyle(component.getStyle()));
                }
            } else {
                // Without a match, the text is rebuilt with its style only. Siblings are added by
                // the loop below, so none are duplicated.
                result = Component.literal(text).withStyle(component.getStyle());
            }
        } else if (component.getContents() instanceof TranslatableContents trans) {
            // Arguments go into a new array for a new translatable, so the original component's
            // arguments are not modified.
            Object[] args = trans.getArgs();
            Object[] newArgs = new Object[args.length];

            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof Component argComp) {
                    newArgs[i] = deepReplace(argComp, username, nicknameComp);
                } else if (args[i] instanceof String argStr && argStr.contains(username)) {
                    int idx = argStr.indexOf(username);
                    String prefix = argStr.substring(0, idx);
                    String suffix = argStr.substring(idx + username.length());

                    MutableComponent argRes = Component.empty();
                    if (!prefix.isEmpty()) argRes.append(Component.literal(prefix));
                    argRes.append(nicknameComp.copy());
                    if (!suffix.isEmpty()) argRes.append(Component.literal(suffix));
                    newArgs[i] = argRes;
                } else {
                    newArgs[i] = args[i];
                }
            }
            result = Component.translatable(trans.getKey(), newArgs).withStyle(component.getStyle());
        } else {
            // Other content kinds are copied as they are, with their style; names inside them are
            // not replaced.
            result = component.plainCopy().withStyle(component.getStyle());
        }

        // Each original sibling is converted in turn and appended to the rebuilt node, so the tree
        // keeps its shape and order.
        for (Component sibling : component.getSiblings()) {
            result.append(deepReplace(sibling, username, nicknameComp));
        }
        return result;
    }
}

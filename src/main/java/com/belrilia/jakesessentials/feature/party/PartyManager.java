package com.belrilia.jakesessentials.feature.party;

import com.google.gson.reflect.TypeToken;
import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.data.JsonStorage;
import com.belrilia.jakesessentials.feature.messagespy.MessageSpyManager;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Gerencia a criação, leitura, gravação e persistência em disco das party do servidor.
 * <p>
 * Armazena os dados no JsonStorage; convites, party chat e modo spy ficam apenas em memória.
 */
public class PartyManager {

    private static final String PARTIES_FILE = "parties.json";

    /**
     * Null means "not loaded yet". getParties fills it on the first call, and clearCache sets it
     * back to null so the next call reloads from disk.
     */
    private static Map<String, Party> cachedParties = null;
    private static final Set<UUID> PARTY_CHAT_ENABLED_PLAYERS = Collections.synchronizedSet(new HashSet<>());

    private static final List<PartyInvite> PENDING_INVITES = Collections.synchronizedList(new ArrayList<>());

    // Modo Spy do Party Chat restrito a Staffs
    private static final Set<UUID> PARTY_CHAT_SPIES = Collections.synchronizedSet(new HashSet<>());

    public static Path getPartiesFile(MinecraftServer server) {
        return JsonStorage.getServerDataDir(server).resolve(PARTIES_FILE);
    }

    /**
     * Recupera o mapa de parties, utilizando cache em memória,
     * ou realizando a leitura do disco na primeira vez.
     *
     * @param server a instância do servidor.
     * @return o mapa de parties.
     */
    public static Map<String, Party> getParties(MinecraftServer server) {
        if (cachedParties != null) {
            return cachedParties;
        }
        
        if (server != null) {
            Path file = getPartiesFile(server);
            if (Files.exists(file)) {
                Type type = new TypeToken<Map<String, Party>>() {}.getType();
                // A null fallback makes a missing-content or unreadable file fall through to the
                // empty map below.
                Map<String, Party> loaded = JsonStorage.read(file, type, () -> null);
                if (loaded != null) {
                    // Rebuilt as a case-insensitive TreeMap because the deserialized map compares
                    // keys exactly. After this, "Alpha" and "alpha" reach the same entry.
                    cachedParties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    cachedParties.putAll(loaded);
                    return cachedParties;
                }
            }
        }
        
        // No server, no file, or an unreadable file all yield an empty map. It is cached, so the
        // disk is not read again until clearCache.
        cachedParties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        return cachedParties;
    }

    /**
     * Força um salvamento atômico do mapa de parties em disco.
     *
     * @param server a instância do servidor.
     */
    public static void saveParties(MinecraftServer server) {
        // Nothing is written before the first load, so an unloaded state never replaces the file
        // with an empty map.
        if (cachedParties == null || server == null) {
            return;
        }
        JsonStorage.writeAtomic(getPartiesFile(server), cachedParties);
    }

    /**
     * Encontra uma party por seu nome de forma case-insensitive.
     *
     * @param server a instância do servidor.
     * @param name o nome da party a ser procurada.
     * @return a party correspondente ou null em caso de falha.
     */
    public static Party getPartyByName(MinecraftServer server, String name) {
        if (name == null) {
            return null;
        }
        return getParties(server).get(name.trim().toLowerCase());
    }

    /**
     * Encontra a party a que um jogador pertence através de seu UUID.
     *
     * @param server a instância do servidor.
     * @param playerUuid o UUID do jogador.
     * @return a party correspondente ou null em caso de falha.
     */
    public static Party getPartyByPlayer(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        // Linear scan that returns the first party containing the player, so a player is expected
        // to belong to at most one party.
        for (Party party : getParties(server).values()) {
            if (party.containsMember(playerUuid)) {
                return party;
            }
        }
        return null;
    }

    // Criar ou deletar party
    /**
     * Cria uma nova party com um nome específico e o jogador como líder.
     *
     * @param server a instância do servidor.
     * @param name o nome da party.
     * @param leaderUuid o UUID do jogador que será o líder inicial.
     * @return a nova party criada, ou null se o nome já estiver em uso.
     */
    public static Party createParty(MinecraftServer server, String name, UUID leaderUuid) {
        Map<String, Party> parties = getParties(server);
        // The map key is the trimmed, lower-cased name. The Party itself keeps the trimmed
        // original casing for display.
        String key = name.trim().toLowerCase();
        
        if (parties.containsKey(key)) {
            return null; // O nome da party já está em uso
        }
        
        Party party = new Party(name.trim(), leaderUuid);
        parties.put(key, party);
        saveParties(server);
        return party;
    }

    /**
     * Desmantela uma party completamente, desativando o party chat de todos os seus membros.
     *
     * @param server A instância do servidor.
     * @param party A party a ser desmantelada.
     * @return True se a party foi removida, false caso contrário.
     */
    public static boolean disbandParty(MinecraftServer server, Party party) {
        if (party == null) return false;
        Map<String, Party> parties = getParties(server);
        // The party name is lower-cased to rebuild the key that createParty stored.
        Party removed = parties.remove(party.getName().toLowerCase());
        if (removed != null) {
            // Party chat is switched off for every member so nobody keeps typing into a party that
            // no longer exists.
            for (UUID member : removed.getMembers()) {
                PARTY_CHAT_ENABLED_PLAYERS.remove(member);
            }
            saveParties(server);
            return true;
        }
        return false;
    }

    /**
     * Remove o jogador atual da party de origem na qual estiver conectado.
     * Se após a remoção a party ficar vazia, ela será desmantelada automaticamente.
     *
     * @param server A instância do servidor.
     * @param playerUuid O UUID do jogador que solicitou deslocamento.
     * @return True para sucesso, false se não estiver participando de party alguma.
     */
    public static boolean leaveParty(MinecraftServer server, UUID playerUuid) {
        Party party = getPartyByPlayer(server, playerUuid);
        if (party == null) return false;

        // The member is removed before the emptiness check. When the last member leaves,
        // disbandParty runs and does the save.
        party.removeMember(playerUuid);
        PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);

        if (party.getMembers().isEmpty()) {
            // Se o jogador era o último membro, desmantele a party de vez
            disbandParty(server, party);
        } else {
            // Salva se ainda houver membros
            saveParties(server);
        }
        return true;
    }

    // Configurar a state de party chat do jogador
    public static boolean isPartyChatEnabled(UUID playerUuid) {
        return PARTY_CHAT_ENABLED_PLAYERS.contains(playerUuid);
    }

    public static boolean togglePartyChat(UUID playerUuid) {
        // Returns the new state: true means party chat is now on.
        if (PARTY_CHAT_ENABLED_PLAYERS.contains(playerUuid)) {
            PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);
            return false;
        } else {
            PARTY_CHAT_ENABLED_PLAYERS.add(playerUuid);
            return true;
        }
    }

    public static void setPartyChatEnabled(UUID playerUuid, boolean enabled) {
        if (enabled) {
            PARTY_CHAT_ENABLED_PLAYERS.add(playerUuid);
        } else {
            PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);
        }
    }

    // Gerenciar Convites de Party em Memória
    public static void createInvite(UUID inviter, String partyName, UUID targetPlayer) {
        // Remove convites anteriores ao mesmo jogador para a mesma party
        PENDING_INVITES.removeIf(invite -> invite.targetPlayer.equals(targetPlayer) && invite.partyName.equalsIgnoreCase(partyName));
        // Added after the removal above, so there is at most one invite per target and party name
        // (compared ignoring case).
        PENDING_INVITES.add(new PartyInvite(inviter, partyName, targetPlayer));
    }

    public static List<PartyInvite> getPendingInvitesForPlayer(UUID targetPlayer) {
        // Expiry is only checked here, lazily. Any invite older than the limit is pruned from the
        // shared list on every read, whoever the target is.
        long now = System.currentTimeMillis();
        // 3 * 60 * 1000 = 180000 ms.
        long expirationTime = 3 * 60 * 1000L; // 3 minutos em milissegundos

        // Limpa convites expirados ao ler
        PENDING_INVITES.removeIf(invite -> (now - invite.timestamp) > expirationTime);

        // Returns a new list, so callers do not hold the shared one.
        List<PartyInvite> invites = new ArrayList<>();
        for (PartyInvite invite : PENDING_INVITES) {
            if (invite.targetPlayer.equals(targetPlayer)) {
                invites.add(invite);
            }
        }
        return invites;
    }

    public static PartyInvite getPendingInvite(UUID targetPlayer, String partyNameOrLeaderQuery, MinecraftServer server) {
        List<PartyInvite> invites = getPendingInvitesForPlayer(targetPlayer);
        if (invites.isEmpty()) return null;

        if (partyNameOrLeaderQuery == null || partyNameOrLeaderQuery.trim().isEmpty()) {
            // With no query, an invite is chosen only when it is the only one. With two or more
            // the result is null, so the caller must ask which one.
            return invites.size() == 1 ? invites.get(0) : null;
        }

        String query = partyNameOrLeaderQuery.trim().toLowerCase();
        for (PartyInvite invite : invites) {
            // For each invite in list order, the party name is tried before the inviter's name.
            if (invite.partyName.equalsIgnoreCase(query)) {
                return invite;
            }
            // Verifica se a pesquisa combina com o nome do convidante
            if (server != null) {
                // The inviter's name can only match while the inviter is online. Invites from
                // offline inviters are found by party name alone.
                ServerPlayer inviterPlayer = server.getPlayerList().getPlayer(invite.inviter);
                if (inviterPlayer != null && inviterPlayer.getName().getString().equalsIgnoreCase(query)) {
                    return invite;
                }
            }
        }
        return null;
    }

    public static void removeInvite(PartyInvite invite) {
        if (invite != null) {
            PENDING_INVITES.remove(invite);
        }
    }

    // Broadcast de Party
    public static void broadcastToParty(MinecraftServer server, Party party, Component message) {
        if (server == null || party == null || message == null) return;
        for (UUID memberUuid : party.getMembers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(memberUuid);
            if (player != null) {
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * Envia uma mensagem exclusiva do Chat de Party para todos os membros que estiverem online.
     */
    public static void sendPartyChatMessage(MinecraftServer server, ServerPlayer sender, Party party, String message) {
        if (server == null || sender == null || party == null) return;
        // Formatted once and sent to each online member. Offline members receive nothing, and
        // nothing is queued for them.
        Component formattedMsg = MessageConfig.format(
                MessageConfig.COMMON.partyChatMessageFormat,
                "%party%", party.getName(),
                "%player%", sender.getName().getString(),
                "%message%", message
        );
        for (UUID memberUuid : party.getMembers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(memberUuid);
            if (player != null) {
                player.sendSystemMessage(formattedMsg);
            }
        }

        // The spy manager gets the same formatted message and member list after the members have
        // been sent theirs.
        MessageSpyManager.onPartyMessageSent(server, party.getName(), party.getMembers(), sender, formattedMsg);
    }

    public static boolean togglePartyChatSpy(UUID staffUuid) {
        // Returns true when spying was just turned on.
        if (PARTY_CHAT_SPIES.contains(staffUuid)) {
            PARTY_CHAT_SPIES.remove(staffUuid);
            return false;
        } else {
            PARTY_CHAT_SPIES.add(staffUuid);
            return true;
        }
    }

    public static boolean isPartyChatSpying(UUID staffUuid) {
        return PARTY_CHAT_SPIES.contains(staffUuid);
    }

    /**
     * Limpa o cache do manager.
     */
    public static void clearCache() {
        // Resets every in-memory state: invites, party chat toggles and spies are never saved, so
        // they are lost. Parties reload from disk on the next getParties.
        cachedParties = null;
        PARTY_CHAT_ENABLED_PLAYERS.clear();
        PENDING_INVITES.clear();
        PARTY_CHAT_SPIES.clear();
    }
}

package com.belrilia.jakesessentials.feature.messagespy;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registry tracking toggles for private messages and party chats spying.
 */
public class MessageSpyManager {

	// Private messages tracking
	private static final Set<UUID> SPY_ALL_PMS = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Keys are staff UUIDs, values are the player UUIDs they watch. An entry never holds an empty
	 * set.
	 */
	private static final Map<UUID, Set<UUID>> SPY_TARGET_PMS = new ConcurrentHashMap<>();

	// Party chats tracking
	private static final Set<UUID> SPY_ALL_PARTIES = Collections.newSetFromMap(new ConcurrentHashMap<>());
	/**
	 * Values are lowercased party names.
	 */
	private static final Map<UUID, Set<String>> SPY_TARGET_PARTIES = new ConcurrentHashMap<>();

	/**
	 * Toggles PM spying on all conversations.
	 *
	 * @param staffUuid The staff UUID
	 * @return True if enabled, false if disabled
	 */
	public static boolean toggleSpyAll(UUID staffUuid) {
		if (SPY_ALL_PMS.contains(staffUuid)) {
			SPY_ALL_PMS.remove(staffUuid);
			return false;
		} else {
			SPY_ALL_PMS.add(staffUuid);
			return true;
		}
	}

	/**
	 * Checks if staff is spying on all PMs.
	 *
	 * @param staffUuid The staff UUID
	 * @return True if spying on all PMs
	 */
	public static boolean isSpyingAll(UUID staffUuid) {
		return SPY_ALL_PMS.contains(staffUuid);
	}

	/**
	 * Toggles PM spying on a specific player.
	 *
	 * @param staffUuid  The staff UUID
	 * @param targetUuid The player UUID to spy on
	 * @return True if enabled, false if disabled
	 */
	public static boolean toggleTargetSpy(UUID staffUuid, UUID targetUuid) {
		// The set is created on demand. It is removed again once emptied, so a missing key always
		// means no targets.
		Set<UUID> targets = SPY_TARGET_PMS.computeIfAbsent(staffUuid, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
		if (targets.contains(targetUuid)) {
			targets.remove(targetUuid);
			if (targets.isEmpty()) {
				SPY_TARGET_PMS.remove(staffUuid);
			}
			return false;
		} else {
			targets.add(targetUuid);
			return true;
		}
	}

	/**
	 * Checks if staff is spying on a specific target.
	 *
	 * @param staffUuid  The staff UUID
	 * @param targetUuid The target player UUID
	 * @return True if spying on target
	 */
	public static boolean isTargetSpying(UUID staffUuid, UUID targetUuid) {
		Set<UUID> targets = SPY_TARGET_PMS.get(staffUuid);
		return targets != null && targets.contains(targetUuid);
	}

	// --- Party Chat Toggles & Queries ---

	/**
	 * Toggles spying on all party chats.
	 *
	 * @param staffUuid The staff UUID
	 * @return True if enabled
	 */
	public static boolean toggleSpyAllParties(UUID staffUuid) {
		if (SPY_ALL_PARTIES.contains(staffUuid)) {
			SPY_ALL_PARTIES.remove(staffUuid);
			return false;
		} else {
			SPY_ALL_PARTIES.add(staffUuid);
			return true;
		}
	}

	/**
	 * Sets spying on all party chats to specific enabled value.
	 *
	 * @param staffUuid The staff UUID
	 * @param enable    True to enable
	 */
	public static void setSpyAllParties(UUID staffUuid, boolean enable) {
		if (enable) {
			SPY_ALL_PARTIES.add(staffUuid);
		} else {
			SPY_ALL_PARTIES.remove(staffUuid);
			// Disabling clears the per-party targets too, but enabling keeps existing ones.
			SPY_TARGET_PARTIES.remove(staffUuid);
		}
	}

	/**
	 * Checks if staff is spying on all parties.
	 *
	 * @param staffUuid The staff UUID
	 * @return True if spying on all parties
	 */
	public static boolean isSpyingAllParties(UUID staffUuid) {
		return SPY_ALL_PARTIES.contains(staffUuid);
	}

	/**
	 * Toggles spying on a specific party by name.
	 *
	 * @param staffUuid The staff UUID
	 * @param partyName The target party name
	 * @return True if enabled
	 */
	public static boolean toggleTargetPartySpy(UUID staffUuid, String partyName) {
		// Party names are stored lowercased with ROOT, so matching ignores case regardless of the
		// server's default locale. For example, "Alpha" and "ALPHA" share one entry.
		String key = partyName.toLowerCase(Locale.ROOT);
		Set<String> parties = SPY_TARGET_PARTIES.computeIfAbsent(staffUuid, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
		if (parties.contains(key)) {
			parties.remove(key);
			if (parties.isEmpty()) {
				SPY_TARGET_PARTIES.remove(staffUuid);
			}
			return false;
		} else {
			parties.add(key);
			return true;
		}
	}

	/**
	 * Checks if staff is spying on a specific party chat.
	 *
	 * @param staffUuid The staff UUID
	 * @param partyName The party name
	 * @return True if enabled
	 */
	public static boolean isSpyingOnParty(UUID staffUuid, String partyName) {
		// The all-parties flag overrides the per-party set.
		if (SPY_ALL_PARTIES.contains(staffUuid)) return true;
		Set<String> parties = SPY_TARGET_PARTIES.get(staffUuid);
		return parties != null && parties.contains(partyName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Disables all spying behaviors for a staff UUID.
	 *
	 * @param staffUuid The staff UUID
	 */
	public static void disableAllSpy(UUID staffUuid) {
		// This clears PM and party state alike. The effect matches the "/ms spy off" message.
		SPY_ALL_PMS.remove(staffUuid);
		SPY_TARGET_PMS.remove(staffUuid);
		SPY_ALL_PARTIES.remove(staffUuid);
		SPY_TARGET_PARTIES.remove(staffUuid);
	}

	/**
	 * Checks whether the given staff is spying on a specific PM conversation.
	 *
	 * @param staffUuid  The staff UUID
	 * @param senderUuid The message sender UUID
	 * @param targetUuid The message receiver UUID
	 * @return True if the staff is supposed to view this conversation
	 */
	public static boolean isSpyingOnPM(UUID staffUuid, UUID senderUuid, UUID targetUuid) {
		// A target matches as either sender or receiver. Targeting A shows both A->B and B->A.
		if (SPY_ALL_PMS.contains(staffUuid)) return true;
		Set<UUID> targets = SPY_TARGET_PMS.get(staffUuid);
		return targets != null && (targets.contains(senderUuid) || targets.contains(targetUuid));
	}

	// --- Notification Dispatchers ---

	public static void onPrivateMessageSent(MinecraftServer server, ServerPlayer sender, ServerPlayer target, String message) {
		// A null server is ignored, and no one is notified.
		if (server == null) return;
		// The message is built once and shared by all recipients.
		Component spyMsg = Component.literal("§8[PM Spy] §7[" + sender.getName().getString() + " -> " + target.getName().getString() + "] §f" + message);
		for (ServerPlayer online : server.getPlayerList().getPlayers()) {
			UUID onlineUuid = online.getUUID();
			// The sender and receiver are skipped even if they are spying, so they never get a
			// second copy.
			if (onlineUuid.equals(sender.getUUID()) || onlineUuid.equals(target.getUUID())) continue;
			if (isSpyingOnPM(onlineUuid, sender.getUUID(), target.getUUID())) {
				online.sendSystemMessage(spyMsg);
			}
		}
	}

	public static void onPartyMessageSent(MinecraftServer server, String partyName, List<UUID> partyMembers, ServerPlayer sender, Component formattedMsg) {
		if (server == null) return;
		// The prefix shows the name as passed in, not lowercased.
		Component spyMsg = Component.literal("§8[Party Spy: " + partyName + "] ").append(formattedMsg);
		for (ServerPlayer online : server.getPlayerList().getPlayers()) {
			UUID onlineUuid = online.getUUID();
			// Members are skipped because they already receive the message. The list lookup is
			// linear in the party size for each online player.
			if (partyMembers.contains(onlineUuid)) continue; // Members already see messages
			if (isSpyingOnParty(onlineUuid, partyName)) {
				online.sendSystemMessage(spyMsg);
			}
		}
	}
}

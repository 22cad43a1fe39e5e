/*
 * Holds one party's name, leader UUID and member UUIDs, which Gson reads and writes under the
 * capitalised keys. Both the leader constructor and setLeader put the leader in the member list.
 * getMembers replaces a null list with an empty one before any read or change, and removing the
 * leader passes leadership to the first remaining member.
 */
package com.belrilia.jakesessentials.feature.party;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Party {

    @SerializedName("Name")
    public String name;

    @SerializedName("Leader")
    public UUID leader;

    @SerializedName("Members")
    public List<UUID> members = new ArrayList<>();

    // Default constructor for Gson
    public Party() {
    }

    public Party(String name, UUID leader) {
        this.name = name;
        this.leader = leader;
        this.members.add(leader);
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    /**
     * Adding the new leader when absent keeps the leader inside the member list.
     */
    public void setLeader(UUID leader) {
        this.leader = leader;
        if (this.members == null) this.members = new ArrayList<>();
        if (!this.members.contains(leader)) {
            this.members.add(leader);
        }
    }

    public List<UUID> getMembers() {
        if (this.members == null) this.members = new ArrayList<>();
        return this.members;
    }

    public boolean isLeader(UUID uuid) {
        return this.leader != null && this.leader.equals(uuid);
    }

    public boolean containsMember(UUID uuid) {
        return getMembers().contains(uuid);
    }

    /**
     * Returns false on a duplicate, so each UUID is held at most once.
     */
    public boolean addMember(UUID uuid) {
        if (!containsMember(uuid)) {
            getMembers().add(uuid);
            return true;
        }
        return false;
    }

    /**
     * Example: members [A, B, C] with leader A; removing A leaves [B, C] with leader B. Removing
     * the last member leaves the leader null.
     */
    public boolean removeMember(UUID uuid) {
        boolean removed = getMembers().remove(uuid);
        if (removed) {
            if (isLeader(uuid)) {
                // Transfer leadership to the first remaining member, or null if empty
                if (!members.isEmpty()) {
                    setLeader(members.get(0));
                } else {
                    this.leader = null;
                }
            }
        }
        return removed;
    }
}

// Stand-in for Minecraft's ServerLevel: a flat dimension holding its players; sounds and particles are printed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    @Override
    public List<ServerPlayer> players() { return players; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        chunkSource.chunkMap.addEntity(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        chunkSource.chunkMap.removeEntity(player);
    }

    /** Plays a sound at a position for the players of this level, unless a listener cancels it. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        // Prints the sound it was given even if a listener changed the event, and ignores except;
        // NeoForge plays the event's new sound and volume to nearby players other than except.
        getServer().print(String.format("[sound] %s at %.1f %.1f %.1f in %s", sound.getLocation(), x, y, z, dimension().location()));
    }

    public int sendParticles(ParticleOptions type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        getServer().print(String.format("[particles] %d x %s at %.1f %.1f %.1f in %s", count, type, x, y, z, dimension().location()));
        return count;
    }
}

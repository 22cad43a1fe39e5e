/*
 * Teleports a player to a random safe block in a dimension. Each command branch picks a target and
 * a level, and performRtp then checks the cooldown (only when players teleport themselves) and the
 * per-dimension permission before handing the search to WarmupCooldownManager as a warmup
 * callback. The search picks random points in a circle around spawn or the world-border centre,
 * clamps them inside the border, and tests the surface with a heightmap in most dimensions or a
 * vertical scan in the Nether, retrying up to MAX_ATTEMPTS times. Chunks already loaded are
 * checked at once, while others are generated through a chunk future whose continuation runs on
 * the server executor. The target is looked up again by UUID before each teleport, so a player who
 * has left is skipped.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.belrilia.jakesessentials.util.WarmupCooldownManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.CollisionContext;

public class RtpCommand {

    /**
     * One shared generator supplies every angle, distance and Nether starting height.
     */
    private static final Random RAND = new Random();

    /**
     * /rtp alone moves the caller within its current level, /rtp <player> [dimension] needs the
     * rtp.others admin node, and /rtp <dimension> needs the rtp.into admin node.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("rtp")
                .requires(src -> Permissions.player(src, "jakesessentials.rtp"))
                .executes(c -> executeSelfCurrent(c))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(src -> Permissions.admin(src, "jakesessentials.rtp.others"))
                        .executes(c -> executeOthersCurrent(c))
                        .then(Commands.argument("dimension", DimensionArgument.dimension())
                                .executes(c -> executeOthersDim(c))))
                .then(Commands.argument("dimension", DimensionArgument.dimension())
                        .requires(src -> Permissions.admin(src, "jakesessentials.rtp.into"))
                        .executes(c -> executeSelfDim(c)));
    }

    private static int executeSelfCurrent(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return performRtp(player, (ServerLevel) player.level(), ctx.getSource());
    }

    private static int executeSelfDim(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return performRtp(player, DimensionArgument.getDimension(ctx, "dimension"), ctx.getSource());
    }

    private static int executeOthersCurrent(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // When a player runs this on someone else, the executor's level is used, not the target's;
        // the console falls back to the target's own level.
        ServerLevel level = ctx.getSource().getEntity() instanceof ServerPlayer executor ? (ServerLevel) executor.level() : (ServerLevel) target.level();
        return performRtp(target, level, ctx.getSource());
    }

    private static int executeOthersDim(com.mojang.brigadier.context.CommandContext<CommandSourceStack> ctx) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        return performRtp(target, DimensionArgument.getDimension(ctx, "dimension"), ctx.getSource());
    }

    private static int performRtp(ServerPlayer target, ServerLevel level, CommandSourceStack src) {
        // Identity comparison: only a player teleporting themselves is held to the cooldown, so
        // staff moving others skip this check.
        boolean isSelf = src.getEntity() instanceof ServerPlayer executor && executor == target;
        if (isSelf) {
            int cooldownSec = StaffHelperConfig.COMMON.rtpCooldownSeconds.get();
            int cooldownLeft = WarmupCooldownManager.checkCooldown(target, WarmupCooldownManager.FeatureType.RTP, "jakesessentials.rtp.bypasscooldown", cooldownSec);
            if (cooldownLeft > 0) {
                // cooldownLeft is in seconds; multiplying by 1000L gives milliseconds as a long,
                // so the product cannot overflow an int.
                src.sendFailure(Component.literal("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using RTP again!"));
                return 0;
            }
        }
        // A namespaced id such as minecraft:the_nether, used both for the permission node and in
        // messages.
        String dimId = level.dimension().location().toString();
        if (!isDimensionAllowed(target, dimId)) {
            src.sendFailure(Component.literal("§cRTP is not allowed in dimension: §e" + dimId));
            return 0;
        }
        int warmupSec = StaffHelperConfig.COMMON.rtpWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.rtpCooldownSeconds.get();
        // The search only starts once the warmup callback fires, and the cooldown length is passed
        // along here.
        WarmupCooldownManager.startWarmup(target, WarmupCooldownManager.FeatureType.RTP, warmupSec, cooldownSec, "jakesessentials.rtp.bypasswarmup", () -> {
            target.sendSystemMessage(Component.literal("§6Searching for a safe location..."));
            SearchBounds bounds = buildBounds(level);
            searchNextCandidate(level, target.getUUID(), bounds, dimId, src, MAX_ATTEMPTS);
        });
        return 1;
    }

    // ── Async candidate search ───────────────────────────────────────────────

    private static void searchNextCandidate(ServerLevel level, UUID targetUuid, SearchBounds bounds, String dimId, CommandSourceStack src, int attemptsLeft) {
        // Base case after every attempt has failed; the failure is queued on the server executor.
        if (attemptsLeft <= 0) {
            level.getServer().execute(() -> src.sendFailure(Component.literal("§cCould not find a safe location! Please try again.")));
            return;
        }
        double angle = RAND.nextDouble() * 2.0 * Math.PI;
        // Distance is uniform along the radius rather than over the area, so points fall nearer
        // the centre more often. With a radius of 1000, a draw of 0.5 gives 500 blocks.
        double dist = RAND.nextDouble() * bounds.maxRadius;
        // The clamp keeps a spawn-centred circle inside the border box. With half equal to 490
        // around centre 0, a computed x of 700 becomes 490, so clamped points pile up on the
        // edges.
        int x = clamp((int) (bounds.centerX + Math.cos(angle) * dist), (int) bounds.borderMinX, (int) bounds.borderMaxX);
        int z = clamp((int) (bounds.centerZ + Math.sin(angle) * dist), (int) bounds.borderMinZ, (int) bounds.borderMaxZ);

        // An arithmetic shift floors toward negative infinity, so x = -1 lands in chunk -1, as
        // chunk coordinates need.
        int cx = x >> 4;
        int cz = z >> 4;

        // getChunkNow returns only a chunk that is already loaded and does not load or generate
        // one; null sends the attempt down the slow path.
        net.minecraft.world.level.chunk.LevelChunk chunkNow = level.getChunkSource().getChunkNow(cx, cz);
        if (chunkNow != null) {
            // Fast path: chunk already loaded — process inline, no stutter risk
            BlockPos pos = bounds.isNether
                ? findNetherSafe(level, x, z)
                : findOverworldSafe(level, x, z, chunkNow);
            if (pos != null) {
                ServerPlayer resolved = level.getServer().getPlayerList().getPlayer(targetUuid);
                if (resolved != null) applyTeleport(resolved, level, pos, dimId, src);
            } else {
                // Fast-path retries recurse on the same thread, with depth bounded by
                // MAX_ATTEMPTS.
                searchNextCandidate(level, targetUuid, bounds, dimId, src, attemptsLeft - 1);
            }
            return;
        }

        // Slow path: chunk needs generating — warn only when the very first attempt lands here
        if (attemptsLeft == MAX_ATTEMPTS)
            src.sendSuccess(() -> Component.literal("§eThis area is unexplored — chunk generation may cause a brief stutter."), false);

        // Requests the chunk generated at least to SURFACE status, creating it when it does not
        // exist yet.
        java.util.concurrent.CompletableFuture<
            net.minecraft.server.level.ChunkResult<net.minecraft.world.level.chunk.ChunkAccess>> chunkFuture =
            level.getChunkSource().getChunkFuture(cx, cz, ChunkStatus.SURFACE, /*create=*/true);

        // The server passed as executor makes the block reads, the retry and the teleport run on
        // the server thread, not on a chunk worker.
        chunkFuture.thenAcceptAsync(chunkResult -> {
            // A failed chunk result becomes null and costs one attempt, like an unsafe spot.
            net.minecraft.world.level.chunk.ChunkAccess chunk = chunkResult.orElse(null);
            if (chunk != null) {
                // The Nether search reads blocks through the level and ignores the chunk object.
                BlockPos pos = bounds.isNether ? findNetherSafe(level, x, z) : findOverworldSafe(level, x, z, chunk);
                if (pos != null) {
                    // If the player has left during generation, getPlayer returns null and the
                    // search ends without a message.
                    ServerPlayer resolved = level.getServer().getPlayerList().getPlayer(targetUuid);
                    if (resolved != null) applyTeleport(resolved, level, pos, dimId, src);
                } else {
                    searchNextCandidate(level, targetUuid, bounds, dimId, src, attemptsLeft - 1);
                }
            } else {
                searchNextCandidate(level, targetUuid, bounds, dimId, src, attemptsLeft - 1);
            }
        }, level.getServer());
    }

    // ── Safety check helpers ──────────────────────────────────────────────────

    private static BlockPos findOverworldSafe(ServerLevel level, int x, int z, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        // Masking gives the position inside the chunk for negatives too: x = -1 gives 15.
        int localX = x & 15, localZ = z & 15;
        // The heightmap skips leaves, so a spot can be found on the ground beneath a tree canopy;
        // +1 puts the feet one above the height it reports.
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ) + 1;
        // A column with nothing above the build floor yields no position.
        if (y <= level.getMinBuildHeight()) return null;
        BlockPos pos = new BlockPos(x, y, z);
        return isSafeLocation(level, pos) ? pos : null;
    }

    private static BlockPos findNetherSafe(ServerLevel level, int x, int z) {
        // The starting height is drawn from 15 to 94.
        int startY = 15 + RAND.nextInt(80);
        for (int i = 0; i < 90; i++) {
            int y = startY + i;
            // Heights above 122 wrap back to start above 15, so 123 becomes 16. With startY 94 and
            // i = 40, y = 134 wraps to 27, and all 90 probes stay between 15 and 122.
            if (y > 122) y = 15 + (y - 122);
            BlockPos pos = new BlockPos(x, y, z);
            if (isSafeLocation(level, pos)) return pos;
        }
        return null;
    }

    /**
     * The floor must have a collision shape, no fluid and no hazard block, while feet and head
     * must both have an empty collision shape and no fluid. A non-full floor such as a slab still
     * passes.
     */
    private static boolean isSafeLocation(ServerLevel level, BlockPos pos) {
        BlockPos floorPos = pos.below();
        net.minecraft.world.level.block.state.BlockState floor = level.getBlockState(floorPos);
        if (floor.isAir() || !floor.getFluidState().isEmpty()) return false;
        if (floor.getCollisionShape(level, floorPos, CollisionContext.empty()).isEmpty()) return false;
        if (HAZARD_BLOCKS.contains(floor.getBlock())) return false;
        net.minecraft.world.level.block.state.BlockState feet = level.getBlockState(pos);
        if (!feet.getCollisionShape(level, pos, CollisionContext.empty()).isEmpty()) return false;
        if (!feet.getFluidState().isEmpty()) return false;
        BlockPos head = pos.above();
        net.minecraft.world.level.block.state.BlockState headState = level.getBlockState(head);
        if (!headState.getCollisionShape(level, head, CollisionContext.empty()).isEmpty()) return false;
        return headState.getFluidState().isEmpty();
    }

    // ── Teleport ─────────────────────────────────────────────────────────────

    private static void applyTeleport(ServerPlayer target, ServerLevel level, BlockPos pos, String dimId, CommandSourceStack src) {
        // +0.5 centres the player on the block; yaw and pitch stay as they were.
        target.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, target.getYRot(), target.getXRot());
        // Clears velocity so the player does not arrive still moving from before the teleport.
        target.setDeltaMovement(0, 0, 0);
        String loc = String.format("X: %d, Y: %d, Z: %d", pos.getX(), pos.getY(), pos.getZ());
        target.sendSystemMessage(Component.literal("§aRandomly teleported to: §e" + loc + " §ain §e" + dimId));
        // The executor gets a separate report only when it is not the target, with true also
        // sending it to other operators.
        if (src.getEntity() != target)
            src.sendSuccess(() -> Component.literal("§aTeleported §e" + target.getName().getString() + " §ato §e" + loc + " §ain §e" + dimId), true);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static boolean isDimensionAllowed(ServerPlayer player, String dimensionId) {
        java.util.List<? extends String> configDims = StaffHelperConfig.COMMON.rtpAllowedDimensions.get();
        boolean defaultAllowed = configDims.contains(dimensionId);
        String node = "jakesessentials.rtp.dimension." + dimensionId.replace(':', '.');
        Permissions.getOrCreateDynamicNode(node, defaultAllowed);
        return Permissions.check(player.createCommandSourceStack(), node, defaultAllowed ? 0 : 2);
    }

    /**
     * Holds the circle the search samples from and the border box it clamps to, plus a flag that
     * picks the Nether scan.
     */
    private record SearchBounds(double centerX, double centerZ, double maxRadius,
                                double borderMinX, double borderMaxX, double borderMinZ, double borderMaxZ,
                                boolean isNether) {}

    private static SearchBounds buildBounds(ServerLevel level) {
        WorldBorder border = level.getWorldBorder();
        // Keeps a 10-block margin inside the border and never goes below zero. A 1000-block border
        // gives half = 490, so the box runs from centre-490 to centre+490.
        double half = Math.max(0, border.getSize() / 2.0 - 10.0);
        double cx, cz, radius;
        // In spawn mode the circle centres on the shared spawn with the configured range;
        // otherwise it centres on the border with radius half. In both cases the radius is at
        // least 10.
        if (StaffHelperConfig.COMMON.rtpUseSpawnRange.get()) {
            BlockPos spawn = level.getSharedSpawnPos();
            cx = spawn.getX(); cz = spawn.getZ();
            radius = Math.max(10, StaffHelperConfig.COMMON.rtpSpawnRange.get());
        } else {
            cx = border.getCenterX(); cz = border.getCenterZ(); radius = Math.max(10, half);
        }
        return new SearchBounds(cx, cz, radius, border.getCenterX() - half, border.getCenterX() + half,
                border.getCenterZ() - half, border.getCenterZ() + half, level.dimension() == Level.NETHER);
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Compared only against the floor block in isSafeLocation.
     */
    private static final Set<Block> HAZARD_BLOCKS = Set.of(
            Blocks.LAVA, Blocks.FIRE, Blocks.SOUL_FIRE, Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE,
            Blocks.MAGMA_BLOCK, Blocks.SWEET_BERRY_BUSH, Blocks.WITHER_ROSE,
            Blocks.CACTUS, Blocks.POWDER_SNOW, Blocks.POINTED_DRIPSTONE);

    /**
     * Counts attempts from both the loaded-chunk path and the generation path.
     */
    private static final int MAX_ATTEMPTS = 10;
}

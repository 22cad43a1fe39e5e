/*
 * Lists the players within a radius of the issuer's position or of given coordinates, in the
 * issuer's current level only. Players are filtered by vanish state and, when no coordinates are
 * given, the issuer is left out. The rest are sorted by distance and each is sent as its own chat
 * line, whose hover shows coordinates and whose click copies them.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class NearCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The radius must be zero or more. The optional coordinates use the vanilla vec3 argument
        // and are resolved against the command source.
        return Commands.literal("near")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.near"))
            .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0))
                .executes(ctx -> execute(ctx, DoubleArgumentType.getDouble(ctx, "radius"), null))
                .then(Commands.argument("cords", Vec3Argument.vec3())
                    .executes(ctx -> execute(ctx, 
                        DoubleArgumentType.getDouble(ctx, "radius"),
                        Vec3Argument.getVec3(ctx, "cords")))
                )
            );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, double radius, Vec3 customCoords) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Without coordinates the search centres on the source's position. This also works for
        // non-player sources that have a position.
        Vec3 startPoint = customCoords != null ? customCoords : src.getPosition();
        // Only players in the source's level are considered, so players in other dimensions never
        // appear.
        List<ServerPlayer> players = src.getLevel().players();
        
        List<ServerPlayer> nearbyPlayers = new ArrayList<>();
        boolean canSeeVanished = Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2);
        for (ServerPlayer p : players) {
            // If finding near the source player, don't include them
            if (customCoords == null && src.getEntity() instanceof ServerPlayer && p.getUUID().equals(src.getEntity().getUUID())) continue;
            // Vanished players are skipped unless the issuer holds the vanish see permission.
            if (VanishManager.isVanished(p.getUUID()) && !canSeeVanished) continue;
            
            double distance = p.position().distanceTo(startPoint);
            // distanceTo is straight-line distance in 3D, so height differences count. The test is
            // inclusive, so a player exactly radius blocks away is listed.
            if (distance <= radius) {
                nearbyPlayers.add(p);
            }
        }
        
        // Sorted nearest first. Distances are computed again here and for each line, not cached.
        nearbyPlayers.sort(Comparator.comparingDouble(p -> p.position().distanceTo(startPoint)));
        String posStr = String.format("%.1f, %.1f, %.1f", startPoint.x, startPoint.y, startPoint.z);
        
        // An empty result still sends the header line with "No players found." and counts as
        // success.
        if (nearbyPlayers.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§6=== Players within §e" + radius + " §6blocks of §e[" + posStr + "] §6===\n§cNo players found."), false);
            return 1;
        }
        
        src.sendSuccess(() -> Component.literal("§6=== Players within §e" + radius + " §6blocks of §e[" + posStr + "] §6===") , false);
        
        for (ServerPlayer p : nearbyPlayers) {
            double distance = p.position().distanceTo(startPoint);
            String name = p.getName().getString();
            // The hover text shows commas between the coordinates, while the copied text below
            // separates them with spaces as coordinate arguments expect.
            String coordsStr = String.format("%.1f, %.1f, %.1f", p.getX(), p.getY(), p.getZ());
            String copyCoordsStr = String.format("%.1f %.1f %.1f", p.getX(), p.getY(), p.getZ()); // Space separated
            
            // Each line's click copies the space-separated coordinates, and its hover shows them
            // with a prompt to click.
            Component playerComponent = Component.literal("§7- §e" + name)
                .withStyle(style -> style
                    .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copyCoordsStr))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        Component.literal("§6Coordinates: §e" + coordsStr + "\n§bClick to copy to clipboard")))
                )
                .append(Component.literal(String.format(" §7(§a%.1fm§7)", distance)));
            
            // Each player is sent as its own message, so long lists produce many chat lines.
            src.sendSuccess(() -> playerComponent, false);
        }
        
        return 1;
    }
}

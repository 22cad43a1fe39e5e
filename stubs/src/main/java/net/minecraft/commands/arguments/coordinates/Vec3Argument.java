// Stand-in for Minecraft's Vec3Argument: three coordinates, each absolute or relative to the source (~);
// as the game's vec3(), an absolute whole x or z is moved to the block's centre (+0.5).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** Each axis: an offset, added to the source's position where relative. */
    public record Coordinates(double[] values, boolean[] relative) {
        Vec3 resolve(Vec3 origin) {
            double[] base = {origin.x, origin.y, origin.z};
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) out[i] = (relative[i] ? base[i] : 0) + values[i];
            return new Vec3(out[0], out[1], out[2]);
        }
    }

    public static Vec3Argument vec3() { return new Vec3Argument(); }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            // Reads only ~ relative and absolute values; the game's argument also accepts ^ local
            // coordinates, which fail to parse here.
            if (reader.canRead() && reader.peek() == '~') {
                relative[i] = true;
                reader.skip();
                if (!reader.canRead() || reader.peek() == ' ') continue;
            }
            int start = reader.getCursor();
            values[i] = reader.readDouble();
            if (!relative[i] && i != 1 && !reader.getString().substring(start, reader.getCursor()).contains(".")) values[i] += 0.5;
        }
        return new Coordinates(values, relative);
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).resolve(ctx.getSource().getPosition());
    }
}

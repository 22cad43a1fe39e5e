// Stand-in for FML's @EventBusSubscriber: marks a class whose static @SubscribeEvent methods the start program registers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks FML's value() element for choosing physical sides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    /** GAME means NeoForge.EVENT_BUS, MOD the mod's own bus. */
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}

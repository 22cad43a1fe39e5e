// Stand-in for Minecraft's MenuType: the kind of screen a menu shows (here the generic chest sizes).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("minecraft:generic_9x1");
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("minecraft:generic_9x2");
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("minecraft:generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("minecraft:generic_9x4");
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("minecraft:generic_9x5");
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("minecraft:generic_9x6");

    /**
     * Holds only an id; Minecraft's MenuType also holds the factory building its menu.
     */
    private final String id;

    private MenuType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}

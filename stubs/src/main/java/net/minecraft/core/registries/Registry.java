// Stand-in for Minecraft's (defaulted) registry: ids mapped to objects both ways, in registration order.
package net.minecraft.core.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final String name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    /** defaultKey: for a defaulted registry (items, blocks) the id unknown lookups fall back to; else null. */
    public Registry(String name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /**
     * Accepts registrations at any time, whereas the game freezes its registries after bootstrap
     * and then rejects new entries.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byKey.containsKey(id)) throw new IllegalStateException("Duplicate " + name + " id: " + id);
        byKey.put(id, value);
        keys.put(value, id);
        return value;
    }

    /** The object for an id; a defaulted registry gives its default object for an unknown id, others null. */
    public synchronized T get(ResourceLocation id) {
        T value = id == null ? null : byKey.get(id);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    public synchronized Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byKey.get(id)); }

    /** The id of an object; a defaulted registry gives its default id for an unregistered object, others null. */
    public synchronized ResourceLocation getKey(T value) {
        ResourceLocation id = keys.get(value);
        return id != null ? id : defaultKey;
    }

    public synchronized boolean containsKey(ResourceLocation id) { return byKey.containsKey(id); }

    public synchronized Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byKey.keySet()); }

    public synchronized Stream<T> stream() { return byKey.values().stream(); }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byKey.values()).iterator(); }

    @Override public String toString() { return "Registry[" + name + "]"; }
}

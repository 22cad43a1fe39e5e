// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id with the game's character rules.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        ResourceLocation loc = tryBuild(namespace, path);
        // Throws IllegalArgumentException here and in parse, unlike Minecraft, which throws its
        // own ResourceLocationException, so code catching that type does not see these failures.
        if (loc == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        return loc;
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses "ns:path" or "path" (namespace minecraft); throws on bad characters. */
    public static ResourceLocation parse(String id) {
        ResourceLocation loc = tryParse(id);
        if (loc == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + id);
        return loc;
    }

    /** Like parse, but null for a malformed id. */
    public static ResourceLocation tryParse(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        if (colon < 0) return tryBuild(DEFAULT_NAMESPACE, id);
        return tryBuild(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }

    private static ResourceLocation tryBuild(String namespace, String path) {
        if (namespace == null || path == null || namespace.isEmpty()) return null;
        for (char c : namespace.toCharArray()) if (!validChar(c, false)) return null;
        for (char c : path.toCharArray()) if (!validChar(c, true)) return null;
        return new ResourceLocation(namespace, path);
    }

    private static boolean validChar(char c, boolean slashAllowed) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'
                || (slashAllowed && c == '/');
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }
    @Override public int hashCode() { return Objects.hash(namespace, path); }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}

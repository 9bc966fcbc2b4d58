package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey (the host's): here only a dimension's key. */
public record ResourceKey(ResourceLocation location) {}

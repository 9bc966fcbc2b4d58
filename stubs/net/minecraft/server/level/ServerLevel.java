package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's ServerLevel (the host's): one dimension with its build height and the
 * players in it.
 */
public class ServerLevel {
    private final ResourceKey dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The max build height is exclusive, as in the game. */
    public ServerLevel(ResourceLocation dimension, int minBuildHeight, int maxBuildHeight) {
        this.dimension = new ResourceKey(dimension);
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
    }

    public ResourceKey dimension() { return dimension; }

    /** The live list: the host adds and removes players here. */
    public List<ServerPlayer> players() { return players; }

    public int getMinBuildHeight() { return minBuildHeight; }

    public int getMaxBuildHeight() { return maxBuildHeight; }
}

package org.millenaire.village;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Millénaire's Village (another mod's): a village's id, its center and the boxes of
 * its buildings.
 */
public class Village {
    private final Id id;
    private final BlockPos center;
    private final List<AABB> buildings = new ArrayList<>();

    /** A village's lasting id. */
    public record Id(UUID uuid) {}

    public Village(UUID uuid, BlockPos center) {
        this.id = new Id(uuid);
        this.center = center;
    }

    public Id getId() { return id; }

    public BlockPos getCenter() { return center; }

    /** Where the village builds next. */
    public void addBuilding(AABB box) {
        buildings.add(box);
    }

    /** The box spanning all its buildings, or null while it has none. */
    public AABB computeBounds() {
        AABB bounds = null;
        for (AABB box : buildings) {
            bounds = bounds == null ? box : bounds.minmax(box);
        }
        return bounds;
    }
}

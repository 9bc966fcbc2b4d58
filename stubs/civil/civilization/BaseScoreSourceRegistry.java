package civil.civilization;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Civilis' BaseScoreSourceRegistry (another mod's): the base-score zones by id, each
 * a box (both corners inclusive) in one level.
 */
public class BaseScoreSourceRegistry {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private boolean initialized;

    /** One zone. */
    public record Source(String id, ServerLevel level, BlockPos min, BlockPos max, double score) {
        boolean contains(ServerLevel at, BlockPos pos) {
            return level == at
                && pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }
    }

    public boolean isInitialized() { return initialized; }

    /** Civilis calls this once its world is up. */
    public void initialize() {
        initialized = true;
    }

    /** The live zones, in the order they were first added. */
    public Map<String, Source> sources() { return sources; }
}

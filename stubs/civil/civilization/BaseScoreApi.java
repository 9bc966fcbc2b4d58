package civil.civilization;

import civil.CivilServices;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Civilis' BaseScoreApi (another mod's): adds, moves and removes base-score zones
 * and sums them at a position. Scores are clamped to [-2, 2].
 */
public final class BaseScoreApi {
    private BaseScoreApi() {}

    /** Adds a zone, replacing one with the same id. */
    public static void add(ServerLevel level, BlockPos min, BlockPos max, double score, String id) {
        ready().sources().put(id, new BaseScoreSourceRegistry.Source(id, level, min, max, clamp(score)));
    }

    public static void update(String id, ServerLevel level, BlockPos min, BlockPos max, double score) {
        BaseScoreSourceRegistry registry = ready();
        if (!registry.sources().containsKey(id)) {
            throw new IllegalArgumentException("Unknown base-score source " + id);
        }
        registry.sources().put(id, new BaseScoreSourceRegistry.Source(id, level, min, max, clamp(score)));
    }

    public static void remove(String id) {
        ready().sources().remove(id);
    }

    /** The summed score of the level's zones holding the position. */
    public static double query(ServerLevel level, BlockPos pos) {
        double sum = 0;
        for (BaseScoreSourceRegistry.Source source : ready().sources().values()) {
            if (source.contains(level, pos)) sum += source.score();
        }
        return clamp(sum);
    }

    private static BaseScoreSourceRegistry ready() {
        BaseScoreSourceRegistry registry = CivilServices.getBaseScoreSourceRegistry();
        if (!registry.isInitialized()) {
            throw new IllegalStateException("Civilis base-score registry is not initialized");
        }
        return registry;
    }

    private static double clamp(double score) {
        return Math.max(-2.0, Math.min(2.0, score));
    }
}

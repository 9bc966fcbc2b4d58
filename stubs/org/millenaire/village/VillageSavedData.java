package org.millenaire.village;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for Millénaire's VillageSavedData (another mod's): the villages and lone buildings
 * saved with one level.
 */
public class VillageSavedData {
    private static final Map<ServerLevel, VillageSavedData> BY_LEVEL = new WeakHashMap<>();

    private final VillageManager villageManager = new VillageManager();
    private final List<LoneBuildingEntry> loneBuildings = new ArrayList<>();

    /** A lone building, such as a trade outpost. */
    public record LoneBuildingEntry(BlockPos pos) {}

    /** Holds a level's villages. */
    public static class VillageManager {
        private final List<Village> villages = new ArrayList<>();

        /** The live list: villages are founded and abandoned here. */
        public List<Village> getAllVillages() { return villages; }
    }

    /** The level's data, made empty on first use. */
    public static VillageSavedData get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new VillageSavedData());
    }

    public VillageManager getVillageManager() { return villageManager; }

    /** The live list of the level's lone buildings. */
    public List<LoneBuildingEntry> getLoneBuildingPositions() { return loneBuildings; }
}

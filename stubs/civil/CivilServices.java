package civil;

import civil.civilization.BaseScoreSourceRegistry;

/** Stand-in for Civilis' CivilServices (another mod's): where its services are found. */
public final class CivilServices {
    private static BaseScoreSourceRegistry baseScoreSourceRegistry = new BaseScoreSourceRegistry();

    private CivilServices() {}

    public static BaseScoreSourceRegistry getBaseScoreSourceRegistry() {
        return baseScoreSourceRegistry;
    }

    /** A new world's registry: empty, and not initialized until Civilis starts it. */
    public static void newWorld() {
        baseScoreSourceRegistry = new BaseScoreSourceRegistry();
    }
}

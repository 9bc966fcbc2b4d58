package civil.config;

/** Stand-in for Civilis' CivilConfig (another mod's): the zone HUD settings, at Civilis' defaults. */
public final class CivilConfig {
    public static double zoneReceiptStrongCivilizedRatio = 0.9;
    public static int requiredCountEnter = 10;

    private CivilConfig() {}
}

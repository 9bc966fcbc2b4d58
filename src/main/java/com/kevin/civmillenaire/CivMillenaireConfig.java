/*
 * Defines the mod's single common config spec: every value is declared on one shared builder, and
 * the mod constructor registers the finished spec. The bridge calls get() on these values as it
 * runs rather than caching them. It reads the master switch on every tick and the rest on every
 * scan pass, so a changed value takes effect at the next pass.
 */
package com.kevin.civmillenaire;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All user-facing configuration. Changes to the values below are picked up by
 * the bridge on the next scan (within {@link #REFRESH_INTERVAL_TICKS}).
 */
public final class CivMillenaireConfig {

    /**
     * Static fields initialize top to bottom, so each define call below adds its key to this
     * builder before SPEC is built from it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ---------------------------------------------------------------- master
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
        .comment("Master switch. When false, no Millénaire villages are registered with Civilis.")
        .define("enabled", true);

    // ---------------------------------------------------------------- scoring
    public static final ModConfigSpec.DoubleValue VILLAGE_SCORE = BUILDER
        .comment(
            "Civilization base-score contributed by each Millénaire village.",
            "Civilis clamps this to [-2.0, 2.0]; 2.0 = strongly civilized (mobs suppressed)."
        )
        .defineInRange("villageCivilizationScore", 2.0, -2.0, 2.0);

    // --------------------------------------------------------------- geometry
    public static final ModConfigSpec.IntValue REFRESH_INTERVAL_TICKS = BUILDER
        .comment(
            "How often (in server ticks) to re-scan Millénaire villages and sync them to Civilis.",
            "20 ticks = 1 second. Lower = more responsive as villages grow, but slightly more work."
        )
        .defineInRange("refreshIntervalTicks", 100, 20, 24000);

    /**
     * The bridge floors the low edges and ceils the high edges of a village's bounds, then pads
     * each side: bounds minX 100.5 and maxX 140.2 with margin 8 give 92 to 149. If the bounds are
     * null, non-finite or inverted, the bridge uses a square of half-width margin plus 16 around
     * the center instead, 24 by default.
     */
    public static final ModConfigSpec.IntValue HORIZONTAL_MARGIN = BUILDER
        .comment(
            "Extra blocks added around a village's computed horizontal bounds when registering it,",
            "so the civilized zone comfortably covers the village edges and walls."
        )
        .defineInRange("horizontalMargin", 8, 0, 128);

    /**
     * When true, the band runs from the world's min build height to max build height minus one,
     * inclusive, and verticalRadius is ignored.
     */
    public static final ModConfigSpec.BooleanValue FULL_HEIGHT = BUILDER
        .comment(
            "If true, the civilized zone spans the whole world column (min to max build height),",
            "suppressing hostile spawns in caves beneath the village too.",
            "If false, only a vertical band around the village center (see verticalRadius) is covered."
        )
        .define("fullHeight", false);

    /**
     * The band is clamped to the world: a center at Y 70 with radius 32 gives 38 to 102. The probe
     * point that confirms a registration is clamped into the same band.
     */
    public static final ModConfigSpec.IntValue VERTICAL_RADIUS = BUILDER
        .comment(
            "When fullHeight is false: half-height (in blocks) of the civilized band, measured from",
            "the village center upward and downward."
        )
        .defineInRange("verticalRadius", 32, 4, 256);

    // ------------------------------------------------------------ lone buildings
    public static final ModConfigSpec.BooleanValue INCLUDE_LONE_BUILDINGS = BUILDER
        .comment("Also register Millénaire lone buildings (trade outposts, etc.) as small civilized zones.")
        .define("includeLoneBuildings", true);

    /**
     * The zone runs from x minus r to x plus r inclusive, so the default 12 covers a 25-block
     * square.
     */
    public static final ModConfigSpec.IntValue LONE_BUILDING_RADIUS = BUILDER
        .comment("Horizontal radius (in blocks) of the civilized zone around each lone building.")
        .defineInRange("loneBuildingRadius", 12, 1, 128);

    // ------------------------------------------------------------- zone HUD
    public static final ModConfigSpec.BooleanValue ENHANCE_ZONE_HUD = BUILDER
        .comment(
            "Make Millénaire villages trigger Civilis' zone-transition HUD popup (Wilderness/Civilized).",
            "Civilis' popup requires a near-maximal civilization score (its 'strong civilized' bar,",
            "tuned for dense Town Centers). A base-score-only village tops out around 0.97 and never",
            "reaches it, so by default no popup fires for villages. When true, this gently lowers Civilis'",
            "zoneReceiptStrongCivilizedRatio and requiredCountEnter so villages qualify.",
            "It only ever makes those values MORE permissive — it never overrides a stricter value you set."
        )
        .define("enhanceZoneHud", true);

    /**
     * Applied on each sync pass only when Civilis' current value is higher, so this setting can
     * lower that value but never raise it back.
     */
    public static final ModConfigSpec.DoubleValue ZONE_HUD_STRONG_RATIO = BUILDER
        .comment(
            "Target value for Civilis' advanced.prefetch.zoneReceiptStrongCivilizedRatio when enhanceZoneHud",
            "is on. Lower = villages trigger the popup more easily. 0.5 -> 'strong' threshold ~0.65,",
            "comfortably below a village's ~0.97 score. Range matches Civilis (0..1)."
        )
        .defineInRange("zoneHudStrongRatio", 0.5, 0.0, 1.0);

    /**
     * Same one-way rule: a Civilis value of 10 becomes 3, while one already at 2 stays 2.
     */
    public static final ModConfigSpec.IntValue ZONE_HUD_REQUIRED_COUNT = BUILDER
        .comment(
            "Target value for Civilis' advanced.prefetch.requiredCountEnter when enhanceZoneHud is on.",
            "How many nearby civilized voxel-chunks are needed to enter the civilized state. Lower so even",
            "small villages / lone buildings qualify. Civilis default is 10."
        )
        .defineInRange("zoneHudRequiredCount", 3, 1, 256);

    /**
     * Built last so it includes every value defined above.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private CivMillenaireConfig() {}
}

package com.kevin.civmillenaire;

import civil.CivilServices;
import civil.civilization.BaseScoreApi;
import civil.civilization.BaseScoreSourceRegistry;
import civil.config.CivilConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.millenaire.village.Village;
import org.millenaire.village.VillageSavedData;

/**
 * The whole bridge in one class.
 *
 * <p>On a fixed server-tick interval we walk every loaded Millénaire
 * {@link Village} and register/update a rectangular civilization safezone in
 * Civilis via {@code BaseScoreApi}. We also remove safezones whose village
 * has disappeared.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@link ServerTickEvent.Post} fires every tick; we throttle internally.</li>
 *   <li>{@link ServerStoppingEvent} clears the cache so a new world starts fresh.</li>
 * </ul>
 */
public final class VillageCivilizationBridge {

    /** Namespace prefix on every source id we create. */
    private static final String KEY_PREFIX = CivMillenaire.MODID + ":";

    /**
     * Currently registered village keys -> the geometry signature we last
     * registered. Used to skip identical re-adds (and to know which sources to
     * remove when a village vanishes).
     */
    private static final Map<String, String> registered = new HashMap<>();

    /** Ticks since the last scan. */
    private static int tickCounter = 0;

    /** Last registered-zone count we logged — logged only when it changes. */
    private static int lastLoggedRegisteredCount = -1;

    /** Warned-once flag for the "registry not ready" state so we don't spam the log. */
    private static boolean warnedRegistryNotReady = false;

    /** Players currently treated as inside a civilized area, used to log zone transitions. */
    private static final Set<UUID> playersInZone = new HashSet<>();

    /** Base score at or above which a player counts as civilized, used only for our own transition logging. */
    private static final double CIVILIZED_THRESHOLD = 0.3;

    private VillageCivilizationBridge() {}

    /**
     * All static state here is touched only from server tick and stopping events, so it needs no
     * locking.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // While disabled, clearAll runs once, because it empties the map. The tick counter stays
        // frozen until the switch is turned back on.
        if (!CivMillenaireConfig.ENABLED.get()) {
            // If the master switch got turned off, make sure we clean up immediately.
            if (!registered.isEmpty()) clearAll();
            return;
        }

        // The pre-increment runs sync on the Nth tick, so the default 100 means one pass per 5
        // seconds. If the interval is lowered below the current count, the next tick syncs.
        if (++tickCounter < CivMillenaireConfig.REFRESH_INTERVAL_TICKS.get()) return;
        tickCounter = 0;

        sync(event.getServer());
    }

    /**
     * Static fields outlive a world when an integrated server restarts in the same JVM, so every
     * cache and flag is reset here.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Reset our in-memory cache so the next world starts clean.
        registered.clear();
        playersInZone.clear();
        tickCounter = 0;
        lastLoggedRegisteredCount = -1;
        warnedRegistryNotReady = false;
    }

    // --- core sync ----------------------------------------------------------

    private static void sync(MinecraftServer server) {
        // If Civilis' base-score registry isn't ready yet, register nothing this pass —
        // we'll catch up next interval.
        if (!registryReady()) {
            // Warns once per not-ready stretch. The line after this block re-arms the warning
            // after the registry has been seen ready.
            if (!warnedRegistryNotReady && anyVillagesPresent(server)) {
                CivMillenaire.LOGGER.warn(
                    "[civmillenaire] Civilis base-score registry not initialized yet; "
                        + "villages will be registered once it is ready."
                );
                warnedRegistryNotReady = true;
            }
            return;
        }
        warnedRegistryNotReady = false;

        // Runs every pass, so the lowered values are applied again if something raises them later.
        applyZoneHudTuning();

        // Collects every key upserted this pass, across all levels. A registered key that is
        // missing afterwards is removed. This includes keys from a level whose sync threw, which
        // are removed and re-added on a later pass.
        Set<String> seen = new HashSet<>();
        // Read once per pass, so all zones share one score. The score is part of each signature,
        // so changing it re-registers every zone.
        double score = CivMillenaireConfig.VILLAGE_SCORE.get();
        int villageCount = 0;

        for (ServerLevel level : server.getAllLevels()) {
            try {
                villageCount += syncLevel(level, score, seen);
            } catch (Throwable t) {
                CivMillenaire.LOGGER.debug("[civmillenaire] Failed syncing level {}", level.dimension().location(), t);
            }
        }

        // Remove any village source we registered that no longer exists.
        Iterator<Map.Entry<String, String>> it = registered.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException on the map.
        while (it.hasNext()) {
            String key = it.next().getKey();
            if (!seen.contains(key)) {
                safeRemove(key);
                it.remove();
            }
        }

        if (registered.size() != lastLoggedRegisteredCount) {
            CivMillenaire.LOGGER.info(
                "[civmillenaire] Synced {} civilized zone(s) to Civilis "
                    + "({} Millénaire village(s) seen this pass).",
                registered.size(), villageCount
            );
            lastLoggedRegisteredCount = registered.size();
        }

        // Our own transition logging only reports the world's state — it does not drive popups.
        logPlayerZoneTransitions(server);
    }

    /**
     * Compare each player's local Civilis base score against the civilized
     * threshold and log when they cross it.
     */
    private static void logPlayerZoneTransitions(MinecraftServer server) {
        // playersInZone is keyed by UUID across all dimensions. If a query fails, that player is
        // skipped and keeps its previous state.
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                double score;
                try {
                    score = BaseScoreApi.query(level, player.blockPosition());
                } catch (Throwable t) {
                    continue;
                }

                UUID id = player.getUUID();
                // Fixed at 0.3 and independent of the configured village score. It only drives
                // these debug messages.
                boolean inZone = score >= CIVILIZED_THRESHOLD;
                boolean wasInZone = playersInZone.contains(id);

                if (inZone && !wasInZone) {
                    playersInZone.add(id);
                    CivMillenaire.LOGGER.debug(
                        "[civmillenaire] {} entered a civilized area (Civilis base score = {} >= {}).",
                        player.getGameProfile().getName(),
                        String.format("%.2f", score),
                        CIVILIZED_THRESHOLD
                    );
                } else if (!inZone && wasInZone) {
                    playersInZone.remove(id);
                    CivMillenaire.LOGGER.debug(
                        "[civmillenaire] {} left civilized areas (Civilis base score = {}).",
                        player.getGameProfile().getName(),
                        String.format("%.2f", score)
                    );
                }
            }
        }
    }

    /** Syncs every village (and optionally lone building) in one dimension. Returns the number of villages seen. */
    private static int syncLevel(ServerLevel level, double score, Set<String> seen) {
        VillageSavedData data = VillageSavedData.get(level);
        if (data == null) return 0;

        int villageCount = 0;
        for (Village village : data.getVillageManager().getAllVillages()) {
            try {
                BlockPos center = village.getCenter();
                // A village without a center is neither counted nor added to seen, so any zone
                // registered for it earlier is removed this pass.
                if (center == null) continue;
                villageCount++;

                // Keyed by village UUID, so the key stays the same while the village grows.
                String key = KEY_PREFIX + "village/" + village.getId().uuid();

                // Horizontal extent from the village's own structures, padded by the margin.
                int hMargin = CivMillenaireConfig.HORIZONTAL_MARGIN.get();
                AABB bounds = village.computeBounds();
                int minX, maxX, minZ, maxZ;
                // Floor and ceil widen to whole blocks before the margin is added. minX 100.4 and
                // maxX 140.2 with margin 8 give 92..149.
                if (isValid(bounds)) {
                    minX = floor(bounds.minX) - hMargin;
                    maxX = ceil(bounds.maxX) + hMargin;
                    minZ = floor(bounds.minZ) - hMargin;
                    maxZ = ceil(bounds.maxZ) + hMargin;
                } else {
                    // Fall back to a square around the center.
                    int r = hMargin + 16;
                    minX = center.getX() - r;
                    maxX = center.getX() + r;
                    minZ = center.getZ() - r;
                    maxZ = center.getZ() + r;
                }

                int[] y = yRange(level, center);

                // Probe at the village center, clamped into the vertical band.
                int cX = center.getX();
                int cZ = center.getZ();
                // Keeps the probe inside the registered box, so verify queries a point the zone
                // actually covers.
                int cY = clamp(center.getY(), y[0], y[1]);

                upsert(level, key, new BlockPos(minX, y[0], minZ), new BlockPos(maxX, y[1], maxZ),
                    new BlockPos(cX, cY, cZ), score, seen);

            } catch (Throwable t) {
                // Caught per village so one bad entry does not stop the rest. If it throws before
                // upsert, its key is absent from seen and its zone is removed.
                CivMillenaire.LOGGER.debug("[civmillenaire] Skipped a village in {}",
                    level.dimension().location(), t);
            }
        }

        // Lone buildings are registered too, but they never count toward the returned village
        // total.
        if (CivMillenaireConfig.INCLUDE_LONE_BUILDINGS.get()) {
            int r = CivMillenaireConfig.LONE_BUILDING_RADIUS.get();
            for (VillageSavedData.LoneBuildingEntry lb : data.getLoneBuildingPositions()) {
                try {
                    BlockPos pos = lb.pos();
                    if (pos == null) continue;
                    // Keyed by exact position, such as "civmillenaire:lone/10_64_-20". Entries at
                    // the same position collapse into one zone.
                    String key = KEY_PREFIX + "lone/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
                    int[] y = yRange(level, pos);
                    int cX = pos.getX();
                    int cZ = pos.getZ();
                    int cY = clamp(pos.getY(), y[0], y[1]);

                    upsert(level, key,
                        new BlockPos(cX - r, y[0], cZ - r),
                        new BlockPos(cX + r, y[1], cZ + r),
                        new BlockPos(cX, cY, cZ),
                        score, seen);
                } catch (Throwable t) {
                    CivMillenaire.LOGGER.debug("[civmillenaire] Skipped a lone building in {}",
                        level.dimension().location(), t);
                }
            }
        }

        return villageCount;
    }

    /** Resolves the configured vertical bounds [minY, maxY] (inclusive) for a given anchor position. */
    private static int[] yRange(ServerLevel level, BlockPos center) {
        int worldMin = level.getMinBuildHeight();
        // getMaxBuildHeight is exclusive, so the top usable block is one below it.
        int worldMaxBlock = level.getMaxBuildHeight() - 1; // inclusive top block
        if (CivMillenaireConfig.FULL_HEIGHT.get()) {
            return new int[] { worldMin, worldMaxBlock };
        }
        int v = CivMillenaireConfig.VERTICAL_RADIUS.get();
        // Clipped to the world. With min build height -64, a center at y=-60 and radius 32 gives
        // -64..-28.
        int minY = Math.max(worldMin, center.getY() - v);
        int maxY = Math.min(worldMaxBlock, center.getY() + v);
        return new int[] { minY, maxY };
    }

    /**
     * Adds/updates a single safezone, but only if its geometry/score changed since
     * the last registration. The signature is cached only if Civilis confirms the
     * self-probe is civilized.
     */
    private static void upsert(ServerLevel level, String key, BlockPos min, BlockPos max,
                               BlockPos probe, double score, Set<String> seen) {
        // Marked seen before any Civilis call. If add or update throws, the key is still not
        // removed by the cleanup loop. Without a cached signature, it is retried next pass.
        seen.add(key);

        // Includes the box, score and dimension. Any change to one of them triggers a
        // re-registration.
        String sig = min.getX() + "," + min.getY() + "," + min.getZ() + ":"
            + max.getX() + "," + max.getY() + "," + max.getZ() + ":"
            + score + ":" + level.dimension().location();

        String prev = registered.get(key);
        if (sig.equals(prev)) return; // unchanged

        if (prev == null) {
            BaseScoreApi.add(level, min, max, score, key);
        } else {
            BaseScoreApi.update(key, level, min, max, score);
        }

        // Self-diagnostic: query the probe and only record success if Civilis sees civilization.
        if (verify(level, probe, score)) {
            registered.put(key, sig);
        } else {
            // Civilis holds the source now, so keep the key with an empty signature, which never
            // matches: the next pass updates it rather than adding it twice, and a vanished village
            // or the master switch still removes it.
            registered.put(key, "");
            CivMillenaire.LOGGER.debug(
                "[civmillenaire] Source {} not confirmed by Civilis yet; will retry.", key);
        }
    }

    /**
     * Asks Civilis for its base score at the probe location and checks it is a
     * meaningful fraction of what we asked. Returns true on probable success.
     */
    private static boolean verify(ServerLevel level, BlockPos probe, double requested) {
        // A zero or negative score is not expected to read as civilized, so it is cached without
        // probing.
        if (requested <= 0.0) return true; // nothing expected to be civilized
        try {
            // Passes at half the requested score or more. A requested 2.0 needs the query to
            // return at least 1.0.
            double q = BaseScoreApi.query(level, probe);
            // Allow some slack for clamping/blending with any other overlapping zones.
            return q >= requested * 0.5;
        } catch (Throwable t) {
            // A failed query counts as unconfirmed, so the signature is not cached and upsert runs
            // again next pass.
            return false;
        }
    }

    /**
     * Relaxes Civilis' zone-transition popup settings so Millénaire villages can
     * trigger the Wilderness/Civilized HUD popup.
     *
     * <p>Lowers {@code zoneReceiptStrongCivilizedRatio} and {@code requiredCountEnter}
     * to the configured targets; values already at or below the targets are left
     * alone. Done every pass.
     */
    private static void applyZoneHudTuning() {
        // Writes Civilis' static config fields directly. Each ends up as the smaller of its
        // current value and the target.
        if (!CivMillenaireConfig.ENHANCE_ZONE_HUD.get()) return;
        try {
            double targetRatio = CivMillenaireConfig.ZONE_HUD_STRONG_RATIO.get();
            if (CivilConfig.zoneReceiptStrongCivilizedRatio > targetRatio) {
                CivilConfig.zoneReceiptStrongCivilizedRatio = targetRatio;
            }
            int targetCount = CivMillenaireConfig.ZONE_HUD_REQUIRED_COUNT.get();
            if (CivilConfig.requiredCountEnter > targetCount) {
                CivilConfig.requiredCountEnter = targetCount;
            }
        } catch (Throwable t) {
            // Fail soft so the rest of the sync still runs.
            CivMillenaire.LOGGER.debug("[civmillenaire] Could not tune Civilis zone HUD settings.", t);
        }
    }

    /** Whether Civilis' base-score registry exists and is ready for writes. */
    private static boolean registryReady() {
        // Any Throwable, including a linkage error from Civilis classes, reports not ready instead
        // of aborting the tick.
        try {
            BaseScoreSourceRegistry reg = CivilServices.getBaseScoreSourceRegistry();
            return reg != null && reg.isInitialized();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Cheap check: does any loaded level have at least one Millénaire village? */
    private static boolean anyVillagesPresent(MinecraftServer server) {
        // Errors in one level are ignored so the remaining levels are still checked.
        for (ServerLevel level : server.getAllLevels()) {
            try {
                VillageSavedData data = VillageSavedData.get(level);
                if (data != null && !data.getVillageManager().getAllVillages().isEmpty()) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Resets the logged count so the next enabled pass logs again. tickCounter and playersInZone
     * are left as they are.
     */
    private static void clearAll() {
        for (String key : registered.keySet()) {
            safeRemove(key);
        }
        registered.clear();
        lastLoggedRegisteredCount = -1;
    }

    /**
     * A failed removal is only logged at debug level. Callers still drop the key from their cache.
     */
    private static void safeRemove(String key) {
        try {
            BaseScoreApi.remove(key);
        } catch (Throwable t) {
            CivMillenaire.LOGGER.debug("[civmillenaire] Failed to remove source {}", key, t);
        }
    }

    // --- geometry helpers ---------------------------------------------------

    private static boolean isValid(AABB bounds) {
        // All six coordinates must be finite. Only X and Z order is checked, since the vertical
        // range comes from yRange.
        if (bounds == null) return false;
        double[] vals = { bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ };
        for (double d : vals) {
            if (Double.isNaN(d) || Double.isInfinite(d)) return false;
        }
        return bounds.maxX >= bounds.minX && bounds.maxZ >= bounds.minZ;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Math.floor before the cast rounds negatives down, so -3.5 gives -4 where a plain cast would
     * give -3.
     */
    private static int floor(double d) {
        return (int) Math.floor(d);
    }

    private static int ceil(double d) {
        return (int) Math.ceil(d);
    }
}

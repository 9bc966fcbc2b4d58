/*
 * Loads the mod once per test class and checks what it does from the outside. Before each test it
 * gets a fresh Civilis registry, resets Civilis' HUD settings and builds a one-level server. Each
 * test puts Millénaire villages, lone buildings or players into that level and ticks the server in
 * whole refresh intervals with pass(). It then reads the zones Civilis holds and the mod's stderr
 * output. Config changes made through set() and the server stop are undone after each test, so no
 * state carries over to the next.
 */
package com.kevin.civmillenaire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import civil.CivilServices;
import civil.civilization.BaseScoreApi;
import civil.civilization.BaseScoreSourceRegistry;
import civil.config.CivilConfig;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.millenaire.village.Village;
import org.millenaire.village.VillageSavedData;

/**
 * The jobs of the mod, run as the host runs it: constructed once, driven by server ticks and
 * stops, fed Millénaire's data, and judged by what Civilis holds and what the mod logs.
 */
class CivMillenaireTest {
    /**
     * Kept so stderr can be put back after each redirect to a buffer.
     */
    private static final PrintStream STDERR = System.err;
    /**
     * Captured once in loadMod, because the mod is constructed only once for the whole class.
     */
    private static String loadLog;

    /**
     * Undo actions collected by set(); they run after the server stops.
     */
    private final List<Runnable> restore = new ArrayList<>();
    /**
     * Holds everything written to stderr during one test; the assertions look for the mod's log
     * lines here.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ServerLevel overworld;
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush, so every line is already in the buffer when it is read.
        System.setErr(new PrintStream(out, true));
        // The stub ModContainer loads the config here, from the file under config/ or from the
        // defaults. Config values throw if read before this, so pass() only works after loadMod.
        new CivMillenaire(BusBuilder.builder().build(), new ModContainer(CivMillenaire.MODID));
        System.setErr(STDERR);
        loadLog = out.toString();
    }

    @BeforeEach
    void freshWorld() {
        // newWorld replaces the registry with an empty, uninitialized one, and BaseScoreApi throws
        // until initialize() is called.
        CivilServices.newWorld();
        CivilServices.getBaseScoreSourceRegistry().initialize();
        // These are static, and the mod lowers them (to 0.5 and 3, as asserted below). Without
        // this reset, one test's values would reach the next.
        CivilConfig.zoneReceiptStrongCivilizedRatio = 0.9;
        CivilConfig.requiredCountEnter = 10;
        // The max build height of 320 is exclusive, so a full-height zone ends at 319.
        overworld = new ServerLevel(new ResourceLocation("minecraft", "overworld"), -64, 320);
        server = new MinecraftServer(overworld);
        // Redirected only after setup, so the log holds just the test's own output.
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void stopServer() {
        // Posts ServerStoppingEvent to the mod before the config values are restored.
        server.stopServer();
        restore.forEach(Runnable::run);
        System.setErr(STDERR);
    }

    @Test
    void loadRegistersTheConfigAndSubscribesTheBridge() {
        assertTrue(loadLog.contains("[civmillenaire] Loaded"), loadLog);
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        assertNotNull(zone(village));
    }

    @Test
    void configChangedBetweenPassesIsUsedAtTheNextPass() {
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        set(CivMillenaireConfig.VILLAGE_SCORE, 1.0);
        pass();
        // The score is read at each pass rather than kept from the first one.
        assertEquals(1.0, zone(village).score());
    }

    @Test
    void villagesAreRegisteredOnceEveryInterval() {
        // The two buildings span x 100.4 to 140.2, y 64 to 72 and z 90 to 110. The asserted zone
        // widens x and z to whole blocks plus 8 (100 − 8 = 92, 141 + 8 = 149) and spans y 64 ± 32.
        Village village = village(new BlockPos(120, 64, 100), new AABB(100.4, 64, 90, 121, 70, 104),
            new AABB(118, 64, 95, 140.2, 72, 110));
        // Runs one tick fewer than an interval, so nothing may be registered yet.
        for (int i = 1; i < CivMillenaireConfig.REFRESH_INTERVAL_TICKS.get(); i++) server.tickServer();
        assertTrue(sources().isEmpty());

        server.tickServer();
        BaseScoreSourceRegistry.Source zone = zone(village);
        assertEquals(new BlockPos(92, 32, 82), zone.min());
        assertEquals(new BlockPos(149, 96, 118), zone.max());
        assertEquals(2.0, zone.score());
        assertTrue(log.toString().contains("Synced 1 civilized zone(s)"));
    }

    @Test
    void loneBuildingsAreRegisteredAndGoWhenTurnedOff() {
        VillageSavedData.get(overworld).getLoneBuildingPositions()
            .add(new VillageSavedData.LoneBuildingEntry(new BlockPos(10, 64, -20)));
        pass();
        // A lone building's key is its x, y and z joined by underscores. Its asserted zone is the
        // position ± 12 on x and z, and ± 32 on y.
        BaseScoreSourceRegistry.Source zone = sources().get("civmillenaire:lone/10_64_-20");
        assertEquals(new BlockPos(-2, 32, -32), zone.min());
        assertEquals(new BlockPos(22, 96, -8), zone.max());

        set(CivMillenaireConfig.INCLUDE_LONE_BUILDINGS, false);
        pass();
        assertTrue(sources().isEmpty());
    }

    @Test
    void zonesFollowGrowingAndVanishingVillages() {
        Village village = village(new BlockPos(120, 64, 100), new AABB(100, 64, 90, 140, 70, 110));
        pass();
        village.addBuilding(new AABB(140, 64, 90, 160.5, 70, 110));
        pass();
        // The new building reaches x 160.5, which rounds up to 161; 161 + 8 = 169.
        assertEquals(169, zone(village).max().getX());

        villages().remove(village);
        pass();
        assertTrue(sources().isEmpty());
    }

    @Test
    void masterSwitchRemovesAndRestoresEveryZone() {
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        set(CivMillenaireConfig.ENABLED, false);
        // A single tick after the switch is enough for every zone to go.
        server.tickServer();
        assertTrue(sources().isEmpty());

        // Set directly because set() already recorded the original value for restoring.
        CivMillenaireConfig.ENABLED.set(true);
        pass();
        assertNotNull(zone(village));
    }

    @Test
    void nothingIsRegisteredUntilCivilisIsReady() {
        // Makes the registry uninitialized again for this test only.
        CivilServices.newWorld();
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        pass();
        assertTrue(sources().isEmpty());
        // Counts occurrences as the number of split pieces minus one. Two passes must give the
        // warning exactly once.
        assertEquals(1, log.toString().split("registry not initialized yet").length - 1, log.toString());

        CivilServices.getBaseScoreSourceRegistry().initialize();
        pass();
        assertNotNull(zone(village));
    }

    @Test
    void zoneHudSettingsAreOnlyLowered() {
        village(new BlockPos(120, 64, 100));
        pass();
        assertEquals(0.5, CivilConfig.zoneReceiptStrongCivilizedRatio);
        assertEquals(3, CivilConfig.requiredCountEnter);

        // The mod must not raise a value that is already below its own.
        CivilConfig.requiredCountEnter = 2;
        pass();
        assertEquals(2, CivilConfig.requiredCountEnter);

        set(CivMillenaireConfig.ENHANCE_ZONE_HUD, false);
        CivilConfig.zoneReceiptStrongCivilizedRatio = 0.9;
        pass();
        assertEquals(0.9, CivilConfig.zoneReceiptStrongCivilizedRatio);
    }

    @Test
    void playersEnteringAndLeavingAreLogged() {
        Village village = village(new BlockPos(-300, 70, 40));
        overworld.players().add(new ServerPlayer(new GameProfile(UUID.randomUUID(), "Alex"), new BlockPos(-300, 70, 40)));
        pass();
        assertTrue(log.toString().contains("Alex entered a civilized area"));

        villages().remove(village);
        pass();
        assertTrue(log.toString().contains("Alex left civilized areas"));
    }

    @Test
    void aStoppedServerLeavesNothingCachedForTheNextWorld() {
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        server.stopServer();
        CivilServices.newWorld();
        CivilServices.getBaseScoreSourceRegistry().initialize();
        pass();
        assertNotNull(zone(village));
    }

    @Test
    void zoneGeometryFollowsTheRules() {
        Village noBuildings = village(new BlockPos(-300, 70, 40));
        Village deep = village(new BlockPos(0, -60, 0), new AABB(-5, -60, -5, 5, -55, 5));
        // A village with a null center and no buildings gets no zone, so only two sources remain.
        villages().add(new Village(UUID.randomUUID(), null));
        pass();
        assertEquals(2, sources().size());
        // With no buildings, the zone is the center ± 24 on x and z, and ± 32 on y.
        assertEquals(new BlockPos(-324, 38, 16), zone(noBuildings).min());
        assertEquals(new BlockPos(-276, 102, 64), zone(noBuildings).max());
        // −60 − 32 = −92 is clamped to the level's minimum of −64. The top is −60 + 32 = −28.
        assertEquals(-64, zone(deep).min().getY());
        assertEquals(-28, zone(deep).max().getY());

        set(CivMillenaireConfig.FULL_HEIGHT, true);
        pass();
        assertEquals(-64, zone(noBuildings).min().getY());
        assertEquals(319, zone(noBuildings).max().getY());
    }

    @Test
    void aZoneCivilisDoesNotConfirmIsSentAgainAndStillRemoved() {
        // This foreign zone, with score −2, covers the village center at (120, 64, 100). The mod
        // must leave it in place, as the last assertion shows.
        BaseScoreApi.add(overworld, new BlockPos(110, 0, 90), new BlockPos(130, 100, 110), -2.0, "other:ruin");
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        pass();
        // One "not confirmed" line is expected per pass.
        assertEquals(2, log.toString().split("not confirmed by Civilis yet").length - 1, log.toString());

        villages().remove(village);
        pass();
        assertEquals(List.of("other:ruin"), List.copyOf(sources().keySet()));
    }

    @Test
    void aFailingVillageDoesNotStopTheOthers() {
        // This village throws when its bounds are read. The other village must still be registered
        // and this one must get no key.
        villages().add(new Village(UUID.randomUUID(), new BlockPos(0, 64, 0)) {
            @Override
            public AABB computeBounds() {
                throw new IllegalStateException("corrupt save");
            }
        });
        Village village = village(new BlockPos(120, 64, 100));
        pass();
        // The failing village leaves no entry behind.
        assertEquals(List.of(key(village)), List.copyOf(sources().keySet()));
    }

    /** One refresh interval of server ticks. */
    private void pass() {
        // pass() is exactly one interval of ticks. The earlier test shows that the sync comes on
        // the last of them.
        for (int i = 0; i < CivMillenaireConfig.REFRESH_INTERVAL_TICKS.get(); i++) server.tickServer();
    }

    /** Sets a config value until the test ends. */
    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        // Saves the old value first, so stopServer can put it back. Otherwise the change would
        // last for the whole class, since the config is loaded only once.
        T was = value.get();
        restore.add(() -> value.set(was));
        value.set(to);
    }

    private Village village(BlockPos center, AABB... buildings) {
        Village village = new Village(UUID.randomUUID(), center);
        for (AABB building : buildings) village.addBuilding(building);
        villages().add(village);
        return village;
    }

    private List<Village> villages() {
        // The overworld's live list; tests add and remove villages here directly.
        return VillageSavedData.get(overworld).getVillageManager().getAllVillages();
    }

    private static String key(Village village) {
        return "civmillenaire:village/" + village.getId().uuid();
    }

    private static Map<String, BaseScoreSourceRegistry.Source> sources() {
        // Read again each time, because newWorld swaps the registry object.
        return CivilServices.getBaseScoreSourceRegistry().sources();
    }

    private static BaseScoreSourceRegistry.Source zone(Village village) {
        return sources().get(key(village));
    }
}

package example;

import civil.CivilServices;
import civil.civilization.BaseScoreSourceRegistry;
import civil.config.CivilConfig;

import com.kevin.civmillenaire.CivMillenaire;
import com.kevin.civmillenaire.CivMillenaireConfig;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import org.millenaire.village.Village;
import org.millenaire.village.VillageSavedData;

/**
 * The example: plays the host's part for the mod. It builds a small world with Millénaire
 * villages, loads the mod as NeoForge would, ticks the server and prints what Civilis then holds.
 */
public final class ExampleServer {
    private ExampleServer() {}

    public static void main(String[] args) {
        // Before any logger exists, so the mod's "entered"/"left" debug lines show.
        System.setProperty("org.slf4j.simpleLogger.log.com.kevin.civmillenaire", "debug");

        ServerLevel overworld = new ServerLevel(new ResourceLocation("minecraft", "overworld"), -64, 320);
        ServerLevel nether = new ServerLevel(new ResourceLocation("minecraft", "the_nether"), 0, 256);
        MinecraftServer server = new MinecraftServer(overworld, nether);
        CivilServices.getBaseScoreSourceRegistry().initialize();

        VillageSavedData overworldData = VillageSavedData.get(overworld);
        Village town = new Village(new UUID(0, 1), new BlockPos(120, 64, 100));
        town.addBuilding(new AABB(100.4, 64, 90, 121, 70, 104));
        town.addBuilding(new AABB(118, 64, 95, 140.2, 72, 110));
        Village camp = new Village(new UUID(0, 2), new BlockPos(-300, 70, 40));
        overworldData.getVillageManager().getAllVillages().add(town);
        overworldData.getVillageManager().getAllVillages().add(camp);
        overworldData.getLoneBuildingPositions().add(new VillageSavedData.LoneBuildingEntry(new BlockPos(10, 64, -20)));
        Village fort = new Village(new UUID(0, 3), new BlockPos(30, 100, 30));
        fort.addBuilding(new AABB(20, 100, 20, 40, 108, 40));
        VillageSavedData.get(nether).getVillageManager().getAllVillages().add(fort);
        overworld.players().add(new ServerPlayer(new GameProfile(new UUID(1, 1), "Alex"), new BlockPos(-300, 70, 40)));

        new CivMillenaire(BusBuilder.builder().build(), new ModContainer(CivMillenaire.MODID));

        tickOneInterval(server);
        printZones();
        System.out.println("Civilis zoneReceiptStrongCivilizedRatio = " + CivilConfig.zoneReceiptStrongCivilizedRatio
            + ", requiredCountEnter = " + CivilConfig.requiredCountEnter);

        System.out.println("The village at -300,70,40 is abandoned.");
        overworldData.getVillageManager().getAllVillages().remove(camp);
        tickOneInterval(server);
        printZones();
        server.stopServer();
    }

    private static void tickOneInterval(MinecraftServer server) {
        for (int i = 0; i < CivMillenaireConfig.REFRESH_INTERVAL_TICKS.get(); i++) {
            server.tickServer();
        }
    }

    private static void printZones() {
        System.out.println("Civilis zones:");
        for (BaseScoreSourceRegistry.Source zone : CivilServices.getBaseScoreSourceRegistry().sources().values()) {
            System.out.println("  " + zone.id() + " in " + zone.level().dimension().location()
                + " from " + zone.min() + " to " + zone.max() + ", score " + zone.score());
        }
    }
}

package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for Minecraft's MinecraftServer (the host's): its levels, and the tick and stop events
 * that NeoForge posts for it.
 */
public class MinecraftServer {
    private final List<ServerLevel> levels;

    public MinecraftServer(ServerLevel... levels) {
        this.levels = List.of(levels);
    }

    public Iterable<ServerLevel> getAllLevels() { return levels; }

    /** One server tick; mods see its end. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}

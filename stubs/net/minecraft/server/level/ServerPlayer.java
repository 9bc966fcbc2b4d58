package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's ServerPlayer (the host's): a player standing at one block. */
public class ServerPlayer {
    private final GameProfile profile;
    private final BlockPos position;

    public ServerPlayer(GameProfile profile, BlockPos position) {
        this.profile = profile;
        this.position = position;
    }

    public BlockPos blockPosition() { return position; }

    public UUID getUUID() { return profile.getId(); }

    public GameProfile getGameProfile() { return profile; }
}

/*
 * Mod entry point: the constructor registers the common config spec, then registers the bridge
 * class on the game event bus so its static server-tick and server-stopping handlers run, and logs
 * one load message.
 */
package com.kevin.civmillenaire;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * CivMillenaire entry point.
 */
@Mod(CivMillenaire.MODID)
public final class CivMillenaire {
    /**
     * Also used as the prefix of every source key the bridge registers with Civilis.
     */
    public static final String MODID = "civmillenaire";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CivMillenaire(IEventBus modEventBus, ModContainer modContainer) {
        // Register our single config file.
        modContainer.registerConfig(ModConfig.Type.COMMON, CivMillenaireConfig.SPEC);

        // Subscribe the bridge to game (and server lifecycle) events.
        NeoForge.EVENT_BUS.register(VillageCivilizationBridge.class);

        LOGGER.info("[civmillenaire] Loaded: Millénaire villages will be registered "
                + "as Civilis civilized areas.");
    }
}

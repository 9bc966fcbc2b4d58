package net.neoforged.fml.config;

/** Stand-in for NeoForge's ModConfig (the host's): only the kind of config file. */
public final class ModConfig {
    private ModConfig() {}

    public enum Type {
        COMMON
    }
}

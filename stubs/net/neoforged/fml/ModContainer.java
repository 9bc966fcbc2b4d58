package net.neoforged.fml;

import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Stand-in for NeoForge's ModContainer (the host's): the loaded mod, which registers its config.
 */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /**
     * Loads the spec from config/&lt;modid&gt;-&lt;type&gt;.toml in the working directory, or with
     * its defaults when there is no such file. Nothing is written.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        Map<String, Object> values = Map.of();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                values = new TomlParser().parse(reader).valueMap();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        spec.acceptConfig(values);
    }
}

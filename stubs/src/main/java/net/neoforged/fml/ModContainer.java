// Stand-in for NeoForge/FML: net.neoforged.fml.ModContainer, a plain replacement written from the mod's calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A loaded mod: its id and the configs it registered (loaded by the host afterwards). */
public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }

    /** The file is config/&lt;modid&gt;-&lt;type&gt;.toml, as the game names it. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        for (ModConfig c : configs) {
            if (c.getFileName().equals(fileName)) throw new IllegalStateException("Config file " + fileName + " already registered");
        }
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }
}

/*
 * Wraps client-only actions, opening the config screen and spawning heat flare effects, as static
 * methods and as Runnable factories that delay the work until the runnable is run.
 */
package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.HeatFlareClientFx;
import com.example.sbw_ew_addon.HeatFlareEntity;
import com.example.sbw_ew_addon.ModConfigs;

import net.minecraft.client.Minecraft;

/**
 * Client-side entry points, handed out as runnables so callers need not reference client classes directly.
 */
public final class ClientHooks {
    private ClientHooks() {}

    public static void openConfigPanel() {
        Minecraft.getInstance().setScreen(new EwConfigScreen(Minecraft.getInstance().screen));
    }

    public static void spawnHeatFlareFx(HeatFlareEntity entity) {
        // A density at or below 0.01 counts as particles off, so no effect is spawned.
        if (ModConfigs.CLIENT.particleDensity.get() <= 0.01) return;
        HeatFlareClientFx.spawn(entity);
    }

    public static Runnable openConfigPanelRunnable() {
        return ClientHooks::openConfigPanel;
    }

    public static Runnable heatFlareFx(HeatFlareEntity entity) {
        return () -> spawnHeatFlareFx(entity);
    }
}

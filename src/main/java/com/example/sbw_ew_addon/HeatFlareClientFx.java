package com.example.sbw_ew_addon;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Зарезервировано под клиентские искры/дым (heat_flare). */
@OnlyIn(Dist.CLIENT)
public final class HeatFlareClientFx {
    private HeatFlareClientFx() {}

    /**
     * Called on every client tick for each flare, from HeatFlareEntity.tick through
     * ClientHooks.spawnHeatFlareFx.
     */
    public static void spawn(HeatFlareEntity entity) {}
}

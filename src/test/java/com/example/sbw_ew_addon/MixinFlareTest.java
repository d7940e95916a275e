/*
 * Mixin application is checked two ways. The first test sets an Igla missile on a drone with a
 * heat flare ten blocks aside, and after four ticks the missile's target must be the flare and the
 * missile marked distracted. That proves the mixed-in retargeting runs. The second forces every
 * target class to load. It then compares the mixin names listed in the config with those the agent
 * applied, and expects no failures.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.GameHost;
import host.MixinAgent;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The mod's mixins apply in the host as classes load, and the jobs that run through them run. */
class MixinFlareTest {
    /**
     * spawn returns the entity with its exact type, so callers can spawn and keep a typed
     * reference in one step.
     */
    private static <T extends Entity> T spawn(GameHost host, T entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        host.overworld.addFreshEntity(entity);
        return entity;
    }

    @Test
    void missileFlyingAtADroneTurnsToAHeatFlareNearby() {
        GameHost host = GameHost.start();
        host.join("Gunner");
        IglaMissileEntity missile = spawn(host, new IglaMissileEntity(ModEntities.IGLA_MISSILE.get(), host.overworld), 0, 100, 0);
        DroneEntity drone = spawn(host, new DroneEntity(ModEntities.DRONE.get(), host.overworld), 0, 100, 60);
        missile.setTargetUUID(drone.getUUID().toString());
        HeatFlareEntity flare = spawn(host, new HeatFlareEntity(SbwEwAddon.HEAT_FLARE.get(), host.overworld), 10, 100, 0);

        host.tick(4);

        assertEquals(flare.getUUID().toString(), missile.getTargetUUID());
        assertTrue(missile.distracted);
    }

    @Test
    void everyMixinOfTheConfigAppliesToItsTarget() throws Exception {
        GameHost.start();
        // Mixins apply as classes load, so every target is loaded first. Otherwise an unloaded
        // target would show up as an unapplied mixin.
        MixinAgent.loadAllTargets();
        JsonObject config;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/sbw_ew_addon.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        Set<String> listed = new TreeSet<>();
        // Names from both the common and client lists are joined to the config's package. Both
        // sides go into sorted sets, so the comparison ignores order.
        for (String side : new String[] {"mixins", "client"}) {
            config.getAsJsonArray(side).forEach(m -> listed.add(config.get("package").getAsString() + "." + m.getAsString()));
        }
        assertEquals(listed, new TreeSet<>(MixinAgent.applied().keySet()));
        assertEquals(0, MixinAgent.failures().size(), String.join("\n", MixinAgent.failures()));
    }
}

// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.EntityFindUtil, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import java.util.UUID;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Finds entities of a level by UUID string; anything that is not a UUID (such as "none") finds nothing. */
public final class EntityFindUtil {
    private EntityFindUtil() {
    }

    private static UUID parse(String uuid) {
        if (uuid == null) {
            return null;
        }
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Entity findEntity(Level level, String uuidString) {
        UUID uuid = parse(uuidString);
        if (uuid == null || level == null) {
            return null;
        }
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getEntity(uuid);
        }
        if (level instanceof ClientLevel clientLevel) {
            for (Entity entity : clientLevel.entitiesForRendering()) {
                if (uuid.equals(entity.getUUID())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static DroneEntity findDrone(Level level, String uuidString) {
        return findEntity(level, uuidString) instanceof DroneEntity drone ? drone : null;
    }

    public static Player findPlayer(Level level, String uuidString) {
        UUID uuid = parse(uuidString);
        return uuid == null || level == null ? null : level.getPlayerByUUID(uuid);
    }
}

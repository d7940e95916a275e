/*
 * These tests cover the shield entity that exists while the EW Igla is held. The first test holds
 * the launcher and checks that the shield spawns, belongs to the holder, cancels a frontal hit,
 * lets an explosion through, ignores hits from behind, and goes away when the slot changes. The
 * second calls canAbsorb and isHighPenetration directly to fix their limits. hit clears the hurt
 * cooldown so each call is judged on its own merits.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The EW Igla's gun shield: a plate before the holder that cancels the hits crossing it. */
class MissileShieldTest {
    static List<IglaGunShieldEntity> shields(GameHost host) {
        return host.overworld.getEntitiesOfClass(IglaGunShieldEntity.class, new AABB(-20, 0, -20, 20, 200, 20), e -> true);
    }

    static boolean hit(ServerPlayer p, DamageSource source, float amount) {
        // Without this reset, a second hurt call within the invulnerability window would be
        // refused whatever the shield does. The health checks depend on that not happening.
        p.invulnerableTime = 0;
        return p.hurt(source, amount);
    }

    @Test
    void holdingTheEwIglaShieldsFrontalHits() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Holder", 0, false);
        ServerPlayer zed = host.join("Zed", 0, false);
        // Zed stands three blocks along +Z, in front of the holder.
        p.setYRot(0); // facing +Z
        p.setXRot(0);
        zed.teleportTo(0.5, 64, 3.5);
        host.hold(p, new ItemStack(SbwEwAddon.EW_IGLA.get()), 0);
        host.tick();
        assertEquals(1, shields(host).size());
        assertEquals(p.getUUID(), shields(host).get(0).getOwnerId());

        // The cancelled hit leaves health at the full 20 and plays the shield_block sound. The
        // explosion that follows passes the plate, and health drops from 20 to 15.
        assertFalse(hit(p, new DamageSource(DamageSources.GENERIC, zed), 5), "cancelled");
        assertEquals(20, p.getHealth());
        assertTrue(host.overworld.playedSounds().stream().anyMatch(s -> s.sound().getLocation().getPath().equals("shield_block")));
        assertTrue(hit(p, p.damageSources().explosion(zed, zed), 5), "explosions get through");
        assertEquals(15, p.getHealth());
        // With Zed moved behind, the line of the hit no longer crosses the plate, so the hit
        // lands.
        zed.teleportTo(0.5, 64, -3.5);
        assertTrue(hit(p, new DamageSource(DamageSources.GENERIC, zed), 5), "from behind the plate is not crossed");

        host.select(p, 1);
        host.tick();
        assertTrue(shields(host).isEmpty(), "letting go of the Igla removes it");
    }

    @Test
    void shieldDamageFilter() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Holder");
        DamageSource melee = new DamageSource(DamageSources.GENERIC, p);
        // Generic damage is absorbed up to 17.5 inclusive, and fire up to 4. Explosions, the
        // listed untagged types and armour-bypassing damage are refused even at small amounts.
        assertTrue(IglaGunShieldEntity.canAbsorb(melee, 17.5F));
        assertFalse(IglaGunShieldEntity.canAbsorb(melee, 17.6F));
        assertFalse(IglaGunShieldEntity.canAbsorb(p.damageSources().explosion(null, null), 2));
        DamageSource fire = new DamageSource(new DamageType("inFire", 0.1F, Set.of(DamageTypeTags.IS_FIRE)));
        assertTrue(IglaGunShieldEntity.canAbsorb(fire, 4));
        assertFalse(IglaGunShieldEntity.canAbsorb(fire, 4.5F));
        for (String id : new String[] {"fall", "magic", "wither", "drown", "starve", "outOfWorld"})
            assertFalse(IglaGunShieldEntity.canAbsorb(new DamageSource(new DamageType(id, 0)), 1), id);
        assertFalse(IglaGunShieldEntity.canAbsorb(new DamageSource(new DamageType("bypassesArmor", 0, Set.of(DamageTypeTags.BYPASSES_ARMOR)), p), 1));

        // High penetration is judged from the attacker's held weapon. The same source only counts
        // once its player holds a Javelin.
        assertFalse(IglaGunShieldEntity.isHighPenetration(melee, 5));
        host.hold(p, new ItemStack(ModItems.JAVELIN.get()), 0);
        assertTrue(IglaGunShieldEntity.isHighPenetration(melee, 5), "held by someone with a high-power weapon");
    }
}

package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import host.GameHost;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The EW launchers: destructive rockets, manoeuvring AA missiles, ammo switching, HUD and tooltips. */
class MissileLauncherTest {
    static List<MissileProjectile> missiles(GameHost host) {
        return host.overworld.getEntitiesOfClass(MissileProjectile.class, new net.minecraft.world.phys.AABB(-300, 0, -300, 300, 300, 300), e -> true);
    }

    static long sent(String payload) {
        return NetworkRegistry.log().stream().filter(l -> l.contains(payload)).count();
    }

    @Test
    void destructiveRocketLocksABlockAndCarvesACrater() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Gunner");
        for (int y = 64; y < 70; y++) host.overworld.setBlock(new BlockPos(0, y, 30), Blocks.STONE.defaultBlockState(), 3);
        DroneEntity tank = new DroneEntity(ModEntities.DRONE.get(), host.overworld);
        tank.setPos(6.5, 64, 30.5);
        host.overworld.addFreshEntity(tank);
        ItemStack igla = host.hold(p, new ItemStack(SbwEwAddon.EW_IGLA.get()), 0);
        GunData data = GunData.from(igla);
        data.selectedAmmoType.set(2);
        data.ammo.set(1);
        p.setYRot(0);
        p.setXRot(0);
        host.tick();
        System.out.println("use " + host.useItem(p) + " " + p.isUsingItem() + " " + host.mc.player.isUsingItem() + " " + host.mc.player.getMainHandItem() + " screen " + host.screen());
        host.tick(5);
        host.holdKey(host.mc.options.keyAttack, true);
        for (int i = 0; i < 25; i++) { System.out.println(i + " zoom " + com.atsuishio.superbwarfare.event.ClientEventHandler.zoom + " " + host.mc.player.isUsingItem() + " " + missiles(host) + " " + DestructiveBlockSeek.progress); host.tick(); }
        System.out.println(DestructiveBlockSeek.locked + " " + DestructiveBlockSeek.focusBlock + " " + host.hudText());
        host.holdKey(host.mc.options.keyAttack, false);
        host.tick();
        List<MissileProjectile> m = missiles(host);
        System.out.println(m + " " + (m.isEmpty() ? "" : m.get(0).getPersistentData() + " " + m.get(0).targetPos));
        System.out.println(NetworkRegistry.log().stream().filter(l -> !l.contains("fpv")).toList());
        for (int i = 0; i < 40 && !missiles(host).isEmpty(); i++) { MissileProjectile mm = missiles(host).get(0); var c = host.clientCopy(mm); System.out.println(mm.position() + " " + mm.getDeltaMovement() + " client " + (c == null ? null : c.position() + " " + c.getDeltaMovement())); host.tick(); }
        for (int y = 60; y < 70; y++) System.out.print(host.blockState(new BlockPos(0, y, 30)).getBlock() + " ");
        System.out.println("tank " + tank.getHealth() + " " + tank.isAlive());
    }
}

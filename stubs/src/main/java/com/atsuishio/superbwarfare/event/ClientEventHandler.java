// Stand-in for the war mod: com.atsuishio.superbwarfare.event.ClientEventHandler, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.network.message.send.ShootMessage;
import com.atsuishio.superbwarfare.tools.MinecraftUtil;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The client's gun state: zoom, fire key, spread, and the seeking / lock-on progress of guided
 * launchers. Each client tick, using (aiming) a gun zooms in (zoomTime rises by 0.2 a tick to 1,
 * and falls the same way), and holding attack with a gun in the main hand holds the fire key.
 */
@EventBusSubscriber(modid = "superbwarfare", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ClientEventHandler {
    public static CameraType lastCameraType;
    public static double zoomTime;
    public static boolean zoom;
    public static boolean holdingFireKey;
    public static double gunSpread;
    public static int guideType;
    public static int seekingTime;
    public static boolean lockOn;
    public static Entity nearestEntity;
    public static Entity seekingEntity;
    public static Entity lockingEntity;
    public static Vec3 seekingPos;
    public static Vec3 lockingPos;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean gun = mc.player != null && mc.player.getMainHandItem().getItem() instanceof GunItem;
        zoom = mc.player != null && mc.player.isUsingItem() && mc.player.getUseItem().getItem() instanceof GunItem;
        zoomTime = Math.max(0.0, Math.min(1.0, zoomTime + (zoom ? 0.2 : -0.2)));
        holdingFireKey = gun && mc.options.keyAttack.isDown();
        if (gun && !zoom && holdingFireKey && !fireKeyWasHeld) {
            MinecraftUtil.sendPacketToServer(new ShootMessage(gunSpread, false, null, null));
        }
        if (gun) {
            HANDLER.handleGunSeek(mc.player, mc.player.getMainHandItem());
        }
        fireKeyWasHeld = holdingFireKey;
    }

    private static final ClientEventHandler HANDLER = new ClientEventHandler();
    private static boolean fireKeyWasHeld;

    /**
     * The gun's seek. Zoomed with fire held, the
     * entity nearest the sight line (within SEEK_ANGLE and SEEK_RANGE) is sought, and locks after
     * SEEK_TIME ticks on it; letting go of fire shoots at the lock (or with none).
     */
    public void handleGunSeek(Player player, ItemStack stack) {
        GunData data = GunData.from(stack);
        if (!zoom) {
            seekFailure(player);
            return;
        }
        if (!holdingFireKey) {
            if (fireKeyWasHeld) {
                MinecraftUtil.sendPacketToServer(new ShootMessage(gunSpread, true,
                        lockOn && lockingEntity != null ? lockingEntity.getUUID() : null,
                        lockOn && lockingPos != null ? lockingPos.toVector3f() : null));
            }
            seekFailure(player);
            return;
        }
        guideType = 0;
        Entity nearest = new SeekTool.Builder(player).withinRangeSeekWeapon(data.get(GunProp.SEEK_RANGE), 0.0, true, true)
                .withinAngle(data.get(GunProp.SEEK_ANGLE)).baseFilter().buildSeekWeapon(true).stream().findFirst().orElse(null);
        nearestEntity = nearest;
        if (nearest == null || nearest != seekingEntity) {
            seekingEntity = nearest;
            seekingTime = 0;
            lockOn = false;
            lockingEntity = null;
            return;
        }
        seekingTime++;
        if (seekingTime == 1) {
            playLockingSound(data, player);
        }
        if (seekingTime >= data.get(GunProp.SEEK_TIME)) {
            lockOn = true;
            lockingEntity = nearest;
            playLockedSound(data, player);
        }
    }

    /** Drops any seek in progress. */
    public void seekFailure(Player player) {
        seekingTime = 0;
        lockOn = false;
        lockingPos = null;
        lockingEntity = null;
        seekingEntity = null;
    }

    public void playLockingSound(GunData data, Player player) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.LOCKING_WARNING.get(), 1.0F, 1.0F));
    }

    public void playLockedSound(GunData data, Player player) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.LOCKED_WARNING.get(), 1.0F, 1.0F));
    }
}

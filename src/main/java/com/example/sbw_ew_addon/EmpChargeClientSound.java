/*
 * Plays a non-looping charge hum on the client that follows one player and ends itself once that
 * player stops using an EmpGunItem. start stops any previous hum before it creates and plays a new
 * ChargeHum. The static active field holds the current instance, and both stop and the instance's
 * own tick clear it. stop also tells the sound manager to stop every EMP_CHARGE sound in the
 * PLAYERS source, so stray instances end too.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 客戶端播放充能音效（{@code AbstractTickableSoundInstance}），
 * 跟隨玩家位置，停止使用 EMP gun 時自動結束。
 */
@OnlyIn(Dist.CLIENT)
public final class EmpChargeClientSound {
    /**
     * The hum started by start; it is null when nothing is playing or after the hum has ended
     * itself.
     */
    private static ChargeHum active;

    private EmpChargeClientSound() {
    }

    public static void start(Player player) {
        // Stopping first means repeated starts never stack overlapping hums.
        stop();
        if (player == null) {
            return;
        }
        active = new ChargeHum(player);
        Minecraft.getInstance().getSoundManager().play(active);
    }

    public static void stop() {
        if (active != null) {
            active.forceStop();
            active = null;
        }
        Minecraft.getInstance().getSoundManager().stop(
                ModSounds.EMP_CHARGE.get().getLocation(), SoundSource.PLAYERS);
    }

    private static final class ChargeHum extends AbstractTickableSoundInstance {
        private final Player player;
        private boolean dead;

        ChargeHum(Player player) {
            super(ModSounds.EMP_CHARGE.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = false;
            this.delay = 0;
            this.volume = 3.325F;
            this.pitch = 1.0F;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }

        void forceStop() {
            this.dead = true;
            this.stop();
        }

        @Override
        public void tick() {
            // Ends the hum when the player dies, stops using an item, or is using something that
            // is not an EmpGunItem. The dead flag also catches a stop already forced from outside.
            if (dead || player == null || !player.isAlive()
                    || !player.isUsingItem()
                    || !(player.getUseItem().getItem() instanceof EmpGunItem)) {
                forceStop();
                // Clears the static field only while it still points at this hum, so a newer hum
                // from a later start is left untouched.
                if (active == this) {
                    active = null;
                }
                return;
            }
            // 跟著玩家移動
            this.x = player.getX();
            // Position is copied on every tick because the x, y, z set in the constructor are only
            // the starting point.
            this.y = player.getY();
            this.z = player.getZ();
        }
    }
}

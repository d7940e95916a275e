/*
 * Draws the client HUD on every RenderGuiEvent.Post: the EMP gun overlay, the radio panel and the
 * voice warning banner first, then, only when no screen is open, either the interceptor hacking
 * view or the drone monitor feed. The monitor path reads its state from NBT tags on the held
 * monitor stack, and when a fresh FpvThreatHudPacket exists it takes the missile, AA and intercept
 * fields from the packet instead of the tags. A fixed priority chain picks at most one top banner
 * per frame, and drawHudBanner gives every banner the same layout. Static noise, scan bands,
 * glitches and the TV-shutdown collapse are shared helpers used by the monitor, damage and
 * interceptor views. Static fields hold game-time stamps and last-tick radio flags, so sounds play
 * on state changes or at fixed tick intervals rather than on every rendered frame.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.example.sbw_ew_addon.client.SignalBarSmoother;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Registered on the game event bus for the client distribution only, so these handlers never load
 * on a dedicated server.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class ClientOverlayHandler {
    /**
     * Sampled at random UV offsets by renderStaticNoise and renderTvShutdown; both blits treat the
     * texture as 256 by 256.
     */
    private static final ResourceLocation STATIC_NOISE = ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/overlay/static_noise.png");
    /**
     * Game time of the last warning beep. Starting at -100 means that at game time 0 the gap is
     * already 100 ticks, which is more than either alarm interval, so the first alarm plays at
     * once.
     */
    private static long lastMissileAlarmGameTime = -100L;
    /**
     * Game time of the last fiber tension sound, throttled to one every 16 ticks; it uses the same
     * -100 start as the missile alarm.
     */
    private static long lastFiberTensionGameTime = -100L;
    /**
     * Radio TX, RX and dropout flags from the previous cue check; comparing them with the current
     * values lets the cue sounds fire only on a change.
     */
    private static boolean radioTxLastFrame;
    private static boolean radioRxLastFrame;
    private static boolean radioDropoutLastFrame;
    /**
     * Game tick of the last radio cue check, so the cue logic runs at most once per tick even when
     * several frames render within that tick.
     */
    private static long lastRadioCueGameTime = -100L;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Nothing is drawn when there is no local player.
        if (player == null) return;

        int width = event.getGuiGraphics().guiWidth();
        int height = event.getGuiGraphics().guiHeight();

        // Drawn before the open-screen check, so the EMP gun overlay still shows behind
        // inventories and menus.
        EmpGunHudOverlay.render(event.getGuiGraphics(), player, width, height);

        // Only the radio panel depends on the client config; the voice warning banner is drawn
        // whenever its own conditions hold.
        if (ModConfigs.CLIENT.radioHud.get()) renderRadioVoiceHud(event.getGuiGraphics(), player, width, height);
        renderVoiceWarnBanner(event.getGuiGraphics(), player, width, height);

        // Everything below is the in-world camera feed, and any open GUI screen suppresses it.
        if (mc.screen != null) return;

        // An interceptor in observing mode takes over the view and returns here, so the monitor
        // HUD is never drawn on top of it.
        ItemStack interceptor = DroneInterceptorItem.findActive(player);
        if (!interceptor.isEmpty() && DroneInterceptorItem.isObserving(interceptor)) {
            renderInterceptorOverlay(event.getGuiGraphics(), width, height, player, interceptor);
            return;
        }

        // The main hand is preferred; the off hand is checked only when the main hand holds no
        // monitor.
        ItemStack stack = player.getMainHandItem();
        if (!SbwEwAddon.isMonitorItem(stack)) {
            stack = player.getOffhandItem();
        }
        if (!SbwEwAddon.isMonitorItem(stack)) return;

        CompoundTag tag = StackNbt.getOrCreate(stack);
        // The feed needs both flags: the monitor is in use and linked to a drone.
        if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) return;

        // A JamTime tag means the link is counting down to loss. When it is absent the value
        // defaults to 15, which is above both the shutdown threshold (5) and the connection-lost
        // threshold (12), so neither effect triggers.
        boolean hasJamTime = tag.contains("JamTime");
        int jamTime = hasJamTime ? tag.getInt("JamTime") : 15;
        float intensity = tag.contains("JamIntensity") ? tag.getFloat("JamIntensity") : 0.0f;
        int jamState = tag.contains("JamState") ? tag.getInt("JamState") : 0;

        // The last five JamTime ticks play the shutdown animation instead of the feed. Progress
        // runs from 1.0 at 5 ticks down to 0.0 at 0; for example, jamTime 3 gives 0.6, which falls
        // in the shrinking-rectangle phase.
        if (hasJamTime && jamTime <= 5) {
            float shutdownProgress = jamTime / 5.0f;
            renderTvShutdown(event.getGuiGraphics(), width, height, shutdownProgress);
            return;
        }

        // While JamTime is counting down the static is at full strength whatever JamIntensity
        // says; otherwise JamIntensity drives it, and 0 draws no static at all.
        float currentIntensity = hasJamTime ? 1.0f : intensity;
        if (currentIntensity > 0.0f) {
            renderStaticNoise(event.getGuiGraphics(), width, height, currentIntensity);
        }

        // A missing DistSignal tag reads as 0. Value 2 triggers the unstable-signal text, 2 or
        // more blinks the signal bars, and 3 or more counts as a range cut in the connection-lost
        // subtitle.
        int distSignal = tag.contains("DistSignal") ? tag.getInt("DistSignal") : 0;
        boolean fiberLowHud = false;
        if (FiberOpticCable.isFiberLinkActive(stack)) {
            double maxF = tag.contains("FiberMax") ? tag.getFloat("FiberMax") : FiberOpticCable.maxLengthBlocks(stack);
            double usedF = tag.contains("FiberUsed") ? tag.getFloat("FiberUsed") : 0.0;
            // The cable counts as low below 20% remaining. For example, FiberMax 200 and FiberUsed
            // 170 leave 15%, so the flag is set; a maximum of 0 never counts as low.
            fiberLowHud = maxF > 0.0 && (maxF - usedF) / maxF < 0.20;
        }
        // Predicts whether a top banner will occupy the upper screen; the unstable-signal text is
        // drawn only when none is expected. The test reads the raw tags and the packet and does
        // not look at the threatHud config switch.
        boolean topBannerLikely = tag.getBoolean("MissileWarn") || tag.getBoolean("EmpLockWarn")
                || tag.getBoolean("EmpForced") || tag.getBoolean("AaLockWarn")
                || tag.getBoolean("InterceptWarn")
                || fiberLowHud
                || (tag.contains("DroneDamageState") && tag.getInt("DroneDamageState") >= 1)
                || (tag.contains("DroneRepairingTicks") && tag.getInt("DroneRepairingTicks") > 0)
                || tag.getBoolean("DroneNetStuck")
                || threatPacketActive(mc);
        if ((jamState == 2 || distSignal == 2) && !topBannerLikely) {
            renderUnstableSignalText(event.getGuiGraphics(), width, height);
        }

        // Only the advanced monitor gets the gauges and banners; other monitor items show just
        // static, the unstable-signal text and the connection-lost text.
        if (stack.getItem() instanceof AdvancedMonitorItem) {
            // An active fiber link replaces the signal bars with the cable spool gauge, drawn in
            // the same top-right area.
            if (FiberOpticCable.isFiberLinkActive(stack)) {
                renderFiberSpoolHud(event.getGuiGraphics(), width, height, stack);
            } else {
                // Raw bars default to 5 (full) when the tag is missing. The smoother keeps a
                // separate key for fiber mode and for radio mode and is given the current game
                // time.
                int rawBars = tag.contains("SignalBars") ? tag.getInt("SignalBars") : 5;
                String signalKey = FiberOpticCable.isFiberMode(stack) ? "monitor_fiber" : "monitor_rf";
                long signalTime = mc.level != null ? mc.level.getGameTime() : 0L;
                int bars = SignalBarSmoother.smooth(signalKey, rawBars, signalTime);
                renderSignalBars(event.getGuiGraphics(), width, height, bars, distSignal);
            }
            renderBodyDistance(event.getGuiGraphics(), width, height, player, tag);
            renderBatteryHud(event.getGuiGraphics(), width, height, stack);
            // The drone is resolved from the LinkedDrone string; the result decides whether the
            // special-keys hint is shown and supplies live damage and repair state.
            var linkedDrone = EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
            GuidedRocketHud.render(event.getGuiGraphics(), player, width, height, stack);
            if (linkedDrone instanceof AdvancedDroneEntity) {
                renderSpecialKeysHint(event.getGuiGraphics(), width, height);
            }
            // Damage and repair state start from the monitor tags and are then replaced from the
            // drone entity when it is an AdvancedDroneEntity and no forced EMP is active.
            int dmgState = tag.contains("DroneDamageState") ? tag.getInt("DroneDamageState") : 0;
            boolean repairing = tag.contains("DroneRepairingTicks") && tag.getInt("DroneRepairingTicks") > 0;
            boolean empForced = tag.getBoolean("EmpForced");
            int empPhase = tag.getInt("EmpStrikePhase");
            var dmgDrone = linkedDrone != null ? linkedDrone : EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
            if (!empForced && dmgDrone instanceof AdvancedDroneEntity advDmg) {
                dmgState = advDmg.getDamageHudState();
                if (advDmg.isRepairHudActive()) {
                    repairing = true;
                }
            }
            // During a forced EMP at strike phase 0 or 1 the damage state is forced to critical
            // (2); a missing EmpStrikePhase tag reads as 0, so it also forces critical.
            if (empForced && empPhase <= 1) {
                dmgState = 2;
            }
            boolean fiberLow = false;
            if (FiberOpticCable.isFiberLinkActive(stack)) {
                double maxLen = tag.contains("FiberMax") ? tag.getFloat("FiberMax") : FiberOpticCable.maxLengthBlocks(stack);
                double used = tag.contains("FiberUsed") ? tag.getFloat("FiberUsed") : 0.0;
                fiberLow = maxLen > 0.0 && ((maxLen - used) / maxLen) < 0.20;
            }
            // The EMP lock warning is hidden once the EMP has actually been forced.
            boolean empLock = tag.getBoolean("EmpLockWarn") && !empForced;
            long now = mc.level != null ? mc.level.getGameTime() : 0L;
            // Свежий пакет угроз важнее тегов монитора.
            boolean pktFresh = FpvThreatHudPacket.Client.fresh(now);
            boolean missileWarn = pktFresh ? FpvThreatHudPacket.Client.missile : tag.getBoolean("MissileWarn");
            // The ETA is clamped to at least 1 second, so a missing or zero value from either
            // source displays as 1.
            int missileEta = pktFresh ? Math.max(1, FpvThreatHudPacket.Client.missileEtaSec)
                    : Math.max(1, tag.getInt("MissileEtaSec"));
            boolean maneuver = pktFresh ? FpvThreatHudPacket.Client.maneuver : tag.getBoolean("MissileManeuver");
            boolean aaWarn = pktFresh ? FpvThreatHudPacket.Client.aa : tag.getBoolean("AaLockWarn");
            boolean aaHard = pktFresh ? FpvThreatHudPacket.Client.aaHard : tag.getBoolean("AaLockHard");
            float aaProgress = pktFresh ? FpvThreatHudPacket.Client.aaProgress
                    : (tag.contains("AaLockProgress") ? tag.getFloat("AaLockProgress") : 0.5f);
            boolean interceptWarn = pktFresh ? FpvThreatHudPacket.Client.intercept : tag.getBoolean("InterceptWarn");
            float interceptDist = pktFresh ? FpvThreatHudPacket.Client.interceptDist
                    : (tag.contains("InterceptWarnDist") ? tag.getFloat("InterceptWarnDist") : 0f);
            // The config switch clears only the missile, AA and intercept warnings; the net, EMP
            // lock, repair, damage and fiber banners still appear.
            if (!ModConfigs.CLIENT.threatHud.get()) missileWarn = aaWarn = interceptWarn = false;
            // Only the first true branch draws a banner, in this order: net stuck, EMP lock,
            // missile, AA, intercept, repair, damage, fiber low. Urgent alarms beep every 7 ticks
            // instead of 14. A maneuvering missile, a missile ETA of 3 seconds or less, or a hard
            // AA lock counts as urgent.
            if (tag.getBoolean("DroneNetStuck")) {
                renderDroneNetWarning(event.getGuiGraphics(), width, height);
            } else if (empLock) {
                float lockCharge = tag.contains("EmpLockCharge") ? tag.getFloat("EmpLockCharge") : 0f;
                renderEmpLockWarning(event.getGuiGraphics(), width, height, lockCharge);
                // The EMP lock uses the normal 14-tick alarm cadence.
                tickMissileAlarmSound();
            } else if (missileWarn) {
                renderMissileWarning(event.getGuiGraphics(), width, height, missileEta, maneuver);
                // For example, a non-maneuvering missile with an ETA of 3 seconds still gets the
                // urgent cadence.
                tickMissileAlarmSound(maneuver || missileEta <= 3);
            } else if (aaWarn) {
                renderAaLockWarning(event.getGuiGraphics(), width, height, aaHard, aaProgress);
                tickMissileAlarmSound(aaHard);
            } else if (interceptWarn) {
                renderInterceptWarn(event.getGuiGraphics(), width, height, interceptDist);
                tickMissileAlarmSound(false);
            } else if (repairing) {
                renderRepairWarning(event.getGuiGraphics(), width, height);
                renderRepairFx(event.getGuiGraphics(), width, height);
            } else if (dmgState >= 1) {
                renderDamageWarning(event.getGuiGraphics(), width, height, dmgState);
                // The damage effects read DroneHealthRatio and DamageLagTicks from the same
                // monitor tag.
                renderDamageFx(event.getGuiGraphics(), width, height, dmgState, tag);
            } else if (fiberLow) {
                renderFiberLowWarning(event.getGuiGraphics(), width, height, stack);
                tickFiberTensionSound();
            }
        }

        // ОБРЫВ СВЯЗИ
        if (hasJamTime && jamTime <= 12) {
            // JamTime of 5 or less already returned above, so this text appears only for JamTime 6
            // to 12. The subtitle prefers EMP over range, and range over electronic warfare.
            boolean isDistance = tag.getBoolean("DistRangeCut") || tag.getInt("DistSignal") >= 3;
            boolean isEmp = tag.getBoolean("EmpForced");
            renderConnectionLostText(event.getGuiGraphics(), width, height, isDistance, isEmp);
        }
    }

    /**
     * Панель рации: TX/RX, частота, режим, уровень сигнала и звуковые сигналы.
     */
    private static void renderRadioVoiceHud(GuiGraphics g, Player player, int width, int height) {
        // The radio is searched in the main hand, then the off hand, then the inventory. The panel
        // also stays up while the packet state reports TX or RX with no active radio found.
        ItemStack radio = findActiveRadio(player);
        long now = player.level() != null ? player.level().getGameTime() : 0L;
        boolean tx = RadioVoiceHudPacket.ClientState.transmitting(now);
        boolean rx = RadioVoiceHudPacket.ClientState.receiving(now);
        // When there is nothing to show, the last-tick flags are cleared so that the next TX or RX
        // start plays its cue again.
        if (radio.isEmpty() && !tx && !rx) {
            radioTxLastFrame = false;
            radioRxLastFrame = false;
            radioDropoutLastFrame = false;
            return;
        }
        // A positive frequency from the packet wins; otherwise the value is read from the radio
        // stack.
        int freq = RadioVoiceHudPacket.ClientState.frequency > 0
                ? RadioVoiceHudPacket.ClientState.frequency : RadioModes.readFreq(radio);
        int mode = RadioVoiceHudPacket.ClientState.mode;
        // The packet mode is accepted only in the range 0 to 2; any other value falls back to the
        // mode stored on the stack.
        if (mode < 0 || mode > 2) mode = RadioModes.readMode(radio);
        // Quality is clamped to 0..1 and used only for the crackle cue and its pitch.
        float q = Mth.clamp(RadioVoiceHudPacket.ClientState.quality, 0f, 1f);
        // A dropout only counts while receiving.
        boolean dropout = rx && RadioVoiceHudPacket.ClientState.dropout;

        // The panel is 92 by 38 pixels, placed 98 pixels from the right edge and 72 from the
        // bottom. The four 1-pixel fills after the background draw its frame, coloured for
        // dropout, receiving or idle.
        int x = width - 98;
        int y = height - 72;
        int frame = dropout ? 0xCC802000 : (rx ? 0xCC124D32 : 0xCC1A1A1A);
        g.fill(x, y, x + 92, y + 38, 0xB0080B0C);
        g.fill(x, y, x + 92, y + 1, frame);
        g.fill(x, y + 37, x + 92, y + 38, frame);
        g.fill(x, y, x + 1, y + 38, frame);
        g.fill(x + 91, y, x + 92, y + 38, frame);

        String state = tx ? "TX" : rx ? "RX" : "STBY";
        int stateColor = tx ? 0xFFFF5A40 : rx ? (dropout ? 0xFFFFB74D : 0xFF69F0AE) : 0xFF8B9B90;
        g.drawString(Minecraft.getInstance().font, state, x + 5, y + 5, stateColor, true);
        // The frequency is zero-padded to four digits; for example, 145 becomes "0145".
        g.drawString(Minecraft.getInstance().font, String.format("%04d", freq), x + 29, y + 5, 0xFFD2E8D5, false);
        g.drawString(Minecraft.getInstance().font, modeLabel(mode), x + 64, y + 5, 0xFF9FB3A2, false);

        // The bars are 3, 6, 9, 12 and 15 pixels tall, bottom-aligned at y+32. The lit colour is
        // red for 1 bar or fewer, orange for 2, yellow for 3 and green for 4 or more; a dropout
        // overrides it with orange.
        int bars = RadioVoiceHudPacket.ClientState.bars(now);
        int barFill = dropout ? 0xFFFF9800 : bars <= 1 ? 0xFFE53935 : bars <= 2 ? 0xFFFF9800 : bars <= 3 ? 0xFFFFEE58 : 0xFF52D98B;
        for (int i = 0; i < 5; i++) {
            int h = 3 + i * 3;
            int bx = x + 6 + i * 10;
            int by = y + 32 - h;
            int color = i < bars ? barFill : 0xFF334238;
            g.fill(bx, by, bx + 6, y + 32, color);
        }
        // Label priority is fragment on dropout, then link while receiving, then standby when
        // there are no bars, otherwise signal.
        String link = dropout ? Component.translatable("hud.sbw_ew_addon.radio.fragment").getString()
                : rx ? Component.translatable("hud.sbw_ew_addon.radio.link").getString()
                : bars <= 0 ? Component.translatable("hud.sbw_ew_addon.radio.standby").getString()
                : Component.translatable("hud.sbw_ew_addon.radio.signal").getString();
        g.drawString(Minecraft.getInstance().font, link, x + 57, y + 24, dropout ? 0xFFFFB74D : 0xFF7E9384, false);

        // Runs once per game tick, and only the first matching cue plays: TX start, then RX start,
        // then dropout start, then lost when reception ends right after a dropout tick. Crackle
        // plays on ticks divisible by 11 while receiving below 0.62 quality; its pitch rises with
        // quality, so q 0.4 gives 0.96.
        if (now != lastRadioCueGameTime) {
            if (tx && !radioTxLastFrame) {
                playRadioCue(ModSounds.RADIO_TX_START.get(), 0.65f, 1.0f);
            } else if (rx && !radioRxLastFrame) {
                playRadioCue(ModSounds.RADIO_RX_START.get(), 0.55f, 1.0f);
            } else if (dropout && !radioDropoutLastFrame) {
                playRadioCue(ModSounds.RADIO_DROPOUT.get(), 0.58f, 0.92f);
            } else if (!rx && radioRxLastFrame && radioDropoutLastFrame) {
                playRadioCue(ModSounds.RADIO_LOST.get(), 0.42f, 1.08f);
            } else if (rx && q < 0.62f && now % 11L == 0L) {
                playRadioCue(ModSounds.RADIO_CRACKLE.get(), 0.28f, 0.86f + q * 0.25f);
            }
            // The flags and stamp are updated only inside this block, so transitions are compared
            // tick to tick rather than frame to frame.
            lastRadioCueGameTime = now;
            radioTxLastFrame = tx;
            radioRxLastFrame = rx;
            radioDropoutLastFrame = dropout;
        }
    }

    /**
     * Shown only while a RadioItem is in either hand and the voice manager reports a warning. The
     * text is centred 58 pixels above the bottom on a dark box with 6 pixels of padding.
     */
    private static void renderVoiceWarnBanner(GuiGraphics g, Player player, int width, int height) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        boolean holdingRadio = main.getItem() instanceof RadioItem || off.getItem() instanceof RadioItem;
        if (!holdingRadio || !VoiceIntegrationManager.needsVoiceWarning()) {
            return;
        }
        Component tip = VoiceIntegrationManager.voiceWarningComponent();
        // The manager can still return no component, in which case nothing is drawn.
        if (tip == null) {
            return;
        }
        String text = tip.getString();
        net.minecraft.client.gui.Font font = Minecraft.getInstance().font;
        int tw = font.width(text);
        int x = (width - tw) / 2;
        int y = height - 58;
        g.fill(x - 6, y - 3, x + tw + 6, y + 11, 0xC0140808);
        g.drawString(font, text, x, y, 0xFFFF6A5A, true);
    }

    /**
     * Returns the first active radio in hand order and then in the main inventory list, or
     * ItemStack.EMPTY when none is active.
     */
    private static ItemStack findActiveRadio(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof RadioItem && RadioModes.isActive(main)) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof RadioItem && RadioModes.isActive(off)) {
            return off;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof RadioItem && RadioModes.isActive(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Mode 1, and any value other than 0 or 2, is shown as NORM.
     */
    private static String modeLabel(int mode) {
        return switch (mode) {
            case 0 -> "ECO";
            case 2 -> "MAX";
            default -> "NORM";
        };
    }

    private static void playRadioCue(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() != null) {
            // SimpleSoundInstance.forUI takes pitch before volume, so the arguments are passed in
            // the reverse of this method's parameter order.
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(sound, pitch, volume));
        }
    }

    /** Принудительный хак дрона (а не монитор лётчика). */
    private static void renderInterceptorOverlay(GuiGraphics g, int width, int height, Player player, ItemStack interceptor) {
        // The interceptor reads its own Intercept* tags. An InterceptJamTime of 5 or less plays
        // the shutdown with an offline caption, and a missing tag defaults to 15, meaning no jam.
        Minecraft mc = Minecraft.getInstance();
        CompoundTag itag = StackNbt.getOrCreate(interceptor);
        boolean fail = itag.getBoolean("InterceptFail");
        int failT = itag.getInt("InterceptFailTicks");
        boolean hasJam = itag.contains("InterceptJamTime");
        int jamTime = hasJam ? itag.getInt("InterceptJamTime") : 15;

        if (hasJam && jamTime <= 5) {
            float shutdownProgress = jamTime / 5.0f;
            renderTvShutdown(g, width, height, shutdownProgress);
            renderCameraOffline(g, width, height);
            return;
        }

        // Noise defaults to 0.82. Without a failure it wobbles by up to 12% with tickCount, gains
        // up to 0.22 at random, and gets +0.15 (capped at 1) on two of every five ticks. It can
        // exceed 1 here and is capped only where it is drawn.
        float noise = itag.contains("InterceptNoise") ? itag.getFloat("InterceptNoise") : 0.82f;
        if (fail) {
            noise = 1.0f;
        } else {
            noise *= 0.88f + 0.12f * (float) Math.sin(player.tickCount * 1.1);
            noise += (float) (Math.random() * 0.22);
            if (player.tickCount % 5 < 2) noise = Math.min(1.0f, noise + 0.15f);
        }

        // Помехи: статика, полосы и глитчи.
        renderStaticNoise(g, width, height, Math.min(1.0f, noise));
        // The interference Random is seeded from tickCount, so the bands stay fixed within a tick
        // and move on the next one.
        renderBandedInterference(g, width, height, mc.level != null ? mc.level.getGameTime() : player.tickCount, fail ? 1f : Math.min(1f, noise), new Random(player.tickCount * 31L));
        // On two of every four ticks a bright 4-pixel band is drawn, stepping 23 pixels per tick
        // down the screen modulo height minus 10.
        if (player.tickCount % 4 < 2) {
            int bandY = (player.tickCount * 23) % Math.max(1, height - 10);
            g.fill(0, bandY, width, bandY + 4, fail ? 0x88FFFFFF : 0x66FFFFFF);
        }
        // Scan lines are drawn at 0.12 alpha when noise is above 0.9, and at 0.18 on failure.
        if (fail || noise > 0.9f) {
            renderSparseScanBands(g, width, height, player.tickCount, fail ? 0.18f : 0.12f);
        }

        // A second static pass thickens the picture at high noise or on failure.
        if (noise >= 0.85f || fail) {
            renderStaticNoise(g, width, height, fail ? 0.95f : 0.55f);
        }

        // On failure the hack panel is replaced by the staged error log. Once InterceptJamTime
        // reaches 12 or less (and still above 5, since 5 or less returned earlier), the screen
        // darkens to full static with the offline caption.
        if (fail) {
            renderInterceptorFailLog(g, failT);
            if (hasJam && jamTime <= 12) {
                g.fill(0, 0, width, height, 0xAA000000);
                renderStaticNoise(g, width, height, 1f);
                renderCameraOffline(g, width, height);
            }
        } else {
            String title = Component.translatable("hud.sbw_ew_addon.interceptor.observing").getString();
            int tw = mc.font.width(title);
            g.drawString(mc.font, title, (width - tw) / 2, 12, 0xFF2EE68A, true);
            // The distance is drawn only when HudDist exists, rounded to whole metres.
            if (itag.contains("HudDist")) {
                String dist = String.format("%.0fm", itag.getFloat("HudDist"));
                int dw = mc.font.width(dist);
                g.drawString(mc.font, dist, (width - dw) / 2, 24, 0xFFAAAAAA, true);
            }
            renderHackPanel(g, width, height, itag);
        }
    }

    /** Имя физической клавиши для HUD (последняя часть id, в верхнем регистре). */
    private static String physicalKeyName(net.minecraft.client.KeyMapping mapping) {
        String id = mapping.getKey().getName(); // "key.keyboard.q"
        // Keeps the part after the last dot; for example, "key.keyboard.left_shift" becomes "LEFT
        // SHIFT", and an id with no dot is used whole.
        int dot = id.lastIndexOf('.');
        String raw = dot >= 0 ? id.substring(dot + 1) : id;
        return raw.replace('_', ' ').toUpperCase(java.util.Locale.ROOT);
    }

    /** Панель взлома: полоса с зелёной зоной, маркер. */
    private static void renderHackPanel(GuiGraphics g, int width, int height, CompoundTag itag) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        // The bar is at most 220 pixels wide and narrows to width minus 60 on small screens; its
        // top sits 74 pixels above the bottom.
        int barW = Math.min(220, width - 60);
        int x0 = (width - barW) / 2;
        int y0 = height - 74;

        // Until HackActive is set, only a prompt naming the bound key is drawn.
        if (!itag.getBoolean("HackActive")) {
            String key = physicalKeyName(ClientModEvents.HACK_DRONE);
            String prompt = Component.translatable("hud.sbw_ew_addon.interceptor.hack_prompt", key).getString();
            int pw = font.width(prompt);
            g.fill(x0 + (barW - pw) / 2 - 5, y0 + 8, x0 + (barW + pw) / 2 + 5, y0 + 20, 0x77000000);
            g.drawString(font, prompt, x0 + (barW - pw) / 2, y0 + 10, 0xFF6FE8FF, true);
            return;
        }

        // HackMarker, HackZone and HackZoneW are fractions of the bar width. For example, zone
        // 0.25 and width 0.25 on a 220-pixel bar give a green zone from pixel 55 to 110 past x0.
        float marker = itag.getFloat("HackMarker");
        float zone = itag.getFloat("HackZone");
        float zoneW = itag.getFloat("HackZoneW");
        int progress = itag.getInt("HackProgress");
        int ticksLeft = itag.getInt("HackTicks");
        int feedback = itag.getInt("HackFeedback");
        boolean feedbackOk = itag.getBoolean("HackFeedbackOk");
        // Any positive HackLock value turns the zone orange and the marker red-orange.
        boolean locked = itag.getInt("HackLock") > 0;

        String head = Component.translatable("hud.sbw_ew_addon.interceptor.hack_title", progress, DroneHack.goal()).getString();
        int hw = font.width(head);
        g.drawString(font, head, x0 + (barW - hw) / 2, y0 - 12, 0xFF6FE8FF, true);
        String hint = Component.translatable("hud.sbw_ew_addon.interceptor.hack_lmb").getString();
        int hintW = font.width(hint);
        g.drawString(font, hint, x0 + (barW - hintW) / 2, y0 + 22, 0xFFBBBBBB, true);

        // The clock assumes 20 ticks per second: 1300 ticks shows as "1:05". It turns red below
        // 400 ticks, which is 20 seconds.
        String clock = String.format("%d:%02d", ticksLeft / 1200, (ticksLeft / 20) % 60);
        g.drawString(font, clock, x0 + barW - font.width(clock), y0 - 24, ticksLeft < 400 ? 0xFFFF5555 : 0xFFAAAAAA, true);

        g.fill(x0 - 1, y0 - 1, x0 + barW + 1, y0 + 13, 0xCC000000);
        g.fill(x0, y0, x0 + barW, y0 + 12, 0xFF10202A);
        int zx0 = x0 + (int) (zone * barW);
        int zx1 = x0 + (int) Math.ceil((zone + zoneW) * barW);
        int zoneColor = locked ? 0x99884400 : 0x9922DD66;
        // The fill colour is forced to full opacity here, so the zone is drawn opaque.
        g.fill(zx0, y0, zx1, y0 + 12, 0xFF000000 | zoneColor);
        g.fill(zx0, y0, zx0 + 1, y0 + 12, 0xFFCCFFDD);
        g.fill(zx1 - 1, y0, zx1, y0 + 12, 0xFFCCFFDD);

        int mx = x0 + (int) (marker * barW);
        g.fill(mx - 1, y0 - 2, mx + 2, y0 + 14, locked ? 0xFFFF7755 : 0xFFFFFFFF);

        // One pip per DroneHack.goal() step, each barW/goal pixels wide with a 3-pixel gap; pips
        // below HackProgress are green.
        for (int i = 0; i < DroneHack.goal(); i++) {
            int px = x0 + i * (barW / DroneHack.goal()) + 1;
            int pw2 = barW / DroneHack.goal() - 3;
            g.fill(px, y0 + 16, px + pw2, y0 + 19, i < progress ? 0xFF2EE68A : 0x66FFFFFF);
        }

        if (feedback > 0) {
            // The flash alpha grows by 0x11 per remaining feedback tick, capped at 0x66; for
            // example, feedback 3 gives 0x33. It is green on success and red on failure.
            int alpha = Math.min(0x66, feedback * 0x11) << 24;
            g.fill(x0 - 3, y0 - 3, x0 + barW + 3, y0 + 21, alpha | (feedbackOk ? 0x33FF88 : 0xFF4444));
        }
    }

    /** Красные строки при сбое перехвата (аудио → видео → критическая ошибка → сигнал). */
    private static void renderInterceptorFailLog(GuiGraphics g, int failTicks) {
        // The lines appear step by step at failTicks 0, 10, 20 and 28. The red and amber shades
        // swap every 4 game ticks.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / 4L) % 2L);
        int red = pulse == 0 ? 0xFFFF3333 : 0xFFFF8888;
        int amber = pulse == 0 ? 0xFFFFCC33 : 0xFFFF8800;
        int x = 10;
        int y = 10;
        int line = font.lineHeight + 3;
        g.drawString(font, Component.translatable("hud.sbw_ew_addon.interceptor.err_audio").getString(), x, y, red, true);
        y += line;
        if (failTicks >= 10) {
            g.drawString(font, Component.translatable("hud.sbw_ew_addon.interceptor.err_video").getString(), x, y, red, true);
            y += line;
        }
        if (failTicks >= 20) {
            g.drawString(font, Component.translatable("hud.sbw_ew_addon.interceptor.err_crit").getString(), x, y, amber, true);
            y += line;
        }
        if (failTicks >= 28) {
            g.drawString(font, Component.translatable("hud.sbw_ew_addon.interceptor.err_signal").getString(), x, y, 0xFFFF5555, true);
        }
    }

    /** Надпись «Камера не в сети» по центру экрана. */
    private static void renderCameraOffline(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        String text = Component.translatable("hud.sbw_ew_addon.interceptor.camera_offline").getString();
        int tw = font.width(text);
        int textX = (width - tw) / 2;
        int textY = height / 2;
        // The text is shifted up by half a line height so it sits vertically centred.
        g.drawString(font, text, textX, textY - font.lineHeight / 2, 0xFFB0B0B0, false);
    }

    /** Индикатор батареи монитора (вертикальные сегменты). */
    private static void renderBatteryHud(GuiGraphics guiGraphics, int width, int height, ItemStack stack) {
        // A creative player sees a full purple battery with an infinite label. Energy comes from
        // the HudEnergy and HudMaxEnergy tags when present, otherwise from the item.
        Minecraft mc = Minecraft.getInstance();
        boolean creative = mc.player != null && mc.player.getAbilities().instabuild;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        int e = tag.contains("HudEnergy") ? tag.getInt("HudEnergy") : AdvancedMonitorItem.getEnergyStored(stack);
        int max = tag.contains("HudMaxEnergy") ? tag.getInt("HudMaxEnergy") : AdvancedMonitorItem.getMaxEnergyStored(stack);
        // A maximum of 0 or less is replaced by max(1, e), so the division never divides by zero
        // and any stored charge then reads as full.
        if (max <= 0) max = Math.max(1, e);
        float ratio = creative ? 1.0f : Math.max(0f, Math.min(1f, (float) e / (float) max));

        // Габариты индикатора (вертикальный).
        final int segments = 8;
        final int segW = 14;
        final int segH = 5;
        final int gap = 2;
        final int bodyPad = 3;
        final int tipH = 4;
        // With these sizes the body is 8*5 + 7*2 + 6 = 60 pixels tall and 14 + 6 = 20 wide, 64
        // tall with the tip.
        int bodyH = segments * segH + (segments - 1) * gap + bodyPad * 2;
        int bodyW = segW + bodyPad * 2;
        int totalH = tipH + bodyH;

        // Позиция: левее центра экрана, чуть выше середины.
        int x = width / 2 - 148;
        int y = height / 2 - totalH / 2 - 36;

        // Цвет по заряду.
        int fillColor;
        int frameColor;
        String warnKey = null;
        if (creative) {
            fillColor = 0xFFAB47BC;
            frameColor = 0xFFCE93D8;
        } else if (ratio <= 0.15f) {
            fillColor = 0xFFE53935;
            frameColor = 0xFFB0BEC5;
            warnKey = "hud.sbw_ew_addon.monitor.power_critical";
        } else if (ratio <= 0.40f) {
            fillColor = 0xFFFFA726;
            frameColor = 0xFFB0BEC5;
            warnKey = "hud.sbw_ew_addon.monitor.power_low";
        } else {
            fillColor = 0xFF66BB6A;
            frameColor = 0xFFB0BEC5;
        }

        // Плюсовой «носик».
        int tipW = 8;
        guiGraphics.fill(x + (bodyW - tipW) / 2, y, x + (bodyW + tipW) / 2, y + tipH, frameColor);
        int by = y + tipH;
        guiGraphics.fill(x, by, x + bodyW, by + bodyH, 0xE0121212);
        guiGraphics.fill(x, by, x + bodyW, by + 1, frameColor);
        guiGraphics.fill(x, by + bodyH - 1, x + bodyW, by + bodyH, frameColor);
        guiGraphics.fill(x, by, x + 1, by + bodyH, frameColor);
        guiGraphics.fill(x + bodyW - 1, by, x + bodyW, by + bodyH, frameColor);

        // Rounds to the nearest segment, so a ratio of 0.3 gives 2.4 and then 2 lit segments; any
        // positive charge lights at least one. The si index draws segment 0 at the bottom.
        int filledSegs = creative ? segments : Math.round(ratio * segments);
        if (!creative && e > 0 && filledSegs == 0) filledSegs = 1;
        for (int i = 0; i < segments; i++) {
            int si = segments - 1 - i;
            int sy = by + bodyPad + si * (segH + gap);
            int sx = x + bodyPad;
            guiGraphics.fill(sx, sy, sx + segW, sy + segH, 0xFF263238);
            if (i < filledSegs) {
                guiGraphics.fill(sx + 1, sy + 1, sx + segW - 1, sy + segH - 1, fillColor);
                guiGraphics.fill(sx + 1, sy + 1, sx + segW - 1, sy + 2, 0x55FFFFFF);
            }
        }

        var font = mc.font;
        // formatFe uses the German locale, which groups thousands with dots; 12345 prints as
        // "12.345".
        String fe = creative
                ? Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite").getString()
                : formatFe(e) + "/" + formatFe(max) + " FE";
        int textX = x + bodyW + 8;
        int textY = by + bodyH / 2 - 4;
        int textColor = creative ? 0xFFE1BEE7 : 0xFFECEFF1;
        guiGraphics.drawString(font, fe, textX, textY, textColor, true);
        if (warnKey != null) {
            String warn = Component.translatable(warnKey).getString();
            int warnColor = ratio <= 0.15f ? 0xFFFF5252 : 0xFFFFB74D;
            // The warning wraps at half the screen minus the text offset, kept between 100 and 160
            // pixels.
            int maxWarnW = Math.min(160, Math.max(100, width / 2 - textX - 8));
            List<FormattedCharSequence> lines = font.split(Component.literal(warn), maxWarnW);
            int wy = textY + font.lineHeight + 6;
            for (FormattedCharSequence line : lines) {
                guiGraphics.drawString(font, line, textX, wy, warnColor, true);
                wy += font.lineHeight + 1;
            }
        }
    }

    private static String formatFe(int value) {
        return String.format(Locale.GERMAN, "%,d", value);
    }

    /** Подсказка спецклавиш видеолинка (вспышки) у индикатора батареи. */
    private static void renderSpecialKeysHint(GuiGraphics guiGraphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        String title = Component.translatable("hud.sbw_ew_addon.special_keys").getString();
        int flareCd = 0;
        // The cooldown comes from the active advanced monitor, not from the stack this HUD was
        // drawn for. Ticks are shown as seconds with one decimal, so 50 becomes "2.5".
        ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(mc.player);
        if (!mon.isEmpty()) {
            flareCd = StackNbt.get(mon).getInt("FlareCooldown");
        }
        String line;
        int lineColor;
        if (flareCd > 0) {
            float sec = flareCd / 20f;
            line = Component.translatable("hud.sbw_ew_addon.special_keys.flares_reloading",
                    String.format(Locale.ROOT, "%.1f", sec)).getString();
            lineColor = 0xFFFFB74D;
        } else {
            line = Component.translatable("hud.sbw_ew_addon.special_keys.flares").getString();
            lineColor = 0xFFECEFF1;
        }
        // Под индикатором батареи.
        int x = width / 2 - 158;
        int y = height / 2 + 58;
        int padX = 8;
        int padY = 5;
        int lineGap = 4;
        int boxW = Math.max(font.width(title), font.width(line)) + padX * 2;
        int boxH = font.lineHeight * 2 + lineGap + padY * 2;
        // The box fits the wider of the two lines plus padding, capped at half the screen width
        // minus 20.
        int maxBoxW = Math.min(boxW, width / 2 - 20);
        guiGraphics.fill(x - 3, y - 3, x + maxBoxW, y + boxH, 0xA0000000);
        guiGraphics.drawString(font, title, x + padX - 2, y + padY, 0xFFFFEB3B, true);
        guiGraphics.drawString(font, line, x + padX - 2, y + padY + font.lineHeight + lineGap, lineColor, true);
    }

    /** Дистанция от дрона до тела пилота (по горизонтали). */
    private static void renderBodyDistance(GuiGraphics guiGraphics, int width, int height, Player player, CompoundTag tag) {
        // Needs both the PilotBodyX tag and a resolvable drone. The distance is horizontal only,
        // measured from the body position given by getBodyPos.
        if (!tag.contains("PilotBodyX")) return;
        DroneEntity drone = EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
        if (drone == null) return;
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        var body = AdvancedDroneChunkLoader.getBodyPos(player, tag);
        double distance = body.subtract(drone.position()).horizontalDistance();
        // A missing Mode tag uses mode 1 for the distance colour.
        int mode = tag.contains("Mode") ? tag.getInt("Mode") : 1;
        // Оптоволокно: цвет по остатку кабеля, иначе по дистанции и режиму.
        ItemStack mon = player.getMainHandItem();
        // The monitor is found again, in the same hand order as onRenderGui, to test for an active
        // fiber link.
        if (!SbwEwAddon.isMonitorItem(mon)) mon = player.getOffhandItem();
        int color;
        if (FiberOpticCable.isFiberLinkActive(mon)) {
            double maxLen = tag.contains("FiberMax") ? tag.getFloat("FiberMax") : FiberOpticCable.maxLengthBlocks(mon);
            double used = tag.contains("FiberUsed") ? tag.getFloat("FiberUsed") : 0.0;
            // The remaining ratio is floored at 0 when more cable is used than the maximum, and is
            // 0 when the maximum is 0 or less.
            double remainRatio = maxLen <= 0 ? 0 : Math.max(0, (maxLen - used) / maxLen);
            color = AdvancedMonitorSignals.fiberDistanceHudColor(remainRatio);
        } else {
            color = AdvancedMonitorSignals.distanceHudColor(distance, mode);
        }
        String text = Component.translatable("tips.superbwarfare.drone.distance").getString()
                + String.format(java.util.Locale.ROOT, "%.1fm", distance);
        int x = width / 2 + 10;
        int y = height / 2 + 33;
        guiGraphics.fill(x - 2, y - 1, x + font.width(text) + 2, y + font.lineHeight, 0xC0000000);
        guiGraphics.drawString(font, text, x, y, color, false);
    }

    /**
     * Draws five bars 4, 7, 10, 13 and 16 pixels tall, bottom-aligned in an 18-pixel strip at y
     * 36, ending 72 pixels from the right edge.
     */
    private static void renderSignalBars(GuiGraphics guiGraphics, int width, int height, int bars, int distSignal) {
        int barCount = 5;
        int barW = 5;
        int gap = 2;
        int maxH = 18;
        int totalW = barCount * barW + (barCount - 1) * gap;
        int startX = width - totalW - 72;
        int baseY = 36;
        long time = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0L;
        // At distSignal 2 or higher all lit bars blink off during every other 6-tick period.
        boolean blink = distSignal >= 2 && (time / 6L) % 2L == 0L;

        for (int i = 0; i < barCount; i++) {
            int h = 4 + i * 3;
            int x = startX + i * (barW + gap);
            int y = baseY + (maxH - h);
            guiGraphics.fill(x, y, x + barW, y + h, 0x66222222);
            boolean filled = i < bars && !blink;
            int color;
            // Red when bars are 1 or fewer or distSignal is 2 or more; yellow for 2 bars or
            // distSignal 1; otherwise green.
            if (bars > 1 && distSignal < 2) {
                if (bars <= 2 || distSignal == 1) color = 0xFFFFEB3B;
                else color = 0xFF4CAF50;
            } else {
                color = 0xFFFF4444;
            }
            if (filled) {
                guiGraphics.fill(x + 1, y + 1, x + barW - 1, y + h - 1, color);
            }
        }
    }

    /** Оптоволокно: индикатор барабана (остаток кабеля / полный барабан). */
    private static void renderFiberSpoolHud(GuiGraphics guiGraphics, int width, int height, ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // The tag maximum is used only when positive, otherwise the item's maximum. If both are 0
        // or less nothing is drawn.
        double maxLen = FiberOpticCable.maxLengthBlocks(stack);
        if (tag.contains("FiberMax") && tag.getFloat("FiberMax") > 0) {
            maxLen = tag.getFloat("FiberMax");
        }
        double used = tag.contains("FiberUsed") ? tag.getFloat("FiberUsed") : 0.0;
        if (maxLen <= 0) return;
        double remain = Math.max(0, maxLen - used);
        double percent = Mth.clamp(remain / maxLen, 0.0, 1.0);

        // Горизонтальная полоса барабана на месте полосы сигнала.
        final int barW = 56;
        final int barH = 7;
        int startX = width - barW - 72;
        int baseY = 40;
        // Оправа
        guiGraphics.fill(startX - 1, baseY - 1, startX + barW + 1, baseY + barH + 1, 0xC0000000);
        // Фон заполнения
        guiGraphics.fill(startX, baseY, startX + barW, baseY + barH, 0xFF3E2723);
        // Края вилки-намотки
        guiGraphics.fill(startX - 3, baseY + 1, startX, baseY + barH - 1, 0xFF795548);
        guiGraphics.fill(startX + barW, baseY + 1, startX + barW + 3, baseY + barH - 1, 0xFF795548);

        // Заполнение слева направо: уменьшается с расходом кабеля.
        int coreColor = percent < 0.2 ? 0xFFE53935 : percent < 0.45 ? 0xFFFFB300 : 0xFF26A69A;
        // The fill width is rounded; for example, 56 * 0.3 = 16.8 gives 17 pixels, and the darker
        // remainder fills the rest.
        int filled = Math.max(0, (int) Math.round(barW * percent));
        if (filled > 0) guiGraphics.fill(startX, baseY + 1, startX + filled, baseY + barH - 1, coreColor);
        if (filled < barW) guiGraphics.fill(startX + filled, baseY + 1, startX + barW, baseY + barH - 1, 0xFF2C1810);

        String label = Component.translatable("hud.sbw_ew_addon.fiber.remain", (int) Math.round(remain), (int) Math.round(maxLen)).getString();
        int tw = font.width(label);
        int lx = startX + (barW - tw) / 2;
        int ly = baseY - font.lineHeight - 2;
        guiGraphics.fill(lx - 2, ly - 1, lx + tw + 2, ly + font.lineHeight, 0xC0000000);
        guiGraphics.drawString(font, label, lx, ly, coreColor, false);
    }

    /** Оптоволокно: остаток < 20% — пульсирующий баннер. */
    private static void renderFiberLowWarning(GuiGraphics guiGraphics, int width, int height, ItemStack stack) {
        // The ratio is recomputed here and the method returns at 20% or more, the same cutoff the
        // caller uses. For example, 300 max with 270 used leaves 10%, giving the slower pulse;
        // below 8% the flash is faster, the frame red and critFlash on.
        CompoundTag tag = StackNbt.getOrCreate(stack);
        double maxLen = tag.contains("FiberMax") ? tag.getFloat("FiberMax") : FiberOpticCable.maxLengthBlocks(stack);
        double used = tag.contains("FiberUsed") ? tag.getFloat("FiberUsed") : 0.0;
        if (maxLen <= 0) return;
        double remain = Math.max(0, maxLen - used);
        double remainRatio = remain / maxLen;
        if (remainRatio >= 0.20) return;

        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        // Постоянный пульс: быстрее при остатке < 8%.
        int pulse = (int) ((time / (remainRatio < 0.08 ? 3 : 6)) % 2L);

        String title = Component.translatable("tips.sbw_ew_addon.fiber.low").getString();
        // The subtitle is the rounded percentage; a ratio of 0.12 shows as "12%".
        String subtitle = String.format(Locale.ROOT, "%.0f%%", remainRatio * 100.0);
        int accent = remainRatio < 0.08
                ? (pulse == 0 ? 0xFFFF1A1A : 0xFFFFEE33)
                : (pulse == 0 ? 0xFFFFCC33 : 0xFFFF8800);
        drawHudBanner(guiGraphics, font, width, title, subtitle,
                accent, remainRatio < 0.08 ? 0xCCFF2200 : 0xAAFFAA00, remainRatio < 0.08 ? 0xB0100000 : 0x90000000,
                time, remainRatio < 0.08);
    }

    /** Состояние корпуса дрона: 1 — повреждён, 2 — критично. */
    private static void renderDamageWarning(GuiGraphics guiGraphics, int width, int height, int dmgState) {
        // State 1 gives a slow amber pulse without flash; 2 or more switches to the critical keys
        // with a fast red and yellow pulse, a red frame and the flash.
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        boolean crit = dmgState >= 2;
        String title = Component.translatable(crit ? "hud.sbw_ew_addon.damage.crit_title"
                : "hud.sbw_ew_addon.damage.title").getString();
        String subtitle = Component.translatable(crit ? "hud.sbw_ew_addon.damage.crit_subtitle"
                : "hud.sbw_ew_addon.damage.subtitle").getString();
        int pulse = (int) ((time / (crit ? 3L : 6L)) % 2L);
        int accent = crit
                ? (pulse == 0 ? 0xFFFF1A1A : 0xFFFFEE33)
                : (pulse == 0 ? 0xFFFFCC33 : 0xFFFF8800);
        int frame = crit ? 0xCCFF2200 : 0xAAFFAA00;
        int bg = crit ? 0xB0100000 : 0x90000000;
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, frame, bg, time, crit);
    }

    private static void renderMissileWarning(GuiGraphics guiGraphics, int width, int height, int etaSec, boolean maneuver) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        // A maneuvering missile pulses every 2 ticks instead of 3. The ETA argument is passed with
        // either subtitle key; the banner always flashes.
        int pulse = (int) ((time / (maneuver ? 2L : 3L)) % 2L);
        String title = Component.translatable(maneuver ? "hud.sbw_ew_addon.missile.maneuver_title"
                : "hud.sbw_ew_addon.missile.title").getString();
        String subtitle = Component.translatable(maneuver ? "hud.sbw_ew_addon.missile.maneuver_subtitle"
                : "hud.sbw_ew_addon.missile.subtitle", etaSec).getString();
        int accent = maneuver ? (pulse == 0 ? 0xFFFF0044 : 0xFFFFFF00) : (pulse == 0 ? 0xFFFF1A1A : 0xFFFFEE33);
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, 0xCCFF2200, 0xB0100000, time, true);
    }

    private static void renderAaLockWarning(GuiGraphics guiGraphics, int width, int height, boolean hardLock, float progress) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / (hardLock ? 2L : 4L)) % 2L);
        // Progress becomes a whole percentage clamped to 0..100; 0.456 becomes 45.
        int pct = Mth.clamp((int) (progress * 100f), 0, 100);
        String title = Component.translatable(hardLock ? "hud.sbw_ew_addon.aa.locked_title"
                : "hud.sbw_ew_addon.aa.lock_title").getString();
        String subtitle = Component.translatable(hardLock ? "hud.sbw_ew_addon.aa.locked_subtitle"
                : "hud.sbw_ew_addon.aa.lock_subtitle", pct).getString();
        int accent = hardLock ? (pulse == 0 ? 0xFFFF2200 : 0xFFFFFF33) : (pulse == 0 ? 0xFFFF8800 : 0xFFFFCC44);
        // A hard lock pulses every 2 ticks with a red frame and flash; a lock still building
        // pulses every 4 ticks in orange without flash.
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, hardLock ? 0xCCFF2200 : 0xAAFF8800, 0xB0180800, time, hardLock);
    }

    private static void renderInterceptWarn(GuiGraphics guiGraphics, int width, int height, float dist) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / 3L) % 2L);
        String title = Component.translatable("hud.sbw_ew_addon.interceptor.victim_title").getString();
        // Distances above 1 are shown as truncated whole metres; otherwise the "near" subtitle is
        // used.
        String subtitle = dist > 1f
                ? Component.translatable("hud.sbw_ew_addon.interceptor.victim_subtitle", (int) dist).getString()
                : Component.translatable("hud.sbw_ew_addon.interceptor.victim_subtitle_near").getString();
        int accent = pulse == 0 ? 0xFFFF66FF : 0xFFFFEE33;
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, 0xCCAA00FF, 0xB0100018, time, true);
    }

    /** Есть ли свежий пакет с активной угрозой (ракета, ПВО или перехват). */
    private static boolean threatPacketActive(Minecraft mc) {
        // A stale packet counts as no threat; this result feeds only the banner-likelihood test in
        // onRenderGui.
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        if (!FpvThreatHudPacket.Client.fresh(now)) return false;
        return FpvThreatHudPacket.Client.missile || FpvThreatHudPacket.Client.aa
                || FpvThreatHudPacket.Client.intercept;
    }

    private static void renderEmpLockWarning(GuiGraphics guiGraphics, int width, int height, float charge) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / 3L) % 2L);
        // The charge is shown as a clamped whole percentage, like the AA progress, on a
        // cyan-framed banner.
        int pct = Mth.clamp((int) (charge * 100f), 0, 100);
        String title = Component.translatable("hud.sbw_ew_addon.emp.lock_title").getString();
        String subtitle = Component.translatable("hud.sbw_ew_addon.emp.lock_subtitle", pct).getString();
        int accent = pulse == 0 ? 0xFF00E5FF : 0xFFFFEE33;
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, 0xCC00BCD4, 0xB0081020, time, true);
    }

    private static void tickMissileAlarmSound() {
        tickMissileAlarmSound(false);
    }

    /**
     * Plays JAM_WARNING only when at least the interval has passed since the last beep. If game
     * time is earlier than the stored stamp, the beep plays at once and the stamp resets. Urgent
     * beeps use a higher pitch and full volume.
     */
    private static void tickMissileAlarmSound(boolean urgent) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getSoundManager() == null) return;
        long now = mc.level.getGameTime();
        int interval = urgent ? 7 : 14;
        if (now >= lastMissileAlarmGameTime && now - lastMissileAlarmGameTime < interval) return;
        lastMissileAlarmGameTime = now;
        float pitch = urgent ? 1.35F : 1.15F;
        float volume = urgent ? 1.0F : 0.9F;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.JAM_WARNING.get(), pitch, volume));
    }

    /**
     * Plays at most once per 16 ticks at very low volume. The pitch cycles with game time modulo
     * 7, from 0.92 up to 1.04.
     */
    private static void tickFiberTensionSound() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getSoundManager() == null) return;
        long now = mc.level.getGameTime();
        if (now >= lastFiberTensionGameTime && now - lastFiberTensionGameTime < 16L) return;
        lastFiberTensionGameTime = now;
        float pitch = 0.92F + (now % 7L) * 0.02F;
        mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                ModSounds.FIBER_TENSION.get(), pitch, 0.095F));
    }

    private static void renderRepairWarning(GuiGraphics guiGraphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / 5L) % 2L);
        String title = Component.translatable("hud.sbw_ew_addon.repair.title").getString();
        String subtitle = Component.translatable("hud.sbw_ew_addon.repair.subtitle").getString();
        int accent = pulse == 0 ? 0xFF69F0AE : 0xFFB9F6CA;
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, 0xCC00E676, 0xA0002818, time, false);
    }

    private static void renderDroneNetWarning(GuiGraphics guiGraphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int pulse = (int) ((time / 3L) % 2L);
        String title = Component.translatable("hud.sbw_ew_addon.drone_net.title").getString();
        String subtitle = Component.translatable("hud.sbw_ew_addon.drone_net.subtitle").getString();
        int accent = pulse == 0 ? 0xFFFF1A1A : 0xFFFFEE33;
        drawHudBanner(guiGraphics, font, width, title, subtitle, accent, 0xCCFF2200, 0xB0100000, time, true);
    }

    /**
     * Wraps the title and subtitle to at most min(width-40, 320) pixels and sizes the box to the
     * widest line plus 32. The box is centred at y 10 with an 8-pixel margin, a 2-pixel frame, and
     * a red tint on 4 of every 8 ticks when critFlash is set.
     */
    private static void drawHudBanner(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, int width,
            String title, String subtitle, int accent, int frame, int bg, long time, boolean critFlash) {
        int padX = 16;
        int padY = 8;
        int lineGap = 4;
        int maxInnerW = Math.min(width - 40, 320);
        List<FormattedCharSequence> titleLines = font.split(Component.literal(title), maxInnerW);
        List<FormattedCharSequence> subLines = font.split(Component.literal(subtitle), maxInnerW);
        int contentW = 0;
        for (FormattedCharSequence l : titleLines) contentW = Math.max(contentW, font.width(l));
        for (FormattedCharSequence l : subLines) contentW = Math.max(contentW, font.width(l));
        int boxW = contentW + padX * 2;
        int titleH = padY * 2 + titleLines.size() * font.lineHeight;
        // With no subtitle lines there is no gap and no extra height.
        int subH = subLines.isEmpty() ? 0 : lineGap + subLines.size() * font.lineHeight;
        int boxH = titleH + subH;
        int bx = Math.max(8, width / 2 - boxW / 2);
        int by = 10;
        // If the box would cross the right margin it is stretched to the full width minus 16 and
        // pinned at x 8.
        if (bx + boxW > width - 8) {
            boxW = width - 16;
            bx = 8;
        }
        guiGraphics.fill(bx, by, bx + boxW, by + boxH, bg);
        guiGraphics.fill(bx, by, bx + boxW, by + 2, frame);
        guiGraphics.fill(bx, by + boxH - 2, bx + boxW, by + boxH, frame);
        guiGraphics.fill(bx, by, bx + 2, by + boxH, frame);
        guiGraphics.fill(bx + boxW - 2, by, bx + boxW, by + boxH, frame);
        if (critFlash && (time % 8L) < 4L) {
            guiGraphics.fill(bx + 2, by + 2, bx + boxW - 2, by + boxH - 2, 0x22FF0000);
        }
        int ty = by + padY;
        for (FormattedCharSequence l : titleLines) {
            guiGraphics.drawString(font, l, bx + (boxW - font.width(l)) / 2, ty, accent, true);
            ty += font.lineHeight;
        }
        ty += lineGap;
        for (FormattedCharSequence l : subLines) {
            guiGraphics.drawString(font, l, bx + (boxW - font.width(l)) / 2, ty, 0xFFD0D0D0, true);
            ty += font.lineHeight;
        }
    }

    /**
     * Draws a green double vignette and a tint, then motes rising from the bottom and a sweep
     * line. The partial tick smooths motion between game ticks.
     */
    private static void renderRepairFx(GuiGraphics guiGraphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // The border is at least 18 pixels or one twelfth of the smaller screen side; a
        // 480-pixel-high screen gives 40.
        int edge = Math.max(18, Math.min(width, height) / 12);
        guiGraphics.fill(0, 0, width, edge, 0x4000C853);
        guiGraphics.fill(0, height - edge, width, height, 0x4000C853);
        guiGraphics.fill(0, edge, edge, height - edge, 0x4000C853);
        guiGraphics.fill(width - edge, edge, width, height - edge, 0x4000C853);

        int edge2 = edge / 2;
        guiGraphics.fill(0, 0, width, edge2, 0x5500E676);
        guiGraphics.fill(0, height - edge2, width, height, 0x5500E676);
        guiGraphics.fill(0, edge2, edge2, height - edge2, 0x5500E676);
        guiGraphics.fill(width - edge2, edge2, width, height - edge2, 0x5500E676);

        guiGraphics.fill(0, 0, width, height, 0x1200E676);

        // The fixed seed yields the same sequence every frame, so each mote keeps its column,
        // speed and size and only its phase moves. Changing the order of rng calls reshuffles
        // every mote.
        Random rng = new Random(0x5EFA12L);
        int motes = 18;
        for (int i = 0; i < motes; i++) {
            float phase = (rng.nextFloat() + (time + partial) * (0.012f + rng.nextFloat() * 0.02f)) % 1f;
            int x = (int) (rng.nextFloat() * width);
            int y = height - (int) (phase * (height + 40)) + (rng.nextInt(20));
            int size = 1 + rng.nextInt(3);
            // Alpha peaks in mid-flight: phase 0.5 gives 0x40 + 0x70 = 0xB0, and phase 0 gives
            // 0x40 + 33 = 0x61, then clamped to 0x28..0xB0.
            int alpha = 0x40 + (int) ((1f - Math.abs(phase - 0.5f) * 1.4f) * 0x70);
            alpha = Mth.clamp(alpha, 0x28, 0xB0);
            int col = (alpha << 24) | (rng.nextBoolean() ? 0x69F0AE : 0x00E676);
            if (y >= -4 && y < height) {
                guiGraphics.fill(x, y, Math.min(width, x + size), Math.min(height, y + size + 1), col);
            }
            if (y + 4 < height) {
                // A short tail is drawn below each mote at a third of its alpha.
                guiGraphics.fill(x, y + size, Math.min(width, x + Math.max(1, size - 1)), Math.min(height, y + size + 5), (alpha / 3) << 24 | 0x00C853);
            }
        }

        // The sweep line moves down 3 pixels per tick and wraps at the screen height.
        int sweepY = (int) (((time * 3L) + partial * 3f) % Math.max(1, height));
        guiGraphics.fill(0, Mth.clamp(sweepY - 6, 0, height), width, Mth.clamp(sweepY, 0, height), 0x2200E676);
        guiGraphics.fill(0, Mth.clamp(sweepY, 0, height), width, Mth.clamp(sweepY + 2, 0, height), 0x55B9F6CA);
    }

    private static void renderDamageFx(GuiGraphics guiGraphics, int width, int height, int dmgState, CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        boolean lag = tag.contains("DamageLagTicks");
        boolean crit = dmgState >= 2;
        // Without a DroneHealthRatio tag, health is assumed at 10% when critical and 30%
        // otherwise.
        float hp = tag.contains("DroneHealthRatio") ? tag.getFloat("DroneHealthRatio") : (crit ? 0.10f : 0.30f);

        // Два генератора: «сбитая плата» (стабильный шум по здоровью дрона) и мерцание (по времени).
        float severity = crit ? (0.55f + (1f - hp) * 0.45f) : (0.25f + (1f - hp) * 0.2f);
        if (lag) severity = Math.min(1f, severity + 0.25f);
        // The stable generator depends only on health and criticality, so smears and dead blocks
        // stay put until health changes; flicker is reseeded every tick. Both are consumed in call
        // order (smears, then dead pixels, then slices), so reordering the calls moves every
        // element.
        Random stable = new Random(0xA11C3L ^ (long) (hp * 97531f) ^ (crit ? 0xC217L : 0L));
        Random flicker = new Random(time * 131L + (long) (severity * 2048f));

        // Noise strength for critical severity 0.91 is 0.12 + 0.2 = 0.32; lag adds 0.12, capped at
        // 0.52.
        float noiseBase = crit ? (0.12f + severity * 0.22f) : (0.035f + severity * 0.11f);
        if (lag) noiseBase = Math.min(0.52f, noiseBase + 0.12f);
        renderStaticNoise(guiGraphics, width, height, noiseBase);

        // Banded interference needs critical damage or severity above 0.35, so a non-critical
        // drone only gets it at reduced health.
        if (crit || severity > 0.35f) {
            renderBandedInterference(guiGraphics, width, height, time, severity, flicker);
        }
        renderSparseScanBands(guiGraphics, width, height, time, crit ? 0.12f : 0.07f);

        renderDamageVignette(guiGraphics, width, height, severity, crit);
        if (crit) {
            int bleed = Math.max(6, (int) (Math.min(width, height) * 0.035f));
            guiGraphics.fill(0, 0, bleed, height, 0x33FF1010);
            guiGraphics.fill(width - bleed, 0, width, height, 0x3320A0FF);
        }

        renderLensSmears(guiGraphics, width, height, stable, crit ? 4 : 1);
        renderDeadPixels(guiGraphics, width, height, stable, flicker, crit, severity);

        if (crit || lag) {
            renderGlitchSlices(guiGraphics, width, height, flicker, time, severity);
        }

        // Outside critical or lag, the big scan bar appears on even ticks only.
        if (crit || lag || (time & 1L) == 0L) {
            renderEpicScanBar(guiGraphics, width, height, time, severity, crit, lag);
        }

        // Lag blacks out the frame on 2 of every 7 ticks; otherwise a critical drone dims it once
        // per 23 ticks. Critical together with lag adds a red flash on 2 of every 11 ticks.
        if (lag && (time % 7L) <= 1L) {
            guiGraphics.fill(0, 0, width, height, 0x58000000);
        } else if (crit && (time % 23L) == 0L) {
            guiGraphics.fill(0, 0, width, height, 0x28000000);
        }
        if (crit && lag && (time % 11L) < 2) {
            guiGraphics.fill(0, 0, width, height, 0x33FF2200);
        }
    }

    /**
     * Горизонтальные полосы помех: светлые и тёмные ленты случайной высоты.
     */
    private static void renderBandedInterference(GuiGraphics g, int width, int height, long time, float severity, Random flicker) {
        // Severity sets 3 to 6 bands (0.5 gives 4), along with each band's height and alpha; each
        // band is a light or dark strip chosen at random.
        int bands = 3 + (int) (severity * 3f);
        for (int i = 0; i < bands; i++) {
            int y = flicker.nextInt(Math.max(1, height));
            int h = 1 + flicker.nextInt(2 + (int) (severity * 6f));
            int a = 24 + flicker.nextInt(36 + (int) (severity * 24f));
            int col = (a << 24) | (flicker.nextBoolean() ? 0x00E0E0E0 : 0x00101010);
            g.fill(0, y, width, Math.min(height, y + h), col);
        }
        // Every fourth tick a thin bright line is added, stepping 17 pixels per tick modulo the
        // height.
        if ((time & 3L) == 0L) {
            int y = (int) ((time * 17L) % Math.max(1, height));
            g.fill(0, y, width, Math.min(height, y + 1), 0x44FFFFFF);
        }
    }

    private static void renderSparseScanBands(GuiGraphics g, int width, int height, long time, float alpha) {
        // Alpha is capped at 0x37; 0.12 gives 30 and 0.18 gives 45, both under the cap. Lines are
        // spaced at least 10 pixels apart, or height/18, and scroll 1 pixel per tick.
        int a = Mth.clamp((int) (alpha * 255f), 0, 0x37);
        int col = a << 24;
        int step = Math.max(10, height / 18);
        int phase = (int) (time % step);
        for (int y = phase; y < height; y += step) {
            g.fill(0, y, width, Math.min(height, y + 1), col);
        }
    }

    private static void renderDamageVignette(GuiGraphics g, int width, int height, float severity, boolean crit) {
        // The border is 10% plus 9% times severity of the smaller side, at least 24 pixels. Outer
        // alpha runs from 40 to 96 and inner from 20 to 64; red when critical, amber otherwise.
        int maxEdge = Math.max(24, (int) (Math.min(width, height) * (0.10f + severity * 0.09f)));
        int rgb = crit ? 0x00D01020 : 0x00D07808;
        int aOuter = Mth.clamp((int) (40 + severity * 48), 0, 96);
        int aInner = Mth.clamp((int) (20 + severity * 24), 0, 64);
        int edgeInner = maxEdge / 2;
        int colO = (aOuter << 24) | rgb;
        int colI = (aInner << 24) | rgb;
        g.fill(0, 0, width, maxEdge, colO);
        g.fill(0, height - maxEdge, width, height, colO);
        g.fill(0, maxEdge, maxEdge, height - maxEdge, colO);
        g.fill(width - maxEdge, maxEdge, width, height - maxEdge, colO);
        g.fill(0, 0, width, edgeInner, colI);
        g.fill(0, height - edgeInner, width, height, colI);
        g.fill(0, edgeInner, edgeInner, height - edgeInner, colI);
        g.fill(width - edgeInner, edgeInner, width, height - edgeInner, colI);
    }

    /**
     * Each smear takes five values from the stable generator and is clamped to the screen, plus a
     * lighter inner rectangle.
     */
    private static void renderLensSmears(GuiGraphics g, int width, int height, Random stable, int count) {
        for (int i = 0; i < count; i++) {
            int cx = stable.nextInt(Math.max(1, width));
            int cy = stable.nextInt(Math.max(1, height));
            int rw = 12 + stable.nextInt(24);
            int rh = 5 + stable.nextInt(12);
            int a = 34 + stable.nextInt(28);
            g.fill(Mth.clamp(cx, 0, width), Mth.clamp(cy, 0, height), Mth.clamp(cx + rw, 0, width), Mth.clamp(cy + rh, 0, height), (a << 24) | 0x00101820);
            g.fill(Mth.clamp(cx + 2, 0, width), Mth.clamp(cy + 1, 0, height), Mth.clamp(cx + rw - 2, 0, width), Mth.clamp(cy + rh - 1, 0, height), 0x1820A0C0);
        }
    }

    /**
     * Стабильные битые пиксели/блоки + редкие мигающие.
     */
    private static void renderDeadPixels(GuiGraphics g, int width, int height, Random stable, Random flicker, boolean crit, float severity) {
        // Critical damage gives 3 fixed blocks, otherwise 1. Each block takes its position, size,
        // colour and optional yellow edge from the stable generator.
        int blocks = crit ? 3 : 1;
        for (int i = 0; i < blocks; i++) {
            int bx = stable.nextInt(Math.max(1, width - 8));
            int by = stable.nextInt(Math.max(1, height - 6));
            int bw = 2 + stable.nextInt(crit ? 10 : 5);
            int bh = 1 + stable.nextInt(crit ? 6 : 3);
            int col = switch (stable.nextInt(4)) {
                case 0 -> 0xFF000000;
                case 1 -> 0xFFFF1A1A;
                case 2 -> 0xFF1A4CFF;
                default -> 0xFF1AFF4C;
            };
            g.fill(bx, by, Math.min(width, bx + bw), Math.min(height, by + bh), col);
            if (stable.nextBoolean()) {
                g.fill(bx + bw, by, Math.min(width, bx + bw + 1), Math.min(height, by + bh), 0xFFFFEE00);
            }
        }
        // Flickering single pixels: 2 normally, 4 to 8 when critical depending on severity.
        int sparks = crit ? 4 + (int) (severity * 4) : 2;
        for (int i = 0; i < sparks; i++) {
            int px = flicker.nextInt(Math.max(1, width));
            int py = flicker.nextInt(Math.max(1, height));
            g.fill(px, py, Math.min(width, px + 1), Math.min(height, py + 1), flicker.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF);
        }
    }

    /**
     * Короткие горизонтальные «выдавливания» кадра.
     */
    private static void renderGlitchSlices(GuiGraphics g, int width, int height, Random flicker, long time, float severity) {
        // Severity gives 1 to 3 dark slices, each topped by a red or cyan line; every eighth tick
        // adds a vertical bright stripe stepping 29 pixels per tick.
        int slices = 1 + (int) (severity * 2f);
        for (int i = 0; i < slices; i++) {
            int y = flicker.nextInt(Math.max(1, height));
            int h = 1 + flicker.nextInt(2 + (int) (severity * 2f));
            int a = 20 + flicker.nextInt(30);
            g.fill(0, y, width, Math.min(height, y + h), (a << 24) | 0x00101820);
            g.fill(0, y, width, y + 1, flicker.nextBoolean() ? 0x55FF3344 : 0x5533D9FF);
        }
        if ((time & 7L) == 0L) {
            int x = (int) ((time * 29L) % Math.max(1, width));
            g.fill(x, 0, Math.min(width, x + 2), height, 0x33FFFFFF);
        }
    }

    /**
     * Эпическая горизонтальная полоса сканирования на всю ширину кадра:
     * быстрый ход, «хвост» шлейфа сзади, яркая кромка и тёплый фронт.
     */
    private static void renderEpicScanBar(GuiGraphics g, int width, int height, long time, float severity, boolean crit, boolean lag) {
        float speed = crit ? 7.5f : 5.0f;
        if (lag) speed += 3.0f;
        // The bar travels speed pixels per tick over a range of height+40, offset by -20, so it
        // enters and leaves just off screen; lag adds 3 to the speed.
        int bandY = (int) ((time * speed) % Math.max(1, height + 40)) - 20;
        int coreH = crit ? 5 + (int) (severity * 6f) : 3 + (int) (severity * 3f);
        int wakeH = crit ? 14 : 8;

        // The wake trails above the band; clamping keeps every fill on screen, and empty ranges
        // are skipped.
        int wakeTop = Mth.clamp(bandY - wakeH, 0, height);
        int wakeBot = Mth.clamp(bandY, 0, height);
        if (wakeTop < wakeBot) {
            g.fill(0, wakeTop, width, wakeBot, crit ? 0x28FF4020 : 0x18E0E0E0);
        }
        int midTop = Mth.clamp(bandY - wakeH / 2, 0, height);
        if (midTop < wakeBot) {
            g.fill(0, midTop, width, wakeBot, crit ? 0x38FF6030 : 0x28F0F0F0);
        }

        if (crit) {
            g.fill(0, Mth.clamp(bandY - 2, 0, height), width, Mth.clamp(bandY + coreH + 2, 0, height), 0x33FF1010);
            g.fill(0, Mth.clamp(bandY + 1, 0, height), width, Mth.clamp(bandY + coreH + 4, 0, height), 0x2820A0FF);
        }

        int y0 = Mth.clamp(bandY, 0, height);
        int y1 = Mth.clamp(bandY + coreH, 0, height);
        if (y0 < y1) {
            g.fill(0, y0, width, y1, crit ? 0xAAFFFFFF : 0x77FFFFFF);
            g.fill(0, y0, width, Math.min(height, y0 + 1), 0xCCFFFFFF);

            if (crit) {
                g.fill(0, Math.max(0, y0 - 1), width, y0, 0x66FF3300);
                g.fill(0, y1, width, Math.min(height, y1 + 2), 0x44FFAA33);
            }
        }

        if (crit) {
            // When critical, an echo band is drawn a third of the screen below the main bar.
            int echoY = (bandY + height / 3) % Math.max(1, height);
            g.fill(0, Math.max(0, echoY - 5), width, echoY, 0x18FF6600);
            g.fill(0, echoY, width, Math.min(height, echoY + 2), 0x44FFEEAA);
        }
    }

    private static void renderUnstableSignalText(GuiGraphics guiGraphics, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        String title = Component.translatable("hud.sbw_ew_addon.signal.unstable_title").getString();
        String subtitle = Component.translatable("hud.sbw_ew_addon.signal.unstable_subtitle").getString();
        int centerX = width / 2;
        int centerY = height / 2;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        int color = (time / 8L) % 2L == 0L ? 0xFFFFD700 : 0xFFFFA500;
        var pose = guiGraphics.pose();
        pose.pushPose();
        float scale = 0.8f;
        pose.scale(scale, scale, 1.0f);
        // The pose is scaled to 0.8, so the positions are divided by the scale to centre the text
        // horizontally and place it 84 pixels above screen centre in unscaled terms.
        guiGraphics.drawString(font, title, (int) (centerX / scale - font.width(title) / 2.0f), (int) ((centerY - 84) / scale), color, true);
        guiGraphics.drawString(font, subtitle, (int) (centerX / scale - font.width(subtitle) / 2.0f), (int) ((centerY - 84 + font.lineHeight + 6) / scale), color, true);
        pose.popPose();
    }

    private static void renderConnectionLostText(GuiGraphics guiGraphics, int width, int height, boolean isDistance, boolean isEmp) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.gui.Font font = mc.font;
        String title = Component.translatable("hud.sbw_ew_addon.signal.lost_title").getString();
        String subtitleKey = isEmp ? "hud.sbw_ew_addon.signal.lost_emp" : isDistance ? "hud.sbw_ew_addon.signal.lost_range" : "hud.sbw_ew_addon.signal.lost_ew";
        String subtitle = Component.translatable(subtitleKey).getString();
        int centerX = width / 2;
        int centerY = height / 2;
        long time = mc.level != null ? mc.level.getGameTime() : 0L;
        // The title alternates between two reds every 4 ticks. The box is centred horizontally and
        // raised 76 pixels above centre.
        int color = (time / 4L) % 2L == 0L ? 0xFFFF0000 : 0xFFFF5555;
        int titleW = font.width(title);
        int subW = font.width(subtitle);
        int boxW = Math.max(titleW, subW) + 24;
        int boxH = font.lineHeight * 2 + 16;
        int bx = centerX - boxW / 2;
        int by = centerY - boxH / 2 - 76;
        guiGraphics.fill(bx, by, bx + boxW, by + boxH, 0xC0000000);
        guiGraphics.drawString(font, title, centerX - titleW / 2, by + 6, color, true);
        guiGraphics.drawString(font, subtitle, centerX - subW / 2, by + 6 + font.lineHeight + 4, 0xFFE0E0E0, true);
    }

    /**
     * Three phases by progress. Above 0.4 a full-width noise rectangle shrinks vertically (0.7
     * gives half height). From 0.1 to 0.4 a 2-pixel line shrinks horizontally (0.25 gives half
     * width). At 0.1 or below a fading dot sits on black (0.05 gives alpha 127).
     */
    private static void renderTvShutdown(GuiGraphics guiGraphics, int width, int height, float progress) {
        // Pending draws are flushed before render state changes so earlier fills are not affected.
        // The end of the method restores depth testing and depth mask, disables blend and resets
        // the shader colour to white.
        guiGraphics.flush();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        int centerX = width / 2;
        int centerY = height / 2;
        float hFactor = 0.0f;
        float wFactor = 0.0f;
        boolean drawLine = false;
        boolean drawDot = false;

        if (progress > 0.4f) {
            hFactor = (progress - 0.4f) / 0.6f;
            // Height and width factors never drop below 0.015, so the rectangle and line keep a
            // visible size until the dot phase.
            hFactor = Math.max(0.015f, hFactor);
            wFactor = 1.0f;
        } else if (progress > 0.1f) {
            hFactor = 0.015f;
            wFactor = (progress - 0.1f) / 0.3f;
            wFactor = Math.max(0.015f, wFactor);
            drawLine = true;
        } else {
            drawDot = true;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        if (drawDot) {
            guiGraphics.fill(0, 0, width, height, 0xFF000000);
            float dotAlpha = (progress / 0.1f);
            int alphaInt = ((int) (dotAlpha * 255.0f)) & 0xFF;
            int color = (alphaInt << 24) | 0xFFFFFF;
            guiGraphics.fill(centerX - 2, centerY - 2, centerX + 2, centerY + 2, color);
        } else if (drawLine) {
            guiGraphics.fill(0, 0, width, height, 0xFF000000);
            int lineW = (int) (width * wFactor);
            int lineH = 2;
            int xStart = centerX - lineW / 2;
            int xEnd = xStart + lineW;
            int yStart = centerY - lineH / 2;
            int yEnd = yStart + lineH;
            guiGraphics.fill(xStart, yStart, xEnd, yEnd, 0xFFFFFFFF);
        } else {
            int wRect = (int) (width * wFactor);
            int hRect = (int) (height * hFactor);
            int xStart = (width - wRect) / 2;
            int xEnd = xStart + wRect;
            int yStart = (height - hRect) / 2;
            int yEnd = yStart + hRect;

            guiGraphics.fill(0, 0, width, yStart, 0xFF000000);
            guiGraphics.fill(0, yEnd, width, height, 0xFF000000);
            guiGraphics.fill(0, yStart, xStart, yEnd, 0xFF000000);
            guiGraphics.fill(xEnd, yStart, width, yEnd, 0xFF000000);

            // The noise inside the rectangle gets a new random offset and an alpha between 0.5 and
            // 1 each frame, then white edges on top and bottom.
            float uOffset = random.nextFloat();
            float vOffset = random.nextFloat();
            float alpha = 0.5f + (random.nextFloat() * 0.5f);

            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
            guiGraphics.blit(STATIC_NOISE, xStart, yStart, 0, uOffset * 256.0f, vOffset * 256.0f, wRect, hRect, 256, 256);

            guiGraphics.fill(xStart, yStart, xEnd, yStart + 1, 0xFFFFFFFF);
            guiGraphics.fill(xStart, yEnd - 1, xEnd, yEnd, 0xFFFFFFFF);
        }

        guiGraphics.flush();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Uses the same flush and state setup as the shutdown effect. A new random UV offset on each
     * call makes the texture appear to move.
     */
    private static void renderStaticNoise(GuiGraphics guiGraphics, int width, int height, float intensity) {
        guiGraphics.flush();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        ThreadLocalRandom random = ThreadLocalRandom.current();
        float uOffset = random.nextFloat();
        float vOffset = random.nextFloat();
        // Alpha is intensity times a random 0.3 to 0.7; at intensity 1 it varies between 0.3 and
        // 0.7 each frame.
        float alpha = intensity * (0.3f + (random.nextFloat() * 0.4f));

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
        guiGraphics.blit(STATIC_NOISE, 0, 0, 0, uOffset * 256.0f, vOffset * 256.0f, width, height, 256, 256);

        guiGraphics.flush();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
}

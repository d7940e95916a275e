/*
 * Extends the base drone with synced quad-propeller, soft-landing-spin and net-trapped flags, and
 * adds its own flight tuning, heat flares, HUD data for a linked advanced monitor, and kamikaze
 * detonation. Each tick, baseTick saves the controller's six inputs, runs the parent tick, puts
 * the inputs back under advanced-monitor control, applies W/S acceleration, and writes damage,
 * repair, flare, lag and threat tags into the active monitor stack. travel then reshapes the
 * motion the parent physics produced. The link lives both in the entity's CONTROLLER/LINKED data
 * and in the monitor's "LinkedDrone" tag, so interact, destroy and the kamikaze paths unlink
 * matching monitors before the drone goes away.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModTags;
import com.atsuishio.superbwarfare.item.misc.MonitorItem;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Улучшенный дрон: квадро-винты, тепловые ловушки, HUD-состояние для пульта и камикадзе-удар.
 */
public class AdvancedDroneEntity extends DroneEntity {

    /**
     * Synced so clients see the quad props. interact sets it when a propeller is used on the drone
     * and clears it on a crouching crowbar use. It is saved under "QuadProps" and selects the
     * higher horizontal and vertical speed limits and the stronger W/S acceleration factor.
     */
    public static final EntityDataAccessor<Boolean> QUAD_PROPS =
            SynchedEntityData.defineId(AdvancedDroneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Visual rotor spin that takes priority over engine power in getVisualPower, engineRunning and
     * getEngineSoundVolume once it passes small thresholds (0.01 or 0.02). Its setter never stores
     * a negative value.
     */
    public static final EntityDataAccessor<Float> SOFT_LAND_SPIN =
            SynchedEntityData.defineId(AdvancedDroneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * When true, getVisualPower returns zero, both engine checks report off, and travel freezes
     * all motion.
     */
    public static final EntityDataAccessor<Boolean> NET_TRAPPED =
            SynchedEntityData.defineId(AdvancedDroneEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The wildcard entity type is cast to a raw type so it can be handed to the parent
     * constructor; the suppressed warnings come from that cast.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AdvancedDroneEntity(EntityType<? extends DroneEntity> type, Level world) {
        super((EntityType) type, world);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Ignores the squared distance and always asks to be rendered, so the drone stays visible
        // however far it is from the camera.
        return true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent's accessors are defined first, then this class's three with defaults: no quad
        // props, zero spin, not trapped.
        super.defineSynchedData(builder);
        builder.define(QUAD_PROPS, false);
        builder.define(SOFT_LAND_SPIN, 0.0f);
        builder.define(NET_TRAPPED, false);
    }

    public boolean hasQuadProps() {
        return this.entityData.get(QUAD_PROPS);
    }

    /** Запутан в сеть — движение, тяга и ввод отключены. */
    public boolean isNetTrapped() {
        return this.entityData.get(NET_TRAPPED);
    }

    public void setNetTrapped(boolean trapped) {
        this.entityData.set(NET_TRAPPED, trapped);
    }

    public float getSoftLandSpin() {
        return this.entityData.get(SOFT_LAND_SPIN);
    }

    public void setSoftLandSpin(float spin) {
        // Negative spins are stored as zero; for example -0.3 becomes 0.0.
        this.entityData.set(SOFT_LAND_SPIN, Math.max(0.0f, spin));
    }

    /** Визуальная мощность винта. */
    public float getVisualPower() {
        // Checks run in order: a trapped drone shows no power, and a soft-landing spin above 0.01
        // wins even on the ground. Otherwise a grounded drone without up input shows zero, and
        // power under 0.025 counts as idle. Examples: soft spin 0.5 on the ground gives 0.5;
        // airborne with power 0.02 gives 0.0.
        if (isNetTrapped()) {
            return 0.0f;
        }
        float soft = getSoftLandSpin();
        if (soft > 0.01f) {
            return soft;
        }
        float power = getPower();
        if (onGround() && !upInputDown()) {
            return 0.0f;
        }
        if (power < 0.025f) {
            return 0.0f;
        }
        return power;
    }

    /**
     * Uses the same rule as shouldClientEngineBuzz, with one difference: on the client a pending
     * restart timer forces false, so anything following this method sees the engine stop and can
     * start its sound again. The 0.019 test uses absolute power, so negative power also counts as
     * running.
     */
    public boolean engineRunning() {
        if (isNetTrapped()) {
            return false;
        }
        if (level().isClientSide() && clientEngineSoundRestartTicks > 0) {
            return false;
        }
        if (getSoftLandSpin() > 0.02f) {
            return true;
        }
        return Math.abs(getPower()) > 0.019f && (!onGround() || upInputDown());
    }

    /**
     * Reports whether the engine should be heard, without the restart-timer mask. baseTick and
     * onAddedToLevel use it to decide on restarts while engineRunning is being held false.
     */
    private boolean shouldClientEngineBuzz() {
        if (isNetTrapped()) {
            return false;
        }
        if (getSoftLandSpin() > 0.02f) {
            return true;
        }
        return Math.abs(getPower()) > 0.019f && (!onGround() || upInputDown());
    }

    /**
     * Клиент: пока таймер перезапуска идёт, двигатель считается выключенным, чтобы звук начался заново.
     * Keepalive периодически перезапускает звук работающего двигателя.
     */
    private int clientEngineSoundRestartTicks = 0;
    /**
     * Counts client ticks of continuous buzzing after the restart timer has run out. At 80 it
     * requests another restart, and it resets to zero whenever the engine should not buzz.
     */
    private int clientEngineSoundKeepaliveTicks = 0;

    /**
     * Runs on the client only; on the server it does nothing. Taking the max with 5 means a longer
     * pending restart is never shortened. The keepalive count restarts from zero so the next
     * periodic restart comes 80 buzzing ticks later.
     */
    public void requestClientEngineSoundRestart() {
        if (level().isClientSide()) {
            clientEngineSoundRestartTicks = Math.max(clientEngineSoundRestartTicks, 5);
            clientEngineSoundKeepaliveTicks = 0;
        }
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // A drone that appears on a client with its engine already active gets a restart request,
        // so its sound starts instead of staying silent.
        if (level().isClientSide() && shouldClientEngineBuzz()) {
            requestClientEngineSoundRestart();
        }
    }

    /**
     * Set just before triggerKamikazeImpact calls destroy and never reset in this class, so later
     * impacts during or after destruction return early instead of detonating again.
     */
    private boolean kamikazeDetonating = false;
    /**
     * Last vertical input seen in advanced manual flight: 1 for up, -1 for down, 0 for none. It
     * goes back to 0 whenever manual flight is not active.
     */
    private int lastVertSign = 0;

    // Предел holdTickY в ручном полёте через продвинутый пульт.
    private static final int MAX_HOLD_TICK_Y = 7;

    @Override
    public void travel() {
        // Either the synced flag or the persistent "SbwEwNetTrapped" flag freezes the drone. The
        // net's tick reads the held inputs as struggle and then clears them every tick, so held
        // keys cannot resume motion once it is freed.
        if (isNetTrapped() || getPersistentData().getBoolean("SbwEwNetTrapped")) {
            // Заморозка в сети: без движения и тяги.
            setDeltaMovement(Vec3.ZERO);
            // Power and soft spin are cleared together with motion so rotor visuals and engine
            // sound stop too. The early return skips the parent's travel entirely.
            setPower(0.0f);
            setSoftLandSpin(0.0f);
            return;
        }
        // Manual tuning applies only while airborne with a controller who holds an active advanced
        // monitor; a grounded drone always takes the plain path.
        boolean advancedManual = isAdvancedMonitorControl(EntityFindUtil.findPlayer(level(), entityData.get(CONTROLLER))) && !onGround();
        if (advancedManual) {
            // Up wins when both vertical keys are held.
            int sign = upInputDown() ? 1 : downInputDown() ? -1 : 0;
            // Only a direct flip between up and down resets the hold count. Releasing first stores
            // 0, so up, release, then down keeps the accumulated holdTickY.
            if (sign != lastVertSign) {
                // Смена направления по вертикали сбрасывает набранный холд.
                if (sign != 0 && lastVertSign != 0) holdTickY = 0;
                lastVertSign = sign;
            }
            // The hold count is capped at 7 before the parent's travel runs, and the vertical
            // speed formula below uses the same cap.
            if (holdTickY > MAX_HOLD_TICK_Y) holdTickY = MAX_HOLD_TICK_Y;
        } else {
            // Outside manual flight the remembered direction is dropped, so the first direction
            // pressed after re-entering never counts as a reversal.
            lastVertSign = 0;
        }

        // The parent moves the drone first; everything below adjusts the resulting motion vector.
        super.travel();

        // На земле без подъёма двигатель глушится, а отскок вверх снимается.
        if (onGround() && !upInputDown() && getSoftLandSpin() <= 0.01f) {
            // A grounded drone without up input and without soft spin has its engine cut and
            // upward velocity removed, so it cannot bounce. The return skips the manual tuning
            // even when the controller is in manual mode.
            setPower(0.0f);
            Vec3 motion = getDeltaMovement();
            if (motion.y > 0.0) {
                setDeltaMovement(motion.x, 0.0, motion.z);
            }
            return;
        }
        // Past this point only airborne advanced-monitor flight is tuned.
        if (!advancedManual) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 fwd = new Vec3(getForwardDirection());
        Vec3 horizVel = new Vec3(motion.x, 0.0, motion.z);
        double horizSpeed = horizVel.length();
        boolean thrustingFwd = forwardInputDown();
        boolean thrustingBack = backInputDown();
        boolean thrustingSide = leftInputDown() || rightInputDown();
        boolean thrustingVert = upInputDown() || downInputDown();
        // Cosine between horizontal velocity and the nose direction. At speeds under 0.0001 it is
        // set to 0, which avoids normalizing an almost-zero vector.
        double fwdDot = horizSpeed > 0.0001 ? horizVel.normalize().dot(fwd) : 0.0;
        // Counts as reverse thrust when the pressed key opposes the current drift by more than the
        // 0.25 cosine band. Example: moving mostly backwards with fwdDot -0.9 while W is held
        // gives true.
        boolean reverseThrust = thrustingFwd && fwdDot < -0.25 || thrustingBack && fwdDot > 0.25;
        // Без W/S наклон по тангажу затухает; при тяге против движения — гасится мягче.
        if (!thrustingFwd && !thrustingBack) {
            // Without forward or back input the pitch rate loses 12% per tick and snaps to zero
            // below 0.04. Example: 1.0, 0.88, 0.774, and so on until it drops under the threshold.
            float pitchRate = entityData.get(DELTA_X_ROT) * 0.88f;
            if (Math.abs(pitchRate) < 0.04f) {
                pitchRate = 0.0f;
            }
            entityData.set(DELTA_X_ROT, pitchRate);
        } else if (reverseThrust) {
            float pitchRate = entityData.get(DELTA_X_ROT);
            // Against the drift the pitch rate decays more gently, 8% per tick, with no snap to
            // zero.
            entityData.set(DELTA_X_ROT, pitchRate * 0.92f);
        }
        double hx = motion.x;
        double hz = motion.z;
        double vy = motion.y;
        if (!thrustingFwd && !thrustingBack && !thrustingSide) {
            // Выбег без горизонтального ввода.
            double coast = reverseThrust ? 0.88 : 0.965;
            hx *= coast;
            hz *= coast;
            if (hx * hx + hz * hz < 4e-05) {
                hx = 0.0;
                hz = 0.0;
            }
        } else if (!thrustingFwd && !thrustingBack && thrustingSide) {
            // Только A/D: гасим составляющую вдоль носа.
            double along = horizVel.dot(fwd);
            Vec3 bleed = fwd.scale(along * 0.08);
            hx -= bleed.x;
            hz -= bleed.z;
            hx *= 0.985;
            hz *= 0.985;
        }
        // With quad props the vertical limit is 0.52 instead of 0.42.
        double maxVy = hasQuadProps() ? MAX_VERT_SPEED_QUAD : MAX_VERT_SPEED;
        double gravity = 0.06;
        // If the computed gravity cannot be read, 0.06 is used and the exception is discarded.
        try {
            gravity = computed().getGravity();
        } catch (Throwable e) {
        }
        if (thrustingVert) {
            // Vertical speed comes from the held duration plus power. Example: holding up for 7
            // ticks at power 0.2 gives 0.35 + 0.07 = 0.42, exactly the non-quad limit. Descending
            // scales power by only 0.15, so held down input still moves the drone downward.
            int hold = Math.min(holdTickY, MAX_HOLD_TICK_Y);
            if (upInputDown()) {
                vy = 0.05 * hold + getPower() * 0.35;
            } else {
                vy = -0.05 * hold + getPower() * 0.15;
            }
            vy = Mth.clamp(vy, -maxVy, maxVy);
        } else {
            // Удержание высоты: мощность тянется к уровню зависания, остаток вертикальной скорости гасится.
            float hover = (float) (gravity / 0.6);
            float p = getPower();
            setPower(p + (hover - p) * 0.3f);
            double lift = getPower() * 0.6;
            double residual = vy - lift;
            residual *= 0.55;
            if (Math.abs(residual) < 0.02) {
                residual = 0.0;
            }
            vy = lift + residual;
            vy = Mth.clamp(vy, -maxVy * 0.4, maxVy * 0.4);
        }
        // The new velocity replaces the one the parent's travel left.
        setDeltaMovement(hx, vy, hz);
    }

    @Override
    public void baseTick() {
        // The controller is looked up from the CONTROLLER UUID string and may be null when nobody
        // is linked or the player cannot be found.
        var ctrl = EntityFindUtil.findPlayer(level(), entityData.get(CONTROLLER));
        // Снимок ввода до super.baseTick(); при продвинутом пульте он восстанавливается после.
        boolean advancedControl = isAdvancedMonitorControl(ctrl);
        boolean left = leftInputDown();
        boolean right = rightInputDown();
        boolean forward = forwardInputDown();
        boolean back = backInputDown();
        boolean up = upInputDown();
        boolean down = downInputDown();
        // The restart timer counts down before the parent tick, so a request of 5 keeps
        // engineRunning false for five ticks.
        if (level().isClientSide() && clientEngineSoundRestartTicks > 0) {
            clientEngineSoundRestartTicks--;
        }
        super.baseTick();
        // While the engine should buzz and no restart is pending, every 80th tick triggers a fresh
        // restart, which silences engineRunning for five ticks and then starts the sound again.
        if (level().isClientSide() && clientEngineSoundRestartTicks <= 0
                && shouldClientEngineBuzz()) {
            if (++clientEngineSoundKeepaliveTicks >= 80) {
                clientEngineSoundKeepaliveTicks = 0;
                requestClientEngineSoundRestart();
            }
        } else if (level().isClientSide() && !shouldClientEngineBuzz()) {
            clientEngineSoundKeepaliveTicks = 0;
        }
        // Under advanced-monitor control, whatever the parent tick did to the six input flags is
        // undone, so travel and the acceleration below see the keys as they were held.
        if (advancedControl) {
            setLeftInputDown(left);
            setRightInputDown(right);
            setForwardInputDown(forward);
            setBackInputDown(back);
            setUpInputDown(up);
            setDownInputDown(down);
        }
        // Ручной разгон W/S с мягким ограничением горизонтальной скорости.
        if (advancedControl && !(this instanceof GuidedRocketEntity) && (forward || back)) {
            double factor = hasQuadProps() ? 1.018 : 1.008;
            double maxHoriz = hasQuadProps() ? MAX_HORIZ_SPEED_QUAD : MAX_HORIZ_SPEED;
            Vec3 v = getDeltaMovement();
            double x = v.x * factor, z = v.z * factor;
            double horiz = Math.sqrt(x * x + z * z);
            if (horiz > maxHoriz && horiz > 1e-6) {
                double scale = (maxHoriz + (horiz - maxHoriz) * 0.85) / horiz;
                x *= scale;
                z *= scale;
            }
            setDeltaMovement(new Vec3(x, v.y, z));
        }
        // Counts the flare cooldown down on both sides; the HUD reads it from the monitor tag.
        if (flareCooldown > 0) flareCooldown--;
        // The -1 sentinel makes the first tick only record health. Afterwards, a rise of more than
        // 0.05 in one tick counts as repair and shows the repair HUD for 28 ticks.
        float hpNow = getHealth();
        if (lastSyncedHealth < 0f) {
            lastSyncedHealth = hpNow;
        } else if (hpNow > lastSyncedHealth + 0.05f) {
            repairHudTicks = 28;
        }
        lastSyncedHealth = hpNow;
        if (repairHudTicks > 0) repairHudTicks--;
        // On the server the HUD tags are written only into the controller's active advanced
        // monitor, and only when that monitor's "LinkedDrone" is this drone.
        if (!level().isClientSide() && ctrl != null) {
            var pult = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(ctrl);
            if (!pult.isEmpty() && StackNbt.get(pult).getString("LinkedDrone").equals(getStringUUID())) {
                var tag = StackNbt.getOrCreate(pult);
                // EMP state left over from a different drone, recognised by a "HudEffectDrone"
                // that is not this drone, is removed before it is read, so a new link starts
                // without a false EMP.
                if (tag.getBoolean("EmpForced") && tag.contains("HudEffectDrone")
                        && !getStringUUID().equals(tag.getString("HudEffectDrone"))) {
                    tag.remove("EmpForced");
                    tag.remove("EmpStrikePhase");
                    tag.remove("EmpStrikeTicks");
                    StackNbt.set(pult, tag);
                }
                boolean empForced = tag.getBoolean("EmpForced");
                // An EMP forces the critical damage state 2, whatever the real health.
                int dmg = empForced ? 2 : getDamageHudState();
                tag.putInt("DroneDamageState", dmg);
                StackNbt.set(pult, tag);

                if (empForced) {
                    // Under EMP the health bar is pinned to 4%.
                    tag.putFloat("DroneHealthRatio", 0.04f);
                    StackNbt.set(pult, tag);
                } else {
                // The divisor is at least 1, so a max health of zero cannot divide by zero.
                // Example: 6 of 20 health gives 0.3.
                tag.putFloat("DroneHealthRatio", hpNow / Math.max(1f, getMaxHealth()));
                StackNbt.set(pult, tag);
                }

                tag.putInt("FlareCooldown", flareCooldown);
                StackNbt.set(pult, tag);

                // Active repair publishes its countdown and cancels damage lag. After repair ends,
                // the monitor's copy counts down one per tick and is removed when it reaches 0.
                if (!empForced && repairHudTicks > 0) {
                    tag.putInt("DroneRepairingTicks", repairHudTicks);
                    tag.remove("DamageLagTicks");
                    StackNbt.set(pult, tag);
                } else if (tag.contains("DroneRepairingTicks")) {
                    int rt = tag.getInt("DroneRepairingTicks") - 1;
                    if (rt <= 0) {
                        tag.remove("DroneRepairingTicks");
                        StackNbt.set(pult, tag);
                    } else {
                        tag.putInt("DroneRepairingTicks", rt);
                        StackNbt.set(pult, tag);
                    }
                }
                if (empForced) {

                    // During the early EMP strike phases (0 or 1) the lag effect is held at six
                    // ticks or more.
                    if (tag.getInt("EmpStrikePhase") <= 1) {
                        tag.putInt("DamageLagTicks", Math.max(6, tag.getInt("DamageLagTicks")));
                        StackNbt.set(pult, tag);
                    }
                } else if (repairHudTicks <= 0 && dmg >= 2
                        && level().random.nextFloat() < 0.04f) {
                    tag.putInt("DamageLagTicks", 8 + level().random.nextInt(10));
                    StackNbt.set(pult, tag);
                } else if (tag.contains("DamageLagTicks")) {
                    int lag = tag.getInt("DamageLagTicks") - 1;
                    if (lag <= 0) {
                        tag.remove("DamageLagTicks");
                        StackNbt.set(pult, tag);
                    } else {
                        tag.putInt("DamageLagTicks", lag);
                        StackNbt.set(pult, tag);
                    }
                }
                // Threat warnings are cleared while the monitor's view is not in use. While it is,
                // a server pilot's warnings are refreshed every threatScanInterval ticks.
                if (!tag.getBoolean("Using")) {
                    FpvThreatWarnings.clearThreatTags(tag);
                } else if (ctrl instanceof ServerPlayer serverPilot
                        && tickCount % ModConfigs.COMMON.threatScanInterval.get() == 0) {
                    FpvThreatWarnings.updateForPilot(this, serverPilot, pult);
                }
            }
        }
        // Every advanced monitor in the controller's main inventory or offhand that is linked to
        // this drone is passed the drone's current position.
        if (ctrl != null) {
            ctrl.getInventory().items.stream().filter(itemStack -> itemStack.getItem() instanceof AdvancedMonitorItem)
                    .forEach(itemStack -> {
                        if (StackNbt.get(itemStack).getString("LinkedDrone")
                                .equals(getStringUUID())) {
                            MonitorItem.getDronePos(itemStack, position());
                        }
                            });

            ItemStack offhand = ctrl.getOffhandItem();
            if (offhand.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(offhand).getString("LinkedDrone")
                            .equals(getStringUUID())) {
                MonitorItem.getDronePos(offhand, position());
            }
        }

        // A kamikaze drone that is firing with ammo unlinks any advanced monitor linked to it and
        // held in either hand.
        if (fire && getAmmo() > 0 && entityData.get(IS_KAMIKAZE) && ctrl != null) {
            // Each hand is checked on its own, so both monitors are unlinked if both are linked to
            // this drone.
            var main = ctrl.getMainHandItem();
            var off = ctrl.getOffhandItem();
            if (main.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(main).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(main, level());
                MonitorLink.disLink(main, ctrl);
                AdvancedMonitorItem.clearTransientHudEffects(main);
            }
            if (off.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(off).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(off, level());
                MonitorLink.disLink(off, ctrl);
                AdvancedMonitorItem.clearTransientHudEffects(off);
            }
        }
        // Each server tick asks the chunk loader to keep this drone's area loaded.
        if (!level().isClientSide() && level() instanceof net.minecraft.server.level.ServerLevel sl) {
            AdvancedDroneChunkLoader.keepLoaded(sl, this);
        }
    }

    /**
     * Returns false on the client or while the cooldown runs. Otherwise it starts the 600-tick
     * cooldown and launches five mirrored pairs of flares.
     */
    public boolean tryReleaseHeatFlares() {
        if (level().isClientSide() || flareCooldown > 0) return false;
        flareCooldown = FLARE_COOLDOWN_TICKS;
        Vector3f right3 = getRightDirection();
        Vector3f forward3 = getForwardDirection();
        Vec3 right = new Vec3(right3.x, right3.y, right3.z).normalize();
        Vec3 forward = new Vec3(forward3.x, forward3.y, forward3.z).normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        final int FLARE_PAIRS = 5;
        for (int i = 0; i < FLARE_PAIRS; i++) {
            // t runs 0, 0.25, 0.5, 0.75, 1. The first pair goes out 0.28 sideways, 0.20 back and
            // 0.12 up at speed 0.5; the last goes 1.23 sideways, 1.35 back and 0.82 up at speed
            // 1.05. This fans the flares wider and higher along the drone's local axes.
            double t = i / (double) (FLARE_PAIRS - 1);
            double side = 0.28 + t * 0.95;
            double rearBack = -(0.20 + t * 1.15);
            double upPush = 0.12 + t * 0.70;
            Vec3 leftDir = right.scale(-side).add(up.scale(upPush)).add(forward.scale(rearBack))
                    .normalize();
            Vec3 rightDir = right.scale(side).add(up.scale(upPush)).add(forward.scale(rearBack))
                    .normalize();
            // Spawn offsets use the same direction shape, shrunk by 0.35, 0.25 and 0.15 per axis,
            // so the pairs start slightly apart instead of from one point.
            Vec3 leftOffset = right.scale(-side * 0.35).add(forward.scale(rearBack * 0.25))
                    .add(up.scale(upPush * 0.15));
            Vec3 rightOffset = right.scale(side * 0.35).add(forward.scale(rearBack * 0.25))
                    .add(up.scale(upPush * 0.15));
            float speed = 0.50f + (float) t * 0.55f;
            spawnHeatFlare(leftDir, speed, leftOffset);
            spawnHeatFlare(rightDir, speed, rightOffset);
        }
        playFlareLaunchSounds();
        return true;
    }

    private void playFlareLaunchSounds() {
        net.minecraft.sounds.SoundEvent first = com.atsuishio.superbwarfare.init.ModSounds.DECOY_RELEASE_FIRST.get();
        net.minecraft.sounds.SoundEvent pop = com.atsuishio.superbwarfare.init.ModSounds.DECOY_RELEASE.get();
        // Both sounds play at the drone. The launch sound plays again at the controlling server
        // player's eye height, so a pilot far away still hears it.
        level().playSound(null, this, first, net.minecraft.sounds.SoundSource.BLOCKS, 2.2f, 1.05f);
        level().playSound(null, this, pop, net.minecraft.sounds.SoundSource.BLOCKS, 1.4f, 0.95f + random.nextFloat() * 0.1f);
        var controller = EntityFindUtil.findPlayer(level(), getEntityData().get(CONTROLLER));
        if (controller instanceof net.minecraft.server.level.ServerPlayer ctrlPlayer) {
            level().playSound(null, ctrlPlayer.getX(), ctrlPlayer.getY() + ctrlPlayer.getEyeHeight(), ctrlPlayer.getZ(), first,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.6f, 1.05f);
        }
    }

    public int getFlareCooldown() {
        return flareCooldown;
    }

    /**
     * Nothing is spawned if the entity type fails to create an instance. The offset is added after
     * launchFrom has set the position, and near-zero offsets are skipped.
     */
    private void spawnHeatFlare(Vec3 dir, float speed, Vec3 offset) {
        var flare = SbwEwAddon.HEAT_FLARE.get().create(level());
        if (flare == null) return;
        flare.launchFrom(this, dir, speed, 3.5f);
        if (offset != null && offset.lengthSqr() > 1.0E-8) {
            flare.setPos(flare.getX() + offset.x, flare.getY() + offset.y, flare.getZ() + offset.z);
        }
        level().addFreshEntity(flare);
    }

    /**
     * Soft-landing spin gives spin * 1.8, at least 0.15. Airborne power between 0.019 and 0.08 is
     * raised to 0.1. Power is then scaled by 1.4 with no controller, 0.65 (at least 0.12) when the
     * controller views through an active advanced monitor, and 1.6 (at least 0.14) otherwise.
     * Example: power 0.5 with a monitor gives 0.325.
     */
    public float getEngineSoundVolume() {
        float soft = getSoftLandSpin();
        if (soft > 0.02f) return Math.max(0.15f, soft * 1.8f);
        float power = Math.abs(getPower());
        if (!onGround() && power > 0.019f && power < 0.08f) {
            power = 0.1f;
        }
        var player = EntityFindUtil.findPlayer(level(), getEntityData().get(CONTROLLER));
        if (player == null) return power * 1.4f;
        var stack = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
        if (!stack.isEmpty()) return Math.max(0.12f, power * 0.65f);
        return Math.max(0.14f, power * 1.6f);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // Branches are tried in order: propeller install, crowbar removal, crouching pickup,
        // monitor link or unlink, then the parent. A crouching crowbar use on a quad drone
        // therefore removes props instead of picking the drone up. Guided rockets skip both prop
        // branches.
        if (!(this instanceof GuidedRocketEntity)
                && (stack.is(ModItems.PROPELLER.get()) || stack.is(ModItems.LARGE_PROPELLER.get()))) {
            if (hasQuadProps()) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component
                                .translatable("tips.sbw_ew_addon.drone.already_quad")
                                .withStyle(ChatFormatting.YELLOW),
                        true);
                // Already upgraded: nothing is consumed, and the use still reports success.
                return InteractionResult.sidedSuccess(level().isClientSide());
            }
            // Only the server changes state; the client just reports success. Either propeller
            // type consumes one item outside creative mode.
            if (!level().isClientSide()) {
                entityData.set(QUAD_PROPS, true);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                player.displayClientMessage(
                        net.minecraft.network.chat.Component
                                .translatable("tips.sbw_ew_addon.drone.quad_installed")
                                .withStyle(ChatFormatting.GREEN),
                        true);
                level().playSound(null, getX(), getY(), getZ(),
                                ModSounds.LINK.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                                        0.7f, 1.25f);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (!(this instanceof GuidedRocketEntity)
                && player.isCrouching() && stack.is(ModTags.Items.TOOLS_CROWBAR)
                && hasQuadProps()) {
            if (!level().isClientSide()) {
                entityData.set(QUAD_PROPS, false);
                if (!player.getAbilities().instabuild) {
                    // Removal always gives back a regular propeller, even if a large one was
                    // installed, and gives nothing in creative mode.
                    net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(
                            player, new net.minecraft.world.item.ItemStack(ModItems.PROPELLER.get()));
                }
                player.displayClientMessage(
                        net.minecraft.network.chat.Component
                                .translatable("tips.sbw_ew_addon.drone.quad_removed")
                                .withStyle(ChatFormatting.YELLOW),
                        true);
                level().playSound(null, getX(), getY(), getZ(),
                                ModSounds.UNLINK.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                                        0.6f, 1.1f);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // Crouching with an empty hand or a crowbar picks the drone up. The player gets the drone
        // item plus one copy of the attached item per unit of ammo, every advanced monitor linked
        // to it is unlinked, and the entity is discarded rather than destroyed, so no explosion
        // happens.
        if (player.isCrouching() && (stack.isEmpty() || stack.is(ModTags.Items.TOOLS_CROWBAR))) {
            if (!level().isClientSide()) {
                ItemHandlerHelper.giveItemToPlayer(player, getPickResult());
                for (int i = 0; i < getAmmo(); i++) {
                    ItemHandlerHelper.giveItemToPlayer(player, this.currentItem.copy());
                }
                String droneUuid = getStringUUID();
                player.getInventory().items.stream()
                        .filter(s -> s.getItem() instanceof AdvancedMonitorItem)
                        .forEach(s -> {
                            if (StackNbt.get(s).getString("LinkedDrone").equals(droneUuid)) {
                                AdvancedMonitorItem.clearFiberState(s, level());
                                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                                    // A server player's FPV parking on that monitor is ended
                                    // before the unlink.
                                    AdvancedDroneChunkLoader.endFpvPark(serverPlayer, StackNbt.getOrCreate(s));
                                }
                                MonitorLink.disLink(s, player);
                                AdvancedMonitorItem.clearTransientHudEffects(s);
                            }
                        });
                ItemStack offhand = player.getOffhandItem();
                if (offhand.getItem() instanceof AdvancedMonitorItem
                        && StackNbt.get(offhand).getString("LinkedDrone").equals(droneUuid)) {
                    AdvancedMonitorItem.clearFiberState(offhand, level());
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                        AdvancedDroneChunkLoader.endFpvPark(sp, StackNbt.getOrCreate(offhand));
                    }
                    MonitorLink.disLink(offhand, player);
                    AdvancedMonitorItem.clearTransientHudEffects(offhand);
                }
                if (level() instanceof ServerLevel sl) {
                    // Tells clients to drop this drone's fiber cable; any failure is ignored so
                    // the pickup still completes.
                    try { FiberCableSyncPacket.broadcast(sl, getUUID(), false, 0f, java.util.List.of()); }
                    catch (Exception ignored) {}
                }
                this.discard();
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }

        if (stack.getItem() instanceof AdvancedMonitorItem) {
            if (!player.isCrouching()) {
                // The link is refused when canClaimDroneLink denies it.
                if (!SbwEwAddon.canClaimDroneLink(player, this)) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                                    .translatable("tips.sbw_ew_addon.drone.already_connected")
                                    .withStyle(ChatFormatting.RED), true);
                    return InteractionResult.sidedSuccess(level().isClientSide());
                }
                // A monitor in fiber mode must have its spool connected before it can link.
                if (FiberOpticCable.isFiberMode(stack) && !FiberOpticCable.isConnected(stack)) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                                    .translatable("tips.sbw_ew_addon.fiber.need_spool")
                                    .withStyle(ChatFormatting.RED), true);
                    return InteractionResult.sidedSuccess(level().isClientSide());
                }
                var tag = StackNbt.getOrCreate(stack);
                // A monitor already linked to another drone is refused; an empty value and "none"
                // both count as unlinked. The message shows on both sides.
                if (tag.getBoolean("Linked")
                        && !tag.getString("LinkedDrone").equals(getStringUUID())
                        && !tag.getString("LinkedDrone").isEmpty()
                        && !tag.getString("LinkedDrone").equals("none")) {
                    player.displayClientMessage(net.minecraft.network.chat.Component
                                    .translatable("tips.superbwarfare.monitor.already_linked")
                                    .withStyle(ChatFormatting.RED), true);
                } else if (!level().isClientSide()) {
                    // Fiber state is cleared first and the tag is read again, so the new link data
                    // is written on top of whatever that call left on the stack.
                    AdvancedMonitorItem.clearFiberState(stack, level());
                    tag = StackNbt.getOrCreate(stack);
                    MonitorLink.linkTag(tag, getStringUUID());
                    var pos = position();
                    tag.putDouble("PosX", pos.x);
                    tag.putDouble("PosY", pos.y);
                    tag.putDouble("PosZ", pos.z);
                    tag.putBoolean("Using", false);
                    // The view starts closed, with a two-tick link cooldown, and stale miss and
                    // park tags are removed.
                    tag.putInt("LinkCooldown", 2);
                    tag.remove("DroneMissTicks");
                    tag.remove("FpvParkActive");
                    AdvancedMonitorItem.clearTransientHudEffects(tag);
                    // Marks this drone as the owner of HUD effects; baseTick uses it to throw away
                    // EMP state from other drones.
                    tag.putString("HudEffectDrone", getStringUUID());
                    StackNbt.set(stack, tag);
                    // The entity side of the link is set only after the monitor tag is stored.
                    entityData.set(LINKED, true);
                    entityData.set(CONTROLLER, player.getStringUUID());
                    // Сброс мягкой посадки при новой привязке.
                    this.getPersistentData().remove("SoftLanding");
                    this.setSoftLandSpin(0f);
                    player.displayClientMessage(
                            (FiberOpticCable.isFiberLinkActive(stack)
                                    ? net.minecraft.network.chat.Component.translatable("tips.sbw_ew_addon.fiber.linked")
                                    : net.minecraft.network.chat.Component.translatable("tips.superbwarfare.monitor.linked")).withStyle(ChatFormatting.GREEN),
                            true);
                    if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                        serverPlayer.level().playSound(null, serverPlayer.getOnPos(),
                                ModSounds.LINK.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                                0.5f, 1.0f);
                } else {
                    // Клиент: только сбрасываем Using и ставим кулдаун привязки.
                    tag.putBoolean("Using", false);
                    tag.putInt("LinkCooldown", 2);
                    StackNbt.set(stack, tag);
                }
            } else if (entityData.get(LINKED)) {
                var tag = StackNbt.getOrCreate(stack);
                if (tag.getBoolean("Linked") && tag.getString("LinkedDrone").equals(getStringUUID())) {
                    if (!level().isClientSide()) {
                        AdvancedMonitorItem.clearFiberState(stack, level());
                        tag = StackNbt.getOrCreate(stack);
                        MonitorLink.disLinkTag(tag, player);
                        tag.putBoolean("Using", false);
                        AdvancedMonitorItem.clearTransientHudEffects(tag);
                        StackNbt.set(stack, tag);
                        entityData.set(CONTROLLER, "none");
                        entityData.set(LINKED, false);
                        player.displayClientMessage(
                                net.minecraft.network.chat.Component
                                        .translatable("tips.superbwarfare.monitor.unlinked")
                                        .withStyle(ChatFormatting.RED),
                                true);
                        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                            serverPlayer.level().playSound(null, serverPlayer.getOnPos(),
                                    ModSounds.UNLINK.get(), net.minecraft.sounds.SoundSource.PLAYERS,
                                    0.5f, 1.0f);
                    }
                } else {
                    // Пульт в руке не привязан к этому дрону.
                    player.displayClientMessage(
                            net.minecraft.network.chat.Component
                                    .translatable("tips.sbw_ew_addon.drone.already_connected")
                                    .withStyle(ChatFormatting.RED),
                            true);
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return super.interact(player, hand);
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the quad flag is added here; the soft spin and the net flag are not saved.
        tag.putBoolean("QuadProps", hasQuadProps());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // When the key is absent, the default set in defineSynchedData (no quad props) stays.
        if (tag.contains("QuadProps")) {
            entityData.set(QUAD_PROPS, tag.getBoolean("QuadProps"));
        }
    }

    @Override
    public ItemStack getPickResult() {
        // Picking the drone gives the advanced drone item, which is also what the crouching pickup
        // returns.
        return new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get());
    }

    @Override
    public void destroy() {
        // Clients are told to drop the fiber cable before any unlinking; a failure is ignored so
        // destruction goes on.
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            try { FiberCableSyncPacket.broadcast(sl, getUUID(), false, 0f, java.util.List.of()); }
            catch (Exception ignored) {}
        }
        // The controller's two hands are handled first, then all server players are swept, so
        // monitors held by others or stored in inventories are also released.
        var ctrl = EntityFindUtil.findPlayer(level(), getEntityData().get(CONTROLLER));
        if (ctrl != null) {
            var main = ctrl.getMainHandItem();
            var off = ctrl.getOffhandItem();
            if (main.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(main).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(main, level());
                if (ctrl instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    AdvancedDroneChunkLoader.endFpvPark(serverPlayer, StackNbt.getOrCreate(main));
                }
                MonitorLink.disLink(main, ctrl);
                AdvancedMonitorItem.clearTransientHudEffects(main);
            }
            if (off.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(off).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(off, level());
                if (ctrl instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    AdvancedDroneChunkLoader.endFpvPark(serverPlayer, StackNbt.getOrCreate(off));
                }
                MonitorLink.disLink(off, ctrl);
                AdvancedMonitorItem.clearTransientHudEffects(off);
            }
        }
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            String droneUuidStr = getStringUUID();
            for (net.minecraft.server.level.ServerPlayer candidate : sl.players()) {
                for (ItemStack stack : candidate.getInventory().items) {
                    if (stack.getItem() instanceof AdvancedMonitorItem) {
                        var tag = StackNbt.getOrCreate(stack);
                        if (tag.getBoolean("Linked")
                                && droneUuidStr.equals(tag.getString("LinkedDrone"))) {
                            AdvancedMonitorItem.clearFiberState(stack, sl);
                            // FPV parking is ended only when the tag shows an open view, an active
                            // park or a stored pilot body position.
                            if (tag.getBoolean("Using")
                                    || tag.getBoolean("FpvParkActive")
                                    || tag.contains("PilotBodyX")) {
                                AdvancedDroneChunkLoader.endFpvPark(candidate, tag);
                            }
                            MonitorLink.disLink(stack, candidate);
                            AdvancedMonitorItem.clearTransientHudEffects(tag);
                        }
                    }
                }
                ItemStack offhand = candidate.getOffhandItem();
                if (offhand.getItem() instanceof AdvancedMonitorItem) {
                    var tag = StackNbt.getOrCreate(offhand);
                    if (tag.getBoolean("Linked")
                            && droneUuidStr.equals(tag.getString("LinkedDrone"))) {
                        AdvancedMonitorItem.clearFiberState(offhand, sl);
                        if (tag.getBoolean("Using")
                                || tag.getBoolean("FpvParkActive")
                                || tag.contains("PilotBodyX")) {
                            AdvancedDroneChunkLoader.endFpvPark(candidate, tag);
                        }
                        MonitorLink.disLink(offhand, candidate);
                        AdvancedMonitorItem.clearTransientHudEffects(tag);
                    }
                }
            }
            // A drone without an armed kamikaze payload bursts with 20 damage in a 2.8 radius and
            // leaves blocks intact. An armed one skips this burst.
            if (!isKamikazeArmed()) {
                createCustomExplosion().damage(20.0f).radius(2.8f).keepBlock().explode();
            }
        }
        super.destroy();
    }

    public boolean isKamikazeArmed() {
        // Armed means ammo above zero and a non-empty display entity, together with either the
        // synced IS_KAMIKAZE flag or attachment data marked kamikaze for the attached item.
        if (getAmmo() <= 0 || entityData.get(DISPLAY_ENTITY).isEmpty()) return false;
        if (Boolean.TRUE.equals(entityData.get(IS_KAMIKAZE))) return true;
        var attach = CustomData.DRONE_ATTACHMENT.get(attachmentItemId(this.currentItem));
        return attach != null && attach.isKamikaze;
    }

    private static String attachmentItemId(ItemStack stack) {
        // Returns an empty string for a null or empty stack or an unregistered item, which finds
        // no attachment entry.
        if (stack == null || stack.isEmpty()) return "";
        var key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key == null ? "" : key.toString();
    }

    private void triggerKamikazeImpact() {
        // Runs only on the server, only once per entity, and only for an armed, living drone. The
        // flag is set before destroy, so hits that arrive while it runs return here.
        if (level().isClientSide() || kamikazeDetonating) return;
        if (!isKamikazeArmed() || !isAlive()) return;
        kamikazeDetonating = true;
        // The monitors are unlinked from the controller's hands here as well, before destroy
        // repeats its own sweep.
        var contr = EntityFindUtil.findPlayer(level(), entityData.get(CONTROLLER));
        if (contr != null) {
            var main = contr.getMainHandItem();
            var off = contr.getOffhandItem();
            if (main.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(main).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(main, level());
                MonitorLink.disLink(main, contr);
                AdvancedMonitorItem.clearTransientHudEffects(main);
            }
            if (off.getItem() instanceof AdvancedMonitorItem
                    && StackNbt.get(off).getString("LinkedDrone").equals(getStringUUID())) {
                AdvancedMonitorItem.clearFiberState(off, level());
                MonitorLink.disLink(off, contr);
                AdvancedMonitorItem.clearTransientHudEffects(off);
            }
        }
        this.destroy();
    }

    @Override
    public void move(@NotNull MoverType movementType, @NotNull Vec3 movement) {
        // The parent moves the drone first, so the collision flags describe this move.
        super.move(movementType, movement);
        if (level().isClientSide() || !isKamikazeArmed()) return;
        // Камикадзе детонирует при столкновении с блоком на достаточной скорости.
        boolean collision = horizontalCollision || verticalCollision;
        if (!collision) return;
        // Impact speed is the larger of last tick's speed and its vertical speed. On the ground it
        // must reach 0.12; in the air 0.06 is enough. Example: sliding on the ground at 0.1 does
        // nothing, while hitting a wall in mid-air at 0.08 detonates.
        double impactSpeed = Math.max(this.lastTickSpeed, Math.abs(this.lastTickVerticalSpeed));
        if (onGround() && impactSpeed < KAMIKAZE_IMPACT_SPEED) return;
        if (impactSpeed < 0.06) return;
        triggerKamikazeImpact();
    }

    @Override
    public void hitEntityCrash(Player player, Entity entity) {
        // Chunk anchors, FPV ghost players and the drone's own controller never take crash damage.
        if (AdvancedDroneChunkLoader.isChunkAnchor(entity)) return;
        if (entity instanceof Player playerTarget
                && AdvancedDroneChunkLoader.isCastratedFpvGhost(playerTarget)) {
            return;
        }
        String controller = entityData.get(CONTROLLER);
        if (entity instanceof Player hitPlayer && controller != null && controller.equals(hitPlayer.getStringUUID()))
            return;

        // An armed drone moving faster than 0.05 deals its attachment's hit damage and then
        // detonates, instead of the parent's crash.
        if (isKamikazeArmed() && lastTickSpeed > 0.05) {
            var hitAttach = CustomData.DRONE_ATTACHMENT.get(attachmentItemId(this.currentItem));
            if (hitAttach != null && hitAttach.isKamikaze && hitAttach.hitDamage > 0) {
                String attachEntity = entityData.get(DISPLAY_ENTITY);
                // The display entity string is read as an entity type id. A fresh instance, never
                // added to the level, serves only as the explosion damage source.
                EntityType.byString(attachEntity).ifPresent(entType -> {
                    Entity e = entType.create(level());
                    if (e != null) {
                        DamageHandler.doDamage(
                                entity,
                                ModDamageTypes.causeCustomExplosionDamage(
                                        level().registryAccess(), e, player),
                                hitAttach.hitDamage);
                        // Clearing the target's invulnerability frames lets the explosion in
                        // destroy hit it too.
                        entity.invulnerableTime = 0;
                    }
                });
            }
            triggerKamikazeImpact();
            return;
        }
        super.hitEntityCrash(player, entity);
    }

    /**
     * -1 means no health recorded yet; baseTick uses it to skip the repair check on the first
     * tick.
     */
    private float lastSyncedHealth = -1f;
    private int flareCooldown = 0;
    /**
     * Ticks left of the repair HUD, set to 28 by baseTick when health rises.
     */
    private int repairHudTicks;

    private static final double SPEED_FACTOR = 1.012;
    private static final double QUAD_SPEED_FACTOR = 1.035;
    /**
     * Horizontal limits for the soft cap in baseTick; the quad value applies with quad props.
     */
    private static final double MAX_HORIZ_SPEED = 0.95;
    private static final double MAX_HORIZ_SPEED_QUAD = 1.42;
    private static final int FLARE_COOLDOWN_TICKS = 600; // 30s
    /**
     * Minimum impact speed for a kamikaze touching the ground; in the air, move uses 0.06.
     */
    private static final double KAMIKAZE_IMPACT_SPEED = 0.12;
    /**
     * Vertical speed limits in travel; hovering uses 40% of them.
     */
    private static final double MAX_VERT_SPEED = 0.42;
    private static final double MAX_VERT_SPEED_QUAD = 0.52;

    public int getDamageHudState() {
        // Max health is floored at 1 to avoid division by zero. A ratio up to 0.15 gives 2 and up
        // to 0.40 gives 1; above that 0. Example: 5 of 20 is 0.25, giving 1.
        float max = Math.max(1f, getMaxHealth());
        float hp = getHealth();
        float ratio = hp / max;
        if (ratio <= 0.15f) {
            return 2;
        }
        if (ratio <= 0.40f) {
            return 1;
        }
        return 0;
    }

    public int getRepairHudTicks() {
        return this.repairHudTicks;
    }

    public boolean isRepairHudActive() {
        return this.repairHudTicks > 0;
    }

    /**
     * True only when a controller exists and holds an active advanced monitor. It gates input
     * restoring, W/S acceleration and manual flight tuning.
     */
    private boolean isAdvancedMonitorControl(Player controller) {
        return (controller != null && !AdvancedDroneChunkLoader
                .findActiveAdvancedMonitor(controller)
                .isEmpty());
    }

}

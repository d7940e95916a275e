/*
 * Works out threat warnings for a drone pilot on each call: anti-air seekers aimed at the drone,
 * missiles homing on it, and interceptors watching it. updateForPilot runs the three scans, writes
 * the results into the monitor stack's tag, sends the pilot a HUD snapshot packet and plays alarms
 * whose cooldown also lives in that tag. AA and intercept warnings stay for up to 16 calls after
 * their source is gone, through age counters. Missile warnings clear at once.
 * notifyInterceptVictim writes an intercept warning straight onto the matching monitors of other
 * players.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.item.gun.launcher.IglaItem;
import com.atsuishio.superbwarfare.item.gun.launcher.JavelinItem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FpvThreatWarnings {
  public static final double AA_SEEK_RANGE = 280.0;
  /**
   * Cosine of 14 degrees, about 0.970. A seeker counts only if the angle between its look vector
   * and the drone is at most 14 degrees.
   */
  private static final double AA_SEEK_DOT = Math.cos(Math.toRadians(14.0));
  public static final double MISSILE_SCAN = 320.0;
  /**
   * Measured in seconds: a missile whose estimated arrival is 45 s or more raises no warning.
   */
  public static final double MISSILE_WARN_ETA = 45.0;

  private FpvThreatWarnings() {}

  /**
   * A null tag does nothing. The ThreatAlarmCool key is not removed here.
   */
  public static void clearThreatTags(CompoundTag tag) {
    if (tag == null) {
      return;
    }
    tag.remove("MissileWarn");
    tag.remove("MissileEtaSec");
    tag.remove("MissileManeuver");
    tag.remove("AaLockWarn");
    tag.remove("AaLockHard");
    tag.remove("AaLockAge");
    tag.remove("AaLockProgress");
    tag.remove("InterceptWarn");
    tag.remove("InterceptWarnDist");
    tag.remove("InterceptWarnAge");
  }

  public static void updateForPilot(AdvancedDroneEntity drone, ServerPlayer pilot, ItemStack monitor) {
    // Returns without doing anything if the drone or pilot is null, the monitor is empty, or the
    // level is not a ServerLevel.
    if (drone == null || pilot == null || monitor.isEmpty() || !(drone.level() instanceof ServerLevel level)) {
      return;
    }
    CompoundTag tag = StackNbt.getOrCreate(monitor);
    // A monitor that is not both in use and linked gets its threat keys wiped, and an empty
    // snapshot is sent so the HUD clears.
    if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) {
      clearThreatTags(tag);
      syncPacket(pilot, ThreatSnapshot.empty());
      return;
    }
    AaLockInfo aa = scanAaLock(level, drone, pilot);
    MissileInfo missile = scanMissiles(level, drone);
    InterceptInfo intercept = scanInterceptor(level, drone, pilot);

    // The apply methods merge fresh scan results with the ages already stored in the tag, and the
    // edited tag is then written back to the stack.
    applyAa(tag, aa);
    applyMissile(tag, missile);
    applyIntercept(tag, intercept);
    StackNbt.set(monitor, tag);

    ThreatSnapshot snap = ThreatSnapshot.from(aa, missile, intercept);
    syncPacket(pilot, snap);
    playAlarms(pilot, tag, snap);
  }

  /**
   * Goes through every player in the level except the interceptor. It flags each monitor in their
   * main inventory list and offhand that is linked to this drone.
   */
  public static void notifyInterceptVictim(ServerLevel level, DroneEntity drone, @Nullable ServerPlayer interceptor, double dist) {
    if (level == null || drone == null) {
      return;
    }
    String id = drone.getStringUUID();
    for (ServerPlayer p : level.players()) {
      if (interceptor != null && p.getUUID().equals(interceptor.getUUID())) {
        continue;
      }
      for (ItemStack stack : p.getInventory().items) {
        pushInterceptOnStack(p, stack, id, dist);
      }
      pushInterceptOnStack(p, p.getOffhandItem(), id, dist);
    }
  }

  /**
   * Acts only on an AdvancedMonitorItem that is in use and linked to this drone's UUID. Resetting
   * the age to 0 restarts the 16-call grace period in applyIntercept.
   */
  private static void pushInterceptOnStack(ServerPlayer player, ItemStack stack, String droneUuid, double dist) {
    if (!(stack.getItem() instanceof AdvancedMonitorItem)) {
      return;
    }
    CompoundTag tag = StackNbt.getOrCreate(stack);
    if (!tag.getBoolean("Linked") || !droneUuid.equals(tag.getString("LinkedDrone"))) {
      return;
    }
    if (!tag.getBoolean("Using")) {
      return;
    }
    boolean was = tag.getBoolean("InterceptWarn");
    tag.putBoolean("InterceptWarn", true);
    tag.putFloat("InterceptWarnDist", (float) dist);
    tag.putInt("InterceptWarnAge", 0);
    StackNbt.set(stack, tag);
    // The tip and sound play when the warning is new, then repeat only on ticks where the player's
    // tickCount is a multiple of 20, so frequent calls stay quiet most of the time.
    if (!was || player.tickCount % 20 == 0) {
      ActionBarTips.show(
          player,
          Component.translatable("tips.sbw_ew_addon.interceptor.victim_warn").withStyle(ChatFormatting.GOLD),
          70,
          1400,
          "intercept.warn");
      player.level().playSound(
          null,
          player.getX(),
          player.getY(),
          player.getZ(),
          ModSounds.JAM_WARNING.get(),
          SoundSource.PLAYERS,
          0.65f,
          0.85f);
    }
  }

  /**
   * An active lock overwrites all values and resets the age to 0.
   */
  private static void applyAa(CompoundTag tag, AaLockInfo aa) {
    if (aa.active) {
      tag.putBoolean("AaLockWarn", true);
      tag.putBoolean("AaLockHard", aa.hardLock);
      tag.putFloat("AaLockProgress", aa.progress);
      tag.putInt("AaLockAge", 0);
      return;
    }
    // Keep the warning for a short grace period after the lock is lost
    if (tag.getBoolean("AaLockWarn")) {
      // After the lock is lost, inactive calls raise the age from 1 to 16 while the warning stays.
      // On the 17th such call the age is 17, which is over 16, so all AA keys are removed.
      int age = tag.getInt("AaLockAge") + 1;
      if (age > 16) {
        tag.remove("AaLockWarn");
        tag.remove("AaLockHard");
        tag.remove("AaLockProgress");
        tag.remove("AaLockAge");
      } else {
        tag.putInt("AaLockAge", age);
      }
    }
  }

  /**
   * There is no grace period here: the warning disappears on the first call whose scan finds no
   * qualifying missile.
   */
  private static void applyMissile(CompoundTag tag, MissileInfo missile) {
    if (missile.active) {
      tag.putBoolean("MissileWarn", true);
      tag.putInt("MissileEtaSec", missile.etaSec);
      if (missile.maneuver) {
        tag.putBoolean("MissileManeuver", true);
      } else {
        tag.remove("MissileManeuver");
      }
    } else {
      tag.remove("MissileWarn");
      tag.remove("MissileEtaSec");
      tag.remove("MissileManeuver");
    }
  }

  private static void applyIntercept(CompoundTag tag, InterceptInfo intercept) {
    if (intercept.active) {
      tag.putBoolean("InterceptWarn", true);
      tag.putFloat("InterceptWarnDist", intercept.dist);
      tag.putInt("InterceptWarnAge", 0);
    } else if (tag.getBoolean("InterceptWarn")) {
      // Same ageing as the AA warning: 16 inactive calls keep it, and the 17th removes it.
      int age = tag.getInt("InterceptWarnAge") + 1;
      if (age > 16) {
        tag.remove("InterceptWarn");
        tag.remove("InterceptWarnDist");
        tag.remove("InterceptWarnAge");
      } else {
        tag.putInt("InterceptWarnAge", age);
      }
    }
  }

  /**
   * Checks living server players other than the pilot inside a box 280 blocks around the drone.
   * Each must hold a seeker launcher, with the main hand checked before the offhand.
   */
  private static AaLockInfo scanAaLock(ServerLevel level, DroneEntity drone, ServerPlayer pilot) {
    // Aims at the vertical middle of the drone rather than its feet.
    Vec3 dronePos = drone.position().add(0.0, drone.getBbHeight() * 0.5, 0.0);
    AABB box = drone.getBoundingBox().inflate(AA_SEEK_RANGE);
    float bestProgress = 0f;
    boolean hard = false;
    for (Player player : level.getEntitiesOfClass(Player.class, box, p -> p.isAlive() && p != pilot)) {
      if (!(player instanceof ServerPlayer)) {
        continue;
      }
      ItemStack held = player.getMainHandItem();
      if (!isAaSeeker(held.getItem())) {
        held = player.getOffhandItem();
        if (!isAaSeeker(held.getItem())) {
          continue;
        }
      }
      Vec3 eye = player.getEyePosition();
      Vec3 to = dronePos.subtract(eye);
      double dist = to.length();
      // The box is a cube, so this distance check drops players in its corners beyond 280. It also
      // drops players closer than 2 blocks.
      if (dist < 2.0 || dist > AA_SEEK_RANGE) {
        continue;
      }
      double dot = player.getLookAngle().dot(to.scale(1.0 / dist));
      if (dot < AA_SEEK_DOT) {
        continue;
      }
      // Lock progress grows with aim accuracy and proximity
      float aim = (float) Mth.clamp((dot - AA_SEEK_DOT) / (1.0 - AA_SEEK_DOT), 0.0, 1.0);
      float near = (float) Mth.clamp(1.0 - dist / AA_SEEK_RANGE, 0.15, 1.0);
      float progress = Mth.clamp(0.35f + aim * 0.45f + near * 0.2f, 0f, 1f);
      // Aiming within 4.5 degrees counts as a hard lock and lifts progress to at least 0.92.
      boolean thisHard = dot > Math.cos(Math.toRadians(4.5));
      if (thisHard) {
        progress = Math.max(progress, 0.92f);
      }
      // The strongest seeker wins and its hard flag goes with it. With equal progress, the first
      // one found is kept.
      if (progress > bestProgress) {
        bestProgress = progress;
        hard = thisHard;
      }
    }
    return bestProgress > 0.34f ? new AaLockInfo(true, hard, bestProgress) : AaLockInfo.NONE;
  }

  private static boolean isAaSeeker(Item item) {
    return item instanceof EwIglaItem
        || item instanceof EwJavelinItem
        || item instanceof IglaItem
        || item instanceof JavelinItem;
  }

  /**
   * A missile counts as a threat if it is not distracted and either targets this drone's UUID or
   * has a targetPos within 8 blocks of the drone (64 squared).
   */
  private static MissileInfo scanMissiles(ServerLevel level, DroneEntity drone) {
    String myId = drone.getStringUUID();
    AABB box = drone.getBoundingBox().inflate(MISSILE_SCAN);
    List<MissileProjectile> missiles = level.getEntitiesOfClass(
        MissileProjectile.class, box, m -> m.isAlive() && !m.isRemoved());
    double bestEta = Double.POSITIVE_INFINITY;
    boolean bestManeuver = false;
    for (MissileProjectile missile : missiles) {
      if (missile.distracted) {
        continue;
      }
      String tid = missile.getTargetUUID();
      boolean locked = myId.equals(tid);
      if (!locked && missile.targetPos != null && missile.targetPos.distanceToSqr(drone.position()) <= 64.0) {
        locked = true;
      }
      if (!locked) {
        continue;
      }
      double dist = drone.distanceTo(missile);
      double speedPerTick = missile.getDeltaMovement().length();
      double etaSec;
      // A missile that is almost still, under 0.015 blocks per tick, is assumed to fly at 35
      // blocks per second.
      if (speedPerTick < 0.015) {
        etaSec = dist / 35.0;
      } else {
        // Speed is converted at 20 ticks per second, with a floor of 8 blocks per second. Example:
        // 1.5 blocks/tick gives 30 blocks/s, so 90 blocks takes 3 s. If the missile is closing in,
        // that becomes 2.76 s.
        double blocksPerSec = Math.max(8.0, speedPerTick * 20.0);
        etaSec = dist / blocksPerSec;
        Vec3 toDrone = drone.position().subtract(missile.position());
        if (toDrone.lengthSqr() > 1.0E-4) {
          // Ignore distant missiles flying away; shorten ETA for ones closing in
          double approach = missile.getDeltaMovement().normalize().dot(toDrone.normalize());
          if (approach < -0.25 && dist > 40.0) {
            continue;
          }
          if (approach > 0.2) {
            etaSec *= 0.92;
          }
        }
      }
      // The missile with the earliest arrival wins, and its maneuver mark goes with it.
      if (etaSec < bestEta) {
        bestEta = etaSec;
        bestManeuver = ManeuveringAaMissile.isMarked(missile);
      }
    }
    // With no qualifying missile, bestEta stays at positive infinity, so this check already
    // returns NONE.
    if (bestEta >= MISSILE_WARN_ETA) {
      return MissileInfo.NONE;
    }
    if (!Double.isFinite(bestEta)) {
      return MissileInfo.NONE;
    }
    // Rounds up with a minimum of 1: 2.76 s shows as 3, and 0.3 s shows as 1.
    int seconds = Math.max(1, (int) Math.ceil(bestEta));
    return new MissileInfo(true, seconds, bestManeuver);
  }

  /**
   * Looks at other players who have an active interceptor observing this drone and have not
   * failed. The distance is measured from each one's body position, taken from getBodyPos, and the
   * nearest is kept.
   */
  private static InterceptInfo scanInterceptor(ServerLevel level, DroneEntity drone, ServerPlayer pilot) {
    String id = drone.getStringUUID();
    double bestDist = Double.POSITIVE_INFINITY;
    boolean found = false;
    for (ServerPlayer p : level.players()) {
      if (p.getUUID().equals(pilot.getUUID())) {
        continue;
      }
      ItemStack stack = DroneInterceptorItem.findActive(p);
      if (stack.isEmpty() || !DroneInterceptorItem.isObserving(stack)) {
        continue;
      }
      CompoundTag tag = StackNbt.getOrCreate(stack);
      if (!id.equals(tag.getString("ObservedDrone")) || tag.getBoolean("InterceptFail")) {
        continue;
      }
      Vec3 body = AdvancedDroneChunkLoader.getBodyPos(p, tag);
      double dist = body.distanceTo(drone.position());
      found = true;
      if (dist < bestDist) {
        bestDist = dist;
      }
    }
    return found ? new InterceptInfo(true, (float) bestDist) : InterceptInfo.NONE;
  }

  /**
   * With no threat, the cooldown is left as it is. Otherwise it drops by one per call and blocks
   * sound until it reaches 0. An interval of 6 therefore means one sound every 7 calls: six silent
   * decrements, then a play.
   */
  private static void playAlarms(ServerPlayer pilot, CompoundTag tag, ThreatSnapshot snap) {
    if (!snap.any()) {
      return;
    }
    int cool = tag.getInt("ThreatAlarmCool");
    if (cool > 0) {
      tag.putInt("ThreatAlarmCool", cool - 1);
      return;
    }
    float pitch;
    int interval;
    // The sound is chosen by priority: missile, then hard AA lock, then soft AA lock, then
    // intercept only. A maneuvering missile, or one 3 s or less away, repeats fastest.
    if (snap.missile) {
      pitch = snap.maneuver ? 1.4f : 1.2f;
      interval = snap.maneuver || snap.missileEtaSec <= 3 ? 6 : 10;
    } else if (snap.aaHard) {
      pitch = 1.3f;
      interval = 8;
    } else if (snap.aa) {
      pitch = 1.05f;
      interval = 14;
    } else {
      pitch = 0.9f;
      interval = 18;
    }
    tag.putInt("ThreatAlarmCool", interval);
    pilot.level().playSound(
        null,
        pilot.getX(),
        pilot.getY() + pilot.getEyeHeight(),
        pilot.getZ(),
        ModSounds.JAM_WARNING.get(),
        SoundSource.PLAYERS,
        0.75f,
        pitch);
    // When the tag holds PosX, a second sound plays at the stored PosX/PosY/PosZ. It is the locked
    // warning for a missile or hard lock, and the locking warning otherwise.
    if (tag.contains("PosX")) {
      SoundEvent lockSound = snap.missile || snap.aaHard
          ? com.atsuishio.superbwarfare.init.ModSounds.LOCKED_WARNING.get()
          : com.atsuishio.superbwarfare.init.ModSounds.LOCKING_WARNING.get();
      pilot.level().playSound(
          null,
          tag.getDouble("PosX"),
          tag.getDouble("PosY"),
          tag.getDouble("PosZ"),
          lockSound,
          SoundSource.PLAYERS,
          1.6f,
          pitch);
    }
  }

  /**
   * The snapshot packet goes out on every call. The inventory menu sends its changes only when the
   * pilot's tickCount is a multiple of 5, which keeps the stack tag edits from being sent every
   * tick.
   */
  private static void syncPacket(ServerPlayer pilot, ThreatSnapshot snap) {
    PacketDistributor.sendToPlayer(pilot, new FpvThreatHudPacket(snap));
    if (pilot.tickCount % 5 == 0) {
      pilot.inventoryMenu.broadcastChanges();
    }
  }

  public record AaLockInfo(boolean active, boolean hardLock, float progress) {
    static final AaLockInfo NONE = new AaLockInfo(false, false, 0f);
  }

  public record MissileInfo(boolean active, int etaSec, boolean maneuver) {
    static final MissileInfo NONE = new MissileInfo(false, 0, false);
  }

  public record InterceptInfo(boolean active, float dist) {
    static final InterceptInfo NONE = new InterceptInfo(false, 0f);
  }

  /**
   * A flat copy of the three scan results, carried by FpvThreatHudPacket.
   */
  public record ThreatSnapshot(
      boolean missile,
      int missileEtaSec,
      boolean maneuver,
      boolean aa,
      boolean aaHard,
      float aaProgress,
      boolean intercept,
      float interceptDist) {
    static ThreatSnapshot empty() {
      return new ThreatSnapshot(false, 0, false, false, false, 0f, false, 0f);
    }

    static ThreatSnapshot from(AaLockInfo aa, MissileInfo missile, InterceptInfo intercept) {
      return new ThreatSnapshot(
          missile.active,
          missile.etaSec,
          missile.maneuver,
          aa.active,
          aa.hardLock,
          aa.progress,
          intercept.active,
          intercept.dist);
    }

    /**
     * The maneuver and aaHard flags are ignored here. They only matter together with missile and
     * aa.
     */
    boolean any() {
      return missile || aa || intercept;
    }
  }
}

/*
 * Client-side helpers that look for an in-use monitor with a stored pilot body position in the
 * local player's main hand or offhand. They read from it the ear position at that body and an
 * optional decoy UUID. isOwnVoiceChannel compares a voice channel id with the player's UUID, the
 * body-mouth channel id derived from it, and the decoy UUID.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FpvVoiceEarsClient {
  private FpvVoiceEarsClient() {
  }

  public static boolean isLocalFpv() {
    return !findFpvMonitor(net.minecraft.client.Minecraft.getInstance().player).isEmpty();
  }

  @Nullable
  public static Vec3 getLocalBodyEars() {
    var mc = net.minecraft.client.Minecraft.getInstance();
    Player player = mc.player;
    if (player == null || mc.level == null) {
      return null;
    }
    ItemStack mon = findFpvMonitor(player);
    if (mon.isEmpty()) {
      return null;
    }
    CompoundTag tag = StackNbt.getOrCreate(mon);
    if (!tag.contains("PilotBodyX")) {
      return null;
    }
    double x = tag.getDouble("PilotBodyX");
    // The ears sit at the stored body Y plus the local player's current eye height.
    double y = tag.getDouble("PilotBodyY") + player.getEyeHeight();
    double z = tag.getDouble("PilotBodyZ");
    return new Vec3(x, y, z);
  }

  @Nullable
  public static UUID getLocalDecoyUuid() {
    ItemStack mon = findFpvMonitor(net.minecraft.client.Minecraft.getInstance().player);
    if (mon.isEmpty()) {
      return null;
    }
    CompoundTag tag = StackNbt.getOrCreate(mon);
    return tag.hasUUID("PilotDecoyUUID") ? tag.getUUID("PilotDecoyUUID") : null;
  }

  /**
   * Returns false for a null channel or when there is no local player.
   */
  public static boolean isOwnVoiceChannel(@Nullable UUID channelId) {
    if (channelId == null) {
      return false;
    }
    var mc = net.minecraft.client.Minecraft.getInstance();
    if (mc.player == null) {
      return false;
    }
    UUID self = mc.player.getUUID();
    if (channelId.equals(self) || channelId.equals(FpvVoiceIds.bodyMouthChannelId(self))) {
      return true;
    }
    UUID decoy = getLocalDecoyUuid();
    return decoy != null && channelId.equals(decoy);
  }

  /**
   * The main hand is checked before the offhand. A stack qualifies only if its tag has Using set
   * and contains PilotBodyX.
   */
  private static ItemStack findFpvMonitor(@Nullable Player player) {
    if (player == null) {
      return ItemStack.EMPTY;
    }
    ItemStack main = player.getMainHandItem();
    if (main.getItem() instanceof AdvancedMonitorItem && StackNbt.get(main).getBoolean("Using")
        && StackNbt.get(main).contains("PilotBodyX")) {
      return main;
    }
    ItemStack off = player.getOffhandItem();
    if (off.getItem() instanceof AdvancedMonitorItem && StackNbt.get(off).getBoolean("Using")
        && StackNbt.get(off).contains("PilotBodyX")) {
      return off;
    }
    return ItemStack.EMPTY;
  }
}

/*
 * Draws targeting frames over drones while the player is actively using an EmpGunItem. render
 * wraps renderInner so that shader color, depth mask and depth test are restored even if drawing
 * throws. renderInner works out charge progress from use ticks and asks EmpGunItem.findLookedDrone
 * for the drone under the crosshair. It asks seekDrones for all candidate drones, then projects
 * each drone's center to the screen and draws a frame there. The looked-at drone gets a larger,
 * blinking frame that grows with charge, plus a percent and distance label; other drones get a
 * dimmer plain frame.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.SeekTool;
import com.atsuishio.superbwarfare.tools.VectorTool;
import com.atsuishio.superbwarfare.tools.VectorToolKt;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * EMP gun 充能時的 HUD overlay。
 *
 * <p>每個 seek 範圍內的 drone 都畫一個框;
 * <ul>
 *   <li>被準心盯到的 drone 在 {@code frame_lock.png} / {@code frame_target.png} 間閃爍,顏色為橘 / 紅 / 黃</li>
 *   <li>其他 drone 用 {@code frame.png} + 半透明白</li>
 *   <li>鎖定目標時,框大小隨充能推進擴張,下方顯示 {@code <%>% · <m>m} 距離標籤</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class EmpGunHudOverlay {

    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/overlay/frame/frame.png");
    private static final ResourceLocation FRAME_TARGET = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/overlay/frame/frame_target.png");
    private static final ResourceLocation FRAME_LOCK = ResourceLocation.fromNamespaceAndPath(
            "superbwarfare", "textures/overlay/frame/frame_lock.png");

    /**
     * Base frame edge in GUI pixels; the locked frame grows from this size.
     */
    private static final float FRAME_SIZE = 28f;
    /**
     * Angle in degrees passed to SeekTool.withinAngle; the fallback scan in seekDrones ignores it.
     */
    private static final double SEEK_ANGLE_DEG = 42.0;

    private EmpGunHudOverlay() {
    }

    public static void render(GuiGraphics graphics, Player player, int screenW, int screenH) {
        try {
            renderInner(graphics, player, screenW, screenH);
        } finally {
            // 不論繪製如何結束,都重置 RenderSystem state
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    private static void renderInner(GuiGraphics graphics, Player player, int screenW, int screenH) {
        ItemStack held = player.getMainHandItem();
        // Checks the main hand, then the off hand. The gun must also be the item currently in use,
        // so only holding it draws nothing.
        if (!(held.getItem() instanceof EmpGunItem)) {
            held = player.getOffhandItem();
        }
        if (!(held.getItem() instanceof EmpGunItem)) {
            return;
        }
        if (!player.isUsingItem() || !(player.getUseItem().getItem() instanceof EmpGunItem)) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && !mc.options.getCameraType().isFirstPerson()) {
        }

        // Ticks of use so far are duration minus remaining, floored at 0. charge is that count
        // over CHARGE_TICKS, clamped to 0..1. For example, 20 ticks into a 40-tick charge gives
        // 0.5, and any use past CHARGE_TICKS stays at 1.
        int remaining = player.getUseItemRemainingTicks();
        int duration = player.getUseItem().getUseDuration(player);
        int used = Math.max(0, duration - remaining);
        float charge = Mth.clamp(used / (float) EmpGunItem.CHARGE_TICKS, 0f, 1f);
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);

        // looked decides which frame counts as locked, while sought supplies every frame that is
        // drawn. A looked drone that seekDrones does not return gets no frame at all.
        DroneEntity looked = EmpGunItem.findLookedDrone(mc.level, player, EmpGunItem.MAX_RANGE);
        List<Entity> sought = seekDrones(player);

        PoseStack pose = graphics.pose();
        // Depth test and depth writes are off so frames draw over world geometry; blending makes
        // the alpha in the shader colors below take effect.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Wall-clock toggle that flips every 120 ms, independent of game ticks or pausing.
        boolean blinkOn = (System.currentTimeMillis() / 120L) % 2L == 0L;

        for (Entity e : sought) {
            // Skips drones flagged EmpKill in their persistent data.
            if (!(e instanceof DroneEntity d) || !d.isAlive() || d.getPersistentData().getBoolean("EmpKill")) {
                continue;
            }
            Vec3 center = VectorTool.lerpGetEntityBoundingBoxCenter(d, partial);
            // Frames are drawn only for centers that canSee accepts and that worldToScreen can
            // project; a null projection is skipped.
            if (!VectorToolKt.canSee(center)) {
                continue;
            }
            Vec3 screen = VectorToolKt.worldToScreen(center);
            if (screen == null) {
                continue;
            }

            // Drones are matched by entity id.
            boolean isLock = looked != null && d.getId() == looked.getId();
            float r = 1.0f, g = 1.0f, b = 1.0f, a = 0.85f;
            ResourceLocation tex;
            float size = FRAME_SIZE;
            if (isLock) {
                tex = blinkOn ? FRAME_LOCK : FRAME_TARGET;
                // The locked frame is 32 px at charge 0 and grows to 38 px at full charge. Its
                // tint blinks orange and yellow while charging, then red and yellow once charge
                // reaches 1.
                size = FRAME_SIZE + 4f + 6f * charge;
                if (charge >= 1f) {
                    if (blinkOn) { r = 1f; g = 0.09f; b = 0.27f; }
                    else         { r = 1f; g = 0.92f; b = 0.00f; }
                } else if (blinkOn) { r = 1f; g = 0.43f; b = 0.00f; }
                else                { r = 1f; g = 0.92f; b = 0.00f; }
                a = 0.95f;
            } else {
                tex = FRAME;
                a = 0.55f;
            }

            // Top-left corner that centers the frame on the projected point.
            float x = (float) screen.x - size * 0.5f;
            float y = (float) screen.y - size * 0.5f;
            // Skips a frame lying more than one frame size beyond any screen edge.
            if (x < -size || y < -size || x > screenW + size || y > screenH + size) {
                continue;
            }

            // The shader color tints the blitted texture and stays set until it is reset, which is
            // why render's finally block resets it.
            RenderSystem.setShaderColor(r, g, b, a);
            pose.pushPose();
            graphics.blit(tex, (int) x, (int) y, 0f, 0f, (int) size, (int) size, (int) size, (int) size);
            pose.popPose();

            if (isLock) {
                Font font = mc.font;
                // Straight-line distance in blocks, rounded to the nearest whole number.
                int dist = (int) Math.round(Math.sqrt(d.distanceToSqr(player)));
                // The percent is truncated, so a charge of 0.999 shows 99% and only a full charge
                // shows 100%.
                String label = ((int) (charge * 100)) + "% · " + dist + "m";
                // ARGB text colors that match the frame tints chosen above.
                int color = charge >= 1f
                        ? (blinkOn ? 0xFFFF1744 : 0xFFFFEA00)
                        : (blinkOn ? 0xFFFF6D00 : 0xFFFFEA00);
                graphics.drawString(font, label,
                        (int) screen.x - font.width(label) / 2,
                        (int) (screen.y + (size * 0.5f) + 2),
                        color, true);
                // A "!" centered on the drone shows only during blink-on phases.
                if (blinkOn) {
                    String bang = "!";
                    graphics.drawString(font, bang,
                            (int) screen.x - font.width(bang) / 2,
                            (int) screen.y - font.lineHeight / 2,
                            color, true);
                }
            }
        }

        // Resets the state on the normal path as well; render's finally repeats the same three
        // calls.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * 透過 SBW SeekTool 找當前 cone 內的所有 drone;SeekTool 失敗時改用 fallback 掃描。
     */
    private static List<Entity> seekDrones(Player player) {
        try {
            // Keeps targets within MAX_RANGE and the seek angle that pass the base and smoke
            // filters, are not friendly, and are DroneEntity instances.
            return new SeekTool.Builder(player)
                    .withinRangeSeekWeapon(EmpGunItem.MAX_RANGE, EmpGunItem.MAX_RANGE, false, false)
                    .withinAngle(SEEK_ANGLE_DEG)
                    .baseFilter()
                    .smokeFilter()
                    .notFriendly()
                    .is(DroneEntity.class)
                    .buildSeekWeapon(false);
        } catch (Throwable t) {
            // fallback 退化成 axis-aligned box scan,沒有 cone 過濾,但至少不會壞
            Minecraft mc = Minecraft.getInstance();
            // Any Throwable from SeekTool reaches this branch. Besides having no cone, it applies
            // no smoke or friendliness filter, and a missing level yields an empty list.
            if (mc.level == null) {
                return List.of();
            }
            double r = EmpGunItem.MAX_RANGE;
            // Keeps only alive drones whose true distance is within MAX_RANGE, dropping the box
            // corners that inflate adds. List.copyOf returns an unmodifiable list.
            return List.copyOf(mc.level.getEntitiesOfClass(DroneEntity.class,
                    player.getBoundingBox().inflate(r),
                    d -> d.isAlive() && d.distanceToSqr(player) <= r * r));
        }
    }
}

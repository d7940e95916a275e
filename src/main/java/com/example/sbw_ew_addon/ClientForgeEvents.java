/*
 * Client-side game-bus handlers that turn local input into packets and input changes for the
 * addon's items and blocks. While an active interceptor is held, they cancel the attack key
 * (sending a hack request instead) and zero all movement input. Alt is tracked with an 8-tick
 * grace window that the key, mouse, interact and tick handlers all refresh, and its effective
 * state goes to the server only when it changes. Alt+right-click opens jammer or radio block
 * screens, or the screen of a held EW item, with a 250 ms debounce. Each client tick also drains
 * the hack and flare key presses and, while an advanced monitor is active, sends a key bitmask and
 * look deltas.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ClientForgeEvents {

    /**
     * Ticks left in which Alt still counts as held after release; set to 8 whenever the real keys
     * are down, decremented once per client tick, zeroed when there is no player.
     */
    private static int altGraceTicks = 0;
    /**
     * Last Alt state sent to the server; onClientTick only sends when the effective state differs,
     * and syncAltToServer updates it so the tick does not resend.
     */
    private static boolean lastAltSynced = false;
    /**
     * Wall-clock time of the last accepted GUI open; set to 0 when a screen closes so the next
     * open is not blocked.
     */
    private static long lastGuiOpenMs = 0L;
    /**
     * Compared with the current tick to detect the moment a screen closes.
     */
    private static boolean hadScreenLastTick = false;
    /** The look of the last tick flown through an advanced monitor; NaN when not flying. */
    private static float lastFlyYRot = Float.NaN, lastFlyXRot;
    private static final int ALT_GRACE_TICKS = 8;
    private static final long GUI_OPEN_DEBOUNCE_MS = 250L;

    /**
     * Accepts an open only if at least 250 ms have passed, and records the time only then; e.g.
     * last open at 1000, press at 1200 is rejected (200 < 250) and a press at 1260 is accepted.
     */
    private static boolean tryConsumeGuiOpen() {
        long now = System.currentTimeMillis();
        if (now - lastGuiOpenMs < GUI_OPEN_DEBOUNCE_MS) {
            return false;
        }
        lastGuiOpenMs = now;
        return true;
    }

    /**
     * 反制拦截：持有激活的拦截器时取消攻击键（不挥手），未失效时发送破译请求。
     */
    @SubscribeEvent
    public static void interceptorAttackButton(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the attack key is handled; use and pick-block pass through untouched.
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;
        ItemStack interceptor = DroneInterceptorItem.findActive(mc.player);
        if (interceptor.isEmpty()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
        // The attack stays cancelled even while the interceptor is failing; only the hack request
        // is skipped.
        if (!DroneInterceptorItem.isFailing(interceptor)) {
            PacketDistributor.sendToServer(new DroneHackPacket());
        }
    }

    @SubscribeEvent
    public static void lockInterceptorMovement(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !event.getEntity().equals(mc.player)) return;
        if (DroneInterceptorItem.findActive(mc.player).isEmpty()) return;
        Input input = event.getInput();
        // Clearing both impulses and every key flag stops walking, jumping and sneaking while an
        // active interceptor is held.
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void hideFpvGhostPlayer(RenderPlayerEvent.Pre event) {
        if (AdvancedDroneChunkLoader.isFpvParkedGhost(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Alt 键事件：Alt 处于按下状态时刷新宽限计时 */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        int key = event.getKey();
        // Polls the real key state instead of the event action, so the release event of Alt does
        // not refresh the grace window.
        if (key == InputConstants.KEY_LALT || key == InputConstants.KEY_RALT) {
            if (readAltKeys()) {
                altGraceTicks = ALT_GRACE_TICKS;
            }
        }
    }

    /** ALT+右键：打开干扰器/电台方块或手持 EW 物品的界面 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != InputConstants.PRESS) return;
        if (event.getButton() != InputConstants.MOUSE_BUTTON_RIGHT) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.level == null) return;
        // Also true during the grace window, so a click shortly after letting go of Alt still
        // counts.
        if (!isAltDownNow()) return;
        // Sends Alt-down at once instead of waiting for the next tick, and records it so
        // onClientTick does not send it again.
        syncAltToServer(true);

        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = mc.player.getMainHandItem();

        // The targeted block is checked first, so jammer and radio blocks take precedence over
        // whatever item is held.
        if (mc.hitResult instanceof BlockHitResult bhr
                && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = bhr.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            if (state.getBlock() instanceof JammerBlock) {
                if (tryConsumeGuiOpen()) {
                    PacketDistributor.sendToServer(new OpenJammerGuiPacket(pos));
                }
                // Cancelled even when the debounce rejects the open, so the click never reaches
                // normal block use.
                event.setCanceled(true);
                return;
            }
            if (state.getBlock() instanceof RadioBlock) {
                // With radio disabled a warning is shown instead of a packet; the warning is not
                // debounced.
                if (!VoiceIntegrationManager.isRadioEnabled()) {
                    VoiceIntegrationManager.showVoiceChatWarning(mc.player);
                } else {
                    if (tryConsumeGuiOpen()) {
                        PacketDistributor.sendToServer(new OpenRadioGuiPacket(pos));
                    }
                }
                event.setCanceled(true);
                return;
            }
        }

        // Main hand first, off hand only as a fallback; e.g. a sword in the main hand and a jammer
        // in the off hand opens the jammer with OFF_HAND.
        if (!EwAltGui.isEwGuiItem(stack.getItem())) {
            hand = InteractionHand.OFF_HAND;
            stack = mc.player.getOffhandItem();
        }
        if (!EwAltGui.isEwGuiItem(stack.getItem())) return;

        if (tryConsumeGuiOpen()) {
            sendOpenItemGui(stack, hand);
        }
        event.setCanceled(true);
    }

    /** 方块右键：ALT 时取消干扰器/电台方块或 EW 物品的默认交互 */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs at highest priority and even on already cancelled events, cancelling client block
        // use with SUCCESS for jammer and radio blocks or while an EW item is held; the screen
        // itself is opened by onMouseButton.
        if (!event.getLevel().isClientSide) return;
        if (isAltDownNow()) {
            syncAltToServer(true);
            ItemStack stack = event.getItemStack();
            BlockPos pos = event.getPos();
            BlockState state = event.getLevel().getBlockState(pos);
            if (state.getBlock() instanceof JammerBlock
                    || state.getBlock() instanceof RadioBlock
                    || EwAltGui.isEwGuiItem(stack.getItem())) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }

    /** 物品右键：ALT+EW物品取消默认交互；否则高级监视器连接冷却（LinkCooldown）期间禁止使用 */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // The Alt branch returns for any item, so the link cooldown check below only applies
        // without Alt; that check has no side test and runs on both sides.
        if (event.getLevel().isClientSide && isAltDownNow()) {
            syncAltToServer(true);
            ItemStack stack = event.getItemStack();
            if (EwAltGui.isEwGuiItem(stack.getItem())) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
            return;
        }

        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        // Any cooldown above zero blocks the use with FAIL.
        int cooldown = StackNbt.get(stack).getInt("LinkCooldown");
        if (cooldown > 0) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * Chooses by item type: server-side screens are requested with the hand, the direction finder
     * screen opens locally with no packet, and any other item does nothing.
     */
    private static void sendOpenItemGui(ItemStack stack, InteractionHand hand) {
        if (stack.getItem() instanceof JammerItem || stack.getItem() instanceof PortableJammerItem) {
            PacketDistributor.sendToServer(new OpenJammerGuiPacket(hand));
        } else if (stack.getItem() instanceof RadioItem) {
            if (!VoiceIntegrationManager.isRadioEnabled()) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    VoiceIntegrationManager.showVoiceChatWarning(mc.player);
                }
            } else {
                PacketDistributor.sendToServer(new OpenRadioGuiPacket(hand));
            }
        } else if (stack.getItem() instanceof AdvancedMonitorItem) {
            PacketDistributor.sendToServer(new OpenAdvancedMonitorGuiPacket(hand));
        } else if (stack.getItem() instanceof EmpGunItem) {
            PacketDistributor.sendToServer(new OpenEmpGunGuiPacket(hand));
        } else if (stack.getItem() instanceof DroneInterceptorItem) {
            PacketDistributor.sendToServer(new OpenDroneInterceptorGuiPacket(hand));
        } else if (stack.getItem() instanceof DirectionFinderItem) {
            Minecraft.getInstance().setScreen(new DirectionFinderScreen());
        }
    }

    /**
     * Reading the real keys refreshes the grace window as a side effect.
     */
    private static boolean isAltDownNow() {
        if (readAltKeys()) { altGraceTicks = ALT_GRACE_TICKS; return true; }
        return altGraceTicks > 0;
    }

    private static boolean readAltKeys() {
        // Polls the raw window key state for both Alt keys, independent of any key mapping.
        long window = Minecraft.getInstance().getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LALT)
                || InputConstants.isKeyDown(window, InputConstants.KEY_RALT);
    }

    private static void syncAltToServer(boolean down) {
        PacketDistributor.sendToServer(new UpdateAltStatePacket(down));
        lastAltSynced = down;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs before the player check, so it ticks even with no player.
        AdvancedMonitorItem.clientTickFpvCameraWatchdog();
        Minecraft mc = Minecraft.getInstance();
        // Resets all local state; NaN makes the next flight packet send zero look deltas.
        if (mc.player == null) {
            altGraceTicks = 0;
            hadScreenLastTick = false;
            lastFlyYRot = Float.NaN;
            // No connection is left once the player is gone, so no Alt-up can be sent; the server
            // drops the saved Alt state at logout, and only the local flag is reset here.
            lastAltSynced = false;
            return;
        }

        boolean hasScreenNow = mc.screen != null;
        if (hadScreenLastTick && !hasScreenNow) {
            // GUI 刚关闭：重置去抖，抬高 Alt 宽限，并恢复已连接无人机的引擎声
            lastGuiOpenMs = 0L;
            // Keeps at least 4 ticks of grace without shortening a longer one.
            altGraceTicks = Math.max(altGraceTicks, 4);
            // Restarts engine sound for the monitor's linked drone and for the drone the
            // interceptor observes.
            ItemStack monitor = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(mc.player);
            if (!monitor.isEmpty()) {
                AdvancedMonitorItem.armEngineBuzzForLinked(mc.player.level(), StackNbt.getOrCreate(monitor));
            }
            ItemStack interceptor = DroneInterceptorItem.findActive(mc.player);
            if (!interceptor.isEmpty()) {
                var tag = StackNbt.getOrCreate(interceptor);
                var droneUuid = tag.getString("ObservedDrone");
                var drone = EntityFindUtil.findDrone(mc.player.level(), droneUuid);
                if (drone instanceof AdvancedDroneEntity adv) {
                    adv.requestClientEngineSoundRestart();
                }
            }
        }
        hadScreenLastTick = hasScreenNow;

        // After release from 8, the counter runs 7..1 with Alt still effective, so Alt-up is sent
        // on the 8th tick after release.
        boolean altRaw = readAltKeys();
        if (altRaw) altGraceTicks = ALT_GRACE_TICKS;
        else if (altGraceTicks > 0) altGraceTicks--;

        boolean effective = altRaw || altGraceTicks > 0;
        if (effective != lastAltSynced) {
            PacketDistributor.sendToServer(new UpdateAltStatePacket(effective));
            lastAltSynced = effective;
        }

        // 破译键：持有激活且未失效的拦截器时发送破译请求
        while (ClientModEvents.HACK_DRONE.consumeClick()) {
            if (mc.screen != null) continue;
            ItemStack intStack = DroneInterceptorItem.findActive(mc.player);
            if (intStack.isEmpty()) continue;
            if (DroneInterceptorItem.isFailing(intStack)) continue;
            PacketDistributor.sendToServer(new DroneHackPacket());
        }

        while (ClientModEvents.RELEASE_FLARES.consumeClick()) {
            if (mc.screen != null) continue;
            ItemStack monitor = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(mc.player);
            if (monitor.isEmpty()) continue;
            var tag = StackNbt.getOrCreate(monitor);
            // Flares need the monitor tagged Using and Linked, and LinkedDrone must resolve to an
            // AdvancedDroneEntity.
            if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) continue;
            var droneUuid = tag.getString("LinkedDrone");
            var drone = EntityFindUtil.findDrone(mc.player.level(), droneUuid);
            if (!(drone instanceof AdvancedDroneEntity)) continue;
            PacketDistributor.sendToServer(new ReleaseFlaresPacket());
        }

        // 高级监视器飞行：移动键按 processInput 的位（左、右、前、后、上、下、开火）与视角变化发给服务端
        if (!AdvancedDroneChunkLoader.findActiveAdvancedMonitor(mc.player).isEmpty()) {
            var o = mc.options;
            // Bits: left 1, right 2, forward 4, back 8, jump 16, sneak 32, attack 64; e.g.
            // left+forward+attack = 69. Any open screen sends 0.
            short keys = (short) (mc.screen != null ? 0 : (o.keyLeft.isDown() ? 1 : 0) | (o.keyRight.isDown() ? 2 : 0)
                    | (o.keyUp.isDown() ? 4 : 0) | (o.keyDown.isDown() ? 8 : 0) | (o.keyJump.isDown() ? 16 : 0)
                    | (o.keyShift.isDown() ? 32 : 0) | (o.keyAttack.isDown() ? 64 : 0));
            float yRot = mc.player.getYRot(), xRot = mc.player.getXRot();
            // The yaw delta is wrapped, so turning from 179 to -179 sends 2, not -358; pitch is
            // sent unwrapped.
            boolean first = Float.isNaN(lastFlyYRot);
            PacketDistributor.sendToServer(new AdvancedVehicleMovementPacket(keys,
                    first ? 0.0 : Mth.wrapDegrees(yRot - lastFlyYRot), first ? 0.0 : xRot - lastFlyXRot));
            lastFlyYRot = yRot;
            lastFlyXRot = xRot;
        } else {
            // Resetting makes the next flight start from zero deltas instead of a jump from a
            // stale look.
            lastFlyYRot = Float.NaN;
        }
    }
}

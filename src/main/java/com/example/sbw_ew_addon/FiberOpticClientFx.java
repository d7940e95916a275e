/*
 * Draws fibre-optic cables on the client as camera-facing ribbons running from a player's monitor
 * item to a drone. Link paths come from two sources, and both write into SYNCED keyed by link id:
 * applySync takes server packets, and collectAllLocal reads the local player's monitors each
 * frame. On every AFTER_PARTICLES pass, onRenderLevel prunes killed and stale links. For each
 * remaining link it then attaches live endpoints, builds a dressed and cached visual path, eases
 * it toward the previous frame's path in SMOOTH, and draws two crossed ribbons. STABLE_TIPS,
 * KILLED and OWNED_LAST_FRAME carry per-link state between frames, and dropLink or killLink clears
 * it.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Fibre ribbon — one globally continuous mesh (parallel-transport frame, no per-segment turns).
 * Shader: position_tex_color + {@link EmpShaders#fiberOptic()}.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class FiberOpticClientFx {

    /**
     * Pins run from the anchor (index 0) to the drone tip (last index); updatedMs is the
     * wall-clock time of the last write and drives the timeouts in onRenderLevel.
     */
    private record SyncedLink(List<Vec3> pins, float tension, long updatedMs) {}

    /**
     * The links considered for drawing; an entry that survives the pruning pass in onRenderLevel
     * is drawn that frame.
     */
    private static final Map<UUID, SyncedLink> SYNCED = new ConcurrentHashMap<>();

    /**
     * Holds the dressed path together with the pin endpoints it was built from and the fractions
     * of pin length covered by the first and last spans, so deformLiveEndpoints can move the ends
     * without dressing the path again.
     */
    private record VisualCache(int hash, float tension, List<Vec3> dressed,
                               Vec3 baseStart, Vec3 baseEnd, float headEnd, float tailStart) {}
    /**
     * The path drawn last frame for each link, which softFollow eases away from.
     */
    private static final Map<UUID, List<Vec3>> SMOOTH = new ConcurrentHashMap<>();
    private static final Map<UUID, VisualCache> VISUAL_CACHE = new ConcurrentHashMap<>();
    /**
     * Dead-zoned drone tip per link, kept by stabilizeTip.
     */
    private static final Map<UUID, Vec3> STABLE_TIPS = new ConcurrentHashMap<>();
    /**
     * Ids that ingestLocalMonitor refuses to pick up from inventory; the mark is removed only when
     * applySync gets an active packet with at least two pins.
     */
    private static final Set<UUID> KILLED = ConcurrentHashMap.newKeySet();
    /**
     * Ids collected from local monitors on the previous frame, compared with the current frame to
     * detect monitors that let go of a link.
     */
    private static final Set<UUID> OWNED_LAST_FRAME = ConcurrentHashMap.newKeySet();

    // Core and cladding for a subtle layered glass look without changing core ribbon size.
    private static final float HALF_W = 0.007F;
    /**
     * A narrower second ribbon, drawn with a quarter-turn roll so the two ribbons cross along the
     * cable.
     */
    private static final float HALF_W2 = 0.005F;
    /**
     * Distance in blocks below which a raw tip movement is ignored.
     */
    private static final double TIP_DEADZONE = 0.012;

    /**
     * Zero until the first rendered frame, which then uses a fixed 0.016 s step.
     */
    private static long lastFrameNanos;

    private FiberOpticClientFx() {}

    /**
     * An inactive packet, or one with fewer than two pins, removes the link and marks it killed.
     */
    public static void applySync(FiberCableSyncPacket pkt) {
        if (!pkt.active || pkt.pins == null || pkt.pins.size() < 2) {
            killLink(pkt.linkId);
            return;
        }
        // A valid active packet revives an id that was killed earlier.
        KILLED.remove(pkt.linkId);

        // Client computes endpoints locally; do not override our own link with stale sync updates.
        if (isLocallyOwnedLink(pkt.linkId)) {
            // For a link this player holds, the local pins are kept and only the tension and
            // timestamp are taken; if no local entry exists yet, the packet pins are accepted
            // below.
            SyncedLink cur = SYNCED.get(pkt.linkId);
            if (cur != null && cur.pins.size() >= 2) {
                SYNCED.put(pkt.linkId, new SyncedLink(cur.pins, pkt.tension, System.currentTimeMillis()));
                return;
            }
        }
        // Copied so later changes to the packet list cannot reach the stored link.
        List<Vec3> incoming = new ArrayList<>(pkt.pins);
        SyncedLink prev = SYNCED.get(pkt.linkId);
        // A large jump in pin count or endpoints clears the smoothing caches, so the ribbon snaps
        // to the new shape instead of easing across the gap.
        if (prev != null && topologyIncompatible(prev.pins, incoming)) {
            SMOOTH.remove(pkt.linkId);
            VISUAL_CACHE.remove(pkt.linkId);
            STABLE_TIPS.remove(pkt.linkId);
        }
        SYNCED.put(pkt.linkId, new SyncedLink(incoming, pkt.tension, System.currentTimeMillis()));
    }

    /**
     * Clears all per-link render state but leaves KILLED alone, so a monitor still in the
     * inventory can add the link back next frame.
     */
    public static void dropLink(UUID linkId) {
        if (linkId == null) return;
        SYNCED.remove(linkId);
        SMOOTH.remove(linkId);
        VISUAL_CACHE.remove(linkId);
        STABLE_TIPS.remove(linkId);
    }

    /**
     * Besides dropping state, marks the id so collectAllLocal skips it until an active sync clears
     * the mark.
     */
    public static void killLink(UUID linkId) {
        dropLink(linkId);
        if (linkId != null) {
            KILLED.add(linkId);
            OWNED_LAST_FRAME.remove(linkId);
        }
    }

    /**
     * True when the main hand, the offhand or any inventory stack is a fiber-active monitor linked
     * to this id.
     */
    private static boolean isLocallyOwnedLink(UUID droneId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || droneId == null) return false;
        return !findFiberMonitorFor(mc.player, droneId).isEmpty();
    }

    /**
     * Example: 10 pins against 19 differ by 9 > 8; an endpoint moved 9 blocks gives 81 > 64;
     * either case is incompatible.
     */
    private static boolean topologyIncompatible(List<Vec3> a, List<Vec3> b) {
        if (a == null || b == null || a.size() < 2 || b.size() < 2) return true;
        if (Math.abs(a.size() - b.size()) > 8) return true;
        return a.get(0).distanceToSqr(b.get(0)) > 64.0
                || a.get(a.size() - 1).distanceToSqr(b.get(b.size() - 1)) > 64.0;
    }

    @SubscribeEvent
    public static void onClientEntityLeave(EntityLeaveLevelEvent event) {
        // Only client-side levels hold render state.
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof DroneEntity drone) {
            // Clears state without marking the link killed, so a later sync or local monitor can
            // restore it.
            dropLink(drone.getUUID());
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs once per frame at this stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        long now = System.currentTimeMillis();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Set<UUID> ownedNow = ConcurrentHashMap.newKeySet();

        // Refreshes SYNCED from the player's monitors and fills ownedNow with every id they hold.
        collectAllLocal(mc.level, mc.player, partialTick, ownedNow);

        // Links no longer held by a local monitor are dropped immediately.
        for (UUID was : OWNED_LAST_FRAME) {
            // The kill also blocks the inventory path from re-adding the id on the following
            // frames.
            if (!ownedNow.contains(was)) {
                killLink(was);
            }
        }
        // Becomes the baseline for next frame's comparison.
        OWNED_LAST_FRAME.clear();
        OWNED_LAST_FRAME.addAll(ownedNow);

        // Pruning rules: killed ids go at once; a live drone not held locally lasts 800 ms without
        // sync; a held link whose drone isn't found lasts 15 s; anything else lasts 2.5 s.
        Iterator<Map.Entry<UUID, SyncedLink>> it = SYNCED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SyncedLink> e = it.next();
            // Clears every cache for the id, as dropLink does, but uses the iterator to remove the
            // map entry.
            if (KILLED.contains(e.getKey())) {
                it.remove();
                SMOOTH.remove(e.getKey());
                VISUAL_CACHE.remove(e.getKey());
                STABLE_TIPS.remove(e.getKey());
                continue;
            }
            // Live means the drone entity is found alive and not removed in this level.
            boolean live = isLiveFiberDrone(mc.level, e.getKey());
            boolean ownedPending = ownedNow.contains(e.getKey()) || isLocallyOwnedLink(e.getKey());
            if (live || ownedPending) {
                // Remote viewers: disconnect if sync stops arriving (~800ms watchdog).
                if (live && !ownedPending && now - e.getValue().updatedMs > 800) {
                    // This branch covers only the watchdog case: a live drone not held locally
                    // whose sync has stopped.
                    it.remove();
                    SMOOTH.remove(e.getKey());
                    VISUAL_CACHE.remove(e.getKey());
                    STABLE_TIPS.remove(e.getKey());
                } else if (!live && ownedPending
                        && now - e.getValue().updatedMs > 15000L) {
                    // The drone isn't found in the level, but a local monitor still holds the
                    // link.
                    it.remove();
                    SMOOTH.remove(e.getKey());
                    VISUAL_CACHE.remove(e.getKey());
                    STABLE_TIPS.remove(e.getKey());
                }
                // Links with a live drone or a local owner are never subject to the 2.5 s rule
                // below.
                continue;
            }
            // Neither live nor owned: a grace period of 2.5 s after the last update.
            if (now - e.getValue().updatedMs > 2500L) {
                it.remove();
                SMOOTH.remove(e.getKey());
                VISUAL_CACHE.remove(e.getKey());
                STABLE_TIPS.remove(e.getKey());
            }
        }
        // Pruning runs even when the config option is off; only drawing stops here.
        if (SYNCED.isEmpty() || !ModConfigs.CLIENT.fiberFx.get()) return;

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();

        // Fog distances come from the current shader state, so the ribbon fades in step with the
        // world fog.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // A degenerate fog range falls back to the render distance in blocks, at least 96; for
        // example 12 chunks gives 0 to 192.
        if (fogEnd <= fogStart + 0.01F) {
            fogStart = 0.0F;
            fogEnd = Math.max(96.0F, mc.options.renderDistance().get() * 16.0F);
        }

        // Blending with depth writes off lets the translucent ribbons be tested against the world
        // without hiding each other.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);

        // Without the custom shader, the vanilla position-texture-color shader is used, which fits
        // the same vertex format.
        ShaderInstance fiber = EmpShaders.fiberOptic();
        // Ticks times 0.05 gives seconds at 20 ticks per second, including the partial tick.
        float gameTime = (mc.level.getGameTime() + partialTick) * 0.05F;
        if (fiber != null) {
            RenderSystem.setShader(() -> fiber);
            Uniform gameTimeU = fiber.getUniform("GameTime");
            if (gameTimeU != null) gameTimeU.set(gameTime);
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        }

        Tesselator tess = Tesselator.getInstance();

        long frameNow = System.nanoTime();
        // Frame time is clamped to 1–100 ms so a stall cannot make the easing jump.
        float dt = lastFrameNanos == 0L ? 0.016F
                : Mth.clamp((frameNow - lastFrameNanos) / 1_000_000_000f, 0.001F, 0.1F);
        lastFrameNanos = frameNow;
        // Frame-rate independent easing factor: at 0.016 s it is about 0.25, and at the 0.1 s cap
        // it is about 0.835.
        float follow = 1.0F - (float) Math.exp(-dt * 18.0);
        for (Map.Entry<UUID, SyncedLink> e : SYNCED.entrySet()) {
            UUID linkId = e.getKey();
            SyncedLink link = e.getValue();
            // Replaces the stored ends with the current anchor and drone position, so the cable
            // follows them between updates.
            List<Vec3> pins = attachLiveEnds(mc.level, mc.player, linkId, link.pins, partialTick);
            if (pins.size() < 2) continue;
            List<Vec3> visual = buildVisualPath(linkId, mc.level, pins, link.tension, mc.player);
            List<Vec3> prev = SMOOTH.get(linkId);
            // The previous path is resampled to the new count before comparing, so only the
            // endpoint-distance test can force a snap here.
            List<Vec3> smooth = (prev == null || prev.size() < 2 || visual.size() < 2
                    || topologyIncompatible(resample(prev, visual.size()), visual))
                    ? visual
                    : softFollow(prev, visual, follow, link.tension);
            // Stored even when it snapped, so easing resumes from this shape next frame.
            SMOOTH.put(linkId, smooth);
            if (smooth.size() < 2) continue;

            // Tension is set per link just before that link's draws.
            if (fiber != null) {
                Uniform tenU = fiber.getUniform("FiberTension");
                if (tenU != null) tenU.set(link.tension);
            }

            // Fade comes from the midpoint sample; with fog 0–192 and the midpoint 96 blocks away,
            // the factor is 0.5 and alpha is 0.44.
            float midFog = fogFactor((float) smooth.get(smooth.size() / 2).distanceTo(cam), fogStart, fogEnd);
            // Cables that are almost fully fogged are skipped.
            if (midFog < 0.02F) continue;

            float alpha = 0.88F * midFog;
            // Core ribbon, then a narrower cladding ribbon at 75% alpha rolled a quarter turn.
            drawContinuousRibbon(pose, tess, cam, smooth, HALF_W, alpha, 0.0F);
            drawContinuousRibbon(pose, tess, cam, smooth, HALF_W2, alpha * 0.75F, (float) (Math.PI * 0.5));
        }

        // Restores the blend, cull and depth-write state changed above.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Returns the dressed and smoothed path for these pins, reusing the cache while the pins keep
     * their fingerprint and the tension has moved less than 0.08.
     */
    private static List<Vec3> buildVisualPath(UUID id, Level level, List<Vec3> pins, float tension, Player player) {
        // Fewer than two pins are returned unchanged (null becomes an empty list).
        if (pins == null || pins.size() < 2) return pins == null ? List.of() : pins;
        int hash = pinFingerprint(pins);
        VisualCache cached = VISUAL_CACHE.get(id);
        if (cached != null && cached.hash == hash && cached.dressed.size() >= 2
                && Math.abs(cached.tension - tension) < 0.08F) {
            // On a cache hit, only the endpoints are moved to their live positions, with no new
            // dressing pass.
            return deformLiveEndpoints(cached, pins.get(0), pins.get(pins.size() - 1));
        }
        List<Vec3> dressed = FiberPathfinder.dressVisual(level, pins, player, tension);
        // Taut cables or long pin lists (over 24) get one smoothing pass; others get two.
        int passes = tension > 0.55F ? 1 : (pins.size() > 24 ? 1 : 2);
        dressed = chaikin(dressed, passes);
        // One pass that smooths only height, so the horizontal route is left as dressed.
        dressed = laplacianY(dressed, 1);
        double total = FiberPathfinder.pathLength(pins);
        double firstSpan = pins.get(0).distanceTo(pins.get(1));
        double lastSpan = pins.get(pins.size() - 2).distanceTo(pins.get(pins.size() - 1));
        // Example: pin length 10, first span 2 and last span 3 give headEnd 0.2 and tailStart 0.7;
        // a zero-length path spreads the whole end deltas over the full path.
        float headEnd = total < 1.0e-5 ? 1.0F : (float) Mth.clamp(firstSpan / total, 0.0, 1.0);
        float tailStart = total < 1.0e-5 ? 0.0F : (float) Mth.clamp(1.0 - lastSpan / total, 0.0, 1.0);
        VISUAL_CACHE.put(id, new VisualCache(hash, tension, dressed,
                pins.get(0), pins.get(pins.size() - 1), headEnd, tailStart));
        return dressed;
    }

    /**
     * Moves the cached path toward the live endpoints. The start delta fades out over the head
     * span and the end delta fades in over the tail span, both by fraction of arc length.
     */
    private static List<Vec3> deformLiveEndpoints(VisualCache cached, Vec3 liveStart, Vec3 liveEnd) {
        List<Vec3> base = cached.dressed;
        double total = FiberPathfinder.pathLength(base);
        if (total < 1.0e-6) return List.of(liveStart, liveEnd);
        Vec3 startDelta = liveStart.subtract(cached.baseStart);
        Vec3 endDelta = liveEnd.subtract(cached.baseEnd);
        List<Vec3> out = new ArrayList<>(base.size());
        double walked = 0.0;
        for (int i = 0; i < base.size(); i++) {
            if (i > 0) walked += base.get(i - 1).distanceTo(base.get(i));
            float u = (float) Mth.clamp(walked / total, 0.0, 1.0);
            // Full start delta at u = 0, dropping to none at u ≥ headEnd.
            float headWeight = cached.headEnd <= 1.0e-4F
                    ? 0.0F
                    : 1.0F - smoothstep01(u / cached.headEnd);
            float tailDenom = Math.max(1.0e-4F, 1.0F - cached.tailStart);
            // Example: tailStart 0.7 and u 0.85 give 0.5, and the smoothstep of that is 0.5 of the
            // end delta.
            float tailWeight = smoothstep01((u - cached.tailStart) / tailDenom);
            out.add(base.get(i).add(startDelta.scale(headWeight)).add(endDelta.scale(tailWeight)));
        }
        // Endpoints are set exactly, since the weighted sums only come close.
        out.set(0, liveStart);
        out.set(out.size() - 1, liveEnd);
        return out;
    }

    /**
     * Cubic ease over 0–1 with flat ends; 0.25 maps to 0.15625.
     */
    private static float smoothstep01(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Endpoints are floored to whole blocks and interior pins to half blocks. End motion inside
     * one block keeps the cache hit and is handled by deformLiveEndpoints; int overflow just
     * wraps.
     */
    private static int pinFingerprint(List<Vec3> pins) {
        int h = pins.size() * 31;
        int last = pins.size() - 1;
        Vec3 a = pins.get(0);
        Vec3 b = pins.get(last);
        h = 31 * h + (int) Math.floor(a.x);
        h = 31 * h + (int) Math.floor(a.y);
        h = 31 * h + (int) Math.floor(a.z);
        h = 31 * h + (int) Math.floor(b.x);
        h = 31 * h + (int) Math.floor(b.y);
        h = 31 * h + (int) Math.floor(b.z);
        for (int i = 1; i < last; i++) {
            Vec3 p = pins.get(i);
            h = 31 * h + (int) Math.floor(p.x * 2.0);
            h = 31 * h + (int) Math.floor(p.y * 2.0);
            h = 31 * h + (int) Math.floor(p.z * 2.0);
        }
        return h;
    }

    /**
     * Scans the main inventory list, then the offhand.
     */
    private static void collectAllLocal(Level level, Player player, float partialTick, Set<UUID> ownedOut) {
        for (ItemStack stack : player.getInventory().items) {
            ingestLocalMonitor(level, player, stack, partialTick, ownedOut);
        }
        ingestLocalMonitor(level, player, player.getOffhandItem(), partialTick, ownedOut);
    }

    private static void ingestLocalMonitor(Level level, Player player, ItemStack monitor,
                                           float partialTick, Set<UUID> ownedOut) {
        // Only non-empty monitor items are considered.
        if (monitor.isEmpty() || !(monitor.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        if (!tag.getBoolean("Linked") || !FiberOpticCable.isFiberMode(monitor)) return;
        // A monitor must either be connected or have at least two stored pins.
        if (!FiberOpticCable.isConnected(monitor) && FiberWinch.loadPins(tag).size() < 2) return;

        UUID linkId;
        try {
            // A malformed or missing drone id skips this stack.
            linkId = UUID.fromString(tag.getString("LinkedDrone"));
        } catch (Exception ignored) {
            return;
        }
        // A killed id is purged and not counted as owned, so it stays out of OWNED_LAST_FRAME.
        if (KILLED.contains(linkId)) {
            dropLink(linkId);
            return;
        }
        if (ownedOut != null) {
            ownedOut.add(linkId);
        }

        // With the drone not loaded, the path comes from stored pins: the player's anchor first,
        // then the saved tip coordinates if present, otherwise the last stored pin.
        if (!isLiveFiberDrone(level, linkId)) {
            List<Vec3> pins = FiberWinch.loadPins(tag);
            if (pins.size() >= 2 && FiberOpticCable.isFiberMode(monitor)) {
                Vec3 from = FiberOpticCable.anchorPos(player, tag);
                Vec3 tip = pins.get(pins.size() - 1);
                if (tag.contains("FiberTipX")) {
                    tip = new Vec3(tag.getDouble("FiberTipX"), tag.getDouble("FiberTipY"), tag.getDouble("FiberTipZ"));
                }
                List<Vec3> live = new ArrayList<>(pins.size());
                live.add(from);
                for (int i = 1; i < pins.size() - 1; i++) {
                    live.add(pins.get(i));
                }
                live.add(tip);
                float ten = tag.contains("FiberTension") ? tag.getFloat("FiberTension") : 0f;
                // Writing every frame refreshes updatedMs, so the 15 s limit in onRenderLevel only
                // runs out once this stops writing.
                SYNCED.put(linkId, new SyncedLink(live, ten, System.currentTimeMillis()));
            }
            return;
        }

        // A live drone gives the tip; if it can't be resolved, SYNCED is left as it was.
        Vec3 tip = resolveLiveTip(level, tag, partialTick);
        if (tip == null) return;
        tip = stabilizeTip(linkId, tip);

        List<Vec3> pins = FiberWinch.loadPins(tag);
        Vec3 from = FiberOpticCable.anchorPos(player, tag);
        // With no stored route, the cable is a straight line from the anchor to the tip.
        if (pins.size() < 2) {
            pins = List.of(from, tip);
        } else {
            List<Vec3> live = new ArrayList<>(pins.size());
            live.add(from);
            for (int i = 1; i < pins.size() - 1; i++) {
                live.add(pins.get(i));
            }
            live.add(tip);
            pins = live;
        }
        float ten = tag.contains("FiberTension") ? tag.getFloat("FiberTension") : 0f;
        SyncedLink existing = SYNCED.get(linkId);
        // Only the smoothing caches are cleared on a jump; the tip dead-zone state is kept.
        if (existing != null && topologyIncompatible(existing.pins, pins)) {
            SMOOTH.remove(linkId);
            VISUAL_CACHE.remove(linkId);
        }
        SYNCED.put(linkId, new SyncedLink(new ArrayList<>(pins), ten, System.currentTimeMillis()));
    }

    /**
     * The start is replaced only when this player holds a monitor for the link; remote links keep
     * the synced anchor. The tip is replaced whenever the drone is live.
     */
    private static List<Vec3> attachLiveEnds(Level level, Player player, UUID linkId,
                                             List<Vec3> pins, float partialTick) {
        if (pins == null || pins.size() < 2) return pins == null ? List.of() : pins;
        List<Vec3> out = new ArrayList<>(pins);
        ItemStack owned = findFiberMonitorFor(player, linkId);
        if (!owned.isEmpty()) {
            CompoundTag tag = StackNbt.getOrCreate(owned);
            out.set(0, FiberOpticCable.anchorPos(player, tag));
        }
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(level, linkId.toString());
        if (drone != null && drone.isAlive() && !drone.isRemoved()) {
            // The tip sits at 0.45 of the drone's bounding-box height above its interpolated
            // position.
            Vec3 tip = drone.getPosition(partialTick).add(0.0, drone.getBbHeight() * 0.45, 0.0);
            out.set(out.size() - 1, stabilizeTip(linkId, tip));
        }
        return out;
    }

    private static boolean isLiveFiberDrone(Level level, UUID id) {
        if (level == null || id == null) return false;
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(level, id.toString());
        return drone != null && drone.isAlive() && !drone.isRemoved();
    }

    /**
     * Raw tip moves over 4 blocks (16 squared) reset the stored tip. Moves within TIP_DEADZONE
     * return the stored tip unchanged. Otherwise the stored tip trails the raw one by exactly
     * TIP_DEADZONE: a 0.05 move advances it 0.038.
     */
    private static Vec3 stabilizeTip(UUID linkId, Vec3 raw) {
        Vec3 stable = STABLE_TIPS.get(linkId);
        if (stable == null || stable.distanceToSqr(raw) > 16.0) {
            STABLE_TIPS.put(linkId, raw);
            return raw;
        }
        Vec3 delta = raw.subtract(stable);
        double distance = delta.length();
        if (distance <= TIP_DEADZONE) return stable;
        Vec3 next = stable.add(delta.scale((distance - TIP_DEADZONE) / distance));
        STABLE_TIPS.put(linkId, next);
        return next;
    }

    /**
     * A partial tick of 1.0 gives the drone's current-tick position.
     */
    public static Vec3 resolveTip(Level level, CompoundTag tag) {
        return resolveTip(level, tag, 1.0F);
    }

    public static Vec3 resolveTip(Level level, CompoundTag tag, float partialTick) {
        return resolveLiveTip(level, tag, partialTick);
    }

    @Nullable
    private static Vec3 resolveLiveTip(Level level, CompoundTag tag, float partialTick) {
        // Null when the tag or level is missing, the id is empty or "none", or the drone is
        // absent, dead or removed.
        if (tag == null || level == null) return null;
        String id = tag.getString("LinkedDrone");
        if (id == null || id.isEmpty() || "none".equals(id)) return null;
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(level, id);
        if (drone != null && drone.isAlive() && !drone.isRemoved()) {
            return drone.getPosition(partialTick).add(0, drone.getBbHeight() * 0.45, 0);
        }
        return null;
    }

    /**
     * Both paths are resampled to 20–64 points. The ends snap to the new path, and interior points
     * move a fraction k toward it, more near the ends and more when taut.
     */
    private static List<Vec3> softFollow(List<Vec3> prev, List<Vec3> next, float alpha, float tension) {
        int count = Math.max(20, Math.min(64, Math.max(prev.size(), next.size())));
        List<Vec3> a = resample(prev, count);
        List<Vec3> b = resample(next, count);
        float taut = Mth.clamp(tension, 0.0F, 1.0F);
        List<Vec3> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (i == 0 || i == count - 1) {
                out.add(b.get(i));
                continue;
            }
            float t = (float) i / (float) (count - 1);
            // Edge weight is 1 at the ends and 0 at the middle; t = 0.1 gives 0.64.
            float edge = 1.0F - 4.0F * t * (1.0F - t);
            // Example with alpha 0.25 at the midpoint: k is 0.25, then 0.18 when slack (tension 0)
            // or 0.2875 when taut (tension 1).
            float k = Mth.clamp(alpha + (1.0F - alpha) * edge * edge * 0.55F, 0.0F, 1.0F);
            k = Mth.lerp(taut, k * 0.72F, Math.min(1.0F, k * 1.15F));
            Vec3 p = a.get(i);
            Vec3 q = b.get(i);
            // Vertical motion eases more slowly on slack cables (0.82 k at zero tension), so sag
            // settles gradually.
            float yK = Mth.lerp(taut, k * 0.82F, k);
            out.add(new Vec3(
                    p.x + (q.x - p.x) * k,
                    p.y + (q.y - p.y) * yK,
                    p.z + (q.z - p.z) * k));
        }
        return out;
    }

    /**
     * Continuous ribbon: RMF side vectors, no per-segment basis flip / wrench.
     */
    private static void drawContinuousRibbon(PoseStack pose, Tesselator tess, Vec3 cam,
                                             List<Vec3> path, float halfWidth, float alpha, float roll) {
        // Paths with fewer than two points are not drawn.
        int n = path.size();
        if (n < 2) return;

        // Each tangent is a central difference (one-sided at the ends); a zero-length tangent
        // falls back to straight up.
        Vec3[] tangents = new Vec3[n];
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                tangents[i] = path.get(1).subtract(path.get(0));
            } else if (i == n - 1) {
                tangents[i] = path.get(n - 1).subtract(path.get(n - 2));
            } else {
                tangents[i] = path.get(i + 1).subtract(path.get(i - 1));
            }
            if (tangents[i].lengthSqr() < 1e-10) {
                tangents[i] = new Vec3(0, 1, 0);
            } else {
                tangents[i] = tangents[i].normalize();
            }
        }

        Vec3[] sides = new Vec3[n];
        // The first side vector is perpendicular to both the tangent and the view direction, so
        // the ribbon starts facing the camera; degenerate crosses fall back to up, then to the x
        // axis.
        Vec3 firstCam = path.get(0).subtract(cam);
        Vec3 side0 = tangents[0].cross(firstCam.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : firstCam.normalize());
        if (side0.lengthSqr() < 1e-8) {
            side0 = tangents[0].cross(new Vec3(0, 1, 0));
            if (side0.lengthSqr() < 1e-8) side0 = new Vec3(1, 0, 0);
        }
        side0 = side0.normalize();
        // Roll rotates the first side about the tangent; π/2 makes the second ribbon perpendicular
        // to the first.
        if (Math.abs(roll) > 1.0e-4) {
            Vec3 binormal = tangents[0].cross(side0).normalize();
            side0 = side0.scale(Math.cos(roll)).add(binormal.scale(Math.sin(roll))).normalize();
        }
        sides[0] = side0;

        // Parallel transport: the previous side loses its component along the new tangent, so the
        // frame carries on without twisting. A collapse falls back to the camera or the previous
        // side, and the sign is flipped to keep orientation continuous.
        for (int i = 1; i < n; i++) {
            Vec3 s = sides[i - 1].subtract(tangents[i].scale(sides[i - 1].dot(tangents[i])));
            if (s.lengthSqr() < 1e-8) {
                Vec3 camDir = path.get(i).subtract(cam);
                s = tangents[i].cross(camDir.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : camDir.normalize());
                if (s.lengthSqr() < 1e-8) s = sides[i - 1];
            }
            if (s.dot(sides[i - 1]) < 0) s = s.scale(-1);
            sides[i] = s.normalize();
        }

        // The texture U coordinate is the arc-length fraction 0–1; paths shorter than 1e-4 are
        // skipped.
        double total = FiberPathfinder.pathLength(path);
        if (total < 1.0e-4) return;
        double[] along = new double[n];
        along[0] = 0.0;
        for (int i = 1; i < n; i++) {
            along[i] = along[i - 1] + path.get(i - 1).distanceTo(path.get(i));
        }

        pose.pushPose();
        // Vertices are given in world coordinates, and this translation makes them
        // camera-relative.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        // Alpha as a byte; 0.88 becomes 224.
        int a8 = Mth.clamp((int) (alpha * 255), 0, 255);
        int c8 = 255;
        for (int i = 0; i < n - 1; i++) {
            Vec3 a = path.get(i);
            Vec3 b = path.get(i + 1);
            Vec3 sa = sides[i].scale(halfWidth);
            Vec3 sb = sides[i + 1].scale(halfWidth);
            float u0 = (float) (along[i] / total);
            float u1 = (float) (along[i + 1] / total);

            // One quad per segment, with V = 0 on the positive side edge and V = 1 on the
            // negative.
            vert(buf, mat, a.add(sa), u0, 0f, c8, c8, c8, a8);
            vert(buf, mat, b.add(sb), u1, 0f, c8, c8, c8, a8);
            vert(buf, mat, b.subtract(sb), u1, 1f, c8, c8, c8, a8);
            vert(buf, mat, a.subtract(sa), u0, 1f, c8, c8, c8, a8);
        }

        // At least one quad has been added, since n ≥ 2.
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    private static void vert(BufferBuilder buf, Matrix4f mat, Vec3 p, float u, float v, int r, int g, int b, int a) {
        buf.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, b, a);
    }

    /**
     * Corner cutting at 1/4 and 3/4 of each segment, keeping both endpoints. Each pass turns n
     * points into 2n (3 becomes 6); paths under 3 points are returned as they are.
     */
    private static List<Vec3> chaikin(List<Vec3> path, int passes) {
        List<Vec3> cur = path;
        for (int p = 0; p < passes && cur.size() >= 3; p++) {
            List<Vec3> next = new ArrayList<>(cur.size() * 2);
            next.add(cur.get(0));
            for (int i = 0; i < cur.size() - 1; i++) {
                Vec3 a = cur.get(i);
                Vec3 b = cur.get(i + 1);
                next.add(new Vec3(a.x * 0.75 + b.x * 0.25, a.y * 0.75 + b.y * 0.25, a.z * 0.75 + b.z * 0.25));
                next.add(new Vec3(a.x * 0.25 + b.x * 0.75, a.y * 0.25 + b.y * 0.75, a.z * 0.25 + b.z * 0.75));
            }
            next.add(cur.get(cur.size() - 1));
            cur = next;
        }
        return cur;
    }

    /**
     * Each interior y becomes (previous + 2·current + next)/4, so heights 0, 4, 0 become 0, 2, 0;
     * x, z and the endpoints are unchanged.
     */
    private static List<Vec3> laplacianY(List<Vec3> path, int passes) {
        if (path.size() < 3) return path;
        List<Vec3> cur = new ArrayList<>(path);
        for (int p = 0; p < passes; p++) {
            List<Vec3> next = new ArrayList<>(cur.size());
            next.add(cur.get(0));
            for (int i = 1; i < cur.size() - 1; i++) {
                Vec3 a = cur.get(i - 1);
                Vec3 b = cur.get(i);
                Vec3 c = cur.get(i + 1);
                double y = (a.y + b.y * 2 + c.y) * 0.25;
                next.add(new Vec3(b.x, y, b.z));
            }
            next.add(cur.get(cur.size() - 1));
            cur = next;
        }
        return cur;
    }

    /**
     * Like softFollow but with 32–180 samples, a stronger end weight (0.85) and no tension term. A
     * missing new path keeps the previous one, and a missing previous path takes the new one.
     */
    private static List<Vec3> blend(List<Vec3> prev, List<Vec3> next, float alpha) {
        if (next == null || next.size() < 2) return prev == null ? List.of() : prev;
        if (prev == null || prev.size() < 2) return next;
        int count = Math.max(32, Math.min(180, Math.max(prev.size(), next.size())));
        List<Vec3> a = resample(prev, count);
        List<Vec3> b = resample(next, count);
        List<Vec3> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Vec3 p = a.get(i);
            Vec3 q = b.get(i);
            if (i == 0 || i == count - 1) {
                out.add(q);
                continue;
            }
            float t = (float) i / (float) (count - 1);
            float edge = 1.0F - 4.0F * t * (1.0F - t);
            float k = Mth.clamp(alpha + (1.0F - alpha) * edge * edge * 0.85F, 0.0F, 1.0F);
            float keep = 1.0F - k;
            out.add(new Vec3(
                    p.x * keep + q.x * k,
                    p.y * keep + q.y * k,
                    p.z * keep + q.z * k));
        }
        return out;
    }

    /**
     * Returns count points evenly spaced by arc length, including both ends; a zero-length path
     * yields count copies of its first point.
     */
    private static List<Vec3> resample(List<Vec3> path, int count) {
        double total = FiberPathfinder.pathLength(path);
        List<Vec3> out = new ArrayList<>(count);
        if (total < 1.0e-4) {
            Vec3 p = path.get(0);
            for (int i = 0; i < count; i++) out.add(p);
            return out;
        }
        for (int i = 0; i < count; i++) {
            double t = (double) i / (double) (count - 1);
            out.add(pointAt(path, total * t));
        }
        return out;
    }

    /**
     * Walks the segments to the one containing dist and interpolates linearly; a dist past the
     * total length returns the last point.
     */
    private static Vec3 pointAt(List<Vec3> path, double dist) {
        double acc = 0;
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            double seg = a.distanceTo(b);
            if (acc + seg >= dist) {
                double t = seg < 1e-8 ? 0 : (dist - acc) / seg;
                return new Vec3(
                        Mth.lerp(t, a.x, b.x),
                        Mth.lerp(t, a.y, b.y),
                        Mth.lerp(t, a.z, b.z));
            }
            acc += seg;
        }
        return path.get(path.size() - 1);
    }

    /**
     * Linear fade: with fog 0–192, a distance of 48 gives 0.75.
     */
    private static float fogFactor(float dist, float fogStart, float fogEnd) {
        if (dist <= fogStart) return 1.0F;
        if (dist >= fogEnd) return 0.0F;
        return 1.0F - (dist - fogStart) / (fogEnd - fogStart);
    }

    /**
     * Checks the main hand first, then the offhand, then the inventory, and returns the first
     * match or EMPTY.
     */
    private static ItemStack findFiberMonitorFor(Player player, UUID droneId) {
        if (player == null || droneId == null) return ItemStack.EMPTY;
        String id = droneId.toString();
        ItemStack main = player.getMainHandItem();
        if (isFiberLinkedTo(main, id)) return main;
        ItemStack off = player.getOffhandItem();
        if (isFiberLinkedTo(off, id)) return off;
        for (ItemStack stack : player.getInventory().items) {
            if (isFiberLinkedTo(stack, id)) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Requires a monitor item with the Linked flag and an active fiber link.
     */
    private static boolean isFiberLinked(ItemStack stack) {
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return false;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        return tag.getBoolean("Linked") && FiberOpticCable.isFiberLinkActive(stack);
    }

    /**
     * Matches the stored drone id against the UUID string exactly.
     */
    private static boolean isFiberLinkedTo(ItemStack stack, String droneId) {
        if (!isFiberLinked(stack)) return false;
        CompoundTag tag = StackNbt.get(stack);
        return droneId.equals(tag.getString("LinkedDrone"));
    }
}

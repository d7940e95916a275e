/*
 * Draws client-side effects for guided rockets: a glowing exhaust ribbon along each rocket's
 * recent path, and an expanding shock-wave disc when its speed crosses a threshold. Each client
 * tick records one point per live rocket into a bounded trail and counts down any active wave.
 * Render then reads the same id-keyed maps after particles are drawn. The tick handler prunes
 * entries for rockets it no longer sees, and the leave handler drops them at once, so all three
 * maps hold only current rockets.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class GuidedRocketClientFx {
	/**
	 * At one point per tick, a trail spans the last 22 ticks.
	 */
	private static final int TRAIL_SIZE = 22;
	/**
	 * A wave starts only when speed rises from below this value to at or above it.
	 */
	private static final float MACH_THRESHOLD = 2.85F;
	private static final Map<Integer, Trail> TRAILS = new ConcurrentHashMap<>();
	private static final Map<Integer, Float> LAST_SPEED = new ConcurrentHashMap<>();
	/**
	 * Maps a rocket id to the ticks left in its wave; the entry disappears once the count runs
	 * out.
	 */
	private static final Map<Integer, Integer> SONIC_WAVES = new ConcurrentHashMap<>();

	private GuidedRocketClientFx() {}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// While paused, no points are pushed and countdowns hold still.
		if (mc.level == null || mc.isPaused()) {
			return;
		}
		// Ids seen alive this tick; every map is pruned against this set afterwards.
		Set<Integer> live = ConcurrentHashMap.newKeySet();
		for (Entity entity : mc.level.entitiesForRendering()) {
			if (!(entity instanceof GuidedRocketEntity rocket) || !rocket.isAlive()) {
				continue;
			}
			live.add(rocket.getId());
			float speed = rocket.getRocketSpeed();
			// Defaulting to the current speed means a rocket seen for the first time never starts
			// a wave, even if it is already fast.
			float previous = LAST_SPEED.getOrDefault(rocket.getId(), speed);
			if (previous < MACH_THRESHOLD && speed >= MACH_THRESHOLD) {
				// Example: previous 2.8 and speed 2.9 start a wave at 24.
				SONIC_WAVES.put(rocket.getId(), 24);
			}
			LAST_SPEED.put(rocket.getId(), speed);
			// A new wave is already down to 23 on this same tick. A count of 1 becomes 0, which
			// render skips, and 0 maps to null, which removes the entry.
			SONIC_WAVES.computeIfPresent(rocket.getId(), (id, ticks) -> ticks > 0 ? ticks - 1 : null);
			Trail trail = TRAILS.computeIfAbsent(rocket.getId(), id -> new Trail());
			// Raised to 45% of box height to match the head point added in smoothed.
			trail.push(rocket.position().add(0.0D, rocket.getBbHeight() * 0.45D, 0.0D));
		}
		TRAILS.keySet().removeIf(id -> !live.contains(id));
		LAST_SPEED.keySet().removeIf(id -> !live.contains(id));
		SONIC_WAVES.keySet().removeIf(id -> !live.contains(id));
	}

	@SubscribeEvent
	public static void onLeave(EntityLeaveLevelEvent event) {
		int id = event.getEntity().getId();
		TRAILS.remove(id);
		LAST_SPEED.remove(id);
		SONIC_WAVES.remove(id);
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		// The event fires once per stage, so everything draws at this stage only.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || TRAILS.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		Vec3 camera = event.getCamera().getPosition();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		PoseStack pose = event.getPoseStack();
		RenderSystem.enableBlend();
		// Additive blending with depth writes off lets overlapping ribbons brighten each other
		// instead of hiding each other. Culling is off so quads show from both sides. All of this
		// is reset after the loop.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		RenderSystem.depthMask(false);
		RenderSystem.disableCull();
		for (Map.Entry<Integer, Trail> entry : TRAILS.entrySet()) {
			Entity found = mc.level.getEntity(entry.getKey());
			if (!(found instanceof GuidedRocketEntity rocket) || !rocket.isAlive()
					|| camera.distanceToSqr(rocket.position()) > 16384.0D) {
				continue;
			}
			List<Vec3> path = entry.getValue().smoothed(rocket, partial);
			if (path.size() >= 2 && rocket.getRocketSpeed() > 0.08F) {
				drawThrust(pose, camera, path, rocket.getRocketSpeed(), mc);
			}
			int waveTicks = SONIC_WAVES.getOrDefault(rocket.getId(), 0);
			if (waveTicks > 0) {
				// Progress runs from about 0.04 at 23 ticks left to about 0.96 at 1.
				float progress = 1.0F - waveTicks / 24.0F;
				// Squared length under 1.0E-4 means a speed below 0.01; the look direction is used
				// instead.
				Vec3 axis = rocket.getDeltaMovement().lengthSqr() > 1.0E-4
						? rocket.getDeltaMovement().normalize() : rocket.getLookAngle();
				drawSonicWave(pose, camera, rocket.position().add(0.0D, 0.45D, 0.0D), axis, progress, mc);
			}
		}
		RenderSystem.defaultBlendFunc();
		RenderSystem.depthMask(true);
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}

	private static void drawThrust(PoseStack pose, Vec3 camera, List<Vec3> path, float speed, Minecraft mc) {
		// Without a loaded shader nothing is drawn.
		ShaderInstance shader = EmpShaders.rocketThrust();
		if (shader == null) {
			return;
		}
		RenderSystem.setShader(EmpShaders::rocketThrust);
		Uniform time = shader.getUniform("GameTime");
		if (time != null) {
			// Ticks times 0.05 gives seconds at 20 ticks per second.
			time.set((mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false)) * 0.05F);
		}
		Uniform power = shader.getUniform("ThrustPower");
		if (power != null) {
			// Example: speed 1.9 gives 0.5; speed 0.3 clamps up to 0.15; speed 6 clamps down to
			// 1.35.
			power.set(Mth.clamp(speed / 3.8F, 0.15F, 1.35F));
		}
		// Example: speed 2.85 gives about 1.0. The three passes go from a wide, translucent outer
		// ribbon to a narrow core.
		float intensity = Mth.clamp(0.55F + speed * 0.16F, 0.55F, 1.25F);
		drawRibbon(pose, camera, path, 0.46F * intensity, 0.95F);
		drawRibbon(pose, camera, path, 0.22F * intensity, 1.0F);
		drawRibbon(pose, camera, path, 0.09F * intensity, 1.0F);
	}

	private static void drawRibbon(PoseStack pose, Vec3 camera, List<Vec3> path, float width, float alpha) {
		if (path.size() < 2) {
			return;
		}
		pose.pushPose();
		// Shifting by the negative camera position lets vertices be written in world coordinates.
		pose.translate(-camera.x, -camera.y, -camera.z);
		Matrix4f matrix = pose.last().pose();
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		int segments = path.size() - 1;
		for (int i = 0; i < segments; i++) {
			Vec3 a = path.get(i);
			Vec3 b = path.get(i + 1);
			Vec3 direction = b.subtract(a).normalize();
			// Crossing the segment with the line to the camera gives a side vector facing the
			// viewer. If the segment points at the camera or has zero length, the product vanishes
			// and world up is used instead.
			Vec3 side = direction.cross(camera.subtract(a).normalize());
			if (side.lengthSqr() < 1.0E-5D) {
				side = new Vec3(0.0D, 1.0D, 0.0D);
			}
			side = side.normalize();
			// Index 0 is the oldest point, so the tail is 35% width and 25% alpha, growing to full
			// at the head.
			float wa = width * (0.35F + 0.65F * i / segments);
			float wb = width * (0.35F + 0.65F * (i + 1) / segments);
			float a0 = alpha * (0.25F + 0.75F * i / segments);
			float a1 = alpha * (0.25F + 0.75F * (i + 1) / segments);
			// U runs from 1 at the older end to 0 at the newer one, and V spans the ribbon's two
			// edges, each with its own colour.
			put(buffer, matrix, a.add(side.scale(wa)), 1.0F, 0.0F, 0.25F, 0.75F, 1.0F, a0);
			put(buffer, matrix, b.add(side.scale(wb)), 0.0F, 0.0F, 0.25F, 0.75F, 1.0F, a1);
			put(buffer, matrix, b.subtract(side.scale(wb)), 0.0F, 1.0F, 0.95F, 0.22F, 1.0F, a1);
			put(buffer, matrix, a.subtract(side.scale(wa)), 1.0F, 1.0F, 0.95F, 0.22F, 1.0F, a0);
		}
		BufferUploader.drawWithShader(buffer.buildOrThrow());
		pose.popPose();
	}

	private static void drawSonicWave(PoseStack pose, Vec3 camera, Vec3 center, Vec3 axis, float progress, Minecraft mc) {
		ShaderInstance shader = EmpShaders.sonicBoom();
		if (shader == null) {
			return;
		}
		RenderSystem.setShader(EmpShaders::sonicBoom);
		Uniform gameTime = shader.getUniform("GameTime");
		if (gameTime != null) {
			gameTime.set((mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false)) * 0.05F);
		}
		Uniform wave = shader.getUniform("WaveProgress");
		if (wave != null) {
			wave.set(progress);
		}
		Uniform mode = shader.getUniform("BarrierMode");
		if (mode != null) {
			mode.set(1.0F);
		}
		// U and v are perpendicular to the travel axis, so the disc faces along the rocket's
		// motion.
		Vec3 u = basis(axis);
		Vec3 v = axis.cross(u).normalize();
		// Radius grows from 0.6 to 5.8 as progress goes from 0 to 1, while alpha falls from 0.82
		// toward 0.
		float radius = 0.60F + progress * 5.20F;
		Vec3 uu = u.scale(radius);
		Vec3 vv = v.scale(radius);
		pose.pushPose();
		pose.translate(-camera.x, -camera.y, -camera.z);
		Matrix4f matrix = pose.last().pose();
		BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
		put(buffer, matrix, center.add(uu).add(vv), 1.0F, 0.0F, 1.0F, 0.72F, 0.30F, 0.82F * (1.0F - progress));
		put(buffer, matrix, center.subtract(uu).add(vv), 0.0F, 0.0F, 1.0F, 0.72F, 0.30F, 0.82F * (1.0F - progress));
		put(buffer, matrix, center.subtract(uu).subtract(vv), 0.0F, 1.0F, 1.0F, 0.72F, 0.30F, 0.82F * (1.0F - progress));
		put(buffer, matrix, center.add(uu).subtract(vv), 1.0F, 1.0F, 1.0F, 0.72F, 0.30F, 0.82F * (1.0F - progress));
		BufferUploader.drawWithShader(buffer.buildOrThrow());
		pose.popPose();
	}

	private static Vec3 basis(Vec3 axis) {
		Vec3 result = axis.cross(new Vec3(0.0D, 1.0D, 0.0D));
		// For a nearly vertical axis the cross with up vanishes, so the x axis is used instead.
		return result.lengthSqr() < 1.0E-5D ? axis.cross(new Vec3(1.0D, 0.0D, 0.0D)).normalize() : result.normalize();
	}

	private static void put(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float bl, float a) {
		b.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, bl, a);
	}

	private static final class Trail {
		private final Deque<Vec3> points = new ArrayDeque<>();

		/**
		 * Appends the newest point and drops the oldest ones to keep at most TRAIL_SIZE points.
		 */
		void push(Vec3 p) {
			points.addLast(p);
			while (points.size() > TRAIL_SIZE) {
				points.removeFirst();
			}
		}

		/**
		 * Works on a copy so the stored trail stays unchanged. The newest point is swapped for the
		 * position interpolated at the partial tick, so the ribbon head follows the rocket between
		 * ticks. An empty trail returns an empty list.
		 */
		List<Vec3> smoothed(Entity entity, float partial) {
			List<Vec3> list = new ArrayList<>(points);
			if (!list.isEmpty()) {
				list.set(list.size() - 1, entity.getPosition(partial).add(0.0D, entity.getBbHeight() * 0.45D, 0.0D));
			}
			return list;
		}
	}
}

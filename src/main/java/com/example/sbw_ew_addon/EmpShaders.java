/*
 * Builds seven core shaders on the client when RegisterShadersEvent fires on the mod bus, and
 * keeps each one in a static field that render code reads through the getter of the same name. All
 * seven use the POSITION_TEX_COLOR vertex format. Each field is written only by the callback
 * passed to registerShader, so until that callback has run the getters return null and callers
 * need a fallback before binding.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side registry of the mod's GPU shaders.
 *
 * <p>Note: RegisterShadersEvent and ShaderInstance are CLIENT-ONLY classes,
 * so this subscriber is registered with Dist.CLIENT. Accessors may return null!
 * Always code a fallback for null return values.</p>
 */

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EmpShaders {

    /**
     * Only static state and accessors; the class is not instantiated.
     */
    private EmpShaders() {}

    /** EMP wave shader. */
    @Nullable private static ShaderInstance empWave;

    /** Fiber-optic cable shader. */
    @Nullable private static ShaderInstance fiberOptic;

    /** Demolish missile plume shader ({@link #demolishPlume()}). */
    @Nullable private static ShaderInstance demolishPlume;

    /** Missile heat flare shader ({@link #heatFlare()}). */
    @Nullable private static ShaderInstance heatFlare;

    /** Sonic boom shockwave shader. */
    @Nullable private static ShaderInstance sonicBoom;

    /** Drone net shader. */
    @Nullable private static ShaderInstance droneNet;

    /** Missile rocket-thrust shader ({@link #rocketThrust()}). */
    @Nullable private static ShaderInstance rocketThrust;

    /**
     * Returns what the last registration stored, or null before the first RegisterShadersEvent;
     * the other six getters work the same way.
     */
    @Nullable public static ShaderInstance empWave() {
        return empWave;
    }

    @Nullable public static ShaderInstance fiberOptic() {
        return fiberOptic;
    }

    @Nullable public static ShaderInstance demolishPlume() {
        return demolishPlume;
    }

    @Nullable public static ShaderInstance heatFlare() {
        return heatFlare;
    }

    @Nullable public static ShaderInstance sonicBoom() {
        return sonicBoom;
    }

    @Nullable public static ShaderInstance droneNet() {
        return droneNet;
    }

    @Nullable public static ShaderInstance rocketThrust() {
        return rocketThrust;
    }

    /**
     * Each ShaderInstance reads its JSON definition for the sbw_ew_addon namespace through the
     * event's resource provider. If one throws IOException, this method stops there and the
     * shaders after it are not registered on that pass.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // We use POSITION_TEX_COLOR format: only position, UV, and vertex color as input.
        // No normals, no light.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "emp_wave"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> empWave = sh);

        // The field is assigned by the callback, not by this method. The event may fire again when
        // resources reload, and each callback then replaces the previous instance.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "fiber_optic"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> fiberOptic = sh);

        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "demolish_plume"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> demolishPlume = sh);

        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "heat_flare"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> heatFlare = sh);

        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "sonic_boom"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> sonicBoom = sh);

        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "drone_net"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> droneNet = sh);

        event.registerShader(
                new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "rocket_thrust"),
                        DefaultVertexFormat.POSITION_TEX_COLOR),
                sh -> rocketThrust = sh);
    }
}

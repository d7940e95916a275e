/*
 * Registers every custom network payload of the mod when NeoForge fires the payload registration
 * event, binding each payload type to its stream codec and static handler. playToServer entries
 * are requests sent by the client and handled on the server; playToClient entries carry effects,
 * sync data and HUD updates the other way. All share one registrar version, so both sides need
 * matching registrations for these payloads to be exchanged.
 */
package com.example.sbw_ew_addon;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Subscribing on the mod bus lets NeoForge call register during mod loading without any manual
 * listener setup.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.MOD)
public final class ModNetwork {
    /** Payload protocol version. */
    public static final String PROTOCOL = "5";

    /**
     * Static-only holder, never instantiated.
     */
    private ModNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // PROTOCOL is the version handed to the registrar; change it whenever a payload's codec or
        // the registered set changes, so peers with different layouts are not paired.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        // --- Client -> server ---
        registrar.playToServer(
            OpenJammerGuiPacket.TYPE, OpenJammerGuiPacket.STREAM_CODEC,
            (payload, ctx) -> OpenJammerGuiPacket.handle(payload, ctx));

        // Each lambda only forwards the decoded payload and the context to the packet's own handle
        // method; decoding happens earlier through its STREAM_CODEC.
        registrar.playToServer(
            OpenRadioGuiPacket.TYPE, OpenRadioGuiPacket.STREAM_CODEC,
            (payload, ctx) -> OpenRadioGuiPacket.handle(payload, ctx));

        // --- Player mechanical input (client -> server) ---
        registrar.playToServer(
            AdvancedVehicleMovementPacket.TYPE, AdvancedVehicleMovementPacket.STREAM_CODEC,
            (payload, ctx) -> AdvancedVehicleMovementPacket.handle(payload, ctx));
        registrar.playToServer(
            UpdateAltStatePacket.TYPE, UpdateAltStatePacket.STREAM_CODEC,
            (payload, ctx) -> UpdateAltStatePacket.handle(payload, ctx));

        registrar.playToServer(
            OpenAdvancedMonitorGuiPacket.TYPE, OpenAdvancedMonitorGuiPacket.STREAM_CODEC,
            (payload, ctx) -> OpenAdvancedMonitorGuiPacket.handle(payload, ctx));
        registrar.playToServer(
            ReleaseFlaresPacket.TYPE, ReleaseFlaresPacket.STREAM_CODEC,
            (payload, ctx) -> ReleaseFlaresPacket.handle(payload, ctx));
        registrar.playToServer(
            DroneHackPacket.TYPE, DroneHackPacket.STREAM_CODEC,
            (payload, ctx) -> DroneHackPacket.handle(payload, ctx));
        registrar.playToServer(
            OpenEmpGunGuiPacket.TYPE, OpenEmpGunGuiPacket.STREAM_CODEC,
            (payload, ctx) -> OpenEmpGunGuiPacket.handle(payload, ctx));
        registrar.playToServer(
            RadioTunePacket.TYPE, RadioTunePacket.STREAM_CODEC,
            (payload, ctx) -> RadioTunePacket.handle(payload, ctx));
        registrar.playToServer(
            DirectionFinderTunePacket.TYPE, DirectionFinderTunePacket.STREAM_CODEC,
            (payload, ctx) -> DirectionFinderTunePacket.handle(payload, ctx));
        registrar.playToServer(
            OpenDroneInterceptorGuiPacket.TYPE, OpenDroneInterceptorGuiPacket.STREAM_CODEC,
            (payload, ctx) -> OpenDroneInterceptorGuiPacket.handle(payload, ctx));

        // --- Server -> client ---
        registrar.playToClient(
            FpvChunkCenterPacket.TYPE, FpvChunkCenterPacket.STREAM_CODEC,
            (payload, ctx) -> FpvChunkCenterPacket.handle(payload, ctx));
        registrar.playToClient(
            FlareReleaseSoundPacket.TYPE, FlareReleaseSoundPacket.STREAM_CODEC,
            (payload, ctx) -> FlareReleaseSoundPacket.handle(payload, ctx));

        registrar.playToClient(
            EmpBeamPacket.TYPE, EmpBeamPacket.STREAM_CODEC,
            (payload, ctx) -> EmpBeamPacket.handle(payload, ctx));
        registrar.playToClient(
            FpvGhostSyncPacket.TYPE, FpvGhostSyncPacket.STREAM_CODEC,
            (payload, ctx) -> FpvGhostSyncPacket.handle(payload, ctx));
        registrar.playToClient(
            FiberCableSyncPacket.TYPE, FiberCableSyncPacket.STREAM_CODEC,
            (payload, ctx) -> FiberCableSyncPacket.handle(payload, ctx));
        registrar.playToClient(
            DestructiveRocketFxPacket.TYPE, DestructiveRocketFxPacket.STREAM_CODEC,
            (payload, ctx) -> DestructiveRocketFxPacket.handle(payload, ctx));
        registrar.playToClient(
            FpvThreatHudPacket.TYPE, FpvThreatHudPacket.STREAM_CODEC,
            (payload, ctx) -> FpvThreatHudPacket.handle(payload, ctx));
        // The fully qualified names point into this same package, so they resolve to the same
        // classes the short names would.
        registrar.playToClient(
            com.example.sbw_ew_addon.RadioVoiceHudPacket.TYPE,
            com.example.sbw_ew_addon.RadioVoiceHudPacket.STREAM_CODEC,
            (payload, ctx) -> com.example.sbw_ew_addon.RadioVoiceHudPacket.handle(payload, ctx));
        registrar.playToClient(
            com.example.sbw_ew_addon.VoiceStatusPacket.TYPE,
            com.example.sbw_ew_addon.VoiceStatusPacket.STREAM_CODEC,
            (payload, ctx) -> com.example.sbw_ew_addon.VoiceStatusPacket.handle(payload, ctx));
        registrar.playToClient(
            com.example.sbw_ew_addon.OpenConfigPanelPacket.TYPE,
            com.example.sbw_ew_addon.OpenConfigPanelPacket.STREAM_CODEC,
            (payload, ctx) -> com.example.sbw_ew_addon.OpenConfigPanelPacket.handle(payload, ctx));
        // Carries the FX sent by ManeuveringAaMissile.broadcastFx to players tracking a missile,
        // with kind 0 for launch and 1 for the sonic barrier.
        registrar.playToClient(
            com.example.sbw_ew_addon.ManeuveringAaFxPacket.TYPE,
            com.example.sbw_ew_addon.ManeuveringAaFxPacket.STREAM_CODEC,
            (payload, ctx) -> com.example.sbw_ew_addon.ManeuveringAaFxPacket.handle(payload, ctx));

        registrar.playToClient(
            DroneNetFxPacket.TYPE, DroneNetFxPacket.STREAM_CODEC,
            (payload, ctx) -> DroneNetFxPacket.handle(payload, ctx));
        registrar.playToClient(
            DroneNetSyncPacket.TYPE, DroneNetSyncPacket.STREAM_CODEC,
            (payload, ctx) -> DroneNetSyncPacket.handle(payload, ctx));
    }
}

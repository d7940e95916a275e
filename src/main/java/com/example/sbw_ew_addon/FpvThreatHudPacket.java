/*
 * Carries a threat snapshot from server to client for the FPV HUD: an incoming missile with its
 * ETA in seconds, a maneuver cue, AA state with a hard flag and progress, and an intercept with
 * its distance. The public constructor copies a FpvThreatWarnings.ThreatSnapshot, and encode and
 * decode must keep the same eight-field order. On arrival, Client.apply stores the values in
 * static fields stamped with the level's game time, and fresh lets the HUD ignore values older
 * than 20 ticks.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → klient: varování před raketami, AA a interceptem pro FPV HUD. */
public class FpvThreatHudPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FpvThreatHudPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "sbw_ew_addon", "fpv_threat_hud_packet"));

    public static final StreamCodec<FriendlyByteBuf, FpvThreatHudPacket> STREAM_CODEC =
            StreamCodec.of(FpvThreatHudPacket::encode, FpvThreatHudPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final boolean missile;
    private final int missileEtaSec;
    private final boolean maneuver;
    private final boolean aa;
    private final boolean aaHard;
    private final float aaProgress;
    private final boolean intercept;
    private final float interceptDist;

    public FpvThreatHudPacket(FpvThreatWarnings.ThreatSnapshot snap) {
        this.missile = snap.missile();
        this.missileEtaSec = snap.missileEtaSec();
        this.maneuver = snap.maneuver();
        this.aa = snap.aa();
        this.aaHard = snap.aaHard();
        this.aaProgress = snap.aaProgress();
        this.intercept = snap.intercept();
        this.interceptDist = snap.interceptDist();
    }

    /**
     * Used only by decode, with its arguments in wire order.
     */
    private FpvThreatHudPacket(boolean missile, int missileEtaSec, boolean maneuver,
                               boolean aa, boolean aaHard, float aaProgress,
                               boolean intercept, float interceptDist) {
        this.missile = missile;
        this.missileEtaSec = missileEtaSec;
        this.maneuver = maneuver;
        this.aa = aa;
        this.aaHard = aaHard;
        this.aaProgress = aaProgress;
        this.intercept = intercept;
        this.interceptDist = interceptDist;
    }

    /**
     * Wire order is missile, ETA, maneuver, aa, aaHard, aaProgress, intercept, interceptDist.
     * decode reads the same sequence, so any new field must be added to both at the same position.
     */
    public static void encode(FriendlyByteBuf buf, FpvThreatHudPacket msg) {
        buf.writeBoolean(msg.missile);
        buf.writeVarInt(msg.missileEtaSec);
        buf.writeBoolean(msg.maneuver);
        buf.writeBoolean(msg.aa);
        buf.writeBoolean(msg.aaHard);
        buf.writeFloat(msg.aaProgress);
        buf.writeBoolean(msg.intercept);
        buf.writeFloat(msg.interceptDist);
    }

    public static FpvThreatHudPacket decode(FriendlyByteBuf buf) {
        return new FpvThreatHudPacket(buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readBoolean(), buf.readFloat());
    }

    /**
     * The work is queued onto the main thread before the static HUD fields are written.
     */
    public static void handle(FpvThreatHudPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Client.apply(msg));
    }

    @OnlyIn(Dist.CLIENT)
    public static final class Client {
        public static boolean missile;
        public static int missileEtaSec;
        public static boolean maneuver;
        public static boolean aa;
        public static boolean aaHard;
        public static float aaProgress;
        public static boolean intercept;
        public static float interceptDist;
        public static long lastGameTime;

        private static void apply(FpvThreatHudPacket msg) {
            missile = msg.missile;
            missileEtaSec = msg.missileEtaSec;
            maneuver = msg.maneuver;
            aa = msg.aa;
            aaHard = msg.aaHard;
            aaProgress = msg.aaProgress;
            intercept = msg.intercept;
            interceptDist = msg.interceptDist;
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded the stamp is 0, which fresh treats as current only while the
            // game time is at most 20.
            lastGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        }

        /**
         * True while at most 20 ticks have passed since the last packet: a packet stamped at 1000
         * is fresh through now = 1020 and stale from 1021.
         */
        public static boolean fresh(long now) {
            return now - lastGameTime <= 20L;
        }

        /**
         * Resets every threat value but leaves lastGameTime unchanged.
         */
        public static void clear() {
            missile = false;
            missileEtaSec = 0;
            maneuver = false;
            aa = false;
            aaHard = false;
            aaProgress = 0.0F;
            intercept = false;
            interceptDist = 0.0F;
        }
    }
}

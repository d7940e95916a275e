/*
 * Turns Simple Voice Chat microphone frames into FPV body voice and radio traffic, and mutes some
 * voice playback on the client. Each microphone frame is checked on the voice thread. If the
 * sender's active advanced monitor stores PilotBodyX, the original packet is canceled and the
 * voice is re-sent from the pilot's body, through a decoy entity channel or a fallback locational
 * channel. Otherwise the original packet plays as usual. In both cases the world work is queued
 * with server.execute: a proximity copy is relayed to FPV listeners whose body is within range,
 * and when radio is enabled and the sender has a transmit source, processed radio copies go out
 * through powered stations and handhelds. Per-pilot channels are cached in two concurrent maps and
 * removed on disconnect.
 */
package com.example.sbw_ew_addon;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Found by Simple Voice Chat through the Forge plugin annotation; the same class also implements
 * the addon's IRadioVoiceIntegration hooks (register, onPlayerDisconnect).
 */
@ForgeVoicechatPlugin
public class SimpleVoiceChatRadioIntegration
        implements VoicechatPlugin, IRadioVoiceIntegration {

    /**
     * Used both to register the volume category and to tag every radio packet, so the two places
     * must keep the same id for the client's volume slider to apply.
     */
    public static final String RADIO_CATEGORY = "sbw_ew_radio";
    /** Proximity “ears” at FPV body decoy. */
    public static final String FPV_EARS_CATEGORY = "sbw_ew_fpv_ears";

    /**
     * Static so the plugin callbacks can share it: initialize and onServerStarted both assign it,
     * and onMicrophonePacket uses it only when the event supplies no API.
     */
    private static VoicechatServerApi serverApi;
    /** One entity channel per FPV player, reused across mic packets. */
    private static final Map<UUID, EntityAudioChannel> fpvDecoyChannels = new ConcurrentHashMap<>();
    /**
     * Used only when no decoy entity can carry an entity channel; keyed by the pilot's UUID, not
     * by the channel id.
     */
    private static final Map<UUID, LocationalAudioChannel> fpvFallbackSpeakers = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "sbw_ew_addon_radio";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only a server API instance is kept; a client-side initialize leaves serverApi unchanged.
        if (api instanceof VoicechatServerApi svc) {
            serverApi = svc;
            System.out.println("[SbwEwAddon-SVC] VoicechatServerApi ready.");
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Server and client events are registered together; the two client sound events drive the
        // FPV muting below.
        registration.registerEvent(VoicechatServerStartedEvent.class, this::onServerStarted);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                this::onClientEntitySound);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                this::onClientLocationalSound);
        System.out.println("[SbwEwAddon-SVC] Mic + FPV ears + client mute registered.");
    }

    /**
     * Mutes sounds on the listener's own voice channel, and while the local player is in FPV it
     * mutes every entity-bound sound, so voices reach an FPV pilot only as locational packets such
     * as the relayed FPV-ears copies. Any Throwable from the client helper is swallowed and the
     * sound plays unchanged.
     */
    private void onClientEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        try {
            if (FpvVoiceEarsClient.isOwnVoiceChannel(event.getId())) {
                muteClientSound(event);
                return;
            }
            if (FpvVoiceEarsClient.isLocalFpv()) {
                muteClientSound(event);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike entity sounds, locational sounds are muted only for the player's own channel, so
     * relayed FPV-ears and radio packets still play during FPV.
     */
    private void onClientLocationalSound(ClientReceiveSoundEvent.LocationalSound event) {
        try {
            if (FpvVoiceEarsClient.isOwnVoiceChannel(event.getId())) {
                muteClientSound(event);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * cancel() returns false when the event could not be canceled; in that case the raw audio is
     * replaced with an empty array so nothing audible plays.
     */
    private static void muteClientSound(ClientReceiveSoundEvent event) {
        if (!event.cancel()) {
            event.setRawAudio(new short[0]);
        }
    }

    private void onServerStarted(VoicechatServerStartedEvent event) {
        // Refreshes the stored API from the started event, so it is set even when initialize did
        // not receive a server API.
        serverApi = event.getVoicechat();
        registerCategory(RADIO_CATEGORY, "Radio",
                "SBW EW radio stations and handhelds");
        registerCategory(FPV_EARS_CATEGORY, "FPV ears",
                "Proximity heard at FPV body decoy");
    }

    /**
     * Errors are logged, not rethrown, so a failure on the radio category does not stop the FPV
     * ears category from being registered.
     */
    private void registerCategory(String id, String name, String desc) {
        try {
            var cat = serverApi.volumeCategoryBuilder()
                    .setId(id)
                    .setName(name)
                    .setDescription(desc)
                    .build();
            serverApi.registerVolumeCategory(cat);
            System.out.println("[SbwEwAddon-SVC] Volume category '" + id + "' registered.");
        } catch (Throwable t) {
            System.err.println("[SbwEwAddon-SVC] Category '" + id + "' register failed: "
                    + t.getMessage());
        }
    }

    @Override
    public void register() {
        // Only logs; the channels are created later, when the first microphone frames arrive.
        System.out.println("[SbwEwAddon-SVC] Registered in VoiceIntegrationManager.");
    }

    @Override
    public void onPlayerDisconnect(UUID playerUuid) {
        closeFpvDecoyChannel(playerUuid);
    }

    /** Drops the player's FPV audio channels so the next use creates fresh ones. */
    public static void closeFpvDecoyChannel(@Nullable UUID playerUuid) {
        // A null UUID does nothing.
        if (playerUuid == null) {
            return;
        }
        // The entry is removed from the map before cleanup, so the next FPV frame from this player
        // creates a new channel instead of reusing this one.
        EntityAudioChannel ch = fpvDecoyChannels.remove(playerUuid);
        if (ch != null) {
            try {
                // Flush failures are ignored so the locational speaker below is still handled.
                ch.flush();
            } catch (Exception ignored) {
            }
        }
        LocationalAudioChannel loc = fpvFallbackSpeakers.remove(playerUuid);
        if (loc != null) {
            try {
                if (!loc.isClosed()) {
                    // The speaker is not closed here; a filter that rejects every player keeps it
                    // silent from now on.
                    loc.setFilter(p -> false);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // ──────────────────────────────────────────────
    //  Main microphone handler — runs EVERY voice frame
    // ──────────────────────────────────────────────

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Prefers the API supplied by the event and falls back to the one stored at startup;
        // without either the frame is ignored.
        VoicechatServerApi api = event.getVoicechat();
        if (api == null) api = serverApi;
        if (api == null) return;

        VoicechatConnection senderConn = event.getSenderConnection();
        if (senderConn == null) return;

        // Only frames from server-side players are handled.
        if (!(senderConn.getPlayer().getPlayer() instanceof ServerPlayer sender)) return;

        MicrophonePacket packet = event.getPacket();
        byte[] opusData = packet.getOpusEncodedData();
        // Empty or missing frames produce no relay and no radio traffic.
        if (opusData == null || opusData.length == 0) return;

        // The bytes are copied because they are used later in tasks on the server thread, after
        // this event handler has returned.
        final byte[] opus = opusData.clone();
        final VoicechatServerApi apiFinal = api;
        MinecraftServer server = sender.getServer();
        if (server == null) return;

        // A sender counts as FPV only if an active advanced monitor exists and its tag stores the
        // body position under PilotBodyX.
        ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(sender);
        boolean fpvSender = !mon.isEmpty()
                && StackNbt.get(mon).contains("PilotBodyX");

        if (fpvSender) {
            // Canceling stops the voice from playing at the pilot's actual player position; it is
            // re-sent from the body instead.
            event.cancel();
            // The tag is captured on the voice thread and read later inside the server task.
            CompoundTag tag = StackNbt.getOrCreate(mon);
            // The transmit source is resolved now and is null when radio is disabled, which skips
            // the radio step in the task.
            final RadioLink.Source radioTx =
                    VoiceIntegrationManager.isRadioEnabled()
                            ? RadioLink.findVoiceTransmitSource(sender)
                            : null;
            // All world access runs on the server thread, in this order: body voice, then radio,
            // then the relay to FPV listeners, which uses the body's mouth as the origin.
            server.execute(() -> {
                processFpvBodyVoice(apiFinal, sender, tag, opus);
                if (radioTx != null) {
                    processRadioTx(apiFinal, sender, radioTx, packet, opus);
                }
                // The original packet was canceled above; FPV listeners in range still hear the body's voice.
                relayProximityToFpvEars(apiFinal, sender, packet, mouthPosFor(sender, tag));
            });
            return;
        }

        // Normal player — body-jacked listeners still hear you (ghost ↔ their server body).
        // A normal speaker is always relayed to FPV listeners. Radio is added only when radio is
        // enabled and the sender has a transmit source.
        server.execute(() -> relayProximityToFpvEars(apiFinal, sender, packet,
                new Vec3(sender.getX(), sender.getEyeY(), sender.getZ())));

        // For a normal speaker the original packet is not canceled, so ordinary proximity voice
        // still plays. The queued relay only adds a copy for FPV listeners whose body is near the
        // speaker.
        if (!VoiceIntegrationManager.isRadioEnabled()) {
            return;
        }
        RadioLink.Source tx = RadioLink.findVoiceTransmitSource(sender);
        if (tx == null) {
            return;
        }
        // The radio task is queued after the relay task, so for a normal speaker the relay copies
        // are sent first.
        server.execute(() -> processRadioTx(apiFinal, sender, tx, packet, opus));
    }

    /**
     * Lets FPV listeners hear proximity voice from speakers near their body,
     * remapped around their current position.
     */
    private void relayProximityToFpvEars(VoicechatServerApi api,
                                         ServerPlayer speaker,
                                         MicrophonePacket micPacket,
                                         Vec3 mouthWorld) {
        // The task runs after the frame arrived, so a speaker who has since died or disconnected
        // is skipped.
        if (!speaker.isAlive() || speaker.hasDisconnected()) {
            return;
        }
        ServerLevel level = speaker.serverLevel();
        UUID speakerId = speaker.getUUID();
        // The squared range is compared against squared distances, so no square root is taken per
        // listener.
        float range = voiceRange(api, micPacket);
        double rangeSq = (double) range * range;

        for (ServerPlayer listener : level.players()) {
            if (listener.getUUID().equals(speakerId) || !listener.isAlive()) {
                continue;
            }
            // The active monitor is checked first and the held one second; either one qualifies
            // the listener as long as its tag stores a body.
            ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(listener);
            if (mon.isEmpty()) {
                mon = AdvancedDroneChunkLoader.findHeldAdvancedMonitor(listener);
            }
            if (mon.isEmpty()) {
                continue;
            }
            CompoundTag tag = StackNbt.getOrCreate(mon);
            if (!tag.contains("PilotBodyX")) {
                continue;
            }
            Vec3 bodyEars = bodyEars(listener, tag);
            // Range is measured from the speaker's mouth to the listener's body ears, not to the
            // listener's real position.
            if (mouthWorld.distanceToSqr(bodyEars) > rangeSq) {
                continue;
            }
            Vec3 ghostEars = new Vec3(listener.getX(), listener.getEyeY(), listener.getZ());
            // The mouth's offset from the body is applied around the listener's real eye position.
            // Example: body ears (100,65,100), mouth (104,65,97) and real eyes (0,80,0) give
            // (4,80,-3), so the voice keeps its direction and distance relative to the body.
            Vec3 remapped = ghostEars.add(mouthWorld.subtract(bodyEars));

            // Listeners without an active voice connection are skipped.
            VoicechatConnection conn = api.getConnectionOf(listener.getUUID());
            if (conn == null || !conn.isConnected()) {
                continue;
            }
            try {
                Position pos = api.createPosition(remapped.x, remapped.y, remapped.z);
                // The mic packet is converted to a locational packet and rebuilt with the remapped
                // position, the speaker's range and the FPV ears category.
                LocationalSoundPacket sound = micPacket.toLocationalSoundPacket(pos)
                        .locationalSoundPacketBuilder()
                        .position(pos)
                        .distance(range)
                        .category(FPV_EARS_CATEGORY)
                        .opusEncodedData(micPacket.getOpusEncodedData())
                        .build();
                api.sendLocationalSoundPacketTo(conn, sound);
            } catch (Throwable t) {
                System.err.println("[SbwEwAddon-SVC] FPV ears remap failed: " + t.getMessage());
            }
        }
    }

    /**
     * Starts at 48 and uses the server broadcast range when it can be read; values below 8 fall
     * back to 48, and whispering caps the result at 16. Example: a broadcast range of 100 gives
     * 100, or 16 when whispering; a broadcast range of 5 gives 48.
     */
    private static float voiceRange(VoicechatServerApi api, MicrophonePacket micPacket) {
        float range = 48f;
        try {
            range = (float) api.getBroadcastRange();
        } catch (Throwable ignored) {
        }
        if (range < 8f) range = 48f;
        if (micPacket.isWhispering()) {
            range = Math.min(range, 16f);
        }
        return range;
    }

    /** Ear position of the listener's FPV body (decoy if present, otherwise stored body coordinates). */
    private static Vec3 bodyEars(ServerPlayer listener, CompoundTag tag) {
        // The listener's own eye height is added to the body's feet position, whether that
        // position comes from the decoy or from the tag.
        double eyeOff = listener.getEyeHeight();
        PilotDecoyEntity decoy = findDecoy(listener, tag);
        if (decoy != null) {
            return new Vec3(decoy.getX(), decoy.getY() + eyeOff, decoy.getZ());
        }
        // Without a living decoy, the stored body coordinates are used; a missing key reads as 0.0
        // from CompoundTag.getDouble.
        return new Vec3(tag.getDouble("PilotBodyX"),
                tag.getDouble("PilotBodyY") + eyeOff,
                tag.getDouble("PilotBodyZ"));
    }

    /** Player mouth while talking — used as proximity talk origin. */
    private static Vec3 mouthPosFor(ServerPlayer sender, CompoundTag tag) {
        // Works the same way as bodyEars, applied to the sender, so the relay origin and the body
        // voice origin match.
        PilotDecoyEntity decoy = findDecoy(sender, tag);
        if (decoy != null) {
            return new Vec3(decoy.getX(), decoy.getY() + sender.getEyeHeight(), decoy.getZ());
        }
        return new Vec3(tag.getDouble("PilotBodyX"),
                tag.getDouble("PilotBodyY") + sender.getEyeHeight(),
                tag.getDouble("PilotBodyZ"));
    }

    /** FPV pilot mic → decoy “mouth” (proximity). */
    private void processFpvBodyVoice(VoicechatServerApi api,
                                     ServerPlayer sender,
                                     CompoundTag tag,
                                     byte[] opusData) {
        // Checked again because the task runs on the server thread some time after the frame was
        // captured.
        if (!sender.isAlive() || sender.hasDisconnected()) {
            return;
        }
        // The tag may have changed since it was captured, so the stored body position is required
        // again.
        if (!tag.contains("PilotBodyX")) {
            return;
        }

        PilotDecoyEntity decoy = findDecoy(sender, tag);
        UUID senderId = sender.getUUID();

        if (decoy != null) {
            // Mouth animates while transmitting; does not affect who can hear you.
            decoy.pulseSpeaking();
            // Any exception in the entity-channel path is logged and then handled by the
            // locational fallback below.
            try {
                EntityAudioChannel channel = fpvDecoyChannels.get(senderId);
                // One channel per pilot is reused across frames; a new one is created, with the
                // decoy's UUID as the channel id, only when none is cached or the cached one is
                // closed.
                if (channel == null || channel.isClosed()) {
                    channel = api.createEntityAudioChannel(decoy.getUUID(), api.fromEntity(decoy));
                    if (channel == null) {
                        // If no entity channel can be created, this frame goes out through the
                        // locational speaker instead.
                        fallbackLocationalFpv(api, sender, tag, opusData);
                        return;
                    }
                    // The distance always uses the non-whisper range, because this path has no
                    // packet to read the whisper flag from.
                    channel.setDistance(voiceRange(api, false));
                    channel.setCategory(FPV_EARS_CATEGORY);
                    fpvDecoyChannels.put(senderId, channel);
                } else {
                    // Binds the cached channel to the current decoy entity, so a replaced decoy
                    // keeps the same channel.
                    channel.updateEntity(api.fromEntity(decoy));
                }
                // The pilot is filtered out so they do not hear their own voice coming from the
                // body.
                channel.setFilter(p -> !p.getUuid().equals(senderId));
                channel.send(opusData);
                return;
            } catch (Exception e) {
                System.err.println("[SbwEwAddon-SVC] FPV decoy entity voice failed: " + e.getMessage());
            }
        }

        // Reached when there is no living decoy or when the entity channel path threw an
        // exception.
        fallbackLocationalFpv(api, sender, tag, opusData);
    }

    /**
     * Applies the same rules as the packet overload, but takes the whisper flag as a boolean.
     */
    private static float voiceRange(VoicechatServerApi api, boolean whispering) {
        float range = 48f;
        try {
            range = (float) api.getBroadcastRange();
        } catch (Throwable ignored) {
        }
        if (range < 8f) range = 48f;
        if (whispering) range = Math.min(range, 16f);
        return range;
    }

    /**
     * Returns the decoy only if its UUID is stored, the entity exists in the sender's current
     * level, has the decoy type and is alive; otherwise returns null.
     */
    @Nullable
    private static PilotDecoyEntity findDecoy(ServerPlayer sender, CompoundTag tag) {
        if (tag.hasUUID("PilotDecoyUUID")) {
            Entity e = sender.serverLevel().getEntity(tag.getUUID("PilotDecoyUUID"));
            if (e instanceof PilotDecoyEntity decoy && decoy.isAlive()) {
                return decoy;
            }
        }
        return null;
    }

    private void fallbackLocationalFpv(VoicechatServerApi api,
                                       ServerPlayer sender,
                                       CompoundTag tag,
                                       byte[] opusData) {
        double x = tag.getDouble("PilotBodyX");
        // The mouth height is 0.85 of the sender's bounding-box height above the stored body Y; a
        // height of 1.8 gives +1.53.
        double y = tag.getDouble("PilotBodyY") + sender.getBbHeight() * 0.85;
        double z = tag.getDouble("PilotBodyZ");
        UUID senderId = sender.getUUID();
        try {
            LocationalAudioChannel speaker = fpvFallbackSpeakers.get(senderId);
            Position pos = api.createPosition(x, y, z);
            UUID channelId = FpvVoiceIds.bodyMouthChannelId(senderId);
            // The speaker is created on first use or after it closes; otherwise it is only moved
            // to the current body position.
            if (speaker == null || speaker.isClosed()) {
                speaker = api.createLocationalAudioChannel(
                        channelId, api.fromServerLevel(sender.serverLevel()), pos);
                if (speaker == null) {
                    // If no channel can be created, the frame is dropped.
                    return;
                }
                speaker.setCategory(FPV_EARS_CATEGORY);
                fpvFallbackSpeakers.put(senderId, speaker);
            } else {
                speaker.updateLocation(pos);
            }
            // Distance and filter are set again on every frame, and the pilot is always excluded.
            speaker.setDistance(voiceRange(api, false));
            speaker.setFilter(p -> !p.getUuid().equals(senderId));
            speaker.send(opusData);
        } catch (Exception e) {
            System.err.println("[SbwEwAddon-SVC] FPV body voice failed: " + e.getMessage());
        }
    }

    private void processRadioTx(VoicechatServerApi api,
                                ServerPlayer sender,
                                RadioLink.Source tx,
                                MicrophonePacket micPacket,
                                byte[] opusData) {
        if (!sender.isAlive() || sender.hasDisconnected()) return;
        // The transmit HUD pulse fires once per frame, before any receiver is evaluated.
        RadioVoiceHud.pulseTx(sender, tx);
        ServerLevel level = sender.serverLevel();

        RandomSource rng = RadioLink.voiceRandom();
        UUID senderId = sender.getUUID();
        // Collects everyone who received a radio copy this frame, so the handheld and bleed stages
        // below do not send them a second one.
        HashSet<UUID> gotRadio = new HashSet<>();

        // A station relays only if link quality is positive, listen gain is at least 0.05 and its
        // bleed radius is at least 0.5.
        RadioLink.forEachPoweredStation(level, rx -> {
            float linkQuality = RadioLink.evaluateLink(level, tx, rx);
            if (linkQuality <= 0f) return;
            float gain = RadioLink.listenGain(rx, linkQuality);
            if (gain < 0.05f) return;

            int freqDiff = RadioLink.frequencyDiff(tx, rx);
            double bleedRadius = RadioLink.bleedRadius(rx);
            if (bleedRadius < 0.5) return;

            // The station's speaker sits 0.35 above its center.
            Position pos = api.createPosition(rx.center.x, rx.center.y + 0.35, rx.center.z);
            LocationalSoundPacket base;
            // If the packet cannot be converted, this station is skipped.
            try {
                base = micPacket.toLocationalSoundPacket(pos);
            } catch (Throwable ignored) {
                return;
            }
            double r2 = bleedRadius * bleedRadius;
            double cx = rx.center.x, cy = rx.center.y, cz = rx.center.z;

            // Each listener within the bleed radius gets its own processed payload. The burst key
            // is built from the sender and listener pair. The station loop does not check
            // gotRadio, so a listener in range of several stations gets a packet from each.
            for (ServerPlayer listener : level.players()) {
                if (listener.getUUID().equals(senderId)) continue;
                if (listener.distanceToSqr(cx, cy, cz) > r2) continue;

                VoicechatConnection conn = api.getConnectionOf(listener.getUUID());
                if (conn == null || !conn.isConnected()) continue;
                try {
                    float reb = RadioRebJam.whiteNoise(level, tx, rx, sender, listener);
                    byte[] payload = RadioNoise.processFrame(
                            api, opusData, freqDiff, rng,
                            RadioNoise.burstKey(senderId, listener.getUUID()),
                            reb, linkQuality);
                    // A null payload means this listener gets nothing for this frame.
                    if (payload == null) continue;
                    LocationalSoundPacket sound = base.locationalSoundPacketBuilder()
                            .position(pos)
                            .distance((float) bleedRadius)
                            .category(RADIO_CATEGORY)
                            .opusEncodedData(payload)
                            .build();
                    api.sendLocationalSoundPacketTo(conn, sound);
                    gotRadio.add(listener.getUUID());
                    RadioVoiceHud.pulseRx(listener, rx, linkQuality, reb);
                } catch (Throwable t) {
                    System.err.println("[SbwEwAddon-SVC] Locational send failed: " + t.getMessage());
                }
            }
        });

        // Handheld stage: only players in the sender's level who were not reached by a station and
        // are not covered by a station speaker.
        for (ServerPlayer listener : sender.server.getPlayerList().getPlayers()) {
            if (listener.level() != level) continue;
            if (listener.getUUID().equals(senderId)) continue;
            if (gotRadio.contains(listener.getUUID())) continue;
            if (RadioLink.findCoveringStationSpeaker(level, tx, listener) != null) continue;

            // A listener without a handheld receive source is skipped.
            RadioLink.Source rxHand = RadioLink.findHandheldReceiveSource(listener);
            if (rxHand == null) continue;

            float linkQuality = RadioLink.evaluateLink(level, tx, rxHand);
            if (linkQuality <= 0f) continue;
            float gain = RadioLink.listenGain(rxHand, linkQuality);
            if (gain < 0.05f) continue;

            int freqDiff = RadioLink.frequencyDiff(tx, rxHand);
            float reb = RadioRebJam.whiteNoise(level, tx, rxHand, sender, listener);
            long burstKey = RadioNoise.burstKey(senderId, listener.getUUID());
            byte[] payload = RadioNoise.processFrame(api, opusData, freqDiff, rng, burstKey, reb, linkQuality);
            if (payload == null) continue;

            VoicechatConnection conn = api.getConnectionOf(listener.getUUID());
            if (conn == null || !conn.isConnected()) continue;

            try {
                // The handheld holder gets a static, non-positional packet, so the radio sounds
                // the same wherever they are.
                StaticSoundPacket sound = micPacket.toStaticSoundPacket()
                        .staticSoundPacketBuilder()
                        .category(RADIO_CATEGORY)
                        .opusEncodedData(payload)
                        .build();
                api.sendStaticSoundPacketTo(conn, sound);
                gotRadio.add(listener.getUUID());
                RadioVoiceHud.pulseRx(listener, rxHand, linkQuality, reb);
            } catch (Throwable t) {
                System.err.println("[SbwEwAddon-SVC] Static send failed: " + t.getMessage());
                // If the static send fails, no bleed is sent around this listener.
                continue;
            }

            // Bleed lets nearby players overhear the handheld: a locational packet is placed 0.9
            // above the holder's feet, within the handheld's bleed radius.
            double bleed = RadioLink.handheldBleedRadius(rxHand);
            if (bleed < 0.5) continue;
            Position bleedPos = api.createPosition(listener.getX(), listener.getY() + 0.9, listener.getZ());
            LocationalSoundPacket bleedPkt;
            try {
                bleedPkt = micPacket.toLocationalSoundPacket(bleedPos)
                        .locationalSoundPacketBuilder()
                        .position(bleedPos)
                        .distance((float) bleed)
                        .category(RADIO_CATEGORY)
                        .opusEncodedData(payload)
                        .build();
            } catch (Throwable ignored) {
                continue;
            }
            double bleedR2 = bleed * bleed;
            // Bystanders who already got radio this frame are skipped, but bleed does not add them
            // to gotRadio, so a bystander near two handheld holders hears both.
            for (ServerPlayer bystander : level.players()) {
                if (bystander.getUUID().equals(senderId)) continue;
                UUID bid = bystander.getUUID();
                if (bid.equals(listener.getUUID())) continue;
                if (gotRadio.contains(bid)) continue;
                if (bystander.distanceToSqr(listener) > bleedR2) continue;
                VoicechatConnection bConn = api.getConnectionOf(bid);
                if (bConn == null || !bConn.isConnected()) continue;
                try {
                    api.sendLocationalSoundPacketTo(bConn, bleedPkt);
                    RadioVoiceHud.pulseRx(bystander, rxHand, linkQuality, reb);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}

/*
 * Bridges proximity voice into two relays built on one Plasmo Voice source line. register hands a
 * RadioVoiceAddon to the addon loader, and initializeAddon then stores the voice server, builds
 * the "radio" line and subscribes the listener. For each proximity packet the listener marks a
 * pilot's own voice as handled and posts work to the server thread: relayProximityToFpvEars feeds
 * pilots and players near a pilot body, and handleRadioVoicePacket feeds radio receivers through
 * deliverPlasmoTo. Both relays keep one cached direct source per speaker and listener pair, which
 * range checks, signal loss and onPlayerDisconnect close again.
 */
package com.example.sbw_ew_addon;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import su.plo.voice.api.addon.ServerAddonsLoader;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.BaseServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

/**
 * Handles Plasmo Voice audio packets.
 *
 * <p>
 * <b>Radio:</b> proximity voice of a player with a transmitting radio source is
 * forwarded over a dedicated "radio" source line to players covered by a station
 * speaker or holding a handheld receiver, with noise and jamming applied.
 *
 * <p>
 * <b>Pilot mode:</b> while a player views through an Advanced Monitor, their
 * proximity voice is taken over and comes from the pilot body (or its decoy).
 * Proximity voice is also relayed to other players viewing through an Advanced
 * Monitor, attenuated by the distance to their pilot body.
 */
public class PlasmoVoiceIntegration implements IRadioVoiceIntegration {

    /**
     * Assigned only in initializeAddon; until then the FPV relay returns at its guard and
     * onSourceAudio schedules no radio work.
     */
    private static PlasmoVoiceServer plasmoServer;
    private static BaseServerSourceLine radioLine;

    /** Direct source cache: sender UUID -> (listener UUID -> direct source). */
    private static final Map<UUID, Map<UUID, ServerDirectSource>> directSources = new ConcurrentHashMap<>();

    /** Separate cache for FPV-proxy relays so they don't collide with station-to-station sources. */
    private static final Map<UUID, Map<UUID, ServerDirectSource>> fpvEarSources = new ConcurrentHashMap<>();

    @Override
    public void register() {
        // Only loads the addon; the line and listener come from initializeAddon, which takes that
        // addon and the voice server as arguments.
        ServerAddonsLoader.INSTANCE.load(new RadioVoiceAddon());
        System.out.println("[SbwEwAddon-PlasmoVoice] Addon loaded into ServerAddonsLoader.");
    }

    public static void initializeAddon(RadioVoiceAddon addon, PlasmoVoiceServer voiceServer) {
        plasmoServer = voiceServer;
        // Both relays create their direct sources on this one line, so the FPV relay and the radio
        // relay share its icon and default volume.
        radioLine = plasmoServer.getSourceLineManager()
                .createBuilder(
                        addon,
                        "radio",
                        "sbw_ew_addon.radio.line",
                        "plasmovoice:textures/icons/radio.png",
                        1000)
                .withPlayers(true)
                .setDefaultVolume(1.0)
                .build();

        System.out.println("[SbwEwAddon-PlasmoVoice] Radio source line created.");
        // Subscribed only after radioLine is assigned.
        plasmoServer.getEventBus().register(addon, new PlasmoVoiceListener());
        System.out.println("[SbwEwAddon-PlasmoVoice] Listener registered.");
    }

    @Override
    public void onPlayerDisconnect(UUID playerUuid) {
        // The player's own sender maps are dropped and closed first. Then the player is removed as
        // a listener from every other speaker's map, since computeIfAbsent would otherwise hand a
        // returning player with the same UUID the stale source.
        closeDirectMap(directSources.remove(playerUuid));
        closeDirectMap(fpvEarSources.remove(playerUuid));
        for (Map<UUID, ServerDirectSource> senderMap : directSources.values()) {
            closeOne(senderMap.remove(playerUuid));
        }
        for (Map<UUID, ServerDirectSource> senderMap : fpvEarSources.values()) {
            closeOne(senderMap.remove(playerUuid));
        }
    }

    private static void closeDirectMap(@Nullable Map<UUID, ServerDirectSource> receivers) {
        if (receivers == null) return;
        for (ServerDirectSource source : receivers.values()) {
            closeOne(source);
        }
    }

    /**
     * Removal errors are swallowed so that one failing source does not stop the cleanup loops.
     */
    private static void closeOne(@Nullable ServerDirectSource source) {
        if (source == null) return;
        try {
            source.remove();
        } catch (Exception ignored) {
        }
    }

    public static class PlasmoVoiceListener {

        @EventSubscribe
        public void onSourceAudio(ServerSourceAudioPacketEvent event) {
            // Only packets on the proximity line from a player source are processed; everything
            // else passes through untouched.
            if (!"proximity".equals(event.getSource().getLine().getName())) return;
            if (!(event.getSource() instanceof ServerPlayerSource playerSource)) return;

            VoiceServerPlayer senderVoicePlayer = playerSource.getPlayer();
            // Unwraps the voice player twice to reach the Minecraft ServerPlayer.
            ServerPlayer sender = (ServerPlayer) senderVoicePlayer.getInstance().getInstance();
            if (sender == null) return;
            ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(sender);
            // A player counts as piloting when their active Advanced Monitor stack carries
            // PilotBodyX.
            boolean fpv = !mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX");
            if (fpv) {
                // The pilot's own proximity voice is replaced by the relay from the body.
                event.setResult(ServerSourceAudioPacketEvent.Result.HANDLED);
                CompoundTag tag = StackNbt.getOrCreate(mon);
                // The decoy is only looked up when the tag holds its UUID and the player has a
                // server.
                if (tag.hasUUID("PilotDecoyUUID") && sender.getServer() != null) {
                    UUID decoyId = tag.getUUID("PilotDecoyUUID");
                    // The entity lookup and the pulse run on the server thread.
                    sender.getServer().execute(() -> {
                        Entity e = sender.serverLevel().getEntity(decoyId);
                        if (e instanceof PilotDecoyEntity decoy) {
                            decoy.pulseSpeaking();
                        }
                    });
                }
            }

            // The packet and the monitor stack are captured here, so the posted task works on the
            // values seen when the packet arrived.
            var packet = event.getPacket();
            MinecraftServer server = sender.getServer();
            if (server != null) {
                // The FPV relay is scheduled for every proximity packet, before and regardless of
                // the radio checks below.
                server.execute(() -> relayProximityToFpvEars(sender, packet, fpv, mon));
            }

            // Radio forwarding needs the line and the enabled switch, and the sender must hold a
            // voice transmit source.
            if (radioLine == null || !VoiceIntegrationManager.isRadioEnabled()) return;

            RadioLink.Source tx = RadioLink.findVoiceTransmitSource(sender);
            if (tx == null) return;

            if (fpv) {
                event.setResult(ServerSourceAudioPacketEvent.Result.HANDLED);
            }

            if (server == null) return;
            // Station lookup, noise and sending all happen on the server thread.
            server.execute(() -> handleRadioVoicePacket(sender, senderVoicePlayer, packet, tx));
        }

        /**
         * Ends the speaker's radio relays and clears the speaking state of the
         * pilot decoy linked to their Advanced Monitor.
         */
        @EventSubscribe
        public void onSpeakEnd(PlayerSpeakEndEvent event) {
            var player = event.getPlayer().getInstance();
            UUID playerUuid = player.getUuid();
            // The end packet's sequence number is passed to sendAudioEnd on every cached radio
            // relay of this speaker. The sources stay in the cache for the next transmission.
            long seqNum = event.getPacket().getSequenceNumber();
            
            // Stop radio station-to-station relays
            var receivers = directSources.get(playerUuid);
            if (receivers != null && !receivers.isEmpty()) {
                for (ServerDirectSource source : receivers.values()) {
                    try { source.sendAudioEnd(seqNum); } catch (Exception ignored) {}
                }
            }

            // Clear speaking flag
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.execute(() -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(playerUuid);
                    if (sp == null) return;
                    ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(sp);
                    // Falls back to the held monitor, so the decoy is still cleared after the
                    // player stops viewing mid-sentence.
                    if (mon.isEmpty()) mon = AdvancedDroneChunkLoader.findHeldAdvancedMonitor(sp);
                    if (!mon.isEmpty()) {
                        CompoundTag tag = StackNbt.getOrCreate(mon);
                        if (tag.hasUUID("PilotDecoyUUID")) {
                            Entity e = sp.serverLevel().getEntity(tag.getUUID("PilotDecoyUUID"));
                            if (e instanceof PilotDecoyEntity decoy) {
                                decoy.clearSpeaking();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replays the talker's proximity transmission to every other player viewing
     * through an Advanced Monitor, attenuated by the distance between the talker's
     * mouth (the pilot body when in pilot mode) and the listener's pilot body; a
     * pilot's voice also reaches the players near the body, by their distance to it.
     */
    private static void relayProximityToFpvEars(ServerPlayer speaker, SourceAudioPacket originalPacket,
            boolean fpvSpeaker, ItemStack speakerMon) {
        // Needs both the line and the server to be set, and a live, connected speaker.
        if (radioLine == null || plasmoServer == null || !speaker.isAlive() || speaker.hasDisconnected()) return;
        ServerLevel level = speaker.serverLevel();
        UUID speakerUuid = speaker.getUUID();
        double mouthX;
        double mouthY;
        double mouthZ;
        // The mouth is the live decoy, else the stored PilotBody coordinates, else the speaker's
        // own eyes. The body's Y gets the speaker's eye height added.
        if (fpvSpeaker && speakerMon != null && !speakerMon.isEmpty()) {
            var stag = StackNbt.getOrCreate(speakerMon);
            if (stag.hasUUID("PilotDecoyUUID")) {
                Entity e = level.getEntity(stag.getUUID("PilotDecoyUUID"));
                if (e instanceof PilotDecoyEntity decoy && decoy.isAlive()) {
                    mouthX = decoy.getX();
                    mouthY = decoy.getY() + speaker.getEyeHeight();
                    mouthZ = decoy.getZ();
                } else {
                    mouthX = stag.getDouble("PilotBodyX");
                    mouthY = stag.getDouble("PilotBodyY") + speaker.getEyeHeight();
                    mouthZ = stag.getDouble("PilotBodyZ");
                }
            } else if (stag.contains("PilotBodyX")) {
                mouthX = stag.getDouble("PilotBodyX");
                mouthY = stag.getDouble("PilotBodyY") + speaker.getEyeHeight();
                mouthZ = stag.getDouble("PilotBodyZ");
            } else {
                mouthX = speaker.getX();
                mouthY = speaker.getEyeY();
                mouthZ = speaker.getZ();
            }
        } else {
            mouthX = speaker.getX();
            mouthY = speaker.getEyeY();
            mouthZ = speaker.getZ();
        }

        // Range is 48 blocks and is compared squared, so in-range checks need no square root.
        float maxRange = 48.0F;
        double rangeSq = (double) maxRange * (double) maxRange;

        // Holds this speaker's FPV relays, kept apart from the radio cache.
        Map<UUID, ServerDirectSource> senderReceivers =
            fpvEarSources.computeIfAbsent(speakerUuid, k -> new ConcurrentHashMap<>());

        for (ServerPlayer listener : level.players()) {
            if (listener.getUUID().equals(speakerUuid)) continue;
            if (!listener.isAlive()) continue;

            ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(listener);
            boolean listenerFpv = !mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX");
            // A player who is not piloting gets only a pilot's voice, from the body; other voices
            // reach them by plain proximity.
            if (!listenerFpv && !fpvSpeaker) continue;
            // Read for every listener, but only used in the piloting branches below.
            var tag = StackNbt.get(mon);

            double bx;
            double by;
            double bz;
            // A non-piloting listener hears from their own eyes; a pilot hears from their decoy or
            // stored body, with their eye height added.
            if (!listenerFpv) {
                bx = listener.getX();
                by = listener.getEyeY();
                bz = listener.getZ();
            } else if (tag.hasUUID("PilotDecoyUUID")) {
                Entity e = level.getEntity(tag.getUUID("PilotDecoyUUID"));
                if (e instanceof PilotDecoyEntity decoy && decoy.isAlive()) {
                    bx = decoy.getX();
                    by = decoy.getY() + listener.getEyeHeight();
                    bz = decoy.getZ();
                } else {
                    bx = tag.getDouble("PilotBodyX");
                    by = tag.getDouble("PilotBodyY") + listener.getEyeHeight();
                    bz = tag.getDouble("PilotBodyZ");
                }
            } else {
                bx = tag.getDouble("PilotBodyX");
                by = tag.getDouble("PilotBodyY") + listener.getEyeHeight();
                bz = tag.getDouble("PilotBodyZ");
            }

            double distSq = (mouthX - bx) * (mouthX - bx)
                + (mouthY - by) * (mouthY - by)
                + (mouthZ - bz) * (mouthZ - bz);
            // Out of range, the cached source is closed and dropped, so coming back in range
            // creates a fresh one.
            if (distSq > rangeSq) {
                ServerDirectSource dead = senderReceivers.remove(listener.getUUID());
                if (dead != null) {
                    try { dead.remove(); } catch (Exception ignored) {}
                }
                continue;
            }

            var listenerVp = plasmoServer.getPlayerManager().getPlayerById(listener.getUUID()).orElse(null);
            // Listeners without voice chat are skipped, but any cached source of theirs is kept.
            if (listenerVp == null || !listenerVp.hasVoiceChat()) continue;

            try {
                // One direct source per speaker and listener pair, created on first use and reused
                // for later packets.
                ServerDirectSource directSource = senderReceivers.computeIfAbsent(listener.getUUID(), uuid -> {
                    ServerDirectSource ds = radioLine.createDirectSource(listenerVp, false);
                    ds.clearFilters();
                    return ds;
                });

                // Gain falls linearly with distance and is sent as a target distance. At 12 blocks
                // the gain is 0.75, which gives 250. At 47 blocks the gain is about 0.021, which
                // gives 979, and the value never goes above 980.
                double dist = Math.sqrt(distSq);
                float gain = (float) Math.max(0.0, 1.0 - dist / maxRange);
                short targetDistance = (short) Mth.clamp(
                        (int) Math.round(1000.0 * (1.0 - gain)), 0, 980);

                // Keeps the original sequence number, state and audio, and swaps in the direct
                // source's id and the computed distance.
                SourceAudioPacket forwardPacket = new SourceAudioPacket(
                        originalPacket.getSequenceNumber(),
                        originalPacket.getSourceState(),
                        originalPacket.getData(),
                        directSource.getId(),
                        targetDistance);

                directSource.sendAudioPacket(forwardPacket);
            } catch (Exception e) {
                System.err.println("[SbwEwAddon-PlasmoVoice] FPV ears relay failed: " + e.getMessage());
            }
        }
    }

    private static void handleRadioVoicePacket(ServerPlayer sender, VoicePlayer senderVoicePlayer,
            SourceAudioPacket originalPacket, RadioLink.Source tx) {
        // Also rechecked here because the sender may have died or left before the task ran.
        if (!sender.isAlive() || sender.hasDisconnected() || tx == null) return;

        ServerLevel level = sender.serverLevel();
        // Signals the sender's HUD before any listener is checked.
        com.example.sbw_ew_addon.RadioVoiceHud.pulseTx(sender, tx);
        UUID senderUuid = sender.getUUID();

        Map<UUID, ServerDirectSource> senderReceivers = directSources.computeIfAbsent(
                senderUuid, k -> new ConcurrentHashMap<>());

        // covered collects every listener reached in this call; unheard collects handheld
        // candidates with no receiver or no signal.
        RandomSource rng = RadioLink.voiceRandom();
        HashSet<UUID> covered = new HashSet<>();
        HashSet<UUID> unheard = new HashSet<>();

        // Pass one covers listeners in the sender's level who sit in a station speaker's coverage.
        // The speaker fade is floored at 0.15: with a fade of 0.05 and a listen gain of 0.8, the
        // gain is 0.8 × 0.15 = 0.12.
        for (ServerPlayer listener : level.getServer().getPlayerList().getPlayers()) {
            if (listener.level() != level) continue;
            if (listener.getUUID().equals(senderUuid)) continue;

            RadioLink.Source rx = RadioLink.findCoveringStationSpeaker(level, tx, listener);
            if (rx == null) continue;

            float quality = RadioLink.evaluateLink(level, tx, rx);
            if (quality <= 0f) continue;

            float fade = RadioLink.speakerDistanceFade(listener, rx);
            float gain = RadioLink.listenGain(rx, quality) * Math.max(0.15f, fade);
            if (deliverPlasmoTo(sender, listener, senderReceivers, originalPacket,
                    tx, rx, quality, gain, rng)) {
                covered.add(listener.getUUID());
            }
        }

        // Pass two tries handheld receivers for listeners that no station covered.
        for (ServerPlayer listener : level.getServer().getPlayerList().getPlayers()) {
            if (listener.level() != level) continue;
            if (listener.getUUID().equals(senderUuid)) continue;
            if (covered.contains(listener.getUUID())) continue;

            RadioLink.Source rxHand = RadioLink.findHandheldReceiveSource(listener);
            // Without a handheld, or without signal to it, the cached relay is ended and removed
            // after this pass, unless bleed covered the listener. A listener handled by a station
            // speaker in pass one keeps theirs.
            if (rxHand == null) {
                unheard.add(listener.getUUID());
                continue;
            }

            float quality = RadioLink.evaluateLink(level, tx, rxHand);
            if (quality <= 0f) {
                unheard.add(listener.getUUID());
                continue;
            }

            // Handheld gain comes straight from listenGain, with no distance fade.
            float gain = RadioLink.listenGain(rxHand, quality);
            if (!deliverPlasmoTo(sender, listener, senderReceivers, originalPacket,
                    tx, rxHand, quality, gain, rng)) {
                continue;
            }
            covered.add(listener.getUUID());

            // Bystanders near the handheld receiver hear it too, faded by distance.
            double bleed = RadioLink.handheldBleedRadius(rxHand);
            // Bleed radii below 0.5 are ignored.
            if (bleed < 0.5) continue;
            // A bystander reached by bleed is added to covered. The outer loop then skips their
            // own handheld check, and the final cleanup keeps their source.
            double bleedR2 = bleed * bleed;
            for (ServerPlayer bystander : level.players()) {
                UUID bid = bystander.getUUID();
                if (bid.equals(senderUuid) || bid.equals(listener.getUUID())) continue;
                if (covered.contains(bid)) continue;
                if (bystander.distanceToSqr(listener) > bleedR2) continue;

                float fade = RadioLink.handheldSpeakerFade(bystander, listener, rxHand);
                // With a gain of 0.8 and a fade of 0.1, the fade is floored to 0.2, so the
                // bystander gain is 0.8 × 0.2 × 0.9 = 0.144.
                float bGain = gain * Math.max(0.2f, fade) * 0.9f;
                if (deliverPlasmoTo(sender, bystander, senderReceivers, originalPacket,
                        tx, rxHand, quality, bGain, rng)) {
                    covered.add(bid);
                }
            }
        }

        // Only unheard listeners that nothing covered get the end marker and lose their cached
        // source.
        for (UUID id : unheard) {
            if (covered.contains(id)) continue;
            ServerDirectSource dead = senderReceivers.remove(id);
            if (dead != null) {
                try {
                    dead.sendAudioEnd(originalPacket.getSequenceNumber());
                    dead.remove();
                } catch (Exception ignored) {}
            }
        }
    }

    private static boolean deliverPlasmoTo(ServerPlayer sender, ServerPlayer listener,
            Map<UUID, ServerDirectSource> senderReceivers,
            SourceAudioPacket originalPacket,
            RadioLink.Source tx,
            RadioLink.Source rx,
            float pathQuality,
            float gain,
            RandomSource rng) {
        // Returns true when the listener got audio or static, and false when nothing was
        // delivered. Below 0.08 gain nothing is played and the caller does not count the listener
        // as covered.
        if (gain < 0.08f) return false;

        int diff = RadioLink.frequencyDiff(tx, rx);
        float reb = com.example.sbw_ew_addon.RadioRebJam.whiteNoise(
                listener.level(), tx, rx, sender, listener);
        float noise = com.example.sbw_ew_addon.RadioNoise.noiseIntensity(diff);
        // A negative noise value from noiseIntensity rejects the pair outright. Otherwise jamming
        // raises the noise floor and scales the voice down by (1 - reb).
        if (noise < 0f) return false;
        noise = Math.max(noise, reb);
        float voiceG = com.example.sbw_ew_addon.RadioNoise.voiceGain(diff) * (1f - reb);

        // Fully jammed or silenced, only static plays, yet the listener still counts as covered.
        // At noise 1 and gain 1 the volume is 0.105, and gain is clamped to at least 0.15.
        if (noise >= 0.95f || voiceG <= 0.001f || reb >= 0.95f) {
            float vol = (0.035f + 0.07f * Mth.clamp(Math.max(noise, reb), 0f, 1f))
                    * Mth.clamp(gain, 0.15f, 1f);
            listener.level().playSound(null, listener.getX(), listener.getY(), listener.getZ(),
                    com.example.sbw_ew_addon.ModSounds.STATIC.get(),
                    SoundSource.PLAYERS, vol,
                    0.85f + rng.nextFloat() * 0.25f);
            com.example.sbw_ew_addon.RadioVoiceHud.pulseRx(listener, rx, pathQuality, reb);
            return true;
        }

        if (noise > 0.12f) {
            float vol = (0.02f + 0.09f * noise)
                    * Mth.clamp(gain, 0.15f, 1f);
            // Occasional short crackle: at noise 0.5 it plays with 30% chance at volume (0.02 +
            // 0.045) × clamped gain.
            if (rng.nextFloat() < 0.1f + noise * 0.4f) {
                listener.level().playSound(null, listener.getX(), listener.getY(), listener.getZ(),
                        com.example.sbw_ew_addon.ModSounds.STATIC_SHORT.get(),
                        SoundSource.PLAYERS, vol,
                        0.9f + rng.nextFloat() * 0.2f);
            }
        }

        float fragment = Math.max(noise, reb);
        long sequence = originalPacket.getSequenceNumber();
        // Drops packets without randomness, using the low three bits of a sequence and listener
        // hash (0–7) against (long)(fragment × 3.8). At fragment 0.8 the threshold is 3, so 3 in 8
        // packets become static; at 0.6 it is 2. A negative sum still masks to 0–7.
        if (fragment > 0.55f && (sequence * 1103515245L + listener.getUUID().hashCode() & 7L)
                < (long) (fragment * 3.8f)) {
            float vol = (0.03f + fragment * 0.09f)
                    * Mth.clamp(gain, 0.15f, 1f);
            listener.level().playSound(null, listener.getX(), listener.getY(), listener.getZ(),
                    com.example.sbw_ew_addon.ModSounds.STATIC_SHORT.get(),
                    SoundSource.PLAYERS, vol,
                    0.78f + rng.nextFloat() * 0.15f);
            com.example.sbw_ew_addon.RadioVoiceHud.pulseRx(listener, rx, pathQuality, reb);
            return true;
        }

        var listenerVp = plasmoServer.getPlayerManager().getPlayerById(listener.getUUID()).orElse(null);
        // Without voice chat, the listener gets only the static paths above.
        if (listenerVp == null || !listenerVp.hasVoiceChat()) return false;

        try {
            ServerDirectSource directSource = senderReceivers.computeIfAbsent(listener.getUUID(), uuid -> {
                ServerDirectSource ds = radioLine.createDirectSource(listenerVp, false);
                ds.clearFilters();
                return ds;
            });

            // Noise above 0.08 cuts the level further. With gain 1, voiceG 1 and noise 0.28,
            // effective is 1 − 0.2 × 0.55 = 0.89, which gives a target distance of 110.
            double effective = gain * voiceG * (1.0 - Math.max(0.0, noise - 0.08) * 0.55);
            short targetDistance = (short) Mth.clamp(
                    (int) Math.round(1000.0 * (1.0 - effective)), 0, 980);

            SourceAudioPacket forwardPacket = new SourceAudioPacket(
                    originalPacket.getSequenceNumber(),
                    originalPacket.getSourceState(),
                    originalPacket.getData(),
                    directSource.getId(),
                    targetDistance);

            directSource.sendAudioPacket(forwardPacket);
            com.example.sbw_ew_addon.RadioVoiceHud.pulseRx(listener, rx, pathQuality, reb);
            return true;
        } catch (Exception e) {
            System.err.println("[SbwEwAddon-PlasmoVoice] Forward failed: " + e.getMessage());
            return false;
        }
    }
}

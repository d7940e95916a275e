// Stand-in for the Simple Voice Chat mod's server (its implementation of de.maxhenkel.voicechat.api.VoicechatServerApi), a plain stand-in: it runs the plugins, raises a player's microphone frame and records each sound packet sent to each player.
package de.maxhenkel.voicechat.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class VoicechatStandIn implements VoicechatServerApi {
    /** One sound delivered to a player; muted when that player's client plugin silenced it. */
    public record Sent(String kind, UUID channelId, @Nullable String category, @Nullable Position position, float distance,
                       byte[] opusData, boolean muted) {
    }

    private final Map<Class<?>, List<Consumer<Object>>> handlers = new LinkedHashMap<>();
    private final Map<String, VolumeCategory> categories = new LinkedHashMap<>();
    private final Set<UUID> withoutVoiceChat = ConcurrentHashMap.newKeySet();
    private final Map<UUID, List<Sent>> sent = new ConcurrentHashMap<>();
    private double broadcastRange = 48.0;
    /** The player whose client runs here: its received sounds go through the client events. */
    @Nullable
    private UUID clientPlayer;

    private final EventRegistration registration = new EventRegistration() {
        @Override
        public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
            handlers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(eventClass.cast(e)));
        }
    };

    // ── the host's side ──

    public void addPlugin(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(registration);
    }

    public void serverStarted() {
        fire(new VoiceObjects.ServerStarted(this));
    }

    public void setVoiceChat(UUID player, boolean installed) {
        if (installed) withoutVoiceChat.remove(player);
        else withoutVoiceChat.add(player);
    }

    public void setClientPlayer(@Nullable UUID player) {
        clientPlayer = player;
    }

    public List<Sent> sentTo(UUID player) {
        return sent.getOrDefault(player, List.of());
    }

    public void clearSent() {
        sent.clear();
    }

    /**
     * The player speaks one frame: the microphone event is raised and, unless a plugin cancels it,
     * the frame goes to every other player with voice chat in range as the speaker's entity sound.
     */
    public VoiceObjects.MicEvent speak(net.minecraft.server.level.ServerPlayer speaker, short[] frame, boolean whispering) {
        // In the mod a microphone packet arrives from the player's client over the network. Here
        // the host calls speak to raise one directly, and the frame stays uncompressed PCM.
        VoicechatConnection conn = getConnectionOf(speaker.getUUID());
        float range = (float) (whispering ? broadcastRange / 2 : broadcastRange);
        VoiceObjects.Mic mic = new VoiceObjects.Mic(speaker.getUUID(), StandInOpusCodec.pcmToBytes(frame), whispering, range);
        VoiceObjects.MicEvent event = new VoiceObjects.MicEvent(this, conn, mic);
        if (conn == null || !conn.isConnected()) return event;
        fire(event);
        if (!event.isCancelled()) {
            UUID id = speaker.getUUID();
            deliverNear(speaker.serverLevel(), createPosition(speaker.getX(), speaker.getEyeY(), speaker.getZ()), range,
                    p -> !p.getUuid().equals(id), "entity", id, null, mic.getOpusEncodedData());
        }
        return event;
    }

    void fire(Event event) {
        for (Map.Entry<Class<?>, List<Consumer<Object>>> e : handlers.entrySet()) {
            if (e.getKey().isInstance(event)) {
                for (Consumer<Object> h : e.getValue()) h.accept(event);
            }
        }
    }

    boolean hasVoiceChat(net.minecraft.server.level.ServerPlayer player) {
        return !player.hasDisconnected() && !withoutVoiceChat.contains(player.getUUID());
    }

    void deliverNear(net.minecraft.server.level.ServerLevel level, Position pos, float distance, Predicate<ServerPlayer> filter,
                     String kind, UUID channelId, @Nullable String category, byte[] data) {
        double d2 = (double) distance * distance;
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            if (p.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) > d2 || !hasVoiceChat(p)) continue;
            if (!filter.test(new VoiceObjects.PlayerRef(p))) continue;
            deliver(p.getUUID(), kind, channelId, category, pos, distance, data);
        }
    }

    private void deliver(UUID to, String kind, UUID channelId, @Nullable String category, @Nullable Position pos, float distance, byte[] data) {
        boolean muted = false;
        // The mod raises client receive events on each listener's own client. This stub fires them
        // only for the one player set by setClientPlayer, and never for static sounds.
        if (to.equals(clientPlayer) && !"static".equals(kind)) {
            short[] pcm = StandInOpusCodec.bytesToPcm(data);
            VoiceObjects.ReceiveEvent ev = "entity".equals(kind)
                    ? new VoiceObjects.EntitySoundEvent(channelId, pcm)
                    : new VoiceObjects.LocationalSoundEvent(channelId, pcm);
            fire(ev);
            muted = ev.isCancelled() || ev.getRawAudio().length == 0;
        }
        // Nothing reaches a client: each delivery is appended to the recipient's list, which
        // sentTo reads back.
        sent.computeIfAbsent(to, k -> new CopyOnWriteArrayList<>()).add(new Sent(kind, channelId, category, pos, distance, data, muted));
    }

    // ── the API ──

    @Override
    public OpusEncoder createEncoder() {
        return new StandInOpusCodec();
    }

    @Override
    public OpusEncoder createEncoder(OpusEncoderMode mode) {
        // The mode is ignored here, whereas the mod uses it to choose how Opus encodes.
        return new StandInOpusCodec();
    }

    @Override
    public OpusDecoder createDecoder() {
        return new StandInOpusCodec();
    }

    @Override
    public Entity fromEntity(Object entity) {
        return entity instanceof net.minecraft.server.level.ServerPlayer p
                ? new VoiceObjects.PlayerRef(p)
                : new VoiceObjects.EntityRef((net.minecraft.world.entity.Entity) entity);
    }

    @Override
    public ServerLevel fromServerLevel(Object level) {
        return new VoiceObjects.LevelRef(level);
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new VoiceObjects.Pos(x, y, z);
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VoiceObjects.CategoryBuilder();
    }

    @Override
    public void registerVolumeCategory(VolumeCategory category) {
        // Categories are only kept in this map by id, and a later category with the same id
        // replaces the earlier one; nothing here passes them on to clients as the mod does.
        categories.put(category.getId(), category);
    }

    @Override
    @Nullable
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(playerUuid);
        return p == null ? null : new VoiceObjects.Connection(this, new VoiceObjects.PlayerRef(p));
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return new VoiceObjects.EntityChannel(this, channelId, (VoiceObjects.EntityRef) entity);
    }

    @Override
    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
        return new VoiceObjects.LocationalChannel(this, channelId, (VoiceObjects.LevelRef) level, position);
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        if (!connection.isConnected()) return;
        deliver(connection.getPlayer().getUuid(), "locational", packet.getChannelId(), packet.getCategory(),
                packet.getPosition(), packet.getDistance(), packet.getOpusEncodedData());
    }

    @Override
    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        if (!connection.isConnected()) return;
        deliver(connection.getPlayer().getUuid(), "static", packet.getChannelId(), packet.getCategory(), null, 0f,
                packet.getOpusEncodedData());
    }

    @Override
    public double getBroadcastRange() {
        return broadcastRange;
    }
}

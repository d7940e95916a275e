// Stand-in for the Simple Voice Chat mod's value objects (positions, wrappers, packets, channels, events behind de.maxhenkel.voicechat.api), a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.standin;

import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public final class VoiceObjects {
    private VoiceObjects() {
    }

    public record Pos(double getX, double getY, double getZ) implements Position {
    }

    public static class EntityRef implements Entity {
        final net.minecraft.world.entity.Entity entity;

        EntityRef(net.minecraft.world.entity.Entity entity) {
            this.entity = entity;
        }

        @Override
        public UUID getUuid() {
            return entity.getUUID();
        }

        @Override
        public Position getPosition() {
            return new Pos(entity.getX(), entity.getY(), entity.getZ());
        }
    }

    public static class PlayerRef extends EntityRef implements ServerPlayer {
        PlayerRef(net.minecraft.server.level.ServerPlayer player) {
            super(player);
        }

        @Override
        public Object getPlayer() {
            return entity;
        }
    }

    public record LevelRef(Object getServerLevel) implements ServerLevel {
    }

    public record Category(String getId, String getName, String getDescription) implements VolumeCategory {
    }

    static class CategoryBuilder implements VolumeCategory.Builder {
        private String id, name, description;

        @Override
        public VolumeCategory.Builder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public VolumeCategory.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public VolumeCategory.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public VolumeCategory build() {
            if (id == null || name == null) throw new IllegalStateException("Category needs an id and a name");
            return new Category(id, name, description);
        }
    }

    static class Connection implements VoicechatConnection {
        private final VoicechatStandIn server;
        private final PlayerRef player;

        Connection(VoicechatStandIn server, PlayerRef player) {
            this.server = server;
            this.player = player;
        }

        @Override
        public ServerPlayer getPlayer() {
            return player;
        }

        @Override
        public boolean isConnected() {
            return server.hasVoiceChat((net.minecraft.server.level.ServerPlayer) player.entity);
        }
    }

    // ── packets ──

    public record Mic(UUID sender, byte[] getOpusEncodedData, boolean isWhispering, float range) implements MicrophonePacket {
        @Override
        public LocationalSoundPacket toLocationalSoundPacket(Position position) {
            return new Loc(sender, getOpusEncodedData, null, position, range);
        }

        @Override
        public StaticSoundPacket toStaticSoundPacket() {
            return new Static(sender, getOpusEncodedData, null);
        }
    }

    public record Loc(UUID getChannelId, byte[] getOpusEncodedData, @Nullable String getCategory, Position getPosition,
                      float getDistance) implements LocationalSoundPacket {
        @Override
        public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
            return new LocationalSoundPacket.Builder() {
                private byte[] data = getOpusEncodedData;
                private String category = getCategory;
                private Position position = getPosition;
                private float distance = getDistance;

                public LocationalSoundPacket.Builder position(Position p) { position = p; return this; }
                public LocationalSoundPacket.Builder distance(float d) { distance = d; return this; }
                public LocationalSoundPacket.Builder category(String c) { category = c; return this; }
                public LocationalSoundPacket.Builder opusEncodedData(byte[] d) { data = d; return this; }
                public LocationalSoundPacket build() { return new Loc(getChannelId, data, category, position, distance); }
            };
        }
    }

    public record Static(UUID getChannelId, byte[] getOpusEncodedData, @Nullable String getCategory) implements StaticSoundPacket {
        @Override
        public StaticSoundPacket.Builder staticSoundPacketBuilder() {
            return new StaticSoundPacket.Builder() {
                private byte[] data = getOpusEncodedData;
                private String category = getCategory;

                public StaticSoundPacket.Builder category(String c) { category = c; return this; }
                public StaticSoundPacket.Builder opusEncodedData(byte[] d) { data = d; return this; }
                public StaticSoundPacket build() { return new Static(getChannelId, data, category); }
            };
        }
    }

    // ── channels ──

    abstract static class Channel {
        final VoicechatStandIn server;
        final UUID id;
        float distance;
        @Nullable String category;
        Predicate<ServerPlayer> filter = p -> true;
        boolean closed;

        Channel(VoicechatStandIn server, UUID id) {
            this.server = server;
            this.id = id;
            this.distance = (float) server.getBroadcastRange();
        }

        public UUID getId() {
            return id;
        }

        public void setFilter(Predicate<ServerPlayer> filter) {
            this.filter = filter;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        /** Frames are sent at once, so nothing is left to flush. */
        public void flush() {
        }

        public boolean isClosed() {
            return closed;
        }
    }

    static class EntityChannel extends Channel implements EntityAudioChannel {
        private EntityRef entity;

        EntityChannel(VoicechatStandIn server, UUID id, EntityRef entity) {
            super(server, id);
            this.entity = entity;
        }

        @Override
        public void updateEntity(Entity entity) {
            this.entity = (EntityRef) entity;
        }

        @Override
        public void send(byte[] opusData) {
            // The mod sends the frame over the network to nearby clients. Here it goes straight to
            // deliverNear, which records it for each player in range, and nothing is sent at all
            // when the entity's level is not a server level.
            if (entity.entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
                server.deliverNear(level, entity.getPosition(), distance, filter, "entity", id, category, opusData);
            }
        }
    }

    static class LocationalChannel extends Channel implements LocationalAudioChannel {
        private final LevelRef level;
        private Position position;

        LocationalChannel(VoicechatStandIn server, UUID id, LevelRef level, Position position) {
            super(server, id);
            this.level = level;
            this.position = position;
        }

        @Override
        public void updateLocation(Position position) {
            this.position = position;
        }

        @Override
        public void send(byte[] opusData) {
            // As with the entity channel, the frame is recorded for each nearby player rather than
            // sent over the network.
            server.deliverNear((net.minecraft.server.level.ServerLevel) level.getServerLevel(), position, distance, filter,
                    "locational", id, category, opusData);
        }
    }

    // ── events ──

    abstract static class BaseEvent implements Event {
        private final boolean cancellable;
        private boolean cancelled;

        BaseEvent(boolean cancellable) {
            this.cancellable = cancellable;
        }

        @Override
        public boolean cancel() {
            if (cancellable) cancelled = true;
            return cancelled;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    static class ServerStarted extends BaseEvent implements VoicechatServerStartedEvent {
        private final VoicechatServerApi api;

        ServerStarted(VoicechatServerApi api) {
            super(false);
            this.api = api;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }
    }

    public static class MicEvent extends BaseEvent implements MicrophonePacketEvent {
        private final VoicechatServerApi api;
        @Nullable private final VoicechatConnection sender;
        private final MicrophonePacket packet;

        MicEvent(VoicechatServerApi api, @Nullable VoicechatConnection sender, MicrophonePacket packet) {
            super(true);
            this.api = api;
            this.sender = sender;
            this.packet = packet;
        }

        @Override
        public VoicechatServerApi getVoicechat() {
            return api;
        }

        @Override
        @Nullable
        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        @Override
        public MicrophonePacket getPacket() {
            return packet;
        }
    }

    static class ReceiveEvent extends BaseEvent implements ClientReceiveSoundEvent {
        private final UUID id;
        private short[] rawAudio;

        ReceiveEvent(UUID id, short[] rawAudio) {
            super(true);
            this.id = id;
            this.rawAudio = rawAudio;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public short[] getRawAudio() {
            return rawAudio;
        }

        @Override
        public void setRawAudio(short[] rawAudio) {
            this.rawAudio = rawAudio;
        }
    }

    static final class EntitySoundEvent extends ReceiveEvent implements ClientReceiveSoundEvent.EntitySound {
        EntitySoundEvent(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    static final class LocationalSoundEvent extends ReceiveEvent implements ClientReceiveSoundEvent.LocationalSound {
        LocationalSoundEvent(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }
}

// Stand-in for the Plasmo Voice mod's server (its implementation of su.plo.voice.api.server.PlasmoVoiceServer), a plain stand-in: it loads addons, raises a speaking player's source-audio event and records each audio packet sent to each player.
package su.plo.voice.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import su.plo.voice.api.addon.ServerAddonsLoader;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.BaseServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.player.McServerPlayer;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoicePlayerManager;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public class PlasmoVoiceStandIn implements PlasmoVoiceServer {
    /** One packet delivered to a player: the source and line it came on, its frame, or the end of a stream. */
    public record Received(UUID sourceId, String line, long sequenceNumber, byte[] data, short distance, boolean end) {
    }

    public static final String PROXIMITY = "proximity";
    private double proximityRange = 48.0;

    private final Map<String, Line> lines = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerSource> playerSources = new ConcurrentHashMap<>();
    private final Map<UUID, Long> sequences = new ConcurrentHashMap<>();
    private final Set<UUID> withoutVoiceChat = ConcurrentHashMap.newKeySet();
    private final Map<UUID, List<Received>> received = new ConcurrentHashMap<>();
    private final Bus bus = new Bus();

    public PlasmoVoiceStandIn() {
        lines.put(PROXIMITY, new Line(null, PROXIMITY, "pv.activation.proximity", "", 1, true, 1.0));
    }

    // ── the host's side ──

    /** The voice server is up: waiting addons get it injected and are initialised. */
    public void start() {
        ServerAddonsLoader.INSTANCE.setServer(this);
    }

    public void stop() {
        ServerAddonsLoader.INSTANCE.setServer(null);
    }

    public void setVoiceChat(UUID player, boolean installed) {
        if (installed) withoutVoiceChat.remove(player);
        else withoutVoiceChat.add(player);
    }

    public List<Received> receivedBy(UUID player) {
        return received.getOrDefault(player, List.of());
    }

    public void clearReceived() {
        received.clear();
    }

    /**
     * The player speaks one frame on the proximity line: the source-audio event is raised and,
     * unless a listener marks it HANDLED, the frame goes to each other player with voice chat in range.
     */
    public ServerSourceAudioPacketEvent speak(ServerPlayer speaker, short[] frame) {
        PlayerSource source = playerSources.computeIfAbsent(speaker.getUUID(),
                id -> new PlayerSource(lines.get(PROXIMITY), player(speaker)));
        long seq = sequences.merge(speaker.getUUID(), 1L, Long::sum);
        // The frame goes out as raw little-endian PCM with no Opus encoding, unlike Plasmo Voice,
        // whose source audio packets carry encoded frames.
        SourceAudioPacket packet = new SourceAudioPacket(seq, (byte) 0, pcmToBytes(frame), source.getId(),
                (short) proximityRange);
        ServerSourceAudioPacketEvent event = bus.fire(new ServerSourceAudioPacketEvent(source, packet));
        if (event.getResult() != ServerSourceAudioPacketEvent.Result.HANDLED) source.sendAudioPacket(packet);
        return event;
    }

    /** The player stops speaking: listeners get the speak-end event. */
    public PlayerSpeakEndEvent speakEnd(ServerPlayer speaker) {
        long seq = sequences.getOrDefault(speaker.getUUID(), 0L);
        PlayerSource source = playerSources.get(speaker.getUUID());
        if (source != null) source.sendAudioEnd(seq);
        return bus.fire(new PlayerSpeakEndEvent(player(speaker), new PlayerAudioEndPacket(seq)));
    }

    public static byte[] pcmToBytes(short[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    private Player player(ServerPlayer p) {
        return new Player(p);
    }

    private void record(UUID to, Received r) {
        received.computeIfAbsent(to, k -> new CopyOnWriteArrayList<>()).add(r);
    }

    // ── the API ──

    @Override
    public ServerSourceLineManager getSourceLineManager() {
        return new ServerSourceLineManager() {
            @Override
            public BaseServerSourceLine.Builder createBuilder(Object addon, String name, String translation, String icon, int weight) {
                return new BaseServerSourceLine.Builder() {
                    private boolean withPlayers;
                    private double volume = 1.0;

                    public BaseServerSourceLine.Builder withPlayers(boolean w) { withPlayers = w; return this; }
                    public BaseServerSourceLine.Builder setDefaultVolume(double v) { volume = v; return this; }
                    public BaseServerSourceLine build() {
                        Line line = new Line(addon, name, translation, icon, weight, withPlayers, volume);
                        if (lines.putIfAbsent(name, line) != null) throw new IllegalStateException("Source line " + name + " already exists");
                        return line;
                    }
                };
            }

            @Override
            public Optional<BaseServerSourceLine> getLineByName(String name) {
                return Optional.ofNullable(lines.get(name));
            }
        };
    }

    @Override
    public EventBus getEventBus() {
        return bus;
    }

    @Override
    public VoicePlayerManager getPlayerManager() {
        return id -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
            return Optional.ofNullable(p == null ? null : player(p));
        };
    }

    // ── objects ──

    final class Player implements VoiceServerPlayer {
        final ServerPlayer player;

        Player(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public boolean hasVoiceChat() {
            return !player.hasDisconnected() && !withoutVoiceChat.contains(player.getUUID());
        }

        @Override
        public McServerPlayer getInstance() {
            return new McServerPlayer() {
                @Override
                public UUID getUuid() {
                    return player.getUUID();
                }

                @Override
                public Object getInstance() {
                    return player;
                }
            };
        }

        UUID getUuid() {
            return player.getUUID();
        }
    }

    public final class Line implements BaseServerSourceLine {
        @Nullable public final Object addon;
        public final String name, translation, icon;
        public final int weight;
        public final boolean withPlayers;
        public final double defaultVolume;

        Line(@Nullable Object addon, String name, String translation, String icon, int weight, boolean withPlayers, double defaultVolume) {
            this.addon = addon;
            this.name = name;
            this.translation = translation;
            this.icon = icon;
            this.weight = weight;
            this.withPlayers = withPlayers;
            this.defaultVolume = defaultVolume;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ServerDirectSource createDirectSource(VoicePlayer player, boolean stereo) {
            // The stereo argument is ignored in this stub, so a direct source has no stereo
            // setting, unlike Plasmo Voice, where it decides whether the source plays stereo
            // audio.
            return new DirectSource(this, (Player) player);
        }
    }

    abstract class Source implements ServerAudioSource {
        final UUID id = UUID.randomUUID();
        final Line line;
        /** By default a source plays only to players who have voice chat. */
        final List<java.util.function.Predicate<Player>> filters = new CopyOnWriteArrayList<>(List.of(Player::hasVoiceChat));
        boolean removed;

        Source(Line line) {
            this.line = line;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public BaseServerSourceLine getLine() {
            return line;
        }

        @Override
        public void clearFilters() {
            filters.clear();
        }

        @Override
        public void remove() {
            removed = true;
        }

        abstract List<Player> listeners();

        boolean send(Received r) {
            if (removed) return false;
            boolean any = false;
            for (Player p : listeners()) {
                if (filters.stream().allMatch(f -> f.test(p))) {
                    record(p.getUuid(), r);
                    any = true;
                }
            }
            return any;
        }

        @Override
        public boolean sendAudioPacket(SourceAudioPacket packet) {
            return send(new Received(packet.getSourceId(), line.name, packet.getSequenceNumber(), packet.getData(), packet.getDistance(), false));
        }

        @Override
        public boolean sendAudioEnd(long sequenceNumber) {
            return send(new Received(id, line.name, sequenceNumber, new byte[0], (short) 0, true));
        }
    }

    final class DirectSource extends Source implements ServerDirectSource {
        final Player target;

        DirectSource(Line line, Player target) {
            super(line);
            this.target = target;
        }

        @Override
        List<Player> listeners() {
            return List.of(target);
        }
    }

    final class PlayerSource extends Source implements ServerPlayerSource {
        final Player speaker;

        PlayerSource(Line line, Player speaker) {
            super(line);
            this.speaker = speaker;
        }

        @Override
        public VoiceServerPlayer getPlayer() {
            return speaker;
        }

        @Override
        List<Player> listeners() {
            ServerPlayer s = speaker.player;
            double r2 = proximityRange * proximityRange;
            List<Player> out = new java.util.ArrayList<>();
            for (ServerPlayer p : s.serverLevel().players()) {
                if (p != s && p.distanceToSqr(s.getX(), s.getY(), s.getZ()) <= r2) out.add(player(p));
            }
            return out;
        }
    }

    static final class Bus implements EventBus {
        private record Handler(Object addon, Object listener, Method method) {
        }

        private final List<Handler> handlers = new CopyOnWriteArrayList<>();

        @Override
        public void register(Object addon, Object listener) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventSubscribe.class) && m.getParameterCount() == 1) {
                    handlers.add(new Handler(addon, listener, m));
                }
            }
        }

        @Override
        public <E> E fire(E event) {
            // Handlers run in the order they were registered, and any priority set on
            // EventSubscribe is ignored, unlike Plasmo Voice, which calls handlers in priority
            // order.
            for (Handler h : handlers) {
                if (h.method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        h.method.invoke(h.listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        System.err.println("[PlasmoVoice stand-in] Listener " + h.method + " failed: " + e.getCause());
                    }
                }
            }
            return event;
        }
    }
}

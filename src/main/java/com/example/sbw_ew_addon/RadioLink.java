/*
 * Decides whether and how well two radio endpoints can hear each other, and how loud a station or
 * handheld speaker sounds to a nearby player. Endpoints are `Source` snapshots, built either from
 * a powered radio block (found through `PoweredRadioRegistry` or, on the server, a block scan) or
 * from an active, powered `RadioItem` carried by a player. `evaluateLink` turns frequency offset,
 * distance against mode range, terrain cost and jammer penalty into a path quality, and caches
 * results for a short time in a shared static map. `radioQuality` then folds REB white noise on
 * top, and `bestPeerLinkQuality` runs that chain against every other player to pick the strongest
 * link.
 */
package com.example.sbw_ew_addon;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 无线电信号连接规则。
 */
public final class RadioLink {
    /**
     * Only static members are used, so instances are never created.
     */
    private RadioLink() {}

    /**
     * 按线程独立的 RNG。
     */
    private static final ThreadLocal<RandomSource> VOICE_RANDOM = ThreadLocal.withInitial(RandomSource::create);

    /**
     * evaluateLink 结果缓存，减少地形/jammer 重复计算。
     * 缓存 key：tx/rx 中心坐标量化 4 格 + 频率 + mode + 维度 -> (quality, expiresAtMs)。
     */
    private static final java.util.concurrent.ConcurrentHashMap<Long, CachedLink> LINK_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Cached entries older than this many milliseconds count as misses, so terrain and jammer
     * changes show up within about a fifth of a second.
     */
    private static final long LINK_CACHE_TTL_MS = 200L;
    // 上次清理过期缓存条目的墙钟时间
    private static volatile long lastCacheSweepMs = 0L;

    /**
     * Also stores failed links as -1, so a dead link is not recomputed on every call within the
     * TTL.
     */
    private static final class CachedLink {
        final float quality;
        final long expiresAtMs;
        CachedLink(float quality, long expiresAtMs) {
            this.quality = quality;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Bleed radius of a block station at 100% volume, scaled linearly by `bleedRadius`; for
     * example, volume 50 gives 15 blocks.
     */
    public static final double SPEAKER_RANGE_AT_FULL = 30.0;
    /**
     * Same linear scaling for a handheld radio: volume 50 gives 6 blocks.
     */
    public static final double HANDHELD_SPEAKER_RANGE_AT_FULL = 12.0;

    /**
     * `pos` identifies the station or player block and is compared for "same station" checks,
     * while `center` is the point used for all distance and path calculations.
     */
    public static final class Source {
        public final BlockPos pos;
        public final Vec3 center;
        public final int frequency;
        public final int volume;
        public final int mode;
        public final boolean blockStation;

        /**
         * `center` is the middle of the block, so a station at (10, 64, 10) is measured from
         * (10.5, 64.5, 10.5).
         */
        public Source(BlockPos pos, int frequency, int volume, int mode, boolean blockStation) {
            this.pos = pos.immutable();
            this.center = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            this.frequency = frequency;
            this.volume = volume;
            this.mode = mode;
            this.blockStation = blockStation;
        }

        /**
         * When the player has an active advanced monitor whose tag holds `PilotBodyX`, the radio
         * is placed at the stored pilot body, at half the bounding-box height. Otherwise it sits
         * at the player, at half the eye height.
         */
        public Source(Player player, int frequency, int volume, int mode) {
            this.frequency = frequency;
            this.volume = volume;
            this.mode = mode;
            this.blockStation = false;
            ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
            if (!mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX")) {
                var tag = StackNbt.getOrCreate(mon);
                this.pos = net.minecraft.core.BlockPos.containing(
                        tag.getDouble("PilotBodyX"),
                        tag.getDouble("PilotBodyY"),
                        tag.getDouble("PilotBodyZ"));
                Vec3 body = AdvancedDroneChunkLoader.getBodyPos(player, tag);
                this.center = body.add(0, player.getBbHeight() * 0.5, 0);
            } else {
                this.pos = player.blockPosition();
                this.center = player.position().add(0, player.getEyeHeight() * 0.5, 0);
            }
        }
    }

    /**
     * Each thread gets its own `RandomSource`, so concurrent callers never share generator state.
     */
    public static RandomSource voiceRandom() {
        return VOICE_RANDOM.get();
    }

    /**
     * Returns -1 beyond `RadioModes.MAX_DETUNE`. Otherwise quality falls linearly from 0.88 at a
     * difference of 1 step: a difference of 5 gives t = 4/9 and 0.88 - 0.347 = 0.533. A difference
     * of 10 gives 0.10, and larger differences are held at the 0.08 floor.
     */
    public static float detuneQuality(int freqA, int freqB) {
        int diff = Math.abs(freqA - freqB);
        if (diff > RadioModes.MAX_DETUNE) return -1.0f;
        if (diff == 0) return 1.0f;
        if (diff == 1) return 0.94f;

        float t = (float) (diff - 1) / 9.0f;
        return Mth.clamp(0.88f - t * 0.78f, 0.08f, 0.88f);
    }

    /**
     * Maps quality onto 0 to 5 bars; for example, 0.533 lands below 0.58 and shows 3 bars.
     */
    public static int signalBars(float quality) {
        if (quality <= 0.04f) return 0;
        if (quality < 0.22f) return 1;
        if (quality < 0.40f) return 2;
        if (quality < 0.58f) return 3;
        if (quality < 0.78f) return 4;
        return 5;
    }

    /**
     * Resolves the listener's receive source once, then tries each other player's transmit source.
     * Each path quality is combined with REB noise for that pair, and the maximum is kept. Returns
     * 0 when the listener has no receiver or nobody is reachable.
     */
    public static float bestPeerLinkQuality(ServerLevel level, ServerPlayer listener) {
        if (level == null || listener == null) return 0.0f;
        Source rx = findReceiveSource(listener);
        if (rx == null) return 0.0f;

        float best = 0.0f;
        for (ServerPlayer other : level.players()) {
            if (other.getUUID().equals(listener.getUUID())) continue;
            Source tx = findTransmitSource(other);
            if (tx == null) continue;
            // Two players using the same block station would otherwise link to themselves through
            // it.
            if (tx.blockStation && rx.blockStation && tx.pos.equals(rx.pos)) continue;
            float path = evaluateLink(level, tx, rx);
            if (path <= 0.0f) continue;
            float reb = RadioRebJam.whiteNoise(level, tx, rx, other, listener);
            best = Math.max(best, radioQuality(path, reb));
            // 0.98 is treated as good enough to stop scanning the remaining players.
            if (best >= 0.98f) return best;
        }
        return best;
    }

    /**
     * `Integer.MAX_VALUE` on a missing endpoint makes any "close enough" comparison fail.
     */
    public static int frequencyDiff(Source tx, Source rx) {
        if (tx == null || rx == null) return Integer.MAX_VALUE;
        return Math.abs(tx.frequency - rx.frequency);
    }

    /**
     * The link reach is limited by the weaker of the two modes.
     */
    public static double linkRange(Source tx, Source rx) {
        return Math.min(RadioModes.range(tx.mode), RadioModes.range(rx.mode));
    }

    /**
     * @return -1 表示无连接；0~1 为路径质量（频率/距离/干扰，不含 REB 热噪声）。
     */
    public static float evaluateLink(Level level, Source tx, Source rx) {
        if (tx == null || rx == null) return -1.0f;
        float q = detuneQuality(tx.frequency, rx.frequency);
        if (q < 0) return -1.0f;
        // A receiver at zero volume counts as not connected at all, not merely silent.
        if (rx.volume <= 0) return -1.0f;

        double dx = tx.center.x - rx.center.x;
        double dy = tx.center.y - rx.center.y;
        double dz = tx.center.z - rx.center.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Both ends on the same station block skip range, cache and terrain, and only detune
        // applies.
        if (dist < 0.01 && tx.blockStation && rx.blockStation
                && tx.pos.equals(rx.pos)) {
            return q;
        }

        double maxR = linkRange(tx, rx);
        // The cheap straight-line range test runs before the cache lookup and terrain tracing.
        if (dist > maxR) return -1.0f;

        // 缓存 key：tx/rx 中心位置量化到 4 格 + 频率 + mode + 维度
        long now = System.currentTimeMillis();
        // Positions are bucketed to 4-block cells, so endpoints moving within a cell reuse the
        // cached result; volume is not part of the key.
        long cacheKey = linkCacheKey(level, tx, rx);
        CachedLink cached = LINK_CACHE.get(cacheKey);
        if (cached != null && cached.expiresAtMs > now) {
            return cached.quality;
        }

        double terrainCost = RadioSignalPropagator.terrainPathCostMeters(level, tx.center, rx.center);
        // Within 64 blocks terrain can add at most 8 + 0.2·dist; at 40 blocks the cap is 16, which
        // keeps nearby radios from being cut off by a wall.
        if (dist <= 64.0) {
            // 近距保护：限制地形代价上限
            terrainCost = Math.min(terrainCost, 8.0 + dist * 0.20);
        }
        // Distance and terrain cost are spent from the same range budget, so a 100-block link with
        // 30 of terrain cost needs at least 130 range.
        double spent = dist + terrainCost;

        float result;
        if (spent > maxR) {
            result = -1.0f;
        } else {
            double jam = RadioSignalPropagator.jammerPathPenalty(level, tx.center, rx.center);

            // 任一端处于 REB 范围内时，jammer 不能完全切断信号
            boolean underReb = RadioRebJam.isUnderReb(level, tx.center) || RadioRebJam.isUnderReb(level, rx.center);

            // A full jammer penalty cuts the link only when neither end is inside an REB field.
            if (jam >= 1.0 && !underReb) {
                result = -1.0f;
            } else if (underReb) {
                // 路径衰减 + 压制，但保底 0.12
                double budgetFactor = 1.0 - (spent / maxR) * 0.88;
                // Under REB the jam penalty is capped at 0.70, so the jam multiplier never drops
                // below 0.37, and the result is raised to at least 0.12.
                float pathQ = Mth.clamp((float) (q * budgetFactor * (1.0 - Math.min(0.70, jam) * 0.90)), 0.0f, 1.0f);
                result = Math.max(0.12f, pathQ);
            } else {
                double budgetFactor = 1.0 - (spent / maxR) * 0.88;
                result = Mth.clamp((float) (q * budgetFactor * (1.0 - jam * 0.90)), 0.0f, 1.0f);
            }
        }

        // Every computed outcome, including -1, is stored with a fresh expiry.
        LINK_CACHE.put(cacheKey, new CachedLink(result, now + LINK_CACHE_TTL_MS));
        // 最多每 5 秒清理一次过期条目
        if (now - lastCacheSweepMs > 5000L) {
            lastCacheSweepMs = now;
            LINK_CACHE.entrySet().removeIf(e -> e.getValue().expiresAtMs <= now);
        }
        return result;
    }

    /** tx/rx 位置按 4 格分区量化后与维度、频率、mode 组合成缓存 key。 */
    private static long linkCacheKey(Level level, Source tx, Source rx) {
        // `floor(x × 0.25)` groups coordinates into 4-block cells, and it also rounds negative
        // values downward: -1.5 gives -0.375 and therefore cell -1, not 0.
        int txX = (int) Math.floor(tx.center.x * 0.25);
        int txY = (int) Math.floor(tx.center.y * 0.25);
        int txZ = (int) Math.floor(tx.center.z * 0.25);
        int rxX = (int) Math.floor(rx.center.x * 0.25);
        int rxY = (int) Math.floor(rx.center.y * 0.25);
        int rxZ = (int) Math.floor(rx.center.z * 0.25);
        // The dimension, both cells, both frequencies and both modes are folded into one long with
        // the usual ×31 polynomial.
        long h = level.dimension().location().hashCode();
        h = 31L * h + txX;
        h = 31L * h + txY;
        h = 31L * h + txZ;
        h = 31L * h + rxX;
        h = 31L * h + rxY;
        h = 31L * h + rxZ;
        h = 31L * h + tx.frequency;
        h = 31L * h + rx.frequency;
        h = 31L * h + tx.mode;
        h = 31L * h + rx.mode;
        return h;
    }

    /**
     * Any positive quality delivers the frame; the random source does not affect the outcome.
     */
    public static boolean shouldDeliverFrame(float quality, RandomSource random) {
        return quality > 0.0f;
    }

    /**
     * Receiver volume percent times quality, with quality floored at 0.15 so weak links stay
     * audible: volume 80 and quality 0.1 give 0.8 × 0.15 = 0.12.
     */
    public static float listenGain(Source rx, float quality) {
        return Mth.clamp((rx.volume / 100.0f) * Math.max(0.15f, quality), 0.0f, 1.0f);
    }

    /**
     * Full white noise leaves 12% of the path quality: path 0.5 with noise 0.5 gives 0.5 × 0.56 =
     * 0.28. A non-positive path always stays 0.
     */
    public static float radioQuality(float pathQuality, float rebWhite) {
        if (pathQuality <= 0.0f) return 0.0f;
        float reb = Mth.clamp(rebWhite, 0.0f, 1.0f);
        return Mth.clamp(pathQuality * (1.0f - reb * 0.88f), 0.0f, 1.0f);
    }

    /**
     * Zero or negative volume returns 0 before clamping; other values pass through
     * `RadioModes.clampVolume` and scale `SPEAKER_RANGE_AT_FULL`.
     */
    public static double bleedRadius(int volumePercent) {
        if (volumePercent <= 0) return 0.0;
        return SPEAKER_RANGE_AT_FULL * (RadioModes.clampVolume(volumePercent) / 100.0);
    }

    public static double bleedRadius(Source rx) {
        return bleedRadius(rx.volume);
    }

    /**
     * Handheld counterpart of `bleedRadius`, treating a null source like zero volume.
     */
    public static double handheldBleedRadius(Source rx) {
        if (rx == null || rx.volume <= 0) return 0.0;
        return HANDHELD_SPEAKER_RANGE_AT_FULL * (RadioModes.clampVolume(rx.volume) / 100.0);
    }

    public static void playStaticNear(ServerPlayer receiver, float volume) {
    }

    public static void playSpeakerBleed(ServerLevel level, Source rx, float quality) {
    }

    /**
     * Linear fade from 1 beside the holder to 0 at the bleed radius; a radius below half a block
     * is treated as inaudible.
     */
    public static float handheldSpeakerFade(Player listener, Player radioHolder, Source rxHand) {
        if (listener == null || radioHolder == null || rxHand == null) return 0.0f;
        double r = handheldBleedRadius(rxHand);
        if (r < 0.5) return 0.0f;
        double dist = Math.sqrt(listener.distanceToSqr(radioHolder));
        if (dist > r) return 0.0f;
        return (float) Mth.clamp(1.0 - dist / r, 0.0, 1.0);
    }

    /**
     * Only block stations bleed sound; the test compares squared distances to avoid a square root.
     */
    public static boolean withinSpeakerBleed(Player player, Source station) {
        if (player == null || station == null || !station.blockStation) return false;
        double r = bleedRadius(station);
        if (r < 0.5) return false;
        return player.distanceToSqr(station.center) <= r * r;
    }

    /**
     * With r = 30 and the player 12 blocks away this gives 1 - 12/30 = 0.6.
     */
    public static float speakerDistanceFade(Player player, Source station) {
        if (!withinSpeakerBleed(player, station)) return 0.0f;
        double r = bleedRadius(station);
        if (r < 0.5) return 0.0f;
        double dist = Math.sqrt(player.distanceToSqr(station.center));
        return (float) Mth.clamp(1.0 - dist / r, 0.0, 1.0);
    }

    /**
     * Among registered stations in the listener's dimension whose bleed radius covers the listener
     * and which have a positive link from `tx`, returns the station nearest the listener, or null.
     */
    @Nullable
    public static Source findCoveringStationSpeaker(Level level, Source tx, Player listener) {
        if (tx == null || listener == null || level == null) return null;
        Source best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (PoweredRadioRegistry.Station st : PoweredRadioRegistry.allIn(level.dimension())) {
            Source rx = st.asSource();
            if (!withinSpeakerBleed(listener, rx)) continue;
            float quality = evaluateLink(level, tx, rx);
            if (quality <= 0.0f) continue;
            double d = listener.distanceToSqr(rx.center);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = rx;
            }
        }
        return best;
    }

    /**
     * Players with `instabuild` (creative) bypass the battery check.
     */
    private static boolean itemPowered(Player player, ItemStack stack) {
        // 创造模式无需电池
        if (player.getAbilities().instabuild) return true;
        return (stack.getItem() instanceof RadioItem radio) && radio.hasPower(stack);
    }

    /**
     * Returns null unless the stack is a `RadioItem`, switched on and powered.
     */
    private static Source fromItem(Player player, ItemStack stack) {
        if (!(stack.getItem() instanceof RadioItem) || !RadioModes.isActive(stack)) return null;
        if (!itemPowered(player, stack)) return null;
        return new Source(player, RadioModes.readFreq(stack), RadioModes.readVolume(stack), RadioModes.readMode(stack));
    }

    /**
     * Requires the `POWERED` block state. A drained battery is still accepted while any creative
     * player is within 8 blocks of the block centre, that is 64 squared.
     */
    private static boolean blockPowered(Level level, BlockPos pos, RadioBlockEntity radio) {
        if (!level.getBlockState(pos).getValue(RadioBlock.POWERED)) return false;
        // 电量耗尽时，8 格内有创造模式玩家也视为可用
        return radio.hasPower() || (level instanceof ServerLevel sl && sl.players().stream()
                .anyMatch(p -> p.getAbilities().instabuild
                        && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0));
    }

    /**
     * Per-player variant: only the asking player's own creative mode bypasses the battery.
     */
    private static boolean blockUsableForPlayer(Level level, BlockPos pos, RadioBlockEntity radio, Player player) {
        if (!level.getBlockState(pos).getValue(RadioBlock.POWERED)) return false;
        if (player.getAbilities().instabuild) return true;
        return radio.hasPower();
    }

    /**
     * Tries the registry first. The block scan runs only on a server level, so on the client a
     * registry miss returns null.
     */
    public static Source findNearbyBlock(Player player, double range) {
        Vec3 eye = micPosition(player);
        var st = PoweredRadioRegistry.findNearest(player.level().dimension(), eye, range);
        if (st != null) return st.asSource();
        // 注册表未命中时在服务端回退一次空间扫描
        if (player.level() instanceof ServerLevel) {
            return findNearbyBlockSpatial(player, range, eye);
        }
        return null;
    }

    /**
     * Scans a cube of (2r+1)³ positions around the mic, for example 1331 for range 5. `best`
     * starts at range² and shrinks to each hit's distance, so the nearest usable station wins.
     */
    @Nullable
    private static Source findNearbyBlockSpatial(Player player, double range, Vec3 eye) {
        Level level = player.level();
        double best = range * range;
        Source bestSrc = null;
        int r = Mth.ceil(range);
        BlockPos origin = BlockPos.containing(eye);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
        for (int dy = -r; dy <= r; dy++)
        for (int dz = -r; dz <= r; dz++) {
            cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
            double d = eye.distanceToSqr(cursor.getX() + 0.5, cursor.getY() + 0.5, cursor.getZ() + 0.5);
            if (d > best) continue;
            Source src = tryStation(level, player, cursor, eye, best);
            if (src != null) {
                best = d;
                bestSrc = src;
            }
        }
        return bestSrc;
    }

    /**
     * Follows the same pilot-body rule as the player `Source` constructor. Both branches use half
     * the bounding-box height, whereas the constructor's fallback uses half the eye height.
     */
    public static Vec3 micPosition(Player player) {
        ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
        if (!mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX")) {
            var tag = StackNbt.getOrCreate(mon);
            return AdvancedDroneChunkLoader.getBodyPos(player, tag)
                    .add(0, player.getBbHeight() * 0.5, 0);
        }
        return player.position().add(0, player.getBbHeight() * 0.5, 0);
    }

    /**
     * Skips unloaded positions so the scan never forces chunk loads, and returns null for
     * positions without a `RadioBlockEntity`.
     */
    @Nullable
    private static Source tryStation(Level level, Player player, BlockPos pos, Vec3 eye, double bestDistSq) {
        if (!level.isLoaded(pos)) return null;
        double d = eye.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (d > bestDistSq) return null;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof RadioBlockEntity radio) {
            if (!blockUsableForPlayer(level, pos, radio, player)) return null;
            return new Source(pos.immutable(), radio.getFrequency(), radio.getVolume(), radio.getMode(), true);
        }
        return null;
    }

    /** 默认搜索 5 格。 */
    public static Source findNearbyBlock(Player player) {
        return findNearbyBlock(player, RadioModes.BLOCK_TX_RANGE);
    }

    /** 遍历所有已注册的已上电基站。 */
    public static void forEachPoweredStation(Level level, Consumer<Source> consumer) {
        // Walks the registry only, with no spatial fallback.
        for (var st : PoweredRadioRegistry.allIn(level.dimension())) {
            consumer.accept(st.asSource());
        }
    }

    /**
     * The main hand wins over the offhand when both hold an active radio.
     */
    public static Source findHandheldTransmitSource(Player player) {
        Source hand = fromItem(player, player.getMainHandItem());
        if (hand != null) return hand;
        return fromItem(player, player.getOffhandItem());
    }

    public static Source findTransmitSource(Player player) {
        return findVoiceTransmitSource(player);
    }

    /**
     * A usable block station within `BLOCK_TX_RANGE` takes priority over any handheld radio.
     */
    public static Source findVoiceTransmitSource(Player player) {
        Source block = findNearbyBlock(player, RadioModes.BLOCK_TX_RANGE);
        if (block != null) return block;
        return findHandheldTransmitSource(player);
    }

    public static Source findChatTransmitSource(Player player) {
        // 复用 findVoiceTransmitSource
        return findVoiceTransmitSource(player);
    }

    /**
     * Unlike transmitting, receiving works with the radio anywhere in the main inventory. The
     * first active, powered radio in inventory order is used, and the offhand is checked last.
     */
    public static Source findHandheldReceiveSource(Player player) {
        for (ItemStack stack : player.getInventory().items) {
            Source src = fromItem(player, stack);
            if (src != null) return src;
        }
        return fromItem(player, player.getOffhandItem());
    }

    /**
     * Uses the same station-first priority as transmitting, then falls back to the whole
     * inventory.
     */
    public static Source findReceiveSource(Player player) {
        Source block = findNearbyBlock(player, RadioModes.BLOCK_TX_RANGE);
        if (block != null) return block;
        return findHandheldReceiveSource(player);
    }

    /**
     * Kept as an alias that returns the same result as `findReceiveSource`.
     */
    @Deprecated
    public static Source findSpeakerSource(Player player) {
        return findReceiveSource(player);
    }
}

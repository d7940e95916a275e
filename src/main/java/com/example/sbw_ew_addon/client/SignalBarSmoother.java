/*
 * Smooths integer HUD bar levels so the shown value follows its target one step at a time, with
 * separate state for each caller-chosen key. Each smooth() call compares the target with the key's
 * stored state and moves the shown value at most one step, based on the tick number the caller
 * passes.
 */
package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.ModConfigs;

import java.util.HashMap;
import java.util.Map;

/**
 * HUD 信号/数值「强度格」平滑器——消除跳格感。
 *
 * <p>把"展示值"与"目标值"解耦：目标值变化后需稳定 {@link #SETTLE_TICKS} tick
 * 才开始跟，之后每 {@link #STEP_TICKS} tick 向目标移动 ±1。
 *
 * <p>展示值 {@code <= }{@link #INSTANT_DROP_TO_ZERO_FROM} 且目标为 0 时立即归零，
 * 不逐格往下爬。
 *
 * <p>纯静态工具，状态存于普通 HashMap，不做同步。
 */
public final class SignalBarSmoother {

    /** 两次整数步进之间的最小间隔（tick）。 */
    private static final long STEP_TICKS = 5L;

    /** 目标需稳定这么久才开始跟，吸收短暂抖动。 */
    private static final long SETTLE_TICKS = 3L;

    /** 展示值 <= 该值且目标为 0 时立即归零，不逐格往下爬。 */
    private static final int INSTANT_DROP_TO_ZERO_FROM = 1;

    /**
     * Entries stay until reset() is called, so the map holds one State per distinct key that has
     * been passed in.
     */
    private static final Map<String, State> STATES = new HashMap<>();

    private SignalBarSmoother() {
    }

    private static final class State {
        int shown = -1;        // -1 = 未初始化（首次直接吸附，不从 0 爬上来）
        int pendingTarget = -1;
        /**
         * Tick at which the current target was first seen; the settle delay is measured from here.
         */
        long pendingSince;
        /**
         * Tick of the last change to the shown value; the step interval is measured from here.
         */
        long lastStep;
    }

    /**
     * 返回平滑后的展示值（按 {@code key} 隔离独立状态）。
     * 关闭平滑时原样返回 {@code target}。
     */
    public static int smooth(String key, int target, long nowTick) {
        // With smoothing off the state is not touched, so turning it back on resumes from whatever
        // was last stored.
        if (!ModConfigs.CLIENT.barSmoothing.get()) {
            return target;
        }
        State state = STATES.computeIfAbsent(key, k -> new State());
        // A negative target stores a negative shown value, so that key stays uninitialised and the
        // target is returned as it is on every call.
        if (state.shown < 0) {
            // 首次遇到该 key：直接吸附到目标，不从 0 爬上来。
            state.shown = target;
            state.pendingTarget = target;
            state.pendingSince = nowTick;
            state.lastStep = nowTick;
            return state.shown;
        }
        // The settle timer restarts only on a real change of target; a steady target keeps its
        // original start tick.
        if (target != state.pendingTarget) {
            // 目标变了：重新计时，稳定 SETTLE_TICKS 前不动。
            state.pendingTarget = target;
            state.pendingSince = nowTick;
        }
        if (state.shown == target) {
            return state.shown;
        }
        // Example: shown 1, target 0 returns 0 at once; shown 4, target 0 falls through and steps
        // down one bar at a time.
        if (target == 0 && state.shown <= INSTANT_DROP_TO_ZERO_FROM) {
            // 目标归零且展示值已很低：立即归零，不逐格爬。
            state.shown = 0;
            state.lastStep = nowTick;
            return 0;
        }
        // Example: shown 3, target changes to 5 at tick 100 after a last step at tick 90; tick 103
        // passes both checks and shows 4, and tick 108 shows 5.
        if (nowTick - state.pendingSince >= SETTLE_TICKS
                && nowTick - state.lastStep >= STEP_TICKS) {
            state.shown += (target > state.shown) ? 1 : -1;
            state.lastStep = nowTick;
        }
        return state.shown;
    }

    /** 清空全部状态。 */
    public static void reset() {
        STATES.clear();
    }

    /** 清空单个 key 的状态。 */
    public static void reset(String key) {
        STATES.remove(key);
    }
}

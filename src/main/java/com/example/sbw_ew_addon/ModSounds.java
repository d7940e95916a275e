/*
 * Declares the addon's sound events in one deferred register under the "sbw_ew_addon" namespace,
 * with one static holder for each sound. Each holder is made during class initialisation by the
 * private helper, which queues a supplier on SOUND_EVENTS. The actual SoundEvent objects exist
 * only after that register is attached to an event bus and the registry event fires. So a holder's
 * value must not be read before registration has run.
 */
package com.example.sbw_ew_addon;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Final with a private constructor, so the class is only a static container for the register and
 * its entries.
 */
public final class ModSounds {
    /**
     * Must stay declared above every holder field. Static fields initialise in source order, so if
     * it were moved below them, register() would see null during class loading.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "sbw_ew_addon");

    private ModSounds() {}

    /**
     * Queues one entry with the registry id sbw_ew_addon:<name>. The same name is used for the
     * register key and for the SoundEvent location, so the two ids always agree. A name registered
     * twice is rejected by the register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // The supplier runs later, at registration time. A variable-range event has no fixed
        // range, so how far it is heard follows the volume it is played at.
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", name))
        );
    }

    /**
     * Names become resource location paths, so they must use only lowercase path characters; for
     * example "link" yields sbw_ew_addon:link.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LINK = register("link");
    public static final DeferredHolder<SoundEvent, SoundEvent> UNLINK = register("unlink");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOGGLE_ON = register("toggle_on");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOGGLE_OFF = register("toggle_off");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC = register("static");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATIC_SHORT = register("static_short");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_TX_START = register("radio_tx_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_RX_START = register("radio_rx_start");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_CRACKLE = register("radio_crackle");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_DROPOUT = register("radio_dropout");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_LOST = register("radio_lost");
    public static final DeferredHolder<SoundEvent, SoundEvent> SIGNAL_LOST = register("signal_lost");
    public static final DeferredHolder<SoundEvent, SoundEvent> JAM_WARNING = register("jam_warning");
    public static final DeferredHolder<SoundEvent, SoundEvent> POWER_DEAD = register("power_dead");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_BEEP = register("ui_beep");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_CONFIRM = register("ui_confirm");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLOCK_TOGGLE = register("block_toggle");
    public static final DeferredHolder<SoundEvent, SoundEvent> RADIO_AMBIENT = register("radio_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_JAM = register("drone_jam");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_JAM_LOST = register("drone_jam_lost");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMP_CHARGE = register("emp_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMP_FIRE = register("emp_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> EMP_SHOCK = register("emp_shock");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIBER_TENSION = register("fiber_tension");
    public static final DeferredHolder<SoundEvent, SoundEvent> FIBER_SNAP = register("fiber_snap");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_IGNITION = register("rocket_ignition");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_THRUST = register("rocket_thrust");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_SONIC_BOOM = register("rocket_sonic_boom");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROCKET_FLARES = register("rocket_flares");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_CLANG    = register("shield_clang");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHIELD_BLOCK    = register("shield_block");

    public static final DeferredHolder<SoundEvent, SoundEvent> NET_IMPACT      = register("net_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> NET_STRUGGLE    = register("net_struggle");
    public static final DeferredHolder<SoundEvent, SoundEvent> NET_PASS        = register("net_pass");

    public static final DeferredHolder<SoundEvent, SoundEvent> UI_CLICK        = register("ui_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_HOVER        = register("ui_hover");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_SCROLL       = register("ui_scroll");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_TAB          = register("ui_tab");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_RESET        = register("ui_reset");
    public static final DeferredHolder<SoundEvent, SoundEvent> UI_SAVE         = register("ui_save");
}

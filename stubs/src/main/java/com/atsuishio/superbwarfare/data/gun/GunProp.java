// Stand-in for the war mod: com.atsuishio.superbwarfare.data.gun.GunProp, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

/** A typed gun property with the value a gun has when it does not set its own. */
public final class GunProp<T> {
    public static final GunProp<Double> VELOCITY = new GunProp<>("Velocity", 4.0);
    public static final GunProp<Integer> SEEK_TIME = new GunProp<>("SeekTime", 20);
    public static final GunProp<Double> SEEK_RANGE = new GunProp<>("SeekRange", 64.0);
    public static final GunProp<Double> SEEK_ANGLE = new GunProp<>("SeekAngle", 6.0);
    public static final GunProp<Integer> MAGAZINE = new GunProp<>("Magazine", 1);
    public static final GunProp<List<AmmoConsumer>> AMMO_CONSUMER = new GunProp<>("AmmoConsumer", List.of());

    public final String name;
    public final T defaultValue;

    private GunProp(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}

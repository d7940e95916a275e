// Stand-in for the war mod: com.atsuishio.superbwarfare.data.CustomData, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.data;

import java.util.HashMap;
import java.util.Map;

/** Data-driven tables of the war mod; empty until data puts entries in. */
public final class CustomData {
    /** Drone attachments by item id ("namespace:path"). */
    public static final Map<String, DroneAttachment> DRONE_ATTACHMENT = new HashMap<>();

    private CustomData() {
    }

    public static final class DroneAttachment {
        public boolean isKamikaze;
        public float hitDamage;
        public int count = 1;
        public String displayEntity = "";
    }
}

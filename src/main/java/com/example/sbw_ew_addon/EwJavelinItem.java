package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.gun.launcher.JavelinItem;

/**
 * The EW Javelin launcher. It fires like the stock Javelin; what makes it EW is handled by id and
 * type elsewhere: the maneuvering and destructive ammo it accepts (ManeuveringAaMissile,
 * DestructiveRocket), ammo switching (EwLauncherAmmo), block seeking (DestructiveBlockSeek) and the
 * stock Javelin HUD (JavelinHudOverlayMixin).
 */
public class EwJavelinItem extends JavelinItem {
}

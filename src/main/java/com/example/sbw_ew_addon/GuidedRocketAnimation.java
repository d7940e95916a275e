/*
 * Animation states for a guided rocket. Each holds the lowercase name that animationName()
 * returns.
 */
package com.example.sbw_ew_addon;

public enum GuidedRocketAnimation {
  IDLE("idle"),
  IGNITION("ignition"),
  THRUST("thrust"),
  COAST("coast"),
  BRAKE("brake"),
  EMP_DISABLED("emp_disabled"),
  DESTROY("destroy");

  private final String animationName;

  GuidedRocketAnimation(String animationName) {
    this.animationName = animationName;
  }

  public String animationName() {
    return animationName;
  }
}

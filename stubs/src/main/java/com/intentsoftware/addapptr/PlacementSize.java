// Stand-in for the AATKit ad SDK: placement sizes (only Fullscreen is used).
package com.intentsoftware.addapptr;

public enum PlacementSize {
    Fullscreen
}

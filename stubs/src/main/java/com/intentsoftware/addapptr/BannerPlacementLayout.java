// Stand-in for the AATKit ad SDK: the layout of a banner ad (no content).
package com.intentsoftware.addapptr;

public class BannerPlacementLayout {
}

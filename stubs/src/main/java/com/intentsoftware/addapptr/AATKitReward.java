// Stand-in for the AATKit ad SDK: the reward of an incentivized ad (no content).
package com.intentsoftware.addapptr;

public class AATKitReward {
}

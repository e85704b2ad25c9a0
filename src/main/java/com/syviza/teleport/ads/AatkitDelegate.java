/*
 * Receives AdApptr SDK callbacks and logs every one except the VAST callback through LogUtils.
 * Beyond logging, it keeps two pieces of state. One is a running count that rises when an ad
 * becomes available and falls when the app pauses for an ad. The other is a flag that turns true
 * when the app resumes after an ad, at which point an ad impression is also reported to Analytics.
 * The flag stays true until a caller clears it through setResumedAfterAd.
 */
package com.syviza.teleport.ads;

import androidx.annotation.Nullable;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKitReward;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ad.VASTAdData;

import com.syviza.teleport.utils.Analytics;
import com.syviza.teleport.logging.LogUtils;

/**
 * Delegate for handling AdApptr SDK events.
 */
public final class AatkitDelegate implements AATKit.Delegate
{
    private boolean resumedAfterAd;
    /**
     * Has no lower bound, so more pause callbacks than available-ad callbacks leave it negative.
     */
    private int activeAdCount;

    public final boolean getResumedAfterAd() {
        return this.resumedAfterAd;
    }

    @Override
    public void aatkitHaveAd(int i)
    {
        LogUtils.logDebug(this, "aatkitHaveAd  " + i);

        activeAdCount += 1;
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int i, @Nullable BannerPlacementLayout bannerPlacementLayout)
    {
        LogUtils.logDebug(this, "aatkitHaveAdForPlacementWithBannerView  " + i);
    }

    @Override
    public void aatkitHaveVASTAd(int placementIndex, @Nullable VASTAdData data)
    {

    }

    @Override
    public void aatkitNoAd(int i)
    {
        LogUtils.logDebug(this, "aatkitNoAd " + i);
    }

    @Override
    public void aatkitObtainedAdRules(boolean b)
    {
        LogUtils.logDebug(this, "aatkitObtainedAdRules  " + b);
    }

    @Override
    public void aatkitPauseForAd(int i)
    {
        LogUtils.logDebug(this, "aatkitPauseForAd  " + i);

        activeAdCount -= 1;
    }

    @Override
    public void aatkitResumeAfterAd(int i)
    {
        LogUtils.logDebug(this, "aatkitResumeAfterAd  " + i);

        // No callback here resets the flag; only setResumedAfterAd can turn it false again.
        resumedAfterAd = true;
        Analytics.INSTANCE.logAdShown();
    }

    @Override
    public void aatkitShowingEmpty(int i)
    {
        LogUtils.logDebug(this, "aatkitShowingEmpty  " + i);
    }

    @Override
    public void aatkitUnknownBundleId()
    {
        LogUtils.logDebug(this, "aatkitUnknownBundleId");
    }

    @Override
    public void aatkitUserEarnedIncentive(int i, @Nullable AATKitReward aatKitReward) {
        LogUtils.logDebug(this, "aatkitUserEarnedIncentive  " + i);
    }

    public final void setResumedAfterAd(boolean resumedAfterAd) {
        this.resumedAfterAd = resumedAfterAd;
    }
}

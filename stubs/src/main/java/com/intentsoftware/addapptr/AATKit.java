// Stand-in for the AATKit ad SDK: no ads are ever available. Calls are recorded in static state
// that tests can read; reset() clears it.
package com.intentsoftware.addapptr;

import android.app.Activity;

import com.intentsoftware.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AATKit {

    /** Callbacks from the SDK to the app. */
    public interface Delegate {
        void aatkitHaveAd(int placementId);

        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);

        void aatkitHaveVASTAd(int placementId, VASTAdData data);

        void aatkitNoAd(int placementId);

        void aatkitObtainedAdRules(boolean fromTheServer);

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);

        void aatkitShowingEmpty(int placementId);

        void aatkitUnknownBundleId();

        void aatkitUserEarnedIncentive(int placementId, AATKitReward reward);
    }

    private static AATKitConfiguration configuration;
    private static final List<String> placementNames = new ArrayList<>();
    private static final Map<Integer, Integer> showTries = new HashMap<>();
    private static final Map<Integer, Integer> reloads = new HashMap<>();
    private static final Set<Integer> autoReloading = new HashSet<>();
    private static Activity lastPausedActivity;
    private static Activity lastResumedActivity;

    private AATKit() {
    }

    public static synchronized void init(AATKitConfiguration config) {
        configuration = config;
    }

    /** Returns the new placement's id; ids count up from 0. */
    public static synchronized int createPlacement(String name, PlacementSize size) {
        placementNames.add(name);
        return placementNames.size() - 1;
    }

    public static synchronized void startPlacementAutoReload(int placementId) {
        autoReloading.add(placementId);
    }

    public static synchronized void stopPlacementAutoReload(int placementId) {
        autoReloading.remove(placementId);
    }

    /** Counts the request, reports no ad to the delegate and returns false. */
    public static boolean reloadPlacement(int placementId) {
        return countAndReportNoAd(reloads, placementId);
    }

    /** Counts the try, reports no ad to the delegate and returns false. */
    public static boolean showPlacement(int placementId) {
        return countAndReportNoAd(showTries, placementId);
    }

    private static boolean countAndReportNoAd(Map<Integer, Integer> counts, int placementId) {
        Delegate delegate;
        synchronized (AATKit.class) {
            counts.merge(placementId, 1, Integer::sum);
            delegate = configuration == null ? null : configuration.getDelegate();
        }
        if (delegate != null) {
            delegate.aatkitNoAd(placementId);
        }
        return false;
    }

    public static synchronized void onActivityPause(Activity activity) {
        lastPausedActivity = activity;
    }

    public static synchronized void onActivityResume(Activity activity) {
        lastResumedActivity = activity;
    }

    // Readable state for tests.

    /** The configuration passed to the last init, or null. */
    public static synchronized AATKitConfiguration getConfiguration() {
        return configuration;
    }

    /** Names of the created placements; index = placement id. */
    public static synchronized List<String> getPlacementNames() {
        return Collections.unmodifiableList(new ArrayList<>(placementNames));
    }

    public static synchronized int getShowTryCount(int placementId) {
        return showTries.getOrDefault(placementId, 0);
    }

    public static synchronized int getReloadCount(int placementId) {
        return reloads.getOrDefault(placementId, 0);
    }

    public static synchronized boolean isAutoReloading(int placementId) {
        return autoReloading.contains(placementId);
    }

    public static synchronized Activity getLastPausedActivity() {
        return lastPausedActivity;
    }

    public static synchronized Activity getLastResumedActivity() {
        return lastResumedActivity;
    }

    /** Forgets the configuration, placements, counts and activities. */
    public static synchronized void reset() {
        configuration = null;
        placementNames.clear();
        showTries.clear();
        reloads.clear();
        autoReloading.clear();
        lastPausedActivity = null;
        lastResumedActivity = null;
    }
}

/*
 * Stores onboarding, dialog and rating flags plus share and processed counters in one private
 * SharedPreferences file. Every getter returns false or 0 when the key has never been written.
 * Each setter commits with apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.syviza.teleport.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    private final String prefsFileName = "com.syviza.prefs";
    private final String hashtagDialogKey = "hashtahdialog";
    private final String shareCountKey = "shareCount";
    private final String processedCountKey = "processedCount";
    private final String rateShownKey = "rateShown";
    private final String onboardingShownKey = "onboardingShown";

    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    public final boolean isHashtagDialogShown() {
        return prefs.getBoolean(hashtagDialogKey, false);
    }

    public final void setHashtagDialogShown(boolean newValue) {
        // apply() does not report failure. A later read in this process already returns the new
        // value, even before it reaches disk.
        prefs.edit().putBoolean(hashtagDialogKey, newValue).apply();
    }

    public final int getShareCount() {
        return prefs.getInt(shareCountKey, 0);
    }

    public final int getProcessedCount() {
        return prefs.getInt(processedCountKey, 0);
    }

    public final boolean isRateShown() {
        return prefs.getBoolean(rateShownKey, false);
    }

    /**
     * The value is stored as given, so a read, increment and write done by a caller is not atomic.
     */
    public final void setShareCount(int newValue) {
        prefs.edit().putInt(shareCountKey, newValue).apply();
    }

    public final void setProcessedCount(int newValue) {
        prefs.edit().putInt(processedCountKey, newValue).apply();
    }

    public final void setRateShown(boolean newValue) {
        prefs.edit().putBoolean(rateShownKey, newValue).apply();
    }
}

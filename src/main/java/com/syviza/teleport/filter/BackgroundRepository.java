/*
 * Loads background filter lists from JSON asset files and keeps each parsed list in memory, keyed
 * by file name, so a file is parsed once and then reused. Each getter checks the cache and
 * otherwise calls loadCategory. loadCategory reads the whole asset as UTF-8, parses it as a JSON
 * array and turns every object into a Filter with FilterJsonParser. getCollageFilters picks fixed
 * positions from the hair list and returns them through ListShuffler.
 */
package com.syviza.teleport.filter;

import android.content.res.Resources;

import com.syviza.teleport.filter2.Filter;
import com.syviza.teleport.filter2.FilterJsonParser;
import com.syviza.teleport.logging.ListShuffler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundRepository {
    public static final Companion Companion = new Companion(null);

    private static final String backgroundFile = "bg.json";
    private static final String hairBackgroundFile = "haircolor_bg.json";
    private static final String skinBackgroundFile = "skincolor_bg.json";

    /**
     * Maps each asset file name to its parsed list; an entry is added only after a full successful
     * parse, so a failed load is retried on the next call.
     */
    private final HashMap<String, List<Filter>> categoryCache;
    private final Resources resources;
    private final String packageName;

    private List<Filter> loadCategory(String fileName) {
        try {
            List<Filter> res = new ArrayList<>();
            InputStream inputStream = resources.getAssets().open(fileName);
            String jsonString = TextStreamsKt.readText(
                    new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192));
            inputStream.close();
            JSONArray jsonArray = new JSONArray(jsonString);
            List<JSONObject> jsonObjectList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObjectList.add(jsonArray.getJSONObject(i));
            }
            for (JSONObject json : jsonObjectList) {
                // Array order is kept, so list positions match the order of objects in the file,
                // and getCollageFilters relies on those positions.
                res.add(FilterJsonParser.fromJson(json, getResources()));
            }
            categoryCache.put(fileName, res);
            return res;
        } catch (Throwable throwable) {
            // Any failure, including checked IO and JSON exceptions, propagates unchanged to the
            // caller, and nothing is cached.
            throw sneakyThrow(throwable);
        }
    }

    public BackgroundRepository(Resources resources, String packageName) {
        super();
        this.resources = resources;
        this.packageName = packageName;
        categoryCache = new HashMap<>();
    }

    public final List<Filter> getBackgroundFilters() {

        if (categoryCache.containsKey(backgroundFile)) {
            List<Filter> cached = categoryCache.get(backgroundFile);
            // The stored list is never null, since loadCategory only stores the list it built.
            Intrinsics.checkNotNull(cached);
            return cached;
        } else {
            return loadCategory(backgroundFile);
        }
    }

    public final List<Filter> getHairBackgrounds() {
        if (categoryCache.containsKey(hairBackgroundFile)) {
            List<Filter> cached = categoryCache.get(hairBackgroundFile);
            Intrinsics.checkNotNull(cached);
            return cached;
        } else {
            return loadCategory(hairBackgroundFile);
        }
    }

    /**
     * Reads the same file and cache entry as getBackgroundFilters, so both methods return the same
     * list instance.
     */
    public final List<Filter> getDefaultBackgrounds() {
        if (categoryCache.containsKey(backgroundFile)) {
            List<Filter> cached = categoryCache.get(backgroundFile);
            Intrinsics.checkNotNull(cached);
            return cached;
        } else {
            return loadCategory(backgroundFile);
        }
    }

    public final List<Filter> getSkinBackgrounds() {
        if (categoryCache.containsKey(skinBackgroundFile)) {
            List<Filter> cached = categoryCache.get(skinBackgroundFile);
            Intrinsics.checkNotNull(cached);
            return cached;
        } else {
            return loadCategory(skinBackgroundFile);
        }

    }

    public final Resources getResources() {
        return resources;
    }

    public final List<Filter> getCollageFilters(int collageType) {
        List<Filter> src = getHairBackgrounds();
        List<Filter> dst = new ArrayList<>();
        // Type 2 takes 4 hair backgrounds, at positions 1, 12, 19 and 13; any other type takes 9.
        // The hair list must hold at least 22 entries (highest index 21), or get throws
        // IndexOutOfBoundsException.
        if (collageType == 2) {
            for (int i : kotlin.collections.CollectionsKt.listOf(new Integer[]{1, 12, 19, 13})) {
                dst.add(src.get(i));
            }
        } else {
            for (int i : kotlin.collections.CollectionsKt.listOf(new Integer[]{2, 17, 19, 13, 21, 6, 20, 11, 12})) {
                dst.add(src.get(i));
            }
        }
        // The picked filters are copied into a mutable list before ListShuffler.shuffle, and its
        // result is returned.
        return ListShuffler.shuffle(kotlin.collections.CollectionsKt.toMutableList(dst));
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // method never returns; its RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

/*
 * A process-wide set of activities that can all be finished at once. The set is backed by a
 * WeakHashMap, so registering an activity never keeps it alive.
 */
package com.raldator.sdk.app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The SDK's open activities, so they can be closed together.
 */
public class ActivityTaskManager {
    private static final ActivityTaskManager sInstance = new ActivityTaskManager();

    /** Weakly held, so an activity that is gone is dropped by itself. */
    private final Set<Activity> mActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static ActivityTaskManager getInstance() {
        return sInstance;
    }

    public void put(Activity activity) {
        mActivities.add(activity);
    }

    public void closeAllActivity() {
        // The loop runs over a copy, so the set can change while activities finish without
        // disturbing the iteration.
        for (Activity activity : new ArrayList<>(mActivities)) {
            // Activities that are already closing are skipped.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared after finishing, so later calls to put start a fresh set.
        mActivities.clear();
    }
}

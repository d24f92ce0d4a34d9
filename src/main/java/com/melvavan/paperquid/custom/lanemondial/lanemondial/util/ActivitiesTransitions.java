package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An Android utility class to simplify the creation of different activities transitions.
 */
public class ActivitiesTransitions {
    /**
     * General tag to identify the class logs.
     */
    private static final String TAG = "melvavan-" + ActivitiesTransitions.class.getSimpleName();

    /**
     * The current sdk running version.
     */
    private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Override the activities transitions with specific transition animation resource.
     * 
     * @param activity
     *            The activity to set transition.
     * @param enterAnim
     *            Animation when this will be added over the previous activity.
     * @param exitAnim
     *            Animation when this currently activity will be removed.
     */
    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        try {
            if (SDK_VERSION > Build.VERSION_CODES.DONUT) {
                Method overridePendingTransition =
                        Activity.class.getMethod("overridePendingTransition", int.class, int.class);

                overridePendingTransition.invoke(activity, enterAnim, exitAnim);
            }
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException received while overridePendingTransitionFade()", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException received while overridePendingTransitionFade()", e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.w(TAG, "IllegalAccessException received while overridePendingTransitionFade()", e);
        }
    }

    /**
     * Override the activities transitions with a fade slow animations.
     * 
     * @param activity
     *            The activity to set transition.
     */
    public static void overridePendingTransitionFade(Activity activity) {
        overridePendingTransition(activity, android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

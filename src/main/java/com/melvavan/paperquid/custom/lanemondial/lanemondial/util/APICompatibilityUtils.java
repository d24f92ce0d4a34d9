/*
 * Bridges a list API that differs across Android versions. getCheckedItemsIds picks a call path
 * from the platform level, which is read once into SDK_VERSION when the class loads. Every
 * reflection failure is turned into one UnsupportedOperationException, so callers handle a single
 * exception type.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import android.os.Build;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class APICompatibilityUtils {
    /**
     * Build.VERSION.SDK holds the API level as a string, so it is parsed once here and compared
     * below against Build.VERSION_CODES integers.
     */
    private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    private static final String TAG = "melvavan-" + APICompatibilityUtils.class.getSimpleName();

    /**
     * Get the IDs of the checked items of a list, via reflection on newer Android versions.
     * 
     * @param listView
     *            The list to read the checked items from.
     * @return The checked items IDs.
     */
    public static long[] getCheckedItemsIds(AbsListView listView) {
        long[] checkedItemsIds = null;

        try {
            // From API level 8 the method is resolved by name at run time, so a missing method
            // shows up as NoSuchMethodException in the handler below.
            if (SDK_VERSION >= Build.VERSION_CODES.FROYO) {
                Method getCheckedItemIds = null;

                // The lookup uses ListView.class for ListView instances and AbsListView.class for
                // any other subclass, and invoke always receives the same listView.
                if (listView instanceof ListView) {
                    getCheckedItemIds = ListView.class.getMethod("getCheckedItemIds");
                } else {
                    getCheckedItemIds = AbsListView.class.getMethod("getCheckedItemIds");
                }

                // invoke returns Object, so the result is cast, and a return value of another type
                // ends in the ClassCastException handler.
                checkedItemsIds = (long[]) getCheckedItemIds.invoke(listView);
            } else {
                if (listView instanceof ListView) {
                    checkedItemsIds = ((ListView) listView).getCheckItemIds();
                } else {
                    // Below API level 8 only ListView is accepted, so other AbsListView subclasses
                    // are rejected. This exception is not among the caught types and propagates
                    // unchanged.
                    throw new UnsupportedOperationException(
                        "Before Android version 8 this method is only support for the ListView."
                    );
                }
            }
        } catch (NoSuchMethodException e) {
            // Each handler logs a warning, then rethrows with the original exception as the cause.
            Log.w(TAG, "NoSuchMethodException while loading ListView.getCheckedItemIds() via reflection.", e);
            throw new UnsupportedOperationException(
                "NoSuchMethodException while loading ListView.getCheckedItemIds() via reflection.", e
            );
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException while loading ListView.getCheckedItemIds() via reflection.", e);
            throw new UnsupportedOperationException(
                "IllegalArgumentException while loading ListView.getCheckedItemIds() via reflection.", e
            );
        } catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException while loading ListView.getCheckedItemIds() via reflection.", e);
            throw new UnsupportedOperationException(
                "IllegalAccessException while loading ListView.getCheckedItemIds() via reflection.", e
            );
        } catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException while loading ListView.getCheckedItemIds() via reflection.", e);
            throw new UnsupportedOperationException(
                "InvocationTargetException while loading ListView.getCheckedItemIds() via reflection.", e
            );
        } catch (ClassCastException e) {
            Log.w(TAG, "ClassCastException while loading ListView.getCheckedItemIds() via reflection.", e);
            throw new UnsupportedOperationException(
                "ClassCastException while loading ListView.getCheckedItemIds() via reflection.", e
            );
        }

        return checkedItemsIds;
    }
}

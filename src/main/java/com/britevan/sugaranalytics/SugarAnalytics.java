/*
 * Exposes Firebase Analytics to Godot script calls through one lazily created FirebaseAnalytics
 * instance that every method shares; while no activity or instance exists, calls do nothing or
 * return "not ready". Event params are converted from a Godot Dictionary into a Bundle by value
 * type. Consent is derived from the IABTCF_ values in the "<package>_preferences" file and pushed
 * as four Firebase consent signals, and a diagnostic string is returned. Activity teardown is
 * hooked so that the whole process is killed, except during configuration changes.
 */
package com.britevan.sugaranalytics;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Firebase Analytics bridge for the Godot Android export.
 */
public class SugarAnalytics extends GodotPlugin {
    private static final String TAG = "SugarAnalytics";

    /**
     * Stays null until getAnalytics succeeds with a live activity, so any call made before then
     * has no effect.
     */
    private FirebaseAnalytics analytics;

    public SugarAnalytics(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "SugarAnalytics";
    }

    /**
     * If there is no activity yet or getInstance throws, this returns null and leaves the field
     * null, so the next call tries again.
     */
    private FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            Activity activity = getActivity();
            if (activity == null) return null;
            try {
                analytics = FirebaseAnalytics.getInstance(activity);
            } catch (Exception e) {
                Log.w(TAG, "init failed", e);
            }
        }
        return analytics;
    }

    @UsedByGodot
    public boolean isReady() {
        // Starts the lazy init as a side effect, so true means later calls will reach Firebase.
        return getAnalytics() != null;
    }

    /** Master collection switch. */
    @UsedByGodot
    public void setEnabled(boolean enabled) {
        FirebaseAnalytics fa = getAnalytics();
        if (fa != null) fa.setAnalyticsCollectionEnabled(enabled);
    }

    /** Log an event with optional params (other values are sent as strings of at most 100 chars). */
    @UsedByGodot
    public void logEvent(String name, Dictionary params) {
        FirebaseAnalytics fa = getAnalytics();
        if (fa == null) return;
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                String key = e.getKey();
                // Integers and longs become long params, and booleans are also stored as long,
                // e.g. true gives 1L. Floats widen to double. Null values are dropped, so their
                // key is absent. Any other value, such as a nested dictionary, is stringified and
                // cut to its first 100 chars.
                if (v instanceof Integer || v instanceof Long) {
                    bundle.putLong(key, ((Number) v).longValue());
                } else if (v instanceof Float || v instanceof Double) {
                    bundle.putDouble(key, ((Number) v).doubleValue());
                } else if (v instanceof Boolean) {
                    bundle.putLong(key, ((Boolean) v) ? 1L : 0L);
                } else if (v != null) {
                    String s = String.valueOf(v);
                    if (s.length() > 100) s = s.substring(0, 100);
                    bundle.putString(key, s);
                }
            }
        }
        // When params is null or empty, the event is still logged with an empty Bundle.
        fa.logEvent(name, bundle);
    }

    @UsedByGodot
    public void setUserProperty(String name, String value) {
        FirebaseAnalytics fa = getAnalytics();
        if (fa != null) fa.setUserProperty(name, value);
    }

    /**
     * Reads the IAB TCF v2 consent strings stored in SharedPreferences and maps
     * purposes 1, 3, 4 and 7 to the Firebase consent signals, gated by the
     * Google vendor consent (bit 754 of the vendor string).
     *
     * A consentFlags value of 1 counts as "not required" (all granted).
     * Returns a diagnostic string.
     */
    @UsedByGodot
    public String applyUmpConsent(int consentFlags) {
        FirebaseAnalytics fa = getAnalytics();
        Activity activity = getActivity();
        if (fa == null || activity == null) {
            return "not ready";
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                activity.getPackageName() + "_preferences", Activity.MODE_PRIVATE);

        int gdprApplies;
        try {
            // A value of -1 means absent. Any value other than 0 or 1, including one that fails to
            // parse as a string, falls through to the consentFlags check below.
            gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);
        } catch (ClassCastException e) {
            // gdprApplies may be stored as a string instead of an int.
            try {
                gdprApplies = Integer.parseInt(
                        prefs.getString("IABTCF_gdprApplies", "-1"));
            } catch (Exception e2) {
                gdprApplies = -1;
            }
        }
        boolean adStorage, analyticsStorage, adUserData, adPersonalization;
        String mode;

        if (gdprApplies == 1) {
            // TCF purposes: 1 = storage, 3 = personalized ads profiles,
            // 4 = personalized ads, 7 = measure ad performance.
            String purposes = prefs.getString("IABTCF_PurposeConsents", "");
            String vendors = prefs.getString("IABTCF_VendorConsents", "");
            // Index 754 is the 755th character. A vendor string shorter than 755 counts as no
            // Google consent.
            boolean google = vendors.length() >= 755 && vendors.charAt(754) == '1';
            // purpose(n) reads index n-1, so a purposes string of "1011" grants 1, 3 and 4 but not
            // 2, and any purpose past the string's end is denied.
            boolean purpose1 = purpose(purposes, 1);
            boolean purpose3 = purpose(purposes, 3);
            boolean purpose4 = purpose(purposes, 4);
            boolean purpose7 = purpose(purposes, 7);
            // With purposes "1111111" and google true, all four signals are granted. With google
            // false, only analyticsStorage is granted.
            adStorage = purpose1 && google;
            adUserData = purpose1 && purpose7 && google;
            // Depends only on purpose 1. It is not gated by the Google vendor check.
            analyticsStorage = purpose1;
            adPersonalization = purpose3 && purpose4 && google;
            // The diagnostic shows at most the first 11 purpose characters.
            mode = "tcf p=" + purposes.substring(0, Math.min(11, purposes.length()))
                    + " google=" + google;
        } else if (gdprApplies == 0 || consentFlags == 1) {
            adStorage = analyticsStorage = adUserData = adPersonalization = true;
            mode = "not required";
        } else {
            // No known GDPR status: deny every signal.
            adStorage = analyticsStorage = adUserData = adPersonalization = false;
            mode = "unknown";
        }

        // All four consent types are set on every call, whichever branch was taken.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> signals =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        signals.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status(adStorage));
        signals.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status(analyticsStorage));
        signals.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status(adUserData));
        signals.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status(adPersonalization));
        fa.setConsent(signals);

        String result = mode + " -> ad_storage=" + adStorage
                + " analytics_storage=" + analyticsStorage
                + " ad_user_data=" + adUserData
                + " ad_personalization=" + adPersonalization;
        Log.i(TAG, "consent " + result);
        return result;
    }

    /**
     * Precondition: number is at least 1, since number 0 would read index -1.
     */
    private static boolean purpose(String purposes, int number) {
        return purposes.length() >= number && purposes.charAt(number - 1) == '1';
    }

    private static FirebaseAnalytics.ConsentStatus status(boolean granted) {
        return granted ? FirebaseAnalytics.ConsentStatus.GRANTED
                       : FirebaseAnalytics.ConsentStatus.DENIED;
    }

    /**
     * On API 29+, kills the process at pre-destroy, before onDestroy runs.
     */
    @Override
    public View onMainCreate(Activity activity) {
        // onActivityPreDestroyed exists only from API 29, so on older devices only the
        // onMainDestroy path kills the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Registered on this activity, so these callbacks fire only for it. Only pre-destroy
            // does any work.
            activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityPreDestroyed(Activity a) { quitNow(a, "pre destroy"); }
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {}
            });
        }
        // Returning null adds no view of the plugin's own.
        return null;
    }

    /**
     * Kills the process when the main activity is destroyed; skipped on
     * configuration changes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onMainDestroy() {
        // getActivity may return null here. In that case quitNow skips the configuration-change
        // check and kills the process anyway.
        quitNow(getActivity(), "main destroy");
    }

    private static void quitNow(Activity activity, String where) {
        // During a configuration change such as rotation, the activity is recreated, and the
        // process has to survive it.
        if (activity != null && activity.isChangingConfigurations()) return;
        Log.i(TAG, where + ": kill process (skip engine cleanup)");
        // The process ends here, so nothing that would follow in the destroy sequence runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

package com.britevan.sugaranalytics

import android.app.Activity
import android.os.Process
import com.syvora.game.GodotHarness
import org.godotengine.godot.Dictionary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class SugarAnalyticsTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var analytics: SugarAnalytics

    @Before
    fun start() {
        controller = GodotHarness.start()
        analytics = GodotHarness.plugin("SugarAnalytics")
    }

    private fun sent() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /** Stores the consent strings as the consent SDK does, then applies them. */
    private fun consent(flags: Int, gdprApplies: Any?, purposes: String = "", vendors: String = ""): String {
        val activity = controller.get()
        // Clearing first keeps keys of an earlier call in the same test out of this one;
        // packageName plus _preferences is the name of Android's default shared preferences.
        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Activity.MODE_PRIVATE).edit().clear()
        // A null or any other type stores no gdprApplies key.
        when (gdprApplies) {
            is Int -> prefs.putInt("IABTCF_gdprApplies", gdprApplies)
            is String -> prefs.putString("IABTCF_gdprApplies", gdprApplies)
        }
        // commit writes at once, so the strings are in place when applyUmpConsent runs.
        prefs.putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors).commit()
        return analytics.applyUmpConsent(flags)
    }

    @Test
    fun isReadyOnceAnActivityIs() {
        assertTrue(analytics.isReady())
    }

    @Test
    fun theCallsReachAnalytics() {
        analytics.setEnabled(false)
        analytics.setUserProperty("tier", "gold")
        analytics.logEvent("start", null)
        assertEquals(listOf("setAnalyticsCollectionEnabled false", "setUserProperty tier=gold", "logEvent start {}"), sent())
    }

    @Test
    fun logEventConvertsEachValue() {
        val params = Dictionary().apply {
            put("i", 3); put("l", 4L); put("f", 1.5f); put("d", 2.25)
            put("yes", true); put("no", false); put("s", "x".repeat(150)); put("none", null)
        }
        analytics.logEvent("level_up", params)
        assertEquals(
            "logEvent level_up {d=2.25:Double, f=1.5:Double, i=3:Long, l=4:Long, no=0:Long, s=${"x".repeat(100)}:String, yes=1:Long}",
            sent().single(),
        )
    }

    @Test
    fun consentUnderGdprFollowsThePurposesAndTheGoogleVendor() {
        // Vendor string whose only 1 is its 755th character, reported as google=true; all zeros,
        // or a lone 1, give google=false.
        val google = "0".repeat(754) + "1"
        assertEquals(
            "tcf p=11111111111 google=true -> ad_storage=true analytics_storage=true ad_user_data=true ad_personalization=true",
            consent(0, 1, "111111111111", google),
        )
        assertEquals(
            "setConsent {AD_STORAGE=GRANTED, ANALYTICS_STORAGE=GRANTED, AD_USER_DATA=GRANTED, AD_PERSONALIZATION=GRANTED}",
            sent().last(),
        )
        assertEquals(
            "tcf p=1111111 google=false -> ad_storage=false analytics_storage=true ad_user_data=false ad_personalization=false",
            consent(0, 1, "1111111", "0".repeat(755)),
        )
        assertEquals(
            "tcf p=1011 google=false -> ad_storage=false analytics_storage=true ad_user_data=false ad_personalization=false",
            consent(0, 1, "1011", "1"),
        )
        // gdprApplies stored as the string "1" counts as the int 1 does.
        assertEquals(
            "tcf p=1011 google=true -> ad_storage=true analytics_storage=true ad_user_data=false ad_personalization=true",
            consent(0, "1", "1011", google),
        )
    }

    @Test
    fun consentWithoutGdprDependsOnTheStatusAndTheFlags() {
        val granted = "ad_storage=true analytics_storage=true ad_user_data=true ad_personalization=true"
        val denied = "ad_storage=false analytics_storage=false ad_user_data=false ad_personalization=false"
        // With gdprApplies 0 or "0" the purposes don't matter and all four are granted; no key or
        // "yes" gives unknown and all denied, unless flags is 1.
        assertEquals("not required -> $granted", consent(0, 0, "0000"))
        assertEquals("not required -> $granted", consent(0, "0"))
        assertEquals("unknown -> $denied", consent(0, null))
        assertEquals("unknown -> $denied", consent(0, "yes"))
        assertEquals("not required -> $granted", consent(1, null))
    }

    @Test
    fun theProcessEndsWithTheActivityButNotOnAConfigurationChange() {
        analytics.onMainDestroy()
        // onMainDestroy kills the process; the recreate of a configuration change does not, and
        // once the plug-in has the new activity, destroying that activity does.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        ShadowProcess.clearKilledProcesses()
        controller.recreate()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        analytics.onMainCreate(controller.get())
        controller.destroy()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}

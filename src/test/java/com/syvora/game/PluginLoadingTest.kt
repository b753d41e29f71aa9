/*
 * Starts Godot's own plug-in registry through GodotHarness and checks that each of the three names
 * the app manifest registers resolves to an instance of its plug-in class.
 */
package com.syvora.game

import com.britevan.sugaranalytics.SugarAnalytics
import com.britevan.sugarreview.SugarReview
import dev.hyo.godotiap.GodotIap
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginLoadingTest {
    @Test
    fun godotsRegistryBuildsEachPluginThatTheManifestNames() {
        GodotHarness.start()
        assertTrue(GodotHarness.plugin<GodotPlugin>("SugarAnalytics") is SugarAnalytics)
        assertTrue(GodotHarness.plugin<GodotPlugin>("SugarReview") is SugarReview)
        assertTrue(GodotHarness.plugin<GodotPlugin>("GodotIap") is GodotIap)
    }
}

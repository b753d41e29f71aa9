/*
 * Checks that asking the SugarReview plug-in for a review logs a review request and then a launch
 * on the harness's activity.
 */
package com.britevan.sugarreview

import com.syvora.game.GodotHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SugarReviewTest {
    @Test
    fun requestReviewLaunchesTheFlowThatTheRequestGave() {
        GodotHarness.start()
        GodotHarness.plugin<SugarReview>("SugarReview").requestReview()
        assertEquals(
            listOf("requestReviewFlow", "launchReviewFlow showed the review flow for com.syvora.game/android.app.Activity"),
            ShadowLog.getLogsForTag("ReviewManager").map { it.msg },
        )
    }
}

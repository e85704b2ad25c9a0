/*
 * Checks that each Analytics call reaches FirebaseAnalytics, as recorded by
 * ShadowFirebaseAnalytics, with the expected names and parameters in call order. logged() turns
 * each Bundle into a map with sorted keys, so the comparison does not depend on the order inside
 * the bundle.
 */
package com.syviza.teleport.utils

import com.syviza.teleport.filter2.Background
import com.syviza.teleport.filter2.Filter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @After
    fun tearDown() {
        ShadowFirebaseAnalytics.events.clear()
        stopKoin()
    }

    private fun logged() = ShadowFirebaseAnalytics.events.map { (name, params) ->
        name to params.keySet().sorted().associateWith { params.get(it) }
    }

    @Test
    fun eventsReachFirebaseWithTheirParameters() {
        // Events left over from earlier work are dropped first.
        ShadowFirebaseAnalytics.events.clear()
        val filter = Filter("bg_2", 0, 0)
        Analytics.logRateClick("like")
        // true is logged as type selfie.
        Analytics.logCameraPhoto(true)
        Analytics.logPermission("denied")
        Analytics.logExecTime(1234L)
        Analytics.logBackgroundShare(Background(filter), "save")
        // A null background still logs gallery_share, with type haircolor.
        Analytics.logBackgroundShare(null, "save")
        // Two filters give gallery_share_hair2 with filter_0 and filter_1, and the second argument
        // becomes the type.
        Analytics.logHairShare(arrayListOf(filter, Filter("Auburn", 0, 0)), "save")
        assertEquals(listOf(
            "rate_click" to mapOf("type" to "like"),
            "camera_photo" to mapOf("type" to "selfie"),
            "permission" to mapOf("type" to "denied"),
            "exec_time" to mapOf("time" to 1234L),
            "gallery_share" to mapOf("background" to "save", "number" to "bg_2", "type" to "background"),
            "gallery_share" to mapOf("background" to "save", "type" to "haircolor"),
            "gallery_share_hair2" to mapOf("filter_0" to "bg_2", "filter_1" to "Auburn", "type" to "save")
        ), logged())
    }
}

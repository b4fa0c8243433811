/*
 * Checks when launches lead to a request to Play for an in-app review. The launch count, the first
 * launch time and the requested version stored in the review_prompt preferences decide it. store
 * seeds those three values, and reviewRequested runs queued main-looper work and then looks for
 * the logged request. The fifth launch at eight days asks for a review. The fourth launch at
 * thirty days, the twenty-first at six days, and a launch with a version already recorded all stay
 * quiet.
 */
package com.qualetix.totp

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Play is the host: without a Play Store under Robolectric, a request shows as the Play review
 * library's own "requestInAppReview" log line, after which its task fails.
 */
@RunWith(AndroidJUnit4::class)
class ReviewPromptTest : AppTest() {
    /**
     * This is the number of milliseconds in one day.
     */
    private val day = 24 * 60 * 60 * 1_000L
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("review_prompt", 0)

    private fun store(count: Int, firstLaunchAt: Long, requestedVersion: String? = null) {
        // Clearing first keeps values from the previous case out. A null requestedVersion removes
        // that key, and commit writes at once, before the next launch reads.
        prefs.edit().clear().putInt("launch_count", count).putLong("first_launch_at", firstLaunchAt)
            .putString("requested_version", requestedVersion).commit()
    }

    private fun reviewRequested(): Boolean {
        // Three seconds of looper time lets the review request task reach its log line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The logs are cleared after reading, so each check sees only its own request.
        return ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg }.also { ShadowLog.clear() }
    }

    @Test
    fun freshLaunchPastBothThresholdsAsksPlayForAReview() {
        store(4, System.currentTimeMillis() - 8 * day)
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(reviewRequested())
            // The launch count went from 4 to 5.
            assertEquals(5, prefs.getInt("launch_count", 0))
        }
    }

    @Test
    fun launchesAreCountedAndNoReviewIsAskedBeforeBothThresholdsOrTwiceForAVersion() {
        // registerLaunch only needs an Activity, so a plain one is used. MainActivity would
        // register a launch of its own.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val start = System.currentTimeMillis()
        prefs.edit().clear().commit()
        ReviewPromptManager.registerLaunch(activity)
        assertEquals(1, prefs.getInt("launch_count", 0))
        // The first launch records the current time.
        assertTrue(prefs.getLong("first_launch_at", 0) >= start)
        assertFalse(reviewRequested())

        store(3, start - 30 * day) // fourth launch, a month in
        ReviewPromptManager.registerLaunch(activity)
        // An existing first launch time is kept, not reset.
        assertEquals(start - 30 * day, prefs.getLong("first_launch_at", 0))
        assertFalse(reviewRequested())

        store(20, start - 6 * day) // many launches, under a week
        ReviewPromptManager.registerLaunch(activity)
        assertFalse(reviewRequested())

        // Both thresholds are passed, but a requested version is already stored, so no second
        // request follows.
        store(20, start - 30 * day, requestedVersion = "1.0")
        ReviewPromptManager.registerLaunch(activity)
        assertFalse(reviewRequested())
    }
}

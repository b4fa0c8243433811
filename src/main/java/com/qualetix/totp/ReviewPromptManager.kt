/*
 * Counts app launches and records when the app was first launched, both in private shared
 * preferences. Once both thresholds are met, it asks Play In-App Review for a review flow after a
 * short delay. Each app version name is asked for at most once, because the version is saved after
 * the launch flow completes.
 */
package com.qualetix.totp

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.google.android.play.core.review.ReviewManagerFactory

object ReviewPromptManager {

    private const val PreferencesName = "review_prompt"
    private const val FirstLaunchAtKey = "first_launch_at"
    private const val LaunchCountKey = "launch_count"
    private const val RequestedVersionKey = "requested_version"
    private const val MinimumLaunchCount = 5
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week.
     */
    private const val MinimumUsageMillis = 7L * 24 * 60 * 60 * 1_000
    private const val PresentationDelayMillis = 2_000L

    fun registerLaunch(activity: Activity) {
        val preferences = activity.getSharedPreferences(PreferencesName, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing or non-positive stored value means this is the first recorded launch, so the
        // current time becomes the start.
        val firstLaunchAt = preferences.getLong(FirstLaunchAtKey, 0L).takeIf { it > 0L } ?: now
        // The count includes the current launch, so the fifth call is the first that meets
        // MinimumLaunchCount.
        val launchCount = preferences.getInt(LaunchCountKey, 0) + 1
        val appVersion = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()

        preferences.edit()
            .putLong(FirstLaunchAtKey, firstLaunchAt)
            .putInt(LaunchCountKey, launchCount)
            .apply()

        // Both thresholds must pass. For example, a fifth launch six days after the first one
        // still returns here.
        if (launchCount < MinimumLaunchCount || now - firstLaunchAt < MinimumUsageMillis) return
        if (preferences.getString(RequestedVersionKey, null) == appVersion) return

        // The delay of 2,000 ms runs on the main looper, so the review flow starts on the main
        // thread even when this method is called from another thread.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // The activity may have finished during the delay, and the review API needs a live
                // activity.
                if (activity.isFinishing || activity.isDestroyed) return@postDelayed

                val manager = ReviewManagerFactory.create(activity)
                manager.requestReviewFlow().addOnCompleteListener { requestTask ->
                    if (!requestTask.isSuccessful || activity.isFinishing || activity.isDestroyed) return@addOnCompleteListener

                    manager.launchReviewFlow(activity, requestTask.result).addOnCompleteListener {
                        // Remember this version so the review is not requested again for it.
                        preferences.edit().putString(RequestedVersionKey, appVersion).apply()
                    }
                }
            },
            PresentationDelayMillis
        )
    }
}

/*
 * Runs vault sync in the background through WorkManager, at most every 15 minutes and only while a
 * network is connected. doWork reaches the repository through the TotpApplication instance and
 * calls syncIfAuthenticated, reporting success even when no session exists and asking for a retry
 * on any thrown error. enqueue registers the work under one unique name with the UPDATE policy, so
 * repeated calls keep a single periodic job.
 */
package com.qualetix.totp.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.qualetix.totp.TotpApplication
import java.util.concurrent.TimeUnit

class VaultSyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        val app = applicationContext as TotpApplication
        return runCatching {
            app.vaultSyncRepository.syncIfAuthenticated()
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() }
        )
    }

    companion object {
        private const val WORK_NAME = "vault-periodic-sync"

        fun enqueue(context: Context) {
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequestBuilder<VaultSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}

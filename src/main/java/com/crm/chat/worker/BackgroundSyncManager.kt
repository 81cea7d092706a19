package com.crm.chat.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * This class handles scheduling of background data sync work
 * to fetch new messages even when the app is closed
 */
object BackgroundSyncManager {
    /**
     * The same name is used to enqueue, cancel and query, so only one sync chain exists at a time.
     */
    private const val SYNC_WORK_NAME = "background_sync_work"
    
    /**
     * Schedule background sync work that runs every 10 minutes when device is on network
     */
    fun scheduleBackgroundSync(context: Context) {
        // Each call cancels the chain before re-enqueueing it, so the next run is rescheduled from
        // now.
        val workManager = WorkManager.getInstance(context)
        
        // Cancel any existing background sync work
        workManager.cancelUniqueWork(SYNC_WORK_NAME)
        
        // Create constraints - need network connection for API calls
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        // Create periodic work request for background sync
        val syncWorkRequest = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(
            10, TimeUnit.MINUTES, // Repeat interval - 10 minutes
            5, TimeUnit.MINUTES   // Flex interval - 5 minutes
        )
            .setConstraints(constraints)
            .build()
        
        // Enqueue the work with unique name
        workManager.enqueueUniquePeriodicWork(
            SYNC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE, // Update existing work with same name
            syncWorkRequest
        )
    }
    
    /**
     * Cancel background sync work
     */
    fun cancelBackgroundSync(context: Context) {
        // Cancelling a name that has no work enqueued is a no-op.
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(SYNC_WORK_NAME)
    }
    
    /**
     * Check if background sync is currently scheduled
     */
    fun isBackgroundSyncScheduled(context: Context): Boolean {
        val workManager = WorkManager.getInstance(context)
        // get() blocks until WorkManager answers, so this should not be called on the main thread.
        val workInfos = workManager.getWorkInfosForUniqueWork(SYNC_WORK_NAME).get()
        // SUCCEEDED and FAILED states do not count; BLOCKED and CANCELLED do not either.
        return workInfos.any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
    }
}

package com.crm.chat

import android.app.Application
import androidx.work.Configuration

/**
 * Starts WorkManager on first use (BackgroundSyncManager). The build merges no library manifests,
 * so work-runtime's own start-up provider never reaches the app's manifest.
 */
class ChatApp : Application(), Configuration.Provider {
    /**
     * Default settings; WorkManager asks this provider for them the first time getInstance runs.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

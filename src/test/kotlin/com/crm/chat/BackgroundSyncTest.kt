package com.crm.chat

import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.crm.chat.worker.BackgroundSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest : AppTest() {

    /** Runs the worker once through WorkManager and returns how it ended. */
    private fun runSync(): WorkInfo {
        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>().build()
        val work = WorkManager.getInstance(context)
        work.enqueue(request)
        var info: WorkInfo? = null
        waitUntil(20_000) {
            info = work.getWorkInfoById(request.id).get()
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        return info!!
    }

    @Test
    fun syncCachesAvatarsAndMovesTheNewMessageMarkers() {
        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(1005L, prefs.getLong("last_notified_message_501", 0))
        assertEquals(1006L, prefs.getLong("last_notified_message_502", 0))
        val avatar = File(context.cacheDir, "user_avatars/avatar_12033924.png")
        assertTrue(File("stubs/data/photo.png").readBytes().contentEquals(avatar.readBytes()))
        // The new messages are told of: how many, and the newest one
        assertEquals(Triple(4, "Иван Петров", "Посмотри, пожалуйста, отчёт"), notification())

        callAs("anna@crm.test", "anna123", "POST", "/api/chat/chats/502/messages", """{"text":"Моё"}""")
        callAs("ivan@crm.test", "ivan123", "POST", "/api/chat/chats/501/messages", """{"text":"Новое"}""")
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(stub.messagesOf(501).last()["id"].asLong, prefs.getLong("last_notified_message_501", 0))
        assertEquals(1006L, prefs.getLong("last_notified_message_502", 0))
        assertEquals(Triple(1, "Иван Петров", "Новое"), notification())
    }

    private fun notification(): Triple<Int, String?, String> {
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return Triple(posted.number, posted.extras.getString("android.title"), posted.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun syncWithoutCredentialsSucceedsAtOnceAndWithServerDownRetries() {
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertEquals(0L, prefs.getLong("last_notified_message_501", 0))

        signIn()
        stub.close()
        val down = runSync()
        assertEquals(WorkInfo.State.ENQUEUED, down.state)
        assertEquals(1, down.runAttemptCount)
    }
}

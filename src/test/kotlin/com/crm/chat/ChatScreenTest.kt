/*
 * Drives ChatActivity, its MessageAdapter, ImageViewerActivity and ChatRepository under
 * Robolectric against the server held in `stub`. Each test checks both what the screen shows and
 * what the server stores afterwards. Most tests start with openChat, which signs in, waits for the
 * shared MainViewModel's address book, launches the chat and waits until the list holds every
 * message the server has for it. row() then scrolls a message into view so its bound row can be
 * read. Asynchronous work is awaited with waitUntil, idle and idleFor; real sleeps are added only
 * where a background thread must finish first.
 */
package com.crm.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.crm.chat.ui.chat.ChatActivity
import com.crm.chat.ui.chat.ImageViewerActivity
import com.crm.chat.ui.chat.MessageAdapter
import com.crm.chat.ui.main.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : AppTest() {

    /** Signs in, loads the address book as the chat list does, and opens the chat. */
    private fun openChat(chatId: Long = 501, email: String = "anna@crm.test", password: String = "anna123", userId: Long = 12033923L): ActivityController<ChatActivity> {
        // The next steps read the token back from prefs with !!, so signing in must leave
        // "auth_token" stored; otherwise openChat fails before the chat opens.
        signIn(email, password, userId)
        val main = MainViewModel.getInstance()
        // getInstance hands out one shared instance, so its state is already set up when
        // ChatActivity is built after it.
        main.initialize(context, stub.url(), prefs.getString("auth_token", null)!!, "test-key")
        // Launching only after Success means the title and sender names are never checked against
        // an address book that is still loading.
        waitUntil { main.addressBookState.value is MainViewModel.AddressBookState.Success }
        // setup() takes the activity through create, start and resume; the "chat_id" extra picks
        // which chat loads.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(context, ChatActivity::class.java).putExtra("chat_id", chatId)).setup()
        // Matching the item count to the server's count waits for the full load rather than a
        // partial one. For example, chat 501 starts with 5 messages, so this waits for 5 rows.
        waitUntil { controller.get().list().shown() && controller.get().adapter().itemCount == stub.messagesOf(chatId).size }
        return controller
    }

    /** The screen's own views: rows of the list hold views with the same ids. */
    private fun ChatActivity.binding() = ChatActivity::class.java.getDeclaredField("binding")
        .apply { isAccessible = true }.get(this) as com.crm.chat.databinding.ActivityChatBinding
    private fun ChatActivity.list() = findViewById<RecyclerView>(R.id.messagesRecyclerView)!!
    /**
     * The cast holds only while the screen uses MessageAdapter; currentList is what it last
     * published.
     */
    private fun ChatActivity.adapter() = list().adapter as MessageAdapter
    private fun ChatActivity.input() = findViewById<EditText>(R.id.messageEditText)!!
    /**
     * The click returns before any network work finishes, so callers wait on server or list state
     * afterwards.
     */
    private fun ChatActivity.send() = findViewById<View>(R.id.sendButton)!!.performClick()

    /** The row of a message, scrolled into view once the list shows it. */
    private fun ChatActivity.row(messageId: Long): View {
        // Set from inside the waitUntil lambda, and only when a view holder exists at that
        // position.
        var row: View? = null
        waitUntil {
            // Looked up again on every attempt because the list may still be changing.
            // indexOfFirst gives -1 while the message is absent, which skips this round.
            val position = adapter().currentList.indexOfFirst { it.id == messageId }
            if (list().shown() && position >= 0) {
                // A position off screen has no view holder, so the list is scrolled first and
                // given 50 ms to lay out. If the holder is still missing, row stays null and the
                // loop retries.
                list().scrollToPosition(position)
                idleFor(50)
                row = list().findViewHolderForAdapterPosition(position)?.itemView
            }
            row != null
        }
        return row!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads the server's stored copy, so checks on it confirm what was actually sent. Entries are
     * JSON objects read with Gson accessors such as ["text"].asString.
     */
    private fun lastMessage(chatId: Long = 501) = stub.messagesOf(chatId).last()

    /**
     * The signed-in user views chat 501, so messages from the other participant sit on the
     * received side and this user's own messages on the sent side.
     */
    @Test
    fun chatShowsTitleSidesQuotesTimesReadMarksAndNewMessages() {
        openChat().use { controller ->
            val activity = controller.get()
            // The name is looked up inside the toolbar, because rows hold views that share ids
            // with the screen.
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
            assertEquals("Иван Петров", toolbar.findViewById<TextView>(R.id.chatNameTextView).text.toString())
            // The avatar loads asynchronously, so only its eventual presence is awaited.
            waitUntil { toolbar.findViewById<ImageView>(R.id.chatAvatarImageView).drawable != null }

            val received = activity.row(1001)
            assertTrue(received.findViewById<View>(R.id.receivedMessageCard).shown())
            assertFalse(received.findViewById<View>(R.id.sentMessageCard).shown())
            // Received headers follow the pattern "name (dd.MM.yyyy HH:mm)".
            assertEquals("Иван Петров (01.12.2026 09:00)", received.text(R.id.senderNameText))

            val sent = activity.row(1002)
            assertTrue(sent.findViewById<View>(R.id.sentMessageCard).shown())
            assertEquals("Всё по плану, отчёт почти готов", sent.text(R.id.sentMessageText))
            // Message 1002 carries the trailing check mark while 1004 does not, so the mark
            // depends on each message's own server state, not on its being sent.
            assertEquals("Я (01.12.2026 09:02) ✓", sent.text(R.id.timestampText))

            val reply = activity.row(1004)
            assertTrue(reply.findViewById<View>(R.id.sentReplyIndicator).shown())
            assertEquals("Иван Петров", reply.text(R.id.sentReplySenderText))
            assertEquals("Фото со встречи", reply.text(R.id.sentReplyMessageText))
            assertEquals("Я (01.12.2026 09:10)", reply.text(R.id.timestampText))

            // The message is posted straight to the server as the other user, so it can reach the
            // list only through the screen's own refresh. The one-second idle lets that refresh
            // run.
            callAs("ivan@crm.test", "ivan123", "POST", "/api/chat/chats/501/messages", """{"text":"Ты здесь?"}""")
            idleFor(1_000)
            waitUntil { activity.adapter().currentList.last().text == "Ты здесь?" }
        }
    }

    /**
     * The same chat seen from the other participant: the sides swap, and quotes of this user's
     * messages name the sender as "Я".
     */
    @Test
    fun anotherUserSeesOwnMessagesAsSentAndMarksOnlyOthersSeen() {
        openChat(email = "ivan@crm.test", password = "ivan123", userId = 12033924L).use { controller ->
            val activity = controller.get()
            assertEquals("Анна Смирнова", activity.findViewById<TextView>(R.id.chatNameTextView)!!.text.toString())
            val own = activity.row(1001)
            assertTrue(own.findViewById<View>(R.id.sentMessageCard).shown())
            assertEquals("Я (01.12.2026 09:00) ✓", own.text(R.id.timestampText))
            val reply = activity.row(1004)
            assertTrue(reply.findViewById<View>(R.id.receivedMessageCard).shown())
            assertEquals("Я", reply.text(R.id.receivedReplySenderText))
            // Tapping one's own sent card also starts a reply, and the banner names the sender the
            // same way as the row quote.
            own.findViewById<View>(R.id.sentMessageCard).performClick()
            assertEquals("Я", activity.binding().replySenderText.text.toString())

            // This is a substring search on the serialized statuses, so it only shows that this
            // user's id appears somewhere in them.
            val seenByIvan = { id: Long -> stub.messagesOf(501).first { it["id"].asLong == id }["statuses"].toString().contains("12033924") }
            waitUntil { seenByIvan(1004) }
            // Message 1005 is shown to the first user as received, so it is this user's own
            // message and must not get this user's seen status. Message 1004 from the other side
            // does get it. The check holds only at this moment, once 1004 is already marked.
            assertFalse(seenByIvan(1005))
        }
    }

    @Test
    fun sendReplyEditAndDeleteMessages() {
        openChat().use { controller ->
            val activity = controller.get()
            // With empty input and no file, the send shows a toast and nothing is posted; the
            // server still holds its 5 messages.
            activity.send()
            assertEquals("Пожалуйста, введите сообщение или выберите файл", toast())
            assertEquals(5, stub.messagesOf(501).size)

            activity.input().setText("Новое сообщение")
            activity.send()
            waitUntil { lastMessage()["text"].asString == "Новое сообщение" }

            // Tapping a received card puts the screen into reply mode for that message.
            activity.row(1001).findViewById<View>(R.id.receivedMessageCard).performClick()
            assertEquals("Петров Иван", activity.binding().replySenderText.text.toString())
            activity.input().setText("Ответ на привет")
            activity.send()
            waitUntil { lastMessage()["text"].asString == "Ответ на привет" }
            // The reply is stored with the quoted message's id.
            assertEquals(1001L, lastMessage()["replyToId"].asLong)
            // Sending clears reply mode, so the banner is hidden again.
            assertFalse(activity.binding().replyIndicator.shown())

            activity.row(1002).findViewById<View>(R.id.sentMessageCard).performLongClick()
            // Dialog items are picked by index: item 1 edits, loading the old text into the input,
            // and item 2 deletes. Reordering the dialog items breaks these steps.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            assertEquals("Всё по плану, отчёт почти готов", activity.input().text.toString())
            activity.input().setText("Всё готово")
            activity.send()
            waitUntil { stub.messagesOf(501).first { it["id"].asLong == 1002L }["text"].asString == "Всё готово" }
            // The row updates only after the server has the new text, so the server is checked
            // first and the row second.
            waitUntil { activity.row(1002).text(R.id.sentMessageText) == "Всё готово" }

            activity.row(1002).findViewById<View>(R.id.sentMessageCard).performLongClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
            // Delete asks for confirmation; the positive button confirms it, and idle() runs the
            // work that the click queued.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            waitUntil { stub.messagesOf(501).none { it["id"].asLong == 1002L } }
            waitUntil { activity.adapter().currentList.none { it.id == 1002L } }
        }
    }

    private fun pickFile(activity: ChatActivity, file: File) {
        activity.findViewById<View>(R.id.attachButton)!!.performClick()
        // Null here, and so a failure, if the attach button started no activity for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Отправка: ${file.name}", activity.findViewById<TextView>(R.id.fileAttachmentText)!!.text.toString())
    }

    @Test
    fun sendAFileAloneAndWithText() {
        // The file lives in the app's files directory, so it can be picked through a file uri.
        val file = File(context.filesDir, "notes.txt").apply { writeText("список дел") }
        openChat().use { controller ->
            val activity = controller.get()
            pickFile(activity, file)
            activity.send()
            // A file with no text still makes a message: 5 becomes 6.
            waitUntil { stub.messagesOf(501).size == 6 }
            // The first stored file id is kept so its content can be fetched back later.
            val fileId = lastMessage()["fileIds"].asJsonArray[0].asString
            assertEquals("", lastMessage()["text"].asString)
            // Sending clears the picked attachment, so the indicator hides.
            assertFalse(activity.findViewById<View>(R.id.fileAttachmentIndicator)!!.shown())

            pickFile(activity, file)
            activity.input().setText("Смотри список")
            activity.send()
            waitUntil { lastMessage()["text"].asString == "Смотри список" }
            // The second send carries text and exactly one file.
            assertEquals(1, lastMessage()["fileIds"].asJsonArray.size())
            val stored = callAs("anna@crm.test", "anna123", "GET", "/api/storage/file/$fileId")
            // The raw storage download returns the written text, so the uploaded bytes match the
            // picked file.
            assertEquals("список дел", stored)
        }
    }

    @Test
    fun fileRowDownloadsAndSavesAndImageOpensTheViewerWhichSaves() {
        // Saves to the Downloads collection now land in this provider, so their content can be
        // read back by display name.
        val downloads = MediaStoreDownloads.install()
        openChat().use { controller ->
            val activity = controller.get()
            val fileRow = activity.row(1005)
            assertTrue(fileRow.findViewById<View>(R.id.receivedFileLayout).shown())
            // Tapping the file name asks before saving. The saved bytes must equal the server's
            // source file, read by a path relative to the working directory.
            fileRow.findViewById<View>(R.id.receivedFileNameText).performClick()
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(File("stubs/data/report.txt").readText(), downloads.saved["report.txt"]!!.readText())

            val image = activity.row(1003).findViewById<View>(R.id.receivedImagePreview)
            assertTrue(image.shown())
            image.performClick()
            // The click starts the viewer instead of loading the image inline. The captured intent
            // carries the full storage url built from the server address and file id.
            val viewer = shadowOf(activity).nextStartedActivity
            assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
            assertEquals(stub.url() + "/api/storage/file/photo-meeting", viewer.getStringExtra("image_url"))

            // The viewer is built from the exact intent the chat produced, so its title and url
            // come from the chat row.
            Robolectric.buildActivity(ImageViewerActivity::class.java, viewer).setup().use { viewerController ->
                val viewerActivity = viewerController.get()
                assertEquals("meeting.png", viewerActivity.findViewById<TextView>(R.id.toolbarTitle)!!.text.toString())
                viewerActivity.findViewById<View>(R.id.downloadButton)!!.performClick()
                waitUntil { downloads.saved.containsKey("meeting.png") }
                assertTrue(File("stubs/data/photo.png").readBytes().contentEquals(downloads.saved["meeting.png"]!!.readBytes()))
                // The download button is enabled again once the save has finished.
                assertTrue(viewerActivity.findViewById<View>(R.id.downloadButton)!!.isEnabled)
            }
            // closed before its image arrives (the server answers once it is gone): the late answer is dropped
            synchronized(stub) {
                // The same viewer intent is reused with a different file name, so its cache file
                // can be told apart.
                Robolectric.buildActivity(ImageViewerActivity::class.java, Intent(viewer).putExtra("file_name", "late.png")).setup().pause().stop().destroy()
            }
            // The cache file appears only when the download finishes, after the activity is
            // destroyed. The short sleep and idle then run any callback it posts, so a failure in
            // that late path shows up in this test.
            waitUntil { File(context.cacheDir, "temp_late.png").exists() }
            Thread.sleep(200)
            idle()
        }
    }

    @Test
    fun bottomMarksOthersMessagesSeenAndScrollButtonsMove() {
        signIn()
        // Thirty plain messages and a reply to message 1001 are posted before the chat opens,
        // giving 36 messages and a list taller than the screen.
        for (i in 1..30) {
            callAs("ivan@crm.test", "ivan123", "POST", "/api/chat/chats/501/messages", """{"text":"Строка $i"}""")
        }
        callAs("ivan@crm.test", "ivan123", "POST", "/api/chat/chats/501/messages", """{"text":"Про начало","replyToId":1001}""")
        openChat().use { controller ->
            val activity = controller.get()
            val seen = { id: Long -> stub.messagesOf(501).first { it["id"].asLong == id }["statuses"].toString().contains("12033923") }
            // Opening at the bottom marks the other user's messages seen up to the newest one.
            waitUntil { seen(1005) && seen(stub.messagesOf(501).last()["id"].asLong) }
            // Message 1004 is the signed-in user's own, so it never gets this user's seen status.
            assertFalse(stub.messagesOf(501).first { it["id"].asLong == 1004L }["statuses"].toString().contains("12033923"))

            val layout = activity.list().layoutManager as LinearLayoutManager
            val fab = activity.findViewById<View>(R.id.scrollToBottomFab)!!
            assertFalse(fab.shown())
            // Scrolling 5000 px up moves away from the bottom, which reveals the scroll-to-bottom
            // button.
            activity.list().scrollBy(0, -5_000)
            idle()
            assertTrue(fab.shown())
            fab.performClick()
            // The scroll is smooth, so two seconds of idling let it finish before the last visible
            // position is checked.
            idleFor(2_000)
            assertEquals(activity.adapter().itemCount - 1, layout.findLastVisibleItemPosition())

            // The last item is the reply to 1001. Tapping its quote jumps to the quoted message,
            // which is position 0 because the list runs oldest first.
            activity.list().findViewHolderForAdapterPosition(activity.adapter().itemCount - 1)!!.itemView
                .findViewById<View>(R.id.receivedReplyIndicator).performClick()
            idleFor(5_000)
            assertEquals(0, layout.findFirstVisibleItemPosition())
        }
    }

    @Test
    fun pollingRepublishesOnlyWhenShownFieldsChange() {
        openChat().use { controller ->
            val activity = controller.get()
            // ViewModelProvider with the same activity and class returns the instance the screen
            // already uses.
            val viewModel = androidx.lifecycle.ViewModelProvider(activity)[com.crm.chat.ui.chat.ChatViewModel::class.java]
            val first = viewModel.messagesState.value
            // Only statuses change here. The identity check after three poll periods requires the
            // very same state object, so this change must not publish a new state.
            callAs("ivan@crm.test", "ivan123", "POST", "/api/chat/chats/501/messages/status/seen", """{"messageIds":[1002,1004]}""")
            // Each round idles the main looper one second and sleeps 200 ms of real time so the
            // polling thread can finish.
            repeat(3) { idleFor(1_000); Thread.sleep(200) }
            idle()
            assertTrue(first === viewModel.messagesState.value)
            // Editing the text changes a shown field, so a new state object must follow.
            callAs("anna@crm.test", "anna123", "PUT", "/api/chat/chats/501/messages/1004", """{"text":"Спасибо!"}""")
            idleFor(1_000)
            waitUntil { first !== viewModel.messagesState.value }

            // polls that fail one after another keep the messages
            stub.failing = true
            repeat(3) { idleFor(1_000); Thread.sleep(200) }
            idle()
            // After repeated failed polls the state is Error, yet the adapter still holds the 5
            // messages it had.
            assertTrue(viewModel.messagesState.value is com.crm.chat.ui.chat.MessagesState.Error)
            assertEquals(5, activity.adapter().itemCount)
            stub.failing = false
            idleFor(1_000)
            // Once the server recovers, the next poll shows the list again.
            waitUntil { activity.list().shown() && activity.adapter().itemCount == 5 }
        }
    }

    @Test
    fun adapterPicksImageOrFileAndFormatsTimes() {
        // The activity only supplies a context for inflating rows; holders are created and bound
        // by hand without a RecyclerView.
        Robolectric.buildActivity(com.crm.chat.ui.settings.SettingsActivity::class.java).setup().use { controller ->
            val parent = android.widget.FrameLayout(controller.get())
            // Every sender resolves to the same name, so only the time part of the header varies.
            val adapter = MessageAdapter(getUserName = { "Иван Петров" })
            fun file(name: String, type: String?) = com.crm.chat.data.model.ChatMessageFile(1, "f", name, 1, type, "u", "t")
            val messages = listOf(
                com.crm.chat.data.model.ChatMessage(1, 1, 5, "", files = listOf(file("Photo.JPG", null)), createdAt = "2026-03-04T05:06:07.000Z"),
                com.crm.chat.data.model.ChatMessage(2, 1, 5, "", files = listOf(file("scan", "image/webp")), createdAt = "bad"),
                com.crm.chat.data.model.ChatMessage(3, 1, 5, "", files = listOf(file("report.txt", "text/plain")), createdAt = "2026-03-04T05:06:07")
            )
            adapter.submitList(messages)
            val views = messages.indices.map { i -> adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }.itemView }
            assertTrue(views[0].findViewById<View>(R.id.receivedImagePreview).shown())
            assertTrue(views[1].findViewById<View>(R.id.receivedImagePreview).shown())
            assertTrue(views[2].findViewById<View>(R.id.receivedFileLayout).shown())
            assertFalse(views[2].findViewById<View>(R.id.receivedImagePreview).shown())
            // Both the ".000Z" time and the plain time render as 04.03.2026 05:06.
            assertEquals("Иван Петров (04.03.2026 05:06)", views[0].text(R.id.senderNameText))
            assertEquals("Иван Петров (04.03.2026 05:06)", views[2].text(R.id.senderNameText))
            // An unparsable time still yields a date-shaped label, so only its shape is checked.
            assertTrue(views[1].text(R.id.senderNameText).matches(Regex("""Иван Петров \(\d\d\.\d\d\.\d{4} \d\d:\d\d\)""")))
        }
    }

    /**
     * One holder is bound first to an image message and then to a file message. The image load
     * started by the first bind must not end up in the row that now shows a file.
     */
    @Test
    fun reboundRowIsNotFilledWithTheImageItShowedBefore() {
        signIn()
        Robolectric.buildActivity(com.crm.chat.ui.settings.SettingsActivity::class.java).setup().use { controller ->
            val adapter = MessageAdapter(getUserName = { "Иван Петров" }, serverUrl = stub.url(),
                token = prefs.getString("auth_token", null), apiKey = "test-key")
            fun file(id: String, name: String) = com.crm.chat.data.model.ChatMessageFile(1, id, name, 1, null, "u", "t")
            adapter.submitList(listOf(
                com.crm.chat.data.model.ChatMessage(1, 501, 5, "", files = listOf(file("photo-meeting", "meeting.png")), createdAt = "2026-03-04T05:06:07"),
                com.crm.chat.data.model.ChatMessage(2, 501, 5, "", files = listOf(file("doc-report", "report.txt")), createdAt = "2026-03-04T05:06:07")))
            val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(controller.get()), 0)
            adapter.onBindViewHolder(holder, 0)
            adapter.onBindViewHolder(holder, 1)
            // Waiting until the cached copy is as long as the source means the first bind's
            // download has finished.
            waitUntil { File(context.cacheDir, "temp_meeting.png").length() == File("stubs/data/photo.png").length() }
            Thread.sleep(200)
            idle()
            // glide_custom_view_target_tag is where Glide keeps a CustomViewTarget on a view; null
            // means no load is attached to the preview.
            assertEquals(null, holder.itemView.findViewById<View>(R.id.receivedImagePreview).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag))
        }
    }

    @Test
    fun downloadRejectsANameOutsideTheCache() {
        signIn()
        val repository = com.crm.chat.data.repository.ChatRepository(
            com.crm.chat.data.api.ApiClient(stub.url(), "test-key", prefs.getString("auth_token", null)))
        val url = stub.url() + "/api/storage/file/doc-report"
        // A name that climbs out of the cache with ".." is refused with an "Invalid file name"
        // failure.
        val escaped = kotlinx.coroutines.runBlocking { repository.downloadFile(url, "/../../escape.txt", context) }
        assertEquals("Invalid file name", escaped.exceptionOrNull()!!.message)
        val kept = kotlinx.coroutines.runBlocking { repository.downloadFile(url, "report.txt", context) }
        // A plain name lands in the cache as "temp_" plus the name. Canonical paths are compared
        // so that path spelling cannot cause a mismatch.
        assertEquals(File(context.cacheDir, "temp_report.txt").canonicalPath, kept.getOrThrow().canonicalPath)
        assertNotNull(kept.getOrNull())
    }
}

/*
 * Drives the main reply list screen the way a user would. Each test saves replies through
 * ReplyStore, launches the screen, and then acts on the list, dialogs, menu and started
 * activities. It then checks the rows, the stored replies, the clipboard, the snackbar text and
 * the logged events. Child activities run through finishStarted, which builds the started intent
 * and hands the child's result back, so the main screen's result handling runs too. PostHog
 * payloads are caught in a queue that assertTracked drains in order. Analytics events are read
 * back from the Android log under the FirebaseAnalytics tag.
 */
package com.beltaza.cannedreplies

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.beltaza.cannedreplies.Models.Reply
import com.beltaza.cannedreplies.Models.ReplyJson
import com.beltaza.cannedreplies.Services.ReplyStore
import com.beltaza.cannedreplies.Services.UsageEvent
import com.posthog.android.PostHog
import com.posthog.android.payloads.BasePayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Robolectric runs the Android code on the JVM, with shadows that record started activities,
 * dialogs, log lines and the clipboard.
 */
@RunWith(RobolectricTestRunner::class)
class RepliesListActivityTest {

    /**
     * ReplyStore instances built on this application read and write the same preferences as the
     * screen under test.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** What the PostHog client was given, in order. */
    private val payloads = LinkedBlockingQueue<BasePayload>()

    @Before
    fun setUp() {
        // The installer grants the manifest's permissions; the PostHog client needs INTERNET.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // The app's PostHog.with(context) returns this client: the real one, built from the same
        // settings, with a middleware that records each payload instead of queueing it.
        PostHog::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The tag is taken from System.nanoTime, so it differs on each setup and no two clients
        // built in one run share it.
        PostHog.setSingletonInstance(
            PostHog.Builder(app, app.getString(R.string.posthog_api_key), app.getString(R.string.posthog_host))
                .tag("test-${System.nanoTime()}")
                .middleware { payloads.add(it.payload()) }
                .build()
        )
    }

    @Test
    fun startsWithAnEmptyList() {
        // No texts are given, so nothing is saved before launch.
        val activity = launch().get()

        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(listOf<String>(), rows(activity))
        // With zero rows the empty message is VISIBLE; the other tests expect INVISIBLE, not GONE,
        // once a reply exists.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)
    }

    @Test
    fun openListsSavedRepliesAndIdentifiesTheUser() {
        val activity = launch("Hello", "Thanks").get()

        assertEquals(listOf("Hello", "Thanks"), rows(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)
        // single() fails unless exactly one analytics event was logged at launch.
        assertEquals("app_open", ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg)
        // The first payload must carry an id built from the stored user name plus a fixed domain
        // suffix. So the launch must identify the user before tracking anything else, and it must
        // keep the name, because this call reads it back and would make a new one if none were
        // stored.
        assertEquals("${ReplyStore(app).getUserName()}@sample-app.example", nextPayload().distinctId())
    }

    @Test
    fun addSavesTheTypedReplyAndBackAddsNothing() {
        val activity = launch("Hello").get()

        // The add button opens the form for a new reply.
        activity.findViewById<View>(R.id.fab).performClick()
        finishStarted(activity, AddEditReplyActivity::class.java) {
            it.findViewById<EditText>(R.id.reply_text).setText("Bye")
            it.findViewById<View>(R.id.save_reply).performClick()
        }
        assertEquals(listOf("Hello", "Bye"), rows(activity))
        assertTracked(UsageEvent.ADD_MESSAGE)

        activity.findViewById<View>(R.id.fab).performClick()
        // Going back finishes the form with the default RESULT_CANCELED, and neither the rows nor
        // the store may change.
        finishStarted(activity, AddEditReplyActivity::class.java) { it.onBackPressed() }
        assertEquals(listOf("Hello", "Bye"), rows(activity))
        // The store is checked as well as the rows, so rows shown but never saved would fail the
        // test.
        assertEquals(listOf("Hello", "Bye"), ReplyStore(app).getReplies()!!.map { it.text })
    }

    @Test
    fun editSavesOverTheLongPressedReply() {
        val activity = launch("Hello", "Thanks").get()

        // In the long-press dialog these tests use neutral as edit, negative as cancel and
        // positive as delete.
        click(longPress(activity, 1), DialogInterface.BUTTON_NEUTRAL)
        finishStarted(activity, AddEditReplyActivity::class.java) {
            val field = it.findViewById<EditText>(R.id.reply_text)
            // The form must open filled with the text saved at position 1, which shows the
            // position reached it.
            assertEquals("Thanks", field.text.toString())
            field.setText("Thank you")
            it.findViewById<View>(R.id.save_reply).performClick()
        }

        assertEquals(listOf("Hello", "Thank you"), rows(activity))
        assertTracked(UsageEvent.EDIT_MESSAGE)
    }

    @Test
    fun deleteRemovesTheLongPressedReplyAndCancelKeepsIt() {
        val activity = launch("Hello", "Thanks").get()

        val cancelled = longPress(activity, 1)
        click(cancelled, DialogInterface.BUTTON_NEGATIVE)
        // Cancel must close the dialog and leave both rows.
        assertFalse(cancelled.isShowing)
        assertEquals(listOf("Hello", "Thanks"), rows(activity))

        click(longPress(activity, 1), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Hello"), rows(activity))
        // Reply is a data class, so the stored list compares by text.
        assertEquals(listOf(Reply("Hello")), ReplyStore(app).getReplies())
        assertEquals(app.getString(R.string.delete_success), snackbarText(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)

        // Deleting the last row must bring the empty message back to VISIBLE.
        click(longPress(activity, 0), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), rows(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)
    }

    @Test
    fun tapCopiesTheReply() {
        val activity = launch("Hello", "Thanks").get()

        // Position 1 is the second row, "Thanks"; no row view is needed, so null is passed.
        activity.findViewById<ListView>(R.id.replies_list).performItemClick(null, 1, 1)

        assertEquals("Thanks", clipboardText())
        assertEquals(app.getString(R.string.copied), snackbarText(activity))
        assertTracked(UsageEvent.COPY_ANDROID)
    }

    @Test
    fun deleteAllAsksThenEmptiesTheListAndCancelKeepsIt() {
        val activity = launch("Hello", "Thanks").get()

        // Delete all asks first; the negative button must keep both rows.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all)
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Hello", "Thanks"), rows(activity))

        shadowOf(activity).clickMenuItem(R.id.action_delete_all)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf<String>(), rows(activity))
        // After clearing, the store holds an empty list, not null.
        assertEquals(listOf<Reply>(), ReplyStore(app).getReplies())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)
    }

    @Test
    fun exportWritesTheRepliesToThePickedFile() {
        val activity = launch("Hello", "Thanks").get()
        // A real temporary file lets the written JSON be read back and parsed with ReplyJson.
        val file = File.createTempFile("export", ".json")

        shadowOf(activity).clickMenuItem(R.id.action_export)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.action)
        assertEquals("application/json", started.type)
        // The suggested file name carries a timestamp, which is checked only by its shape: a
        // dashed date, an underscore and a colon time to the second.
        assertTrue(started.getStringExtra(Intent.EXTRA_TITLE)!!
            .matches(Regex("cannedRepliesAndroidExport__\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.json")))
        // The picked file's URI comes back as if the user had chosen a location.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        assertEquals(listOf(Reply("Hello"), Reply("Thanks")), ReplyJson(file.readText()).parseReplies())
        assertEquals(app.getString(R.string.export_success_message), snackbarText(activity))
        assertTracked(UsageEvent.EXPORT_MESSAGES)
    }

    @Test
    fun exportWithNoRepliesWritesNothing() {
        val activity = launch().get()
        val target = ExportTarget(failWrites = false)

        export(activity, target)

        // Writes are allowed here, so a size of 0 means no bytes were written for the empty list.
        // The stream must still be closed and the error shown.
        assertEquals(0, target.size())
        assertTrue(target.closed)
        assertEquals(app.getString(R.string.export_error_message), snackbarText(activity))
    }

    @Test
    fun exportWriteFailureIsReported() {
        val activity = launch("Hello").get()
        // Every array write throws, as a full disk would.
        val target = ExportTarget(failWrites = true)

        export(activity, target)

        assertTrue(target.closed)
        assertEquals(app.getString(R.string.export_error_message), snackbarText(activity))
        // The failure must be logged exactly once under the BugNotifier tag, with its exception
        // attached.
        assertNotNull(ShadowLog.getLogsForTag("BugNotifier").single().throwable)
    }

    @Test
    fun importAppendsTheFileReplies() {
        val activity = launch("Hello").get()

        import(activity, """[{"text":"Thanks"},{"text":"Bye"}]""")

        // Imported replies go after the existing one, in file order.
        assertEquals(listOf("Hello", "Thanks", "Bye"), rows(activity))
        assertEquals(listOf("Hello", "Thanks", "Bye"), ReplyStore(app).getReplies()!!.map { it.text })
        assertEquals(app.getString(R.string.import_success_message), snackbarText(activity))
        assertTracked(UsageEvent.IMPORT_MESSAGES)
    }

    @Test
    fun importOfAFileThatIsNotReplyJsonChangesNothingAndIsReported() {
        // "Thanks" is not a JSON array, so ReplyJson.parseReplies throws IOException. The rows and
        // the store must stay as they were, and the error must be logged once.
        val activity = launch("Hello").get()

        import(activity, "Thanks")

        assertEquals(listOf("Hello"), rows(activity))
        assertEquals(listOf(Reply("Hello")), ReplyStore(app).getReplies())
        assertEquals(app.getString(R.string.import_error_message), snackbarText(activity))
        assertNotNull(ShadowLog.getLogsForTag("BugNotifier").single().throwable)
    }

    @Test
    fun searchListsMatchesAndCopiesThePickedOne() {
        // Two of the three texts contain "hello" in some case, so the search should keep the first
        // and the third.
        val controller = launch("Hello there", "Thanks", "Say HELLO")
        val activity = controller.get()
        val fab = activity.findViewById<View>(R.id.fab)

        shadowOf(activity).clickMenuItem(R.id.action_search)
        // Starting a search hides the add button and tracks SEARCHING_START.
        assertEquals(View.INVISIBLE, fab.visibility)
        assertTracked(UsageEvent.SEARCHING_START)
        // The system dismisses its search dialog.
        @Suppress("DEPRECATION")
        (activity.getSystemService(Context.SEARCH_SERVICE) as SearchManager).onDismiss(null)
        // Dismissing the search dialog through SearchManager must show the add button again.
        assertEquals(View.VISIBLE, fab.visibility)

        // newIntent delivers the query to the running screen, as the system does for a search from
        // that screen, which must then start SearchActivity with the matches.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "hello"))
        finishStarted(activity, SearchActivity::class.java) {
            // The matches keep the saved order: "Hello there", then "Say HELLO".
            assertEquals(listOf("Hello there", "Say HELLO"), rows(it))
            // Row 1 is "Say HELLO". It returns as pickedReply and must end up on the clipboard.
            it.findViewById<ListView>(R.id.replies_list).performItemClick(null, 1, 1)
        }

        assertEquals("Say HELLO", clipboardText())
        assertEquals(app.getString(R.string.copied), snackbarText(activity))
        assertTracked(UsageEvent.SEARCHING_FINISH)
    }

    @Test
    fun searchWithNoMatchShowsNoResults() {
        val controller = launch("Hello")

        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bye"))
        // The search screen is built here by hand, instead of through finishStarted, to check it
        // with zero matches.
        val started = shadowOf(controller.get()).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchActivity::class.java, started).setup().get()

        assertEquals(listOf<String>(), rows(search))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.no_search_results).visibility)
    }

    @Test
    fun privacyPolicyOpensInTheBrowser() {
        val activity = launch().get()

        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://sample-app.example/privacy-policy.html", started.dataString)
        // last() is used rather than single() because app_open was already logged at launch.
        assertEquals("open_privacy_policy", ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)
        assertTracked(UsageEvent.OPEN_PRIVACY_POLICY)
    }

    /** Save the replies, then start the main screen as Android starts it. */
    private fun launch(vararg texts: String): ActivityController<RepliesListActivity> {
        // Replies are saved before the screen starts, so it must read them when it is created.
        val store = ReplyStore(app)
        texts.forEach { store.add(Reply(it)) }
        // This is the launch intent Android starts the app with; !! fails the test when the
        // manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // shown before the test acts.
        return Robolectric.buildActivity(RepliesListActivity::class.java, intent).setup()
    }

    /** The text that each row of the list shows. */
    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.replies_list)
        // Each row is built through the adapter's getView rather than read from laid-out children,
        // so rows off screen count too.
        return (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    /** Run the activity that [main] started last, then hand its result back as Android does. */
    private fun <T : Activity> finishStarted(main: Activity, type: Class<T>, use: (T) -> Unit) {
        // nextStartedActivityForResult takes the intent off the shadow's record, so each call sees
        // the next started activity in order.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(type.name, started.component?.className)
        val activity = Robolectric.buildActivity(type, started).setup().get()
        use(activity)
        // use must have finished the child, by saving or by going back.
        assertTrue(activity.isFinishing)
        // The child's result code and data go back to the main screen as Android returns them,
        // which runs the main screen's result handling.
        shadowOf(main).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    /** Long press a row and return the actions dialog. */
    private fun longPress(activity: Activity, position: Int): AlertDialog {
        val list = activity.findViewById<ListView>(R.id.replies_list)
        // The listener is called directly with no row view, since only the position matters to
        // these tests.
        list.onItemLongClickListener!!.onItemLongClick(list, null, position, position.toLong())
        return latestDialog()
    }

    /** Click a dialog button; the dialog handles the click on the main looper. */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // The click is handled on the main looper, so without this idle the checks would run
        // before its work.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialog(): AlertDialog {
        // Pending main-looper work runs first, so a dialog shown by posted work is the one
        // returned.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Pick a file with the given content in the import prompt. */
    private fun import(activity: Activity, content: String) {
        // The temporary file holds the content that the screen reads through the returned URI.
        val file = File.createTempFile("import", ".json").apply { writeText(content) }
        shadowOf(activity).clickMenuItem(R.id.action_import)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The import prompt must ask with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Pick [target] as the file in the export prompt. */
    private fun export(activity: Activity, target: ExportTarget) {
        val uri = Uri.parse("content://documents/export.json")
        // The shadow content resolver serves target as the output stream for this URI, so the
        // export's writes land in it, or fail on it.
        shadowOf(app.contentResolver).registerOutputStream(uri, target)
        shadowOf(activity).clickMenuItem(R.id.action_export)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** An export file that records whether it was closed; with [failWrites] every write fails. */
    private class ExportTarget(private val failWrites: Boolean) : ByteArrayOutputStream() {
        /**
         * Set by close(), so tests can check that the stream was closed even when a write failed.
         */
        var closed = false

        override fun write(b: ByteArray, off: Int, len: Int) {
            // Only the array overload fails; write(Int) is not overridden, so single-byte writes
            // still succeed.
            if (failWrites) throw IOException("No space left on device")
            super.write(b, off, len)
        }

        override fun close() {
            // super is not called; closing a ByteArrayOutputStream has no effect anyway, and the
            // bytes stay readable for size().
            closed = true
        }
    }

    /**
     * Reads the first item of the primary clip; !! fails the test when nothing was copied.
     */
    private fun clipboardText(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** The text of the snackbar shown last. */
    private fun snackbarText(activity: Activity): String {
        // Runs main-looper work posted or delayed up to 500 ms ahead, so that the snackbar has
        // been added before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The snackbar is taken to be the last child of the content view, added after the layout;
        // snackbar_text is the Material library's id for its message.
        val bar = content.getChildAt(content.childCount - 1)
        return bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    /** The next payload the PostHog client was given. */
    private fun nextPayload(): BasePayload = payloads.poll(10, TimeUnit.SECONDS)!!

    /** Assert that the event reached PostHog, with the device property. */
    private fun assertTracked(event: UsageEvent) {
        // Payloads arrive in order, and this loop skips earlier ones, such as the identify payload
        // or other events, until it finds the named one. If that never comes, poll returns null
        // after 10 seconds and !! fails the test.
        while (true) {
            val payload = nextPayload()
            // toString of a UsageEvent is its enum name, so an event such as ADD_MESSAGE is
            // expected under that upper-case name.
            if (payload.event() == event.toString()) {
                // Each tracked event must carry the property device set to "android".
                assertEquals("android", payload.properties()["device"])
                return
            }
        }
    }
}

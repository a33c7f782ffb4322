package com.beltaza.cannedreplies

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.SearchEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.posthog.android.PostHog
import com.posthog.android.Properties
import com.beltaza.cannedreplies.Adapters.ReplyAdapter
import com.beltaza.cannedreplies.Models.Reply
import com.beltaza.cannedreplies.Models.ReplyJson
import com.beltaza.cannedreplies.Services.AnalyticsService
import com.beltaza.cannedreplies.Services.BugNotifier
import com.beltaza.cannedreplies.Services.ReplyFilter
import com.beltaza.cannedreplies.Services.ReplyStore
import com.beltaza.cannedreplies.Services.UsageEvent
import com.beltaza.cannedreplies.Utils.ClipboardHelper
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Controller for the main list of replies view.
 */
class RepliesListActivity : AppCompatActivity(){

    companion object {
        private const val TAG = "RepliesListActivity"

        /** Integer reference when adding messages. */
        private const val REQUEST_ADD_MESSAGE = 1

        /** Integer reference when editing messages. */
        private const val REQUEST_EDIT_MESSAGE = 2

        /** Integer reference when exporting messages. */
        private const val REQUEST_EXPORT = 5

        /** Integer reference when importing messages. */
        private const val REQUEST_IMPORT = 4

        /** Integer reference when picking a message to view or copy. */
        private const val REQUEST_PICK_MESSAGE = 6
    }

    /**
     * This is set in initViews. The dialogs rely on it through non-null assertions, so they must
     * not run before initViews.
     */
    private var context: Context? = null

    private lateinit var listView: ListView
    private lateinit var noRepliesText: TextView
    private lateinit var noSearchResultsText: TextView
    private lateinit var fab: FloatingActionButton
    private var adView: AdView? = null

    private lateinit var firebaseAnalyticsService: AnalyticsService
    private lateinit var postHog: PostHog

    private lateinit var store: ReplyStore

    private var adapter: ReplyAdapter? = null

    private lateinit var searchManager: SearchManager
    private lateinit var bugNotifier: BugNotifier

    /** Update the replies list adapter with the stored messages, then update the visibility of the
     *    no message text. */
    private fun refreshList() {
        // The adapter is cleared before reloading so that entries are not duplicated on each
        // refresh.
        adapter!!.clear()
        val replies = store.getReplies()
        // If the store returns null, the adapter stays cleared and the empty-state text keeps
        // whatever visibility it had before.
        replies?.let {
            adapter!!.addAll(it)

            if (adapter!!.count == 0) {
                noRepliesText.visibility = View.VISIBLE
            } else {
                noRepliesText.visibility = View.INVISIBLE
            }
        }
    }

    /** Prompt the user for a file selection. */
    private fun promptExportFile() {
        Log.d(TAG, "Prompting user for file")

        // ACTION_CREATE_DOCUMENT lets the user choose where to save. The URI comes back with
        // REQUEST_EXPORT.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            putExtra(Intent.EXTRA_TITLE, buildExportFileName())
        }

        startActivityForResult(intent, REQUEST_EXPORT)
    }

    /** Prompt the user for a file to import. */
    private fun promptImportFile() {
        // Any MIME type is accepted. Content that is not valid reply JSON is left to ReplyJson to
        // handle.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
        }

        startActivityForResult(intent, REQUEST_IMPORT)
    }

    /** Display an export failure message. */
    private fun showExportError() {
        showSnackbar(getString(R.string.export_error_message))
    }

    /** Show a successful export message. */
    private fun showExportSuccess() {
        showSnackbar(getString(R.string.export_success_message))
    }

    /** If we are now at count 0 after deleting, show the empty state.  */
    private fun updateEmptyState() {
        // This only ever shows the empty text. Hiding it again is left to refreshList and
        // bindAdapter.
        if (adapter!!.count == 0) {
            noRepliesText.visibility = View.VISIBLE
        }
    }

    /** Delete all items and update the view with the empty state message. */
    private fun deleteAllReplies() {
        store.clear()
        refreshList()
    }

    /** Generate JSON string for exporting conversations. */
    private fun buildExportJson(): String? {
        val replies = store.getReplies()
        // Both a null list and an empty list give null, which exportToFile reports as an export
        // error.
        return if (replies != null && replies.size != 0) ReplyJson(replies).json else null
    }

    /** Build the default export name for a file. */
    private fun buildExportFileName(): String {
        val currentTime = Date()

        // The pattern puts date and time in the file name. Colons separate the time parts.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CANADA)

        return "cannedRepliesAndroidExport__${simpleDateFormat.format(currentTime)}.json"
    }

    /** Initialize the ads SDK and load the banner ad. */
    private fun initAds() {
        MobileAds.initialize(this)
        // This list is not passed to the request configuration built below.
        val testDeviceIds = listOf("B3EEABB8EE11C2BE770B684D95219ECB")

        Log.d(TAG, "Initializing ads for release")
        val configuration = RequestConfiguration.Builder().build()
        MobileAds.setRequestConfiguration(configuration)
        val request = AdRequest.Builder().build()
        adView = findViewById(R.id.ad_view)
        adView?.loadAd(request)
    }

    /** Initialize all analytics tracking tools. */
    private fun initAnalytics() {
        // Firebase analytics
        firebaseAnalyticsService = AnalyticsService(this)

        // We use the core service for app open event
        firebaseAnalyticsService.logEvent(AnalyticsService.AnalyticsEvent.APP_OPEN)

        // PostHog data analytics
        postHog = PostHog.with(this)
        // The identity is built from the stored user name, so the store must be initialised first.
        postHog.identify("${store.getUserName()}@sample-app.example")
    }

    /** Initialize the bug notifier. */
    private fun initBugNotifier() {
        bugNotifier = BugNotifier(this)
    }

    /** Prepare the search manager and show the FAB again afterwards. */
    private fun initSearchManager() {
        // The dismiss listener is registered once here, and fab must already be initialised.
        searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchManager.setOnDismissListener {
            // Make sure the FAB comes back when search is done
            fab.visibility = View.VISIBLE
        }
    }

    /** Create the data store and replies collection. */
    private fun initStore() {
        store = ReplyStore(this)
    }

    /**
     * Initialize the view components and set up the list view.
     */
    private fun initViews() {
        context = this

        setContentView(R.layout.replies_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        noRepliesText = findViewById(R.id.no_replies_message)

        fab = findViewById(R.id.fab)
        fab.setOnClickListener {
            val intent = Intent(context, AddEditReplyActivity::class.java)
            startActivityForResult(intent, REQUEST_ADD_MESSAGE)
        }

        listView = findViewById(R.id.replies_list)
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val reply = listView.getItemAtPosition(position) as Reply
                val copiedSuccessfully = copyToClipboard(reply.text)
                val successMessage = getString(if (copiedSuccessfully)
                    R.string.copied
                else
                    R.string.copied_failed)
                showSnackbar(successMessage)
            }

        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                val builder = AlertDialog.Builder(context!!, R.style.AlertDialogCustom)
                builder.setTitle(context!!.getString(R.string.actions))
                builder.setNegativeButton(android.R.string.cancel, ItemCancelListener)

                builder.setPositiveButton(R.string.delete_reply) { dialog, which ->
                    adapter!!.items.removeAt(position)
                    store.removeAt(position)
                    adapter!!.notifyDataSetChanged()

                    // This runs after the removal, so the count already reflects the deleted item.
                    updateEmptyState()

                    dialog.dismiss()
                    showSnackbar(getString(R.string.delete_success))
                }

                builder.setNeutralButton(R.string.edit_reply) { dialog, which ->
                    val intent = Intent(context, AddEditReplyActivity::class.java)
                    // The editor receives the list position, not an id, so it addresses the reply
                    // by its index in the store.
                    intent.putExtra("replyPosition", position)
                    startActivityForResult(intent, REQUEST_EDIT_MESSAGE)
                }

                val dialog = builder.create()
                dialog.show()
                true
            }

        noSearchResultsText = findViewById(R.id.no_search_results)
    }

    /**
     * Show the privacy policy is an external browser and track the event.
     */
    private fun openPrivacyPolicy() {
        // This logs the same action twice, once to Firebase and once through trackEvent.
        firebaseAnalyticsService.logEvent(AnalyticsService.AnalyticsEvent.OPEN_PRIVACY_POLICY)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://sample-app.example/privacy-policy.html"))
        trackEvent(UsageEvent.OPEN_PRIVACY_POLICY)
        startActivity(intent)
    }

    /** Delegate the search request to the system. */
    private fun startSearch() {
        onSearchRequested()
    }

    /** Set up a new adapter with the list of Android replies. */
    private fun bindAdapter() {
        val replies = store.getReplies()

        // The adapter is created only when the store returns a non-null list, and only once. Later
        // reloads go through refreshList instead.
        replies?.let {
            // An empty list leaves the empty-state text as the layout defines it.
            if (it.isNotEmpty()) {
                noRepliesText.visibility = View.INVISIBLE
            }

            if (adapter == null) {
                adapter = ReplyAdapter(this, it)
                listView.adapter = adapter
            }
        }
    }

    /** Show a dialog to confirm deleting all replies. */
    private fun showDeleteAllDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(context!!.getString(R.string.actions))
        builder.setMessage(R.string.delete_all_replies_message)
        builder.setNegativeButton(android.R.string.cancel, DeleteAllCancelListener)

        builder.setPositiveButton(R.string.action_menu_delete_all) { _, _ ->
            deleteAllReplies()
        }

        val deleteAllDialog = builder.create()
        deleteAllDialog.show()
    }

    /**
     * Main activity result handler - This method will be called after forms are popped to return
     *    the underlying activity's focus and data.
     *
     * @param requestCode - The code for which request is responding.
     * @param resultCode - The result status returned by the form.
     * @param data - Incoming data, if any.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK is dropped for every request code. A cancelled add,
        // edit, import, export or search pick therefore changes nothing and tracks no event.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            return
        }

        // Request codes not listed here fall through with no action.
        when (requestCode) {
            REQUEST_ADD_MESSAGE -> {
                refreshList()
                trackEvent(UsageEvent.ADD_MESSAGE)
            }
            REQUEST_EDIT_MESSAGE -> {
                refreshList()
                trackEvent(UsageEvent.EDIT_MESSAGE)
            }
            REQUEST_IMPORT -> importFromFile(data)
            REQUEST_EXPORT -> exportToFile(data)
            /** From search pick selection */
            REQUEST_PICK_MESSAGE -> handlePickedReply(data)
        }
    }

    /**
     * Order matters here. initViews must run before initSearchManager, because the dismiss
     * listener touches fab. initStore must run before initAnalytics, which reads the user name
     * from the store, and before bindAdapter. The bug notifier is created first so it exists
     * before anything else is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initBugNotifier()
        initViews()
        initSearchManager()
        initAds()
        initStore()
        initAnalytics()
        bindAdapter()

        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_replies_list, menu)
        return true
    }

    /**
     * setIntent makes getIntent return this newest intent rather than the one that first started
     * the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent?.let {
            handleIntent(it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_export -> {
                promptExportFile()
                true
            }
            R.id.action_import -> {
                promptImportFile()
                true
            }
            R.id.action_delete_all -> {
                showDeleteAllDialog()
                true
            }
            R.id.action_search -> {
                startSearch()
                true
            }
            R.id.action_privacy_policy -> {
                openPrivacyPolicy()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * This override runs for the toolbar search action via startSearch. The FAB comes back in the
     * SearchManager dismiss listener.
     */
    override fun onSearchRequested(): Boolean {
        // Hide the FAB so we don't block it
        fab.visibility = View.INVISIBLE
        trackEvent(UsageEvent.SEARCHING_START)
        return super.onSearchRequested()
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
        return super.onSearchRequested(searchEvent)
    }

    /**
     * Attempt to export the messages data to a file.
     *
     * @param intent - The activity result from the prompt to save a file.
     */
    private fun exportToFile(intent: Intent?) {
        // A result without a URI returns with no message.
        val uri = intent?.data ?: return
        Log.d(TAG, "Performing export to user-specified file")
        val fileOutWriter = contentResolver.openOutputStream(uri)
        val json = buildExportJson()
        // The output stream is opened before the JSON is built. When there is nothing to export,
        // the stream is closed and the error is shown without writing anything.
        if (fileOutWriter == null || json == null) {
            fileOutWriter?.close()
            showExportError()
        } else {
            try {
                // String.toByteArray() encodes using UTF-8. use closes the stream, also when the
                // write fails.
                fileOutWriter.use { it.write(json.toByteArray()) }
                showExportSuccess()
                trackEvent(UsageEvent.EXPORT_MESSAGES)
            } catch (e: Exception) {
                showExportError()
                bugNotifier.report(e)
            }
        }
    }

    /**
     * Prompt the user for input file and parse the incoming data.
     *
     * @param intent: The return data with the file path.
     */
    private fun importFromFile(intent: Intent?) {
        // A null result intent returns without a message.
        if (intent == null) return

        val uri = intent.data

        try {
            val data = readUriText(uri)

            val replyImport = ReplyJson(data)
            val repliesList = replyImport.parseReplies()

            // Imported replies are appended to the existing ones through store.add, one by one in
            // file order. No duplicate check is made here.
            for (i in repliesList!!.indices) {
                store.add(repliesList[i])
            }

            // The list is reloaded from the store, so it shows exactly what was persisted.
            refreshList()

            showSnackbar(getString(R.string.import_success_message))

            trackEvent(UsageEvent.IMPORT_MESSAGES)
        } catch (e: IOException) {
            showSnackbar(getString(R.string.import_error_message))
            bugNotifier.report(e)
            e.printStackTrace()
        }
    }

    /** Use the search query to do custom handling of search intents. */
    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEARCH -> {
                handleSearchIntent(intent)
            }
        }
    }

    /** Copy the reply picked in search to the clipboard and report the result. */
    private fun handlePickedReply(intent: Intent?) {
        if (intent == null) return

        // The safe cast yields null for a missing or wrong-typed extra, in which case nothing is
        // copied or tracked.
        val reply = intent.getSerializableExtra("pickedReply") as? Reply
        reply?.let {
            val copiedSuccessfully = copyToClipboard(it.text)

            val successMessage = getString(if (copiedSuccessfully) R.string.copied
                                           else R.string.copied_failed)
            showSnackbar(successMessage)
            trackEvent(UsageEvent.SEARCHING_FINISH)
        }
    }

    /** Handle a search intent for the main list. */
    private fun handleSearchIntent(intent: Intent) {
        Log.d(TAG, "handleSearchIntent")
        val query = intent.getStringExtra(SearchManager.QUERY)

        // Nothing happens without a query or before an adapter exists. The filter works on the
        // adapter's current items, not on a fresh store read.
        query?.let { q ->
            adapter?.items?.let { items ->
                val filtered = ReplyFilter.filter(items, q)

                val searchIntent = Intent(this, SearchActivity::class.java)
                // The filtered replies travel as an intent extra. The pick comes back through
                // onActivityResult with REQUEST_PICK_MESSAGE.
                searchIntent.putExtra("searchData", filtered)
                // Callback for picking messages via search is handled separately
                searchIntent.action = Intent.ACTION_PICK
                startActivityForResult(searchIntent, REQUEST_PICK_MESSAGE)
            }
        }
    }

    /**
     * Add the current conversation text to the clipboard.
     *
     * @param text - The conversation text.
     *
     * @return boolean for success or failure.
     */
    private fun copyToClipboard(text: String): Boolean {
        // The copy is tracked before the copy is attempted, so failed copies are counted too.
        trackEvent(UsageEvent.COPY_ANDROID)
        return ClipboardHelper.copy(text, "cannedReply", this)
    }

    /**
     * Show a native message dialog.
     *
     * @param message - The text parameter of the message.
     */
    private fun showSnackbar(message: String) {
        val snackView = findViewById<View>(android.R.id.content)
        val bar = Snackbar.make(snackView, message, Snackbar.LENGTH_LONG)
        bar.show()
    }

    /**
     * Read the text content from a URI file source.
     *
     * @param uri The file URI from the file picker.
     */
    @Throws(IOException::class)
    private fun readUriText(uri: Uri?): String {
        // The non-null assertions throw if the URI is missing or the resolver returns no stream.
        val inputStream = contentResolver.openInputStream(uri!!)
        // use closes the reader, and the underlying stream with it, after the whole file is read.
        return inputStream!!.bufferedReader().use { it.readText() }
    }

    private fun trackEvent(event: UsageEvent) {
        // Every usage event carries the same device property.
        val properties = Properties()
        properties.putValue("device", "android")
        postHog.capture(event.toString(), properties)
    }
}

package com.beltaza.cannedreplies

import android.Manifest
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepliesListActivityTest {

    @Before
    fun grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
    }

    @Test
    fun startsWithAnEmptyList() {
        val activity = Robolectric.buildActivity(RepliesListActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        assertEquals(0, activity.findViewById<ListView>(R.id.replies_list).adapter.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_replies_message).visibility)
    }
}

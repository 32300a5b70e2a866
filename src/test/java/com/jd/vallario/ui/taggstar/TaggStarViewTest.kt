/*
 * Checks that TaggStarView builds one row for each message whose kind it knows and drops the "NEW"
 * message. The row layout and animation depend on the visit type. The second MessagesItem value
 * selects the kind; the first is the text. JUnit builds a new instance per test, so each test gets
 * an empty view.
 */
package com.jd.vallario.ui.taggstar

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.uk.tessuti.R
import com.jd.vallario.ui.taggstar.TaggStarView.TaggStarVisitType
import messages.MessagesItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaggStarViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = TaggStarView(context, null)
    private val messages = listOf(MessagesItem("12 bought today", "QP"), MessagesItem("Ignored", "NEW"), MessagesItem("3 left", "LPSP"))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun productVisitShowsARowForEachKnownKindFadingInAtItsStagger() {
        view.addTagViews(TaggStarVisitType.PRODUCT_VISIT, messages)
        // Three messages give two rows, because "NEW" is dropped.
        assertEquals(2, view.childCount)
        // The LPSP row takes its title, icon and urgent background color from resources, and shows
        // the message text as its description.
        val row = view.getChildAt(1)
        assertEquals(context.getString(R.string.tagg_lpsp), row.text(R.id.tagg_title))
        assertEquals("3 left", row.text(R.id.tagg_description))
        assertEquals(R.drawable.tagg_lpsp, shadowOf(row.findViewById<ImageView>(R.id.tagg_icon).drawable).createdFromResId)
        assertEquals(context.getColor(R.color.tagg_urgent_background), (row.background as ColorDrawable).color)
        // Product-visit rows fade in one after another, with the second starting 2500 ms after the
        // first.
        assertEquals(listOf(0L, 2500L), (0..1).map { view.getChildAt(it).animation.startOffset })

        // clearTagViews removes every row, so the view can be refilled.
        view.clearTagViews()
        assertEquals(0, view.childCount)
    }

    @Test
    fun categoryVisitShowsTheMessageAsTitleWithoutFading() {
        view.addTagViews(TaggStarVisitType.CATEGORY_VISIT, messages)
        // Category visits put the message text in the title, hide the description and attach no
        // animation.
        assertEquals(listOf("12 bought today", "3 left"), (0..1).map { view.getChildAt(it).text(R.id.tagg_title) })
        assertEquals(View.GONE, view.getChildAt(0).findViewById<View>(R.id.tagg_description).visibility)
        assertEquals(null, view.getChildAt(0).animation)
    }
}

/*
 * Puts a NestedScrollableHost inside a page of a ViewPager2, with one child whose horizontal
 * scrollability the test switches in each direction. The test records what the host asks its
 * parent through requestDisallowInterceptTouchEvent. drag sends a down and then a move from (100,
 * 100), and returns the last request, or null when the host made none.
 */
package com.jd.vallario.util

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NestedScrollableHostTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the last value passed to the page's requestDisallowInterceptTouchEvent; null means no
     * request since it was last reset.
     */
    private var disallowed: Boolean? = null
    private var canScrollBack = true
    private var canScrollOn = true
    private val host = NestedScrollableHost(context, null)

    init {
        val page = object : FrameLayout(context) {
            override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
                disallowed = disallow
                super.requestDisallowInterceptTouchEvent(disallow)
            }
        }
        host.addView(object : View(context) {
            // A negative direction is checked against canScrollBack; any other direction is
            // checked against canScrollOn.
            override fun canScrollHorizontally(direction: Int) = if (direction < 0) canScrollBack else canScrollOn
        })
        page.addView(host)
        // The pages of a ViewPager2 live in its RecyclerView.
        (ViewPager2(context).getChildAt(0) as ViewGroup).addView(page)
    }

    private fun drag(dx: Float, dy: Float): Boolean? {
        disallowed = null
        // Both events share timestamps and state, so only the positions of the down and the move
        // decide the outcome.
        host.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        host.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
        return disallowed
    }

    @Test
    fun horizontalDragGoesToTheChildWhileItCanScroll() {
        disallowed = null
        host.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        // A down alone already asks the parent not to intercept while the child can scroll.
        assertEquals(true, disallowed)
        assertEquals(true, drag(100f, 5f))
        canScrollBack = false
        // A rightward drag of +100 checks the backward direction, so with canScrollBack false the
        // gesture is released to the pager; -100 checks forward, which can still scroll.
        assertEquals(false, drag(100f, 5f))
        assertEquals(true, drag(-100f, 5f))
    }

    @Test
    fun verticalDragAndAnUnscrollableChildLeaveItToThePager() {
        // A mostly vertical drag on the horizontal pager is released to it even though the child
        // can scroll.
        assertEquals(false, drag(10f, 100f))
        canScrollBack = false
        canScrollOn = false
        // When the child cannot scroll either way, the host makes no request at all.
        assertEquals(null, drag(100f, 5f))
    }
}

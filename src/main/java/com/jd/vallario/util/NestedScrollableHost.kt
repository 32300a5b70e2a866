/*
 * Wraps a single scrollable child beneath a ViewPager2 so that the child can scroll along the
 * pager's own axis. onInterceptTouchEvent hands each event to handleParentIntercept, which finds
 * the pager, checks the child with canScrollInDirection and sets the parent's disallow-intercept
 * flag. lastTouchX and lastTouchY keep the ACTION_DOWN point that later moves are measured from.
 */
package com.jd.vallario.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_HORIZONTAL
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_VERTICAL

import kotlin.math.absoluteValue

class NestedScrollableHost(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var touchSlop = 0
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    private val childView: View?
        get() = if (childCount > 0) getChildAt(0) else null

    private fun canScrollInDirection(orientation: Int, delta: Float): Boolean {
        // signum(-delta) turns finger movement into a scroll direction. A drag of +12 px gives -1,
        // which asks whether the child can scroll back toward its start.
        val direction = Math.signum(-delta).toInt()
        val child = childView ?: return false
        return when (orientation) {
            ORIENTATION_HORIZONTAL -> child.canScrollHorizontally(direction)
            ORIENTATION_VERTICAL -> child.canScrollVertically(direction)
            else -> false
        }
    }

    private fun handleParentIntercept(event: MotionEvent) {
        val viewPager = findViewPager() ?: return
        val orientation = viewPager.orientation
        // If the child cannot scroll either way along the pager's axis, the flag is left untouched
        // and the pager handles the gesture as usual.
        if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, +1f)) {
            return
        }
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.x
            lastTouchY = event.y
            // Allow this touch event to penetrate to the child
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (action == MotionEvent.ACTION_MOVE) {
            val x = event.x
            val y = event.y
            // These are offsets from the ACTION_DOWN point, not from the previous move, because
            // the last position is stored only on ACTION_DOWN.
            val dx = x - lastTouchX
            val dy = y - lastTouchY
            val isVpHorizontal = orientation == ORIENTATION_HORIZONTAL

            // Movement along the pager's axis counts half
            val scaledDx = dx.absoluteValue * if (isVpHorizontal) .5f else 1f
            val scaledDy = dy.absoluteValue * if (isVpHorizontal) 1f else .5f
            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                // True when the dominant scaled axis is perpendicular to the pager. With a
                // horizontal pager and a slop of 8, dx 20 and dy 12 scale to 10 and 12, so parents
                // may intercept.
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    // Gesture is perpendicular, allow all parents to intercept
                    parent.requestDisallowInterceptTouchEvent(false)
                } else {
                    // Gesture is parallel, query child if movement in that direction is possible
                    if (canScrollInDirection(orientation, if (isVpHorizontal) dx else dy)) {
                        // Child can scroll, disallow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(true)
                    } else {
                        // Child cannot scroll, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
        }
    }

    private fun initTouchSlop() {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun findViewPager(): ViewPager2? {
        // Walks up the parents until it finds a ViewPager2. The loop has no other stop, so the
        // host must sit beneath one.
        var v: View = parent as View
        while (v !is ViewPager2) v = v.parent as View
        return v
    }

    init {
        initTouchSlop()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleParentIntercept(ev)
        // Interception itself is left to the default; this host only changes whether its ancestors
        // may intercept.
        return super.onInterceptTouchEvent(ev)
    }
}

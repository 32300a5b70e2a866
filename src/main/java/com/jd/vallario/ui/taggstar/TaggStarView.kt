/*
 * Builds a vertical stack of tag rows from MessagesItem entries. addTagViews passes each item to
 * addTagView, which resolves a Tag through TaggStarUiUtil.getMessage for the visit type, skips
 * DefaultTag results, inflates the Tag's layout and fills in its icon, title, description and
 * colours. For PRODUCT_VISIT each new row enters an endless loop: when one of startFadeInAnimation
 * and startFadeOutAnimatingView ends, it sets the other, and rows are staggered by their index.
 * clearTagViews clears every child's animation and then removes all rows.
 */
package com.jd.vallario.ui.taggstar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.uk.tessuti.R

import com.jd.vallario.ui.taggstar.config.Tag
import com.jd.vallario.ui.taggstar.config.tags.DefaultTag

import messages.MessagesItem

class TaggStarView : LinearLayout {
    companion object

    /**
     * Pairs the item's raw message with the Tag resolved for it. addTagView reads the layout and
     * tagConfig from tag and the displayed text from message.
     */
    data class TaggStarViewConfig (
        val message: String?,
        val tag: Tag
    )

    enum class TaggStarVisitType {
        CATEGORY_VISIT,
        PRODUCT_VISIT,
        /**
         * The basket view
         */
        BASKET_VISIT,
        /**
         * The order conversion page
         */
        ORDER_CONVERSION;
    }

    enum class TaggStarVisitValue {
        CAP,
        RAP,
        LPSP,
        LPMS,
        LPMP,
        QP,
        QPH;
    }

    /**
     * Both constructors set vertical orientation, so added rows stack top to bottom.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
    }

    /**
     * Adds the tag to the view
     * @param tag
     */
    fun addTagView(
        taggStarVisitType: TaggStarVisitType,
        tag: MessagesItem
    ) {
        val childConfig = TaggStarViewConfig(
            tag.message,
            TaggStarUiUtil.getMessage(tag, taggStarVisitType)
        )

        // A DefaultTag result adds no row, so a list made only of such items leaves the view
        // unchanged.
        if (childConfig.tag is DefaultTag) {
            return
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Passing this as the root with attachToRoot false gives the row this layout's params
        // without attaching it; addView appends it below the existing rows.
        val newChildView = inflater.inflate(childConfig.tag.layoutRes,this,false)

        val tagIconImageView = newChildView.findViewById<ImageView>(R.id.tagg_icon)
        val tagTitleTextView = newChildView.findViewById<TextView>(R.id.tagg_title)
        val tagDescriptionTextView = newChildView.findViewById<TextView>(R.id.tagg_description)

        childConfig.tag.tagConfig?.icon?.let {
            tagIconImageView.visibility = View.VISIBLE
            tagIconImageView.setImageResource(it)
        }

        childConfig.tag.tagConfig?.title?.let {
            tagTitleTextView.visibility = View.VISIBLE
            tagTitleTextView.text = context.getString(it)
        }

        // The text colour applies to the title view even when the title text comes from the
        // message below.
        childConfig.tag.tagConfig?.textColor?.let {
            tagTitleTextView.setTextColor(ContextCompat.getColor(context, it))
        }

        // Runs after the tagConfig title, so for CATEGORY_VISIT and BASKET_VISIT a non-null
        // message replaces that title text. Other visit types put the message in the description
        // view and keep the title.
        childConfig.message?.let { message ->
            if (taggStarVisitType == TaggStarVisitType.CATEGORY_VISIT || taggStarVisitType == TaggStarVisitType.BASKET_VISIT) {
                tagTitleTextView.visibility = View.VISIBLE
                tagTitleTextView.text = message
            } else {
                tagDescriptionTextView.visibility = View.VISIBLE
                tagDescriptionTextView.text = message
            }
        }

        childConfig.tag.tagConfig?.backgroundColor?.let {
            newChildView.setBackgroundColor(ContextCompat.getColor(context, it))
        }

        addView(newChildView)

        if (taggStarVisitType == TaggStarVisitType.PRODUCT_VISIT) {
            // The row's index becomes the stagger. The third row (index 2) waits 2 × 2500 = 5000
            // ms before its first fade-in.
            startFadeInAnimation(newChildView, childCount - 1)
        }
    }

    /**
     * Adds the tags to the view
     * @param taggStarVisitType
     * @param tags
     */
    fun addTagViews(
        taggStarVisitType: TaggStarVisitType,
        tags: List<MessagesItem>
    ) {
        tags.forEach { tag ->
            addTagView(taggStarVisitType, tag)
        }
    }

    /**
     * Clears the tags from the view
     */
    fun clearTagViews() {
        // Each child's animation is cleared before all children are removed; only PRODUCT_VISIT
        // rows carry the fade loop.
        for (i in 0 until childCount) {
            getChildAt(i).clearAnimation()
        }
        removeAllViews()
    }

    /**
     * Setup the fade in animation
     * @param childView
     * @param delay
     */
    fun startFadeInAnimation(childView: View, delay: Int) {
        val animFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        animFadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                startFadeOutAnimatingView(childView, delay)
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        // The offset applies on every fade-in of the loop, not just the first. A row at index n
        // therefore repeats every n × 2500 + 750 + 3500 + 750 ms: 5000 ms for index 0 and 10000 ms
        // for index 2.
        animFadeIn.startOffset = delay * 2500L
        animFadeIn.duration = 750
        childView.animation = animFadeIn
    }

    /**
     * Setup fade out animation
     * @param childView
     * @param delay
     */
    fun startFadeOutAnimatingView(childView: View, delay: Int) {
        val animFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                startFadeInAnimation(childView, delay)
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        animFadeOut.startOffset = 3500L
        animFadeOut.duration = 750
        childView.animation = animFadeOut
    }
}

/*
 * Chooses the tag row for a social-proof message. The message's type string picks a
 * TaggStarVisitValue by name, and that value picks a prebuilt Tag from a fixed map, falling back
 * to DefaultTag.
 */
package com.jd.vallario.ui.taggstar

import co.uk.tessuti.R
import com.jd.vallario.ui.taggstar.TaggStarView.TaggStarVisitType
import com.jd.vallario.ui.taggstar.TaggStarView.TaggStarVisitValue
import com.jd.vallario.ui.taggstar.config.Tag
import com.jd.vallario.ui.taggstar.config.TagConfig
import com.jd.vallario.ui.taggstar.config.tags.DefaultTag
import messages.MessagesItem

/**
 * Matching is exact and case-sensitive. A lower-case type such as cap, or null, finds no value,
 * and looking up null in the map gives DefaultTag.
 */
object TaggStarUiUtil {
    /**
     * Built once with the object. LPSP, LPMS and QPH take the urgent background and the rest take
     * the plain one; all share the tagg_text colour.
     */
    private val tags = mapOf(
        TaggStarVisitValue.CAP to tag(R.drawable.tagg_cap, R.string.tagg_cap, R.color.tagg_background),
        TaggStarVisitValue.RAP to tag(R.drawable.tagg_rap, R.string.tagg_rap, R.color.tagg_background),
        TaggStarVisitValue.LPSP to tag(R.drawable.tagg_lpsp, R.string.tagg_lpsp, R.color.tagg_urgent_background),
        TaggStarVisitValue.LPMS to tag(R.drawable.tagg_lpms, R.string.tagg_lpms, R.color.tagg_urgent_background),
        TaggStarVisitValue.LPMP to tag(R.drawable.tagg_lpmp, R.string.tagg_lpmp, R.color.tagg_background),
        TaggStarVisitValue.QP to tag(R.drawable.tagg_qp, R.string.tagg_qp, R.color.tagg_background),
        TaggStarVisitValue.QPH to tag(R.drawable.tagg_qph, R.string.tagg_qph, R.color.tagg_urgent_background)
    )

    /**
     * Leaves layoutRes at Tag's default row layout.
     */
    private fun tag(icon: Int, title: Int, background: Int) = Tag(tagConfig = TagConfig(icon, title, R.color.tagg_text, background))

    /**
     * The tag for the item's kind, the same on every visit; DefaultTag for a kind it doesn't know.
     */
    fun getMessage(item: MessagesItem, visitType: TaggStarVisitType): Tag =
        tags[TaggStarVisitValue.values().firstOrNull { it.name == item.type }] ?: DefaultTag
}

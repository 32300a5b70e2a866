package com.jd.vallario.ui.taggstar.config

import co.uk.tessuti.R

/**
 * A kind of tag row: its layout and what it shows beside the message.
 */
open class Tag(val layoutRes: Int = R.layout.tagg_row, val tagConfig: TagConfig? = null)

/**
 * Resource ids: a drawable, a string and two colours; null leaves the layout's own.
 */
data class TagConfig(val icon: Int?, val title: Int?, val textColor: Int?, val backgroundColor: Int?)

package com.jd.vallario.ui.taggstar.config.tags

import com.jd.vallario.ui.taggstar.config.Tag

/**
 * No row.
 */
object DefaultTag : Tag()

/*
 * A resized main image known only by its URL, possibly null.
 */
package com.vallario.domain.entities.resizeimage

data class ResizedMainImage(val url: String?)

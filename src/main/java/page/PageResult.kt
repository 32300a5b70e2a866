/*
 * Holds a single page URL as an immutable value with data-class equality.
 */
package page

data class PageResult(val url: String)

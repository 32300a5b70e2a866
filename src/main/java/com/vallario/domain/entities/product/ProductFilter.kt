/*
 * One selected filter value with its facet key.
 */
package com.vallario.domain.entities.product

/**
 * One value of a facet that a product list is filtered by. Filters with the same fields are
 * equal; isCancellable is not one of them.
 */
data class ProductFilter(
    val title: String?,
    val key: String?,
    val displayName: String?,
    val value: String?,
    val isExclusive: Boolean
) {
    /**
     * Declared outside the constructor, so copy() gives a filter with this false again.
     */
    var isCancellable = false
}

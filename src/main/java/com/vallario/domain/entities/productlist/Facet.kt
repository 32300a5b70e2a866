/*
 * A facet with its values; the list and each value may be null.
 */
package com.vallario.domain.entities.productlist

data class Facet(
    val key: String?,
    val displayName: String?,
    val isExclusive: Boolean,
    val isQuickRefine: Boolean,
    val values: List<Value?>?
)

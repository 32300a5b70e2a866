/*
 * A choosable option; selected is mutable and starts false.
 */
package com.vallario.domain.entities.productlist

data class Value(val displayName: String?, val value: String?, var selected: Boolean = false)

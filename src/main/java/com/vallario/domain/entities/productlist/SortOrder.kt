/*
 * The sort key in force and the options to choose from.
 */
package com.vallario.domain.entities.productlist

data class SortOrder(val key: String?, val sortOrderOptions: List<Value>?)

/*
 * One product list answer: facets, sort order, products, counts and default filters. Only
 * totalFound is never null.
 */
package com.vallario.domain.entities.productlist

import com.vallario.domain.entities.product.Product

data class ProductList(
    val facets: List<Facet>?,
    val sortOrder: SortOrder?,
    val products: List<Product>?,
    val totalFound: Int,
    val count: Int?,
    val name: String?,
    val defaultAppliedFilters: List<Facet>?
)

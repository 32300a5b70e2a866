/*
 * Declares the state kept for product browsing: the category or search keyword, paging start and
 * max, sort options, facets, the filters being applied or selected, a cached product, and the
 * resized main images.
 */
package com.vallario.data.repositories.product

import com.vallario.domain.entities.product.Product
import com.vallario.domain.entities.product.ProductFilter
import com.vallario.domain.entities.productlist.Facet
import com.vallario.domain.entities.productlist.ProductList
import com.vallario.domain.entities.productlist.Value
import com.vallario.domain.entities.resizeimage.ResizedMainImage

/**
 * What the app keeps of the product list being browsed, its filters and the product being viewed.
 */
interface ProductDataStore {
    fun setCategory(category: String)

    fun setSearchKeyword(searchKeyword: String?)

    fun isMoreAvailable(): Boolean

    fun setCurrentProductPLU(plu: String)

    fun removeAllFilters()

    /**
     * Nullable, like several getters here, so callers must handle having no sort value.
     */
    fun getSelectedSortValue(): Value?

    fun getSortingOptions(): List<Value>?

    fun setStoreSelectedValue(value: Value)

    fun getAvailableFilters(): List<Facet>?

    fun resetFilters()

    fun applyFilter()

    fun removeFilter(filter: ProductFilter?)

    fun getProductCount(): Int?

    fun getProductName(): String?

    fun setStart(start: Int)

    fun getCategory(): String?

    fun loadData(productList: ProductList)

    fun getApplyingFilters(): List<ProductFilter>?

    fun getSelectedFilters(): List<ProductFilter>

    fun setMax(max: Int)

    fun getFilterOptions(): Map<String, String>

    fun getQuickRefineFilter(): Facet?

    fun getSelectedFacetFilter(index: Int): Facet?

    fun resetCurrentFacetValues(facet: Facet?)

    fun setBaseFilters(baseFilters: List<ProductFilter>?)

    fun getCategoryOrFilterParam(): String

    fun setCacheProduct(product: Product)

    fun getPeekProduct(): Product?

    fun getProductReturnContent(plu: String): String

    /**
     * Takes a product's PLU and returns text, never null.
     */
    fun getDeliveryContent(plu: String): String

    fun setResizedMainImageList(list: List<ResizedMainImage>)

    fun clearResizedMainImageList()

    /**
     * Non-null, unlike most getters here.
     */
    fun getResizedMainImageList(): List<ResizedMainImage>
}

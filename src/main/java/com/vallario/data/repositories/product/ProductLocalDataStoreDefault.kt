/*
 * Holds the in-memory state behind a product listing and product detail flow: the category or
 * search keyword, paging position, the last loaded ProductList, filter selections and a cached
 * product. loadData stores a loaded list and updates paging. applyFilter and getSelectedFilters
 * turn facet selections into ProductFilter lists. getCategoryOrFilterParam builds the route and a
 * query map from the category or keyword, base filters, applied filters, sort value, channel and
 * loyalty flag, and percent-encodes the filter part. The isFirstCall flag decides whether base
 * filters come from setBaseFilters or are rebuilt from the loaded facets, and whether pending
 * filters are sent.
 */
package com.vallario.data.repositories.product

import com.vallario.domain.entities.product.Product
import com.vallario.domain.entities.product.ProductFilter
import com.vallario.domain.entities.productlist.Facet
import com.vallario.domain.entities.productlist.ProductList
import com.vallario.domain.entities.productlist.SortOrder
import com.vallario.domain.entities.productlist.Value
import com.vallario.domain.entities.resizeimage.ResizedMainImage
import com.vallario.domain.repositories.FasciaConfigRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProductLocalDataStoreDefault(private val fasciaConfigRepository: FasciaConfigRepository) :
    ProductDataStore {

    private var category: String? = null
    private var searchKeyword: String? = null
    private var productList: ProductList? = null
    private var product: Product? = null
    private var isMoreAvailable: Boolean = false
    /**
     * start is sent as the "from" parameter and moves to products.size after a load that has more
     * results; max is sent as "max", starts at 24 and is set to 0 by resetFilters.
     */
    private var start = 0
    private var max = 24
    /**
     * Supplied through setBaseFilters and used as the base filters only while isFirstCall is true.
     */
    private var baseFilters: List<ProductFilter>? = null
    /**
     * Filters the user is choosing; null until applyFilter first runs, and emptied but kept by
     * removeAllFilters.
     */
    private var applyingFilters: MutableList<ProductFilter>? = null
    private var selectedSortValue: Value? = null
    /**
     * True before the first loadData and after either reset. It selects the source of
     * getBaseFilters and whether applyingFilters go into the request.
     */
    private var isFirstCall = true
    private val resizedMainImageList = mutableListOf<ResizedMainImage>()
    /**
     * Rebuilt on each getCategoryOrFilterParam call; getFilterOptions hands out this same map, so
     * holders see later rebuilds.
     */
    private var filterOptions = hashMapOf<String, String>()
    private var currentProductPLU: String? = null

    companion object {
        /**
         * Matched by prefix in removeDataFromFilters and clearSort, but compared exactly in
         * arrangeKeyAndValues.
         */
        const val SORT_KEYWORD = "sort"
        private const val KEYWORDS = "query"
        private const val SKU = "sku"
        private const val CUSTOMERLOYALTY = "customerLoyalty"
        private const val CHANNEL = "channel"
        private const val SKU_EQUALS = "sku="
        private const val SKU_EQUALS_COMMA = "sku=,"
        private const val SEARCH = "search"
        private const val CATEGORY = "category/"
        private const val DELIVERY = "DELIVERY"
        private const val RETURN = "RETURNS"
    }

    override fun setCategory(category: String) {
        this.category = category
    }

    override fun setSearchKeyword(searchKeyword: String?) {
        this.searchKeyword = searchKeyword
    }

    override fun isMoreAvailable(): Boolean {
        return isMoreAvailable
    }

    override fun setCurrentProductPLU(plu: String) {
        this.currentProductPLU = plu
    }

    /**
     * Empties applyingFilters in place; category, keyword, paging and sort stay as they are,
     * unlike in resetFilters.
     */
    override fun removeAllFilters() {
        isFirstCall = true
        applyingFilters?.clear()
    }

    override fun getSelectedSortValue(): Value? = selectedSortValue

    /**
     * Gives an empty list rather than null before any list is loaded.
     */
    override fun getSortingOptions(): List<Value>? {
        return productList?.sortOrder?.sortOrderOptions ?: mutableListOf()
    }

    override fun setStoreSelectedValue(value: Value) {
        // Flags only this value as selected; other options keep their flags.
        // getAppliedFiltersParams sends this value under the sort order key.
        selectedSortValue = value.also { it.selected = true }
    }

    override fun getAvailableFilters(): List<Facet>? {
        return productList?.facets ?: mutableListOf()
    }

    /**
     * Clears the query context and paging but keeps productList, applyingFilters and
     * filterOptions; max becomes 0 and is sent as 0 unless setMax is called.
     */
    override fun resetFilters() {
        isFirstCall = true
        start = 0
        max = 0
        category = null
        baseFilters = null
        isMoreAvailable = false
        searchKeyword = null
        selectedSortValue = null
    }

    override fun applyFilter() {
        //clear previous values
        applyingFilters = if (applyingFilters != null) {
            mutableListOf()
        } else {
            CopyOnWriteArrayList()
        }
        productList?.facets!!.forEach { mainFacet ->
            mainFacet.values?.forEach { subFacet ->
                if (subFacet != null) {
                    val filter = ProductFilter(
                        mainFacet.displayName,
                        mainFacet.key,
                        subFacet.displayName,
                        subFacet.value,
                        mainFacet.isExclusive
                    )
                    // Lookup relies on ProductFilter equality, so a selected value is added once;
                    // an equal filter from a later unselected value removes the one added earlier
                    // in this pass.
                    val index = applyingFilters!!.indexOf(filter)
                    if (subFacet.selected && index == -1) {
                        applyingFilters!!.add(filter)
                    } else if (!subFacet.selected && index > -1) {
                        if (index < applyingFilters!!.size) {
                            applyingFilters!!.removeAt(index)
                        }
                    }
                }
            }
        }

    }

    /**
     * Removes only the first equal entry; a null filter or a null list does nothing.
     */
    override fun removeFilter(filter: ProductFilter?) {
        if (filter != null) {
            applyingFilters?.indexOf(filter)?.let { index ->
                if (index != -1) {
                    applyingFilters?.removeAt(index)
                }
            }
        }
    }

    override fun getProductCount(): Int? = productList?.count

    override fun getProductName(): String? = productList?.name

    override fun setStart(start: Int) {
        this.start = start
    }

    override fun getCategory(): String? {
        return category
    }

    /**
     * Example: 24 products with totalFound 100 set isMoreAvailable true and start 24; 100 of 100
     * sets it false and leaves start alone. A null products list changes neither. isFirstCall is
     * cleared in every case, so base filters are rebuilt from facets from now on.
     */
    override fun loadData(productList: ProductList) {
        this.productList = productList
        productList.products?.let { products ->
            if (products.size < productList.totalFound) {
                isMoreAvailable = true
                start = products.size
            } else {
                isMoreAvailable = false
            }
        }
        isFirstCall = false
    }

    override fun getApplyingFilters(): List<ProductFilter>? = applyingFilters

    /**
     * Builds filters from defaultAppliedFilters, skipping values whose display name or value is
     * null, and marks each one cancellable when it is not among the base filters.
     */
    override fun getSelectedFilters(): List<ProductFilter> {
        val list = mutableListOf<ProductFilter>()
        productList?.defaultAppliedFilters?.forEach { facet ->
            val title = facet.displayName
            val key = facet.key
            facet.values?.forEach { value ->
                if (value != null) {
                    var productFilter: ProductFilter? = null
                    val displayName = value.displayName
                    if (displayName != null) {
                        val filterValue = value.value
                        if (filterValue != null) {
                            productFilter =
                                ProductFilter(
                                    title,
                                    key,
                                    displayName,
                                    filterValue,
                                    facet.isExclusive
                                )
                        }
                    }
                    productFilter?.let {
                        productFilter.isCancellable = isCancellable(productFilter)
                        list.add(productFilter)
                    }
                }
            }
        }
        // false sorts before true, so base (non-cancellable) filters come first; sortBy is stable,
        // so facet order holds within each group.
        list.sortBy { it.isCancellable }
        return list
    }

    private fun isCancellable(productFilter: ProductFilter): Boolean {
        val baseFilters = getBaseFilters()
        // A null base list makes indexOf yield null, which is not -1, so nothing is cancellable
        // then; an empty base list makes every filter cancellable.
        return baseFilters?.indexOf(productFilter) == -1
    }

    /**
     * True when any loaded facet with this key is exclusive; false with no list, no facets or no
     * match.
     */
    private fun isExclusive(key: String?): Boolean {
        productList?.facets?.let {
            productList?.facets.let { listOfFacet ->
                listOfFacet?.forEach { facet ->
                    if (facet.key == key && facet.isExclusive) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // Removes the first sort filter from the base filters and from the applying filters
    private fun clearSort() {
        baseFilters?.let {
            removeDataFromFilters(it as MutableList<ProductFilter>)
        }
        applyingFilters?.let { filters ->
            for (filter in filters) {
                if (filter.key?.startsWith(SORT_KEYWORD) == true && filter.value != null) {
                    val index = applyingFilters!!.indexOf(filter)
                    applyingFilters!!.removeAt(index)
                    return
                }
            }
        }
    }

    private fun removeDataFromFilters(filters: MutableList<ProductFilter>) {
        // Goes through the iterator so the list is edited in place; at most one entry, the first
        // sort entry with a value, is removed.
        val iterator = filters.listIterator()
        while (iterator.hasNext()) {
            val filter = iterator.next()
            if (filter.key?.startsWith(SORT_KEYWORD) == true && filter.value != null) {
                iterator.remove()
                break
            }
        }
    }

    override fun setMax(max: Int) {
        this.max = max
    }

    /**
     * Filled only by getCategoryOrFilterParam; empty before its first call.
     */
    override fun getFilterOptions(): Map<String, String> {
        return filterOptions
    }

    override fun getQuickRefineFilter(): Facet? {
        return productList?.facets?.firstOrNull {
            it.isQuickRefine
        }
    }

    /**
     * Gives null when facets are missing or the index is past the end; the index must not be
     * negative.
     */
    override fun getSelectedFacetFilter(index: Int): Facet? {
        return productList?.facets?.let {
            if (it.size > index) {
                it[index]
            } else {
                null
            }
        }
    }

    override fun resetCurrentFacetValues(facet: Facet?) {
        // Only clears flags on the facet passed in; applyingFilters changes on the next
        // applyFilter.
        facet?.values?.forEach {
            it?.selected = false
        }
    }

    override fun setBaseFilters(baseFilters: List<ProductFilter>?) {
        this.baseFilters = baseFilters
    }

    /**
     * Route order: a non-empty category gives "category/" plus the category; else a non-empty
     * keyword gives "search" with sku or query; an empty-string keyword gives "search" alone;
     * otherwise the route is "". Only the map from getAppliedFiltersParams is encoded; the sku,
     * query, channel and loyalty entries added here are stored as they are.
     */
    override fun getCategoryOrFilterParam(): String {
        var routeTo = ""
        filterOptions.clear()
        filterOptions.putAll(getAppliedFiltersParams())
        when {
            category.isNullOrEmpty().not() -> {
                routeTo = CATEGORY + category
            }
            searchKeyword.isNullOrEmpty().not() -> {
                routeTo = SEARCH
                when {
                    // Tested before the plain prefix because "sku=,..." also starts with "sku=";
                    // replace drops every occurrence, so "sku=,123" gives sku "123".
                    searchKeyword!!.startsWith(SKU_EQUALS_COMMA) -> {
                        filterOptions[SKU] = searchKeyword!!.replace(SKU_EQUALS_COMMA, "")
                    }
                    searchKeyword!!.startsWith(SKU_EQUALS) -> {
                        filterOptions[SKU] = searchKeyword!!.replace(SKU_EQUALS, "")
                    }
                    else -> {
                        filterOptions[KEYWORDS] = searchKeyword.toString()
                    }
                }
            }
            // Only the empty string gets here, since a non-empty keyword took the branch above and
            // null fails the equality.
            searchKeyword.isNullOrEmpty() && searchKeyword == "" -> {
                routeTo = SEARCH
            }
        }
        filterOptions[CHANNEL] = fasciaConfigRepository.getChannelName()
        filterOptions[CUSTOMERLOYALTY] = "1"
        return routeTo
    }


    /**
     * Makes a filter for every facet value that has both a display name and a value, selected or
     * not, then adds each selected sort option under sortOrder.key with a null title. With a null
     * sortOrder the result is empty even if facets exist.
     */
    private fun generateProductFiltersFromFacetList(
        facets: List<Facet>?, sortOrder: SortOrder?
    ): MutableList<ProductFilter> {
        val filters = mutableListOf<ProductFilter>()
        sortOrder?.let {
            facets?.forEach {
                it?.values?.forEach { value ->
                    val filter: ProductFilter? = if (
                        value != null && value.displayName != null && value.value != null
                    ) {
                        ProductFilter(
                            it.displayName,
                            it.key,
                            value.displayName,
                            value.value,
                            it.isExclusive
                        )
                    } else {
                        null
                    }
                    filter?.let { productFilter ->
                        filters.add(productFilter)
                    }
                }
            }
            sortOrder.sortOrderOptions?.forEach { sortOption ->
                if (sortOption.selected) {
                    val filter: ProductFilter? = sortOrder.key?.let { key ->
                        val isFacetExclusive = isExclusive(key)
                        ProductFilter(
                            null,
                            sortOrder.key,
                            sortOption.displayName,
                            sortOption.value,
                            isFacetExclusive
                        )
                    }
                    filter?.let { productFilter ->
                        filters.add(productFilter)
                    }
                }
            }
        }
        return filters
    }

    /**
     * Once a list is loaded, every call builds a new list from the current facets and sort order,
     * so changing selections changes the result.
     */
    private fun getBaseFilters(): List<ProductFilter>? {
        return if (isFirstCall) {
            baseFilters
        } else {
            generateProductFiltersFromFacetList(productList?.facets, productList?.sortOrder)
        }
    }


    /**
     * Builds the request in steps: from and max, base filters, pending or selected filters, then
     * the selected sort value. Later steps merge into earlier keys through arrangeKeyAndValues,
     * and the sort value overwrites any entry under the sort key.
     */
    private fun getAppliedFiltersParams(): Map<String, String> {
        val params = ConcurrentHashMap<String, String>()
        params.put("from", start.toString())
        params.put("max", max.toString())
        // getBaseFilters runs twice here, each call rebuilding the list after the first load.
        if (getBaseFilters().isNullOrEmpty().not()) {
            getBaseFilters()?.let { baseFilter ->
                arrangeKeyAndValues(baseFilter, params)
            }
        }
        // Before the first load, or when paging restarts at 0, the user's pending filter list is
        // sent. On later pages the filters are rebuilt from the selected values of the loaded
        // facets.
        if (isFirstCall || start == 0) {
            applyingFilters?.let { applyingFilters ->
                if (applyingFilters.isNotEmpty()) {
                    arrangeKeyAndValues(applyingFilters, params)
                }
            }
        } else {
            if (productList?.facets.isNullOrEmpty().not()) {
                arrangeKeyAndValues(getProductFiltersFromSelectedFilters(), params)
            }
        }
        // Example: a sort key of "sort" and a selected value "price-asc" store sort=price-asc,
        // replacing whatever the filters put under that key.
        if (productList?.sortOrder?.key != null
            && selectedSortValue != null && selectedSortValue?.value != null
        ) {
            val key: String? = productList?.sortOrder?.key
            val value: String? = selectedSortValue?.value
            params.put(key!!, value!!)
        }
        encodeParams(params)
        return params
    }

    /**
     * Replaces ':' with %3A, and both ' ' and '+' with %20, e.g. "size:uk 9" becomes
     * "size%3Auk%209". Each encoded value is stored under its encoded key, and an entry whose key
     * changes is removed first. The loop walks a snapshot, so removing and adding entries inside
     * it is allowed.
     */
    private fun encodeParams(paramMap: ConcurrentHashMap<String, String>): ConcurrentHashMap<String, String> {
        val entries = paramMap.entries.toList()
        for ((key, value) in entries) {
            val newKey: String = key.replace(oldValue = ":", newValue = "%3A")
                .replace(oldValue = " ", newValue = "%20").replace(oldValue = "+", newValue = "%20")
            val newValue: String = value.replace(oldValue = ":", newValue = "%3A")
                .replace(oldValue = " ", newValue = "%20").replace(oldValue = "+", newValue = "%20")
            if (key != newKey) {
                paramMap.remove(key)
            }
            paramMap[newKey] = newValue
        }
        return paramMap

    }

    /**
     * Unlike getBaseFilters, takes only selected values and checks exclusivity by key through
     * isExclusive. Facets must be non-null, which the caller checks first.
     */
    private fun getProductFiltersFromSelectedFilters(): List<ProductFilter> {
        return mutableListOf<ProductFilter>().also { filters ->
            productList?.facets!!.forEach { facet ->
                facet.values?.forEach {
                    it?.takeIf { it.selected }?.let {
                        filters.add(
                            ProductFilter(
                                facet.displayName,
                                facet.key,
                                it.displayName,
                                it.value,
                                isExclusive(facet.key)
                            )
                        )
                    }
                }
            }
        }
    }


    /**
     * Merges filters into params by key: a new key is set; an existing key is overwritten for
     * exclusive filters or the exact key "sort", and otherwise gets ",value" appended. The
     * duplicate check compares against the whole stored string, so "red" plus "red" stays "red"
     * while "red,blue" plus "blue" grows.
     */
    private fun arrangeKeyAndValues(
        selectedKeyValues: List<ProductFilter>?, params: MutableMap<String, String>
    ): MutableMap<String, String> {
        selectedKeyValues?.forEach { filter ->
            val key = filter.key.toString()
            filter.value?.let { value ->
                if (params.containsKey(key)) {
                    if (filter.isExclusive || key == SORT_KEYWORD) {
                        params[key] = value
                    } else {
                        val appendedValue = params[key]
                        if (appendedValue != value) {
                            params[key] = "$appendedValue,$value"
                        }
                    }
                } else {
                    params[key] = value
                }
            }
        }

        return params

    }

    /**
     * Cached product that getPeekProduct and the two content lookups read.
     */
    override fun setCacheProduct(product: Product) {
        this.product = product
    }

    override fun getPeekProduct(): Product? {
        return product
    }

    /**
     * Searches the cached product's information blocks for the first title equal to RETURNS,
     * ignoring case, and gives its content; with no product, no blocks or no match it gives an
     * empty string.
     */
    override fun getProductReturnContent(plu: String): String {
        this.product?.let { product ->
            product.informationBlocks?.let { informationBlocks ->
                informationBlocks.forEach { block ->
                    if (block.title.equals(RETURN, true)) {
                        return block.content.toString()
                    }
                }
            }
        }
        return ""
    }

    /**
     * Same lookup as for returns but on the DELIVERY title; a null content becomes the text "null"
     * through toString.
     */
    override fun getDeliveryContent(plu: String): String {
        this.product?.let { product ->
            product.informationBlocks?.let { informationBlocks ->
                informationBlocks.forEach { block ->
                    if (block.title.equals(DELIVERY, true)) {
                        return block.content.toString()
                    }
                }
            }
        }
        return ""
    }

    /**
     * Copies the elements into the list this store owns, so later changes to the caller's list do
     * not show here.
     */
    override fun setResizedMainImageList(list: List<ResizedMainImage>) {
        this.resizedMainImageList.clear()
        this.resizedMainImageList.addAll(list)
    }

    override fun clearResizedMainImageList() {
        resizedMainImageList.clear()
    }

    /**
     * Hands out the internal list itself, so holders see later set and clear calls.
     */
    override fun getResizedMainImageList(): List<ResizedMainImage> {
        return resizedMainImageList
    }
}

/*
 * Exercises the state that ProductLocalDataStoreDefault keeps across calls. It covers how a
 * category or search keyword chooses the request path and query map, and how facet values marked
 * selected are applied and sent on each page. It also covers how selected filters are ordered and
 * how cached product texts and resized images are read back. The tests always call
 * getCategoryOrFilterParam before reading getFilterOptions; params wraps that order together with
 * the start offset.
 */
package com.vallario.data.repositories.product

import com.vallario.domain.entities.product.InformationBlock
import com.vallario.domain.entities.product.Product
import com.vallario.domain.entities.productlist.Facet
import com.vallario.domain.entities.productlist.ProductList
import com.vallario.domain.entities.productlist.SortOrder
import com.vallario.domain.entities.productlist.Value
import com.vallario.domain.entities.resizeimage.ResizedMainImage
import com.vallario.domain.repositories.FasciaConfigRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProductLocalDataStoreDefaultTest {
    private val store = ProductLocalDataStoreDefault(FasciaConfigRepository(RuntimeEnvironment.getApplication()))

    private fun facet(key: String, exclusive: Boolean, vararg values: Value) = Facet(key, key.uppercase(), exclusive, false, values.toList())

    /**
     * The products count is used both as the length of the product list and as the page's count,
     * and totalFound is the overall match count.
     */
    private fun page(products: Int, totalFound: Int, facets: List<Facet>, sortOrder: SortOrder? = null, defaults: List<Facet>? = null) =
        ProductList(facets, sortOrder, List(products) { Product(null) }, totalFound, products, "Trainers", defaults)

    /**
     * Sets the start offset, rebuilds the request through getCategoryOrFilterParam, and returns
     * the resulting query map.
     */
    private fun params(start: Int): Map<String, String> {
        store.setStart(start)
        store.getCategoryOrFilterParam()
        return store.getFilterOptions()
    }

    @Test
    fun routesCategoriesAndSearches() {
        store.setCategory("mens-trainers")
        assertEquals("category/mens-trainers", store.getCategoryOrFilterParam())
        // A category request pages from 0 with 24 per page and adds fixed channel and
        // customerLoyalty values.
        assertEquals(mapOf("from" to "0", "max" to "24", "channel" to "android", "customerLoyalty" to "1"), store.getFilterOptions())

        store.resetFilters()
        // A keyword of the form "sku=,123" is sent as an sku parameter, while plain text is sent
        // as query.
        store.setSearchKeyword("sku=,123")
        assertEquals("search", store.getCategoryOrFilterParam())
        assertEquals("123", store.getFilterOptions()["sku"])
        store.setSearchKeyword("red trainers")
        store.getCategoryOrFilterParam()
        assertEquals("red trainers", store.getFilterOptions()["query"])
    }

    @Test
    fun selectedFacetValuesAreSentEncodedOnEveryPage() {
        // Values created with true are the selected ones: two sizes and one brand.
        val size = facet("size", false, Value("UK 9", "uk 9", true), Value("UK 10", "uk 10", true), Value("UK 11", "uk 11"))
        val brand = facet("brand", true, Value("Nike", "nike", true), Value("Adidas", "adidas"))
        store.setCategory("trainers")
        store.loadData(page(24, 100, listOf(size, brand)))
        // 24 products shown out of 100 found, so more pages remain.
        assertTrue(store.isMoreAvailable())
        // applyFilter collects the selected values in facet order, sizes before brand.
        store.applyFilter()
        assertEquals(listOf("uk 9", "uk 10", "nike"), store.getApplyingFilters()!!.map { it.value })

        // Several values in one facet are joined with commas, and their spaces are percent-encoded
        // as %20.
        val expected = mapOf("size" to "uk%209,uk%2010", "brand" to "nike")
        assertEquals(expected, params(0).filterKeys { it in expected })
        // The filters carry over to the next page, and from follows the start offset.
        assertEquals(expected + ("from" to "24"), params(24).filterKeys { it in expected || it == "from" })

        // A page whose 10 products equal the 10 found leaves nothing more to load.
        store.loadData(page(10, 10, listOf(size, brand)))
        assertFalse(store.isMoreAvailable())
    }

    @Test
    fun selectedFiltersPutTheFixedOnesFirst() {
        val gender = facet("gender", true, Value("Men", "men", true))
        val brand = facet("brand", false, Value("Nike", "nike"))
        // The selected gender value comes first and cannot be cancelled; the brand value taken
        // from the defaults follows and is cancellable, even though brand comes first in the
        // defaults.
        store.loadData(page(1, 1, listOf(gender), SortOrder("sort", emptyList()), listOf(brand, gender)))
        assertEquals(listOf("men" to false, "nike" to true), store.getSelectedFilters().map { it.value to it.isCancellable })
    }

    @Test
    fun cachedProductTextsAndResizedImages() {
        // The titles "Delivery" and "RETURNS", in different cases, are both found, and the product
        // id argument does not switch to another product.
        store.setCacheProduct(Product(listOf(InformationBlock("Delivery", "Free delivery"), InformationBlock("RETURNS", "30 days"))))
        assertEquals("Free delivery", store.getDeliveryContent("123"))
        assertEquals("30 days", store.getProductReturnContent("123"))

        val images = mutableListOf(ResizedMainImage("a.jpg"))
        store.setResizedMainImageList(images)
        // Adding to the caller's list afterwards leaves the stored list at one item, so the store
        // keeps its own copy.
        images.add(ResizedMainImage("b.jpg"))
        assertEquals(1, store.getResizedMainImageList().size)
        store.clearResizedMainImageList()
        assertTrue(store.getResizedMainImageList().isEmpty())
    }
}

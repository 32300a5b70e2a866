/*
 * Keeps product quantities in an in-memory map, lost with the instance.
 */
package cart

/**
 * The cart that the app keeps in memory: quantities by product.
 */
class CartRepository {
    private val items = mutableMapOf<String, Int>()

    fun clear() = items.clear()
}

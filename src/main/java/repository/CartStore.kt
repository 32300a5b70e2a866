/*
 * Clears the device's private "cart" SharedPreferences file in one asynchronous apply.
 */
package repository

import android.content.Context

/**
 * The cart that the device keeps.
 */
class CartStore(context: Context) {
    private val prefs = context.getSharedPreferences("cart", Context.MODE_PRIVATE)

    fun clear() {
        prefs.edit().clear().apply()
    }
}

/*
 * Fetches the signed-in customer's addresses through ApiClient and maps each entry of the answer's
 * addresses array to an Address.
 */
package address

import android.content.Context
import callback.ResultCallback
import com.vallario.data.api.ApiClient
import model.Address
import request.RequestTag

/**
 * Each query pair becomes a URL query parameter. A missing addresses array fails parse and reaches
 * onError, while a missing line1, town or postcode becomes an empty string through optString.
 */
class AddressRepository(context: Context) {
    private val api = ApiClient.getInstance(context)

    /**
     * The signed-in customer's addresses.
     *
     * @param query what RequestBuilder builds for the session
     */
    fun getAddresses(context: Context, tag: RequestTag, callback: ResultCallback<List<Address>>, query: Map<String, String>) =
        api.send(tag, "GET", "addresses", null, callback, query) { json ->
            val addresses = json.getJSONArray("addresses")
            (0 until addresses.length()).map { i ->
                addresses.getJSONObject(i).let { Address(it.optString("line1"), it.optString("town"), it.optString("postcode")) }
            }
        }
}

/*
 * Each call reads the string resources anew, so HawkInterceptor gets a fresh Credentials for every
 * request.
 */
package com.vallario.domain.repositories

import android.content.Context
import co.uk.tessuti.R

/**
 * The fascia's settings, from the app's resources.
 */
class FasciaConfigRepository(private val context: Context) {
    data class Credentials(val identifier: String, val key: String)

    fun getCredentials() = Credentials(context.getString(R.string.hawk_id), context.getString(R.string.hawk_key))

    fun getChannelName(): String = context.getString(R.string.channel_name)
}

/*
 * Wraps an Android Context as a RequestTag, so that a Context can mark the requests it starts.
 */
package request

import android.content.Context

class RequestContext(val context: Context) : RequestTag

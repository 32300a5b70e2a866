/*
 * Logs screens and events at info level under the Analytics tag. getInstance returns the object
 * itself, so Java callers get the one instance.
 */
package analytics

import android.util.Log

/**
 * The app's analytics. There is no analytics service here: events are recorded to Logcat.
 */
object AnalyticsTracker {
    private const val TAG = "Analytics"

    @JvmStatic
    fun getInstance() = this

    fun trackScreen(screenName: String, className: String) {
        Log.i(TAG, "screen: $screenName ($className)")
    }

    fun trackEvent(name: String, properties: Map<String, Any?>) {
        Log.i(TAG, "event: $name $properties")
    }
}

package navigation

import android.content.Context
import android.content.Intent
import android.net.Uri

object Navigator {
    @JvmStatic
    fun getInstance() = this

    /**
     * Opens an app's page in the app store.
     *
     * @param packageName the app to show; null shows this one
     */
    fun openStore(context: Context?, newTask: Boolean, packageName: String?) {
        // A null context does nothing.
        context ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + (packageName ?: context.packageName)))
        // Needed when context is not an Activity, which otherwise cannot start one.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

package com.jd.vallario.ui.upgrade

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import analytics.AnalyticsTracker

import co.uk.tessuti.R

import com.newrelic.agent.android.api.v2.TraceFieldInterface
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.tracing.Trace

import core.Empty

import functions.Action

import navigation.Navigator

/**
 * Dialog that asks the user to upgrade. In forced mode the only button is the upgrade button.
 * The framework recreates it through the no-argument constructor, without the callback, so the
 * cancel button of a recreated dialog only closes it.
 */
@Instrumented
class UpgradeDialogFragment(
    private val callback: Action<Empty>? = null
) : DialogFragment(), TraceFieldInterface {

    // New Relic's build plug-in would add this field and its setter.
    private var _nr_trace: Trace? = null

    override fun _nr_setTrace(trace: Trace?) {
        _nr_trace = trace
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // requireArguments throws unless the fragment was built through newInstance.
        val isForced = requireArguments().getBoolean(KEY_FORCED)
        val message = requireArguments().getString(KEY_MESSAGE)
        // Back and a touch outside close the dialog only when it is not forced.
        isCancelable = !isForced
        builder.setTitle(getString(R.string.api_version_title))
        builder.setMessage(message)
        // Opens the store and does not run the callback.
        builder.setPositiveButton(R.string.api_version_upgrade) { dialog, which ->
            Navigator.getInstance().openStore(context, true, null)
        }
        // The callback is only invoked from this cancel button, so forced mode never calls it from
        // here.
        if (!isForced) {
            builder.setNegativeButton(R.string.api_version_cancel) { dialog, which ->
                callback?.invoke()
                dismiss()
            }
        }
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsTracker.getInstance().trackScreen("Upgrade screen", UpgradeDialogFragment::class.java.simpleName)
    }

    companion object {
        private const val KEY_FORCED = "forced"
        private const val KEY_MESSAGE = "message"

        @JvmStatic
        fun newInstance(isForced: Boolean, message: String?, callback: Action<Empty>): UpgradeDialogFragment {
            val fragment = UpgradeDialogFragment(callback)
            val bundle = Bundle()
            bundle.putBoolean(KEY_FORCED, isForced)
            // The flag and message go in the arguments so they are restored with the fragment.
            bundle.putString(KEY_MESSAGE, message)
            fragment.arguments = bundle
            return fragment
        }
    }
}

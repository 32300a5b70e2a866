/*
 * Shows UpgradeDialogFragment in a bare FragmentActivity and checks its texts, buttons, back
 * handling and restoration after the activity is recreated. show and click both run the main
 * looper after acting, because the fragment transaction and the dismissals it causes are queued
 * there. The cancelled flag records whether the Action given to newInstance ran.
 */
package com.jd.vallario.ui.upgrade

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import co.uk.tessuti.R
import core.Empty
import functions.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpgradeDialogFragmentTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Set only by the Action passed to newInstance, so it shows whether the cancel callback ran.
     */
    private var cancelled = false

    /**
     * Commits the fragment, lets the main looper carry out the transaction, then returns the
     * fragment's dialog, which must be an AlertDialog.
     */
    private fun show(forced: Boolean): AlertDialog {
        val fragment = UpgradeDialogFragment.newInstance(forced, "Version 2 is out", Action<Empty> { cancelled = true })
        fragment.show(activity.supportFragmentManager, "upgrade")
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.dialog as AlertDialog
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun cancelRunsTheCallbackAndCloses() {
        val dialog = show(false)
        assertEquals(activity.getString(R.string.api_version_title), shadowOf(dialog).title)
        assertEquals("Version 2 is out", shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.api_version_upgrade), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Showing the dialog logs an entry under the Analytics tag that mentions the upgrade
        // screen.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.contains("Upgrade screen") })
        // The negative button both runs the callback and dismisses the dialog.
        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun upgradeOpensTheStoreWithoutTheCallback() {
        // The upgrade button starts a view intent for the app's store listing and leaves the
        // callback unrun.
        show(false).click(DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=co.uk.tessuti", intent.dataString)
        assertFalse(cancelled)
    }

    @Test
    fun forcedDialogHasNoCancelButtonAndStaysOnBack() {
        val dialog = show(true)
        // A forced dialog hides its cancel button, and back does not dismiss it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun dialogIsRestoredWhenTheActivityIsRecreated() {
        // After recreation the fragment manager restores the fragment under its tag, and its
        // dialog is showing again.
        show(false)
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("upgrade") as UpgradeDialogFragment
        assertTrue(restored.dialog!!.isShowing)
    }
}

/*
 * Turns a bitmask of failed password rules into one error sentence, passing the comma-joined rules
 * from PasswordRules.describe into the password_errors template.
 */
package passwordvalidation

import android.content.Context
import co.uk.tessuti.R
import com.jd.vallario.config.password.PasswordConfig
import password.PasswordRules

object PasswordErrors {
    /**
     * The text for the failed rules in errors, e.g. "This password needs 8 to 64 characters, a number."
     */
    @JvmStatic
    fun getMessage(context: Context, config: PasswordConfig, errors: Int): String =
        context.getString(R.string.password_errors, PasswordRules.describe(context, config, errors))
}

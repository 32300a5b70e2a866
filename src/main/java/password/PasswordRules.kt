/*
 * Builds the readable password-rule text from a PasswordConfig, and uses PasswordValidator's error
 * flags to pick which rules appear. getDescription puts every rule into a resource template.
 * PasswordErrors calls describe with only the flags that failed.
 */
package password

import android.content.Context
import co.uk.tessuti.R
import com.jd.vallario.config.password.PasswordConfig
import passwordvalidation.PasswordValidator

object PasswordRules {
    @JvmStatic
    fun getDescription(context: Context, config: PasswordConfig): String =
        context.getString(R.string.password_rules, describe(context, config, ALL))

    /**
     * The rules named by the flags in rules, joined with commas.
     */
    fun describe(context: Context, config: PasswordConfig, rules: Int): String = listOfNotNull(
        context.getString(R.string.password_length, config.minLength, config.maxLength)
            .takeIf { rules and (PasswordValidator.TOO_SHORT or PasswordValidator.TOO_LONG) != 0 },
        context.getString(R.string.password_letter).takeIf { config.requiresLetter && rules and PasswordValidator.NO_LETTER != 0 },
        context.getString(R.string.password_digit).takeIf { config.requiresDigit && rules and PasswordValidator.NO_DIGIT != 0 }
    ).joinToString(", ")

    /**
     * ALL leaves out TOO_LONG, but describe still shows the length rule, because it tests
     * TOO_SHORT and TOO_LONG together.
     */
    private const val ALL = PasswordValidator.TOO_SHORT or PasswordValidator.NO_LETTER or PasswordValidator.NO_DIGIT
}

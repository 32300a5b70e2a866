/*
 * First names follow exactly the last-name rules of LastNameValidator.
 */
package namevalidation

interface FirstNameValidationListener : NameValidationListener

class FirstNameValidator(listener: FirstNameValidationListener) : LastNameValidator(listener)

/*
 * A postal address; every field may be null.
 */
package model

data class Address(val line1: String?, val town: String?, val postcode: String?)

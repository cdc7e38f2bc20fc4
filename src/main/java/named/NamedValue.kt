/*
 * A data class, so two values with equal names are equal and hash alike.
 */
package named

data class NamedValue(val name: String)

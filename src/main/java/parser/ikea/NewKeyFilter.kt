/*
 * Predicate that accepts a key only when it is in the given set.
 */
package parser.ikea

private class NewKeyFilter(private val newKeys: Set<String>) : (String) -> Boolean {
    override fun invoke(k: String): Boolean = k in newKeys
}

/*
 * True when any product in IkeaPl.products has exactly this link; false if that list is empty.
 */
package parser.ikea

private object ProductLinkCheck : (String) -> Boolean {
    override fun invoke(link: String): Boolean = IkeaPl.products.any { it.link == link }
}

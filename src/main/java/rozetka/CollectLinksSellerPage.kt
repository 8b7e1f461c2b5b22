/*
 * Loads one seller page by adding a page query to the start URL and adds its product links to a
 * shared set.
 */
package rozetka

import java.util.concurrent.CopyOnWriteArraySet

import util.Util

internal class CollectLinksSellerPage(
    private val list: CopyOnWriteArraySet<String>,
    private val start: String,
    private val max: Int
) : (Int) -> Unit {
    override fun invoke(page : Int) {
        with(Util) {
            "$start?page=$page".gget().select("a.goods-tile__heading").href().let {
                // Duplicate links are dropped.
                list.addAll(it)
                println("Loaded page $page/$max. Total: ${list.size}")
            }
        }
    }

}

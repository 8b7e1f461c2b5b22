package rozetka

import java.util.concurrent.CopyOnWriteArraySet
import util.Util
import util.Util.mapAsync

/** Collects the product links of a category or a seller: `Rozetka <start link> <page count>`. */
object Rozetka {
    @JvmStatic
    fun main(args: Array<String>) {
        val start = args[0]
        val max = args[1].toInt()
        val links = CopyOnWriteArraySet<String>()
        val loader: (Int) -> Unit = if ("/seller/" in start) CollectLinksSellerPage(links, start, max)
        else CollectLinksCategoryPage(links, start.trimEnd('/') + "/page=@page/", start, max)
        (1..max).mapAsync(4, loader)
        Util.writeFile(links, "links.txt")
    }
}

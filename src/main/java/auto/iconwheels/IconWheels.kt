/*
 * Reads page addresses from icon.txt and gathers the distinct spec-button links from each page's
 * wheel spec panels. It turns each link into one Product and writes them all to the icon-raw xlsx
 * sheet. For each product page, product first maps every spec-table row's part number to that
 * row's columns. It then uses the row matching the page's own part number as the product's specs.
 */
package auto.iconwheels

import org.jsoup.nodes.Document
import util.CarUtil
import util.Util
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IconWheels {
    @JvmStatic
    fun main(args: Array<String>) {
        val pages: List<String> = Util.readLines("icon.txt")
        // distinct drops links repeated across pages, so the collector receives each link once.
        val links: List<String> = pages
            .map { it.getCached().select("div.wheel-spec-panel a.wheel-spec-btn").href("https://www.iconvehicledynamics.com") }
            .flatten()
            .distinct()
        val collector = Collector { link: String -> listOf(product(link)) }
        val writer: Writer = Writer().forCars()
        writer.writeXlsx("icon-raw", collector.collectProducts(links))
    }

    fun product(link: String): Product {
        val all: Document = link.getCached()
        val specsBySku: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
        all.select("div.wheel-spec-panel").forEach { panel ->
            val headers: Map<String, Int> = panel.select(":root thead th").mapIndexed { index, element ->
                element.text() to index
            }.toMap()
            // Every panel needs a "Part Number" header, or this throws.
            val skuIndex: Int = headers["Part Number"]!!
            panel.select(":root tbody tr").forEach { row ->
                specsBySku[row.child(skuIndex).text()] =
                    headers.entries.associate { (name, index) -> name to row.child(index).text() }.toMutableMap()
                // Price is kept out of the specs; the product's price is read separately from the
                // sale span.
                specsBySku[row.child(skuIndex).text()]!!.remove("Price")
            }
        }
        val product: Product = Product(
            "",
            "",
            "",
            all.htmlFirst("div.details-overview > div"),
            all.textFirst("div.price > span.sale"),
            "",
            all.textFirst("div.part-number > span.content"),
            "",
            false,
            specsBySku[all.textFirst("div.part-number > span.content")]!!,
            link
        )
        // The series is the breadcrumb text before " /", so "X / Y" gives "X"; without " /" the
        // whole text is kept.
        CarUtil.setSeries(product, all.textFirst("span.breadcrumb-current").substringBefore(" /"))
        val images: List<String> = all.select("div.images a").map { it.href() }
        CarUtil.setCarImages(product, images)
        return product
    }
}

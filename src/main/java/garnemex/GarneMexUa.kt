/*
 * Collects product links for three store categories by paging through each listing. It then
 * scrapes every product page and writes one xlsx file per category. All listings are gathered
 * before any product page is parsed, so the per-category counts print first. Each product page
 * yields a base Product with prices, SKU, breadcrumb category, images, description and stock flag.
 * A JSON size table embedded in a script then expands it into one copy per size, with the SKU
 * suffixed by the size and each size format added to the specs. The copies pass through addParent
 * before being returned.
 */
package garnemex

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.connect
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object GarneMexUa {
    @JvmStatic
    fun main(args: Array<String>) {
        println("Парсинг ссылок...")
        val links: Map<String, List<String>> = links()
        println("Количество товаров по категориям (без учета вариаций):")
        for ((category, list) in links) {
            println("$category: ${list.size}")
        }
        val collector = Collector(::product)
        for ((category, list) in links) {
            println("Парсинг категории $category...")
            val items: List<Product> = collector.collectProducts(list)
            Writer().writeXlsx(category, items)
            println("Товары категории $category записаны в файл $category.xlsx")
        }
        println("Парсинг завершен")
    }

    /**
     * Returns a collection because one page expands into several size variants.
     */
    private fun product(link: String): Collection<Product> =
        link.gget().let { all ->
            val prices = mutableSetOf<Double>()
            all.selectFirst("div.mob-t-h div.price span.f_price")?.run {
                // Text is trimmed, cut at the first 'г' and stripped of spaces, with blank
                // becoming 0; " 1 250 грн" gives 1250.0.
                prices += text().trim().substringBefore('г').remove(' ').ifBlank { "0" }.toDouble()
            }
            all.selectFirst("div.mob-t-h div.price span.sale")?.run {
                prices += text().trim().substringBefore('г').remove(' ').ifBlank { "0" }.toDouble()
            }
            // With neither price span present, 0.0 is added so the max and min below are never
            // null.
            if (prices.isEmpty()) prices += 0.0
            val sku = all.textFirst("div.flex-article-prod div.colorText").substringAfter(':').trim()
            val name = all.textFirst("h1.title_page")
            // The first breadcrumb is dropped; Home, Men, Shirts gives "Men/Shirts".
            val category = all.select("div.breadcrumbs a").eachText().drop(1).joinToString("/")
            val images = all.select("ul.images-det a[data-zoom-image]")
                .attrWithPrefix("data-zoom-image", "https://garnemex.ua/")
                .joinToString(";")
            val description = all.htmlFirst("div.specifications")
            // The larger price fills the fifth argument and the smaller the sixth; with one price
            // both are equal.
            val baseProduct = Product(
                name,
                category,
                images,
                description,
                prices.maxOrNull()!!.toString(),
                prices.minOrNull()!!.toString(),
                sku,
                "",
                all.html().contains("\"availability\": \"http://schema.org/InStock\","),
                mutableMapOf("Артикул модели" to sku),
                link
            )
            // Throws if no script contains data_size_json. The text between "data_size_json = "
            // and the last ';' is parsed as JSON.
            val sizeScript = all.select("script").first { it.html().contains("data_size_json") }.html()
                .substringAfter("data_size_json = ")
                .substringBeforeLast(';')
            val json: Map<String, Map<String, String>> =
                Gson().fromJson(sizeScript, object : TypeToken<Map<String, Map<String, String>>>() {}.type)
            // The JSON maps a format name to size-to-value pairs. Sizes come from the first format
            // only, and an empty table makes first() throw.
            val sizes: Set<String> = json.values.first().keys
            // one product per size, each size format stored as a spec
            val products = sizes.map { size ->
                val sizeSpecs = baseProduct.specs.toMutableMap()
                json.forEach {
                    // A size missing from a format is stored as an empty string.
                    sizeSpecs[it.key] = it.value[size] ?: ""
                }
                baseProduct.copy(
                    sku = "${baseProduct.sku}-$size",
                    specs = sizeSpecs
                )
            }
            products.addParent()
        }

    private fun collectCategory(link: String): List<String> {
        // A set, so links repeated across pages are kept once.
        val res = mutableSetOf<String>()
        link.print()
        // Pages 1 to 550 are tried, and the loop stops at the first page without product anchors.
        for (i in 1..550) {
            i.print()
            // ignoreHttpErrors lets an error response be parsed instead of thrown. Such a page
            // ends the loop if it has no product anchors.
            val page = "$link?PAGEN_1=$i".connect().ignoreHttpErrors(true).gget()
            if (page.exists("div.s_item-top_inf > a"))
                res.addAll(page.select("div.s_item-top_inf > a").href("https://garnemex.ua/"))
            else break
        }
        return res.toList()
    }

    private fun links(): Map<String, List<String>> {
        return mapOf(
            "Чоловіча" to collectCategory("https://garnemex.ua/ua/store/men/"),
            "Жіноча" to collectCategory("https://garnemex.ua/ua/store/women/"),
            "Дитяча" to collectCategory("https://garnemex.ua/ua/store/deti/")
        )
    }
}

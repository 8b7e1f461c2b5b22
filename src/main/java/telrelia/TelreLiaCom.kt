/*
 * Collects product links from a shop's category pages, parses each product page and its variants
 * into Product records, downloads each image and converts it to JPG, and writes the result as an
 * XML feed. main runs the steps in order: links() pages through every category, Collector is given
 * product() as the per-link parser, and product() turns an embedded script object of variants into
 * one Product per variant through single(). main then replaces each product's image URLs with
 * paths to the converted files before Writer writes the file.
 */
package telrelia

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import org.jsoup.nodes.Document
import util.Util
import util.Util.addParent
import util.Util.contentFirst
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.fromJson
import util.Util.href
import util.Util.htmlFirst
import util.Util.mapAsync
import util.Util.remove
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object TelreLiaCom {

    @JvmStatic
    fun main(args: Array<String>) {

        // Both the downloaded file and the converted .jpg are written under this directory, so it
        // has to exist before any image is fetched; if it already exists, mkdir simply returns
        // false.
        File("images").mkdir()

        val links = links()
        Util.writeFile(links, "links.txt")

        // Each offer ID is the sku with "si" in front, so sku 12 gives "si12".
        val writer = Writer().apply { offerID { "si" + it.sku } }
        val products = Collector(::product).collectProducts(links)

        products.forEach {

            // images holds one ';'-joined string of URLs; after the lambda runs, nulls, duplicates
            // and blanks are dropped and the rest joined again, so a product whose images all fail
            // ends up with an empty string.
            it.images = it.images.split(';')
                    .mapAsync(4) { image ->
                        var link: String? = null
                        val fileName = image.substringAfterLast('/')
                        val downloaded = "images/${it.sku}_$fileName"
                        // For sku 12 and ".../photo.png": downloaded is "images/12_photo.png" and
                        // jpg is "images/12_photo.jpg".
                        val jpg = downloaded.substringBeforeLast('.') + ".jpg"
                        Util.print("$downloaded $jpg")

                        try {

                            // A .jpg left by an earlier run is reused without downloading or
                            // converting it again.
                            if (!File(jpg).exists()) {

                                Util.downloadFile(image, downloaded)
                                val process = ProcessBuilder("php", "convert.php", downloaded, jpg).start()
                                // readText reads until the converter closes its output, so the
                                // existence check below runs after conversion; the text itself is
                                // discarded.
                                BufferedReader(InputStreamReader(process.inputStream)).readText()
                            }

                            // Only reached without an exception, and set only when the .jpg
                            // exists; otherwise link stays null and filterNotNull removes it.
                            if (File(jpg).exists()) link = "http://203.0.113.10/store_in_ua/$jpg"
                        } catch (e: Exception) {
                        }
                        link
                    }.filterNotNull().distinct().filterNotBlank().joinToString(";")
        }

        writer.writeXml("store_in_ua.xml", products, listOf("vendor"))
    }

    private fun links(): Collection<String> {

        val links: Collection<String> =
                listOf("https://telrelia.com/ua/ofisna-tekhnika",
                        "https://telrelia.com/ua/tv",
                        "https://telrelia.com/ua/apple-all-uk",
                        "https://telrelia.com/ua/smartfon",
                        "https://telrelia.com/ua/smart-chasy",
                        "https://telrelia.com/ua/akystika",
                        "https://telrelia.com/ua/noutbuk",
                        "https://telrelia.com/ua/tekhnika-dlya-kuhni",
                        "https://telrelia.com/ua/tehnika-dlya-doma",
                        "https://telrelia.com/ua/kvadrokoptery",
                        "https://telrelia.com/ua/gejming-i-hobbi",
                        "https://telrelia.com/ua/teplov-zori",
                        "https://telrelia.com/ua/jelektrotransport",
                        "https://telrelia.com/ua/zaryadnye-stancii",
                        "https://telrelia.com/ua/krasota-i-zdorovje",
                        "https://telrelia.com/ua/aksessuary"
                        ).map {
                    Util.print(it)
                    val res = ArrayList<String>()
                    // The first page is the bare category URL and later ones add a suffix, so n =
                    // 3 fetches ".../page-3"; a category never yields more than 500 pages.
                    for (n in 1..500) {
                        Util.print(n)
                        val all = Util.gget(if (n == 1) it else "$it/page-$n", true)
                        // stop at the first page without products
                        if (!all.exists("div.products-container div.product-name > a")) break

                        // Each product anchor's href is resolved against the site root before it
                        // is added.
                        res += all.select("div.products-container div.product-name > a")
                                .href("https://telrelia.com/")
                    }
                    res
                }.flatten()

        // Products listed under several categories are kept once, at their first position.
        return links.distinct()
    }

    private fun product(link: String): List<Product> {

        // This fetched page is passed to single for the variant whose href equals link, so that
        // page is not fetched twice.
        val all = Util.gget(link, true)
        // turn the inline JS object literal of modifications into JSON
        val jsCode = all.select("script")
                .firstOrNull { it.html().contains("hpm_products") }?.html()
                ?.substringAfter("var hpm_products = ")
                ?.substringBefore("function")
                ?.replace(Regex("(\\d+):")) { "\"${it.groupValues[1]}\":"}
                ?.replace('\'', '"')
                ?.replace("href:", "\"href\":")
                ?.replace("real:", "\"real\":")
                ?.replace("tv:", "\"tv\":")
                ?.remove("\n", " ")
                ?.replace("},}", "}}")

        // A page without the variants script is treated as a single product.
        if (jsCode != null) {

            val map = jsCode.fromJson<Map<*, *>>()

            // Each value in the parsed object carries its variant's page URL under "href"; every
            // variant except the current page is fetched by single's default argument.
            val products = map.values.map { Util.castTo<String>(Util.castTo<Map<*, *>>(it)["href"]) }
                    .map { if (it == link) single(it, all) else single(it) }
                    .addParent()

            return products
        }

        return listOf(single(link, all))
    }

    /**
     * When no document is passed in, the default argument fetches the page for link.
     */
    private fun single(link: String, all: Document = Util.gget(link, true)): Product {
        val specs = linkedMapOf<String, String>()
        // Header labels lose trailing colons and spaces, so "Колір:" becomes "Колір"; rows with
        // fewer than two children are skipped.
        specs += all.select("div.product-model-main-wrap > div").filter { it.childrenSize() > 1 }.map { it.child(0).text().trim(':', ' ') to it.child(1).text().trim() }
        // Table rows come after the header rows, so a repeated label takes the table's value but
        // keeps its first position in the linked map.
        specs += all.select("div#tab-specification tbody tr").filter { it.childrenSize() > 1 }.map { it.child(0).text().trim() to it.child(1).text().trim() }

        // The description is wrapped in a body and parsed again, so its img src attributes can be
        // made absolute; a missing block gives an empty body.
        val description = Util.parseHtml("<body>${all.htmlFirst("div.desc-products", "")}</body>")
        description.select("img").forEach { it.attr("src", it.src("https://telrelia.com/")) }

        // The manufacturer value is copied under the "vendor" key as well.
        if ("Виробник" in specs) specs["vendor"] = specs["Виробник"]!!

        val name = all.textFirst("h1[itemprop=\"name\"]")

        // The first breadcrumb link is dropped, and the remaining non-blank names are joined with
        // '/'.
        val categoryPath = all.select("ol.breadcrumb a").drop(1).map { it.text() }.filterNotBlank().joinToString("/")
        val images = all.select("div#product-gallery div.owl-carousel a").href().distinct().filterNotBlank().joinToString(";")
        val price = all.contentFirst("meta[itemprop=\"price\"]")
        val sku = all.textFirst("span.product-model-code")
        // A product counts as available only when the page has the schema.org InStock link.
        val available = all.exists("link[href=\"http://schema.org/InStock\"]")
        return Product(name, categoryPath, images, description.body().html(), price, "", sku, "", available, specs, link)
    }
}

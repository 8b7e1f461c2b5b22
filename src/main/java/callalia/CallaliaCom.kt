/*
 * Scrapes a shop's catalogue into an xlsx workbook. main first expands a fixed list of listing
 * pages through category, which follows nested collection grids down to product links. It saves
 * those links to the file "pr", reads them back and hands each one to product through a Collector.
 * product combines a page's embedded product JSON with its description blocks and builds one
 * Product per variant. The link file must be written before it is read, so the steps in main keep
 * this order.
 */
package callalia

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object CallaliaCom {
    @JvmStatic
    fun main(args: Array<String>) {
        Util.writeFile(links(), "pr")
        // Collector receives product as its per-link function, so each link can yield several
        // rows, one per variant.
        val products = Collector { link: String -> product(link) }.collectProducts(Util.readLines("pr"))
        Writer().writeXlsx("callalia", products)
    }

    private fun product(link: String): List<Product> {
        val document = Util.getCached(link)
        // Gson parses this untyped map with every JSON number as a Double, so the id is later cast
        // to Double and turned into a Long, for example 123.0 becomes "123".
        val data: Map<*, *> = Gson().fromJson(Util.htmlFirst(document, "script[type=\"application/json\"][data-product-json]"), object : TypeToken<Map<*, *>>() {}.type)
        val result = mutableListOf<Product>()
        val specs: MutableMap<String, String> = mutableMapOf(
            Pair("INCI", Util.htmlFirst(document, "div#description-1", "")),
            Pair("Way Of Use", Util.htmlFirst(document, "div#description-2", "")),
            Pair("Quality", Util.htmlFirst(document, "div#description-5", "")),
            Pair("Brand", data["vendor"]?.let { Util.castTo<String>(it) } ?: ""),
            Pair("Type", data["type"]?.let { Util.castTo<String>(it) } ?: ""),
            Pair("Product ID", Util.castTo<Double>(data["id"]).toLong().toString()),
        )
        // The category path uses breadcrumb links deduplicated by href, drops the first link and
        // joins the rest with "/", so Home > Face > Creams gives "Face/Creams".
        val baseProduct = Product(Util.textFirst(document, "h1.product__title"), document.select("nav.breadcrumb a").distinctBy { Util.href(it) }.drop(1).joinToString("/") { it.text() }, "", Util.castTo<String>(data["content"]), data["price"]?.toString() ?: "", "", "", "",
            Util.castTo<Boolean>(data["available"]), specs, link)
        // Image URLs in the JSON have no scheme, so "https:" is prefixed to each.
        val productImages = Util.castTo<List<String>>(data["images"]).map { "https:$it" }
        for (opt in Util.castTo<List<Map<*, *>>>(data["variants"])) {
            // Each variant gets a fresh copy of the gallery, so a featured image inserted for one
            // variant never appears in another.
            val images: MutableList<String> = productImages.toMutableList()
            // featured_image is either a plain string, which gets "https:" only when it starts with
            // "//", or a map whose "src" always lacks a scheme and gets it; either way it goes first.
            if (opt["featured_image"] != null) {
                if (opt["featured_image"] is String) {
                    images.add(0, Util.castTo<String>(opt["featured_image"]).let { if (it.startsWith("//")) "https:$it" else it })
                } else {
                    images.add(0, "https:" + Util.castTo<String>(Util.castTo<Map<*, *>>(opt["featured_image"])["src"]))
                }
            }
            // The specs map is copied per variant, so MOD entries written for one variant do not
            // leak into the others or into baseProduct.
            baseProduct.copy(specs = specs.toMutableMap()).also {
                // The variant title is appended to the shared name, for example "Cream" with
                // "50ml" gives "Cream 50ml".
                it.name = "${it.name} ${opt["title"]}"
                // variant option values (option1, option2, ...) become numbered modifier specs
                opt.entries.filter { s -> s.key.toString().startsWith("option") && s.value != null && s.key != "options" }
                    .forEachIndexed { i, a -> it.specs["MOD-$i"] = Util.castTo(a.value) }
                it.available = Util.castTo<Boolean>(opt["available"])
                it.sku = Util.castTo<String>(opt["sku"])
                // distinct drops a featured image that also appears in the gallery, keeping its
                // first position, and the list is joined with ";".
                it.images = images.distinct().joinToString(";")
                result.add(it)
            }
        }
        return Util.addParent(result)
    }

    private fun category(link: String): Collection<String> {
        val document = Util.gget(link)
        if (Util.exists(document, "div.collection-grid-item a"))
            // Pages that show a collection grid are only branch pages: each collection link is
            // followed recursively, and only pages without a grid contribute product links.
            return Util.href(document.select("div.collection-grid-item a"), "https://callalia.com/").flatMap { category(it) }
        val result = mutableListOf<String>()
        for (page in 1..1) {
            val doc = if (page == 1)
                document
            else
                Util.gget(Util.connect("").ignoreHttpErrors(true))
            result.addAll(Util.href(doc.select("div.product__grid__info > a"), "https://callalia.com/"))
        }
        // An empty page is logged but still returns an empty list, so the crawl goes on.
        if (result.isEmpty()) println("Empty $link")
        return result
    }

    private fun links(): Collection<String> {
        // Results are deduplicated because the same product can be listed under several of these
        // pages.
        return listOf(
            "https://callalia.com/en/pages/mtj-makeup-lines",
            "https://callalia.com/en/pages/viso-tutta-la-line-is-pureed-ed-ed-ed-ed-ed-ed-ed",
            "https://callalia.com/collections/bodyspace",
            "https://callalia.com/pages/napura",
            "https://callalia.com/pages/mtj-linee",
            "https://callalia.com/collections/body-mtj",
            "https://callalia.com/en/collections/give-beauty-discover-the-gift-ideas-signed-mtj-and-napura",
            "https://callalia.com/en/collections/sun-system-solaries",
            "https://callalia.com/en/collections/mtj-sun",

        ).flatMap { category(it) }.distinct()
    }
}

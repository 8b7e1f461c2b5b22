/*
 * Scrapes the callalin.com.ua catalogue into xlsx workbooks. On first run main crawls the category
 * tree with category and saves every product URL to the "master" file, then reads that file back
 * and hands each link to a Collector that calls product. Every page request goes through get429,
 * which adds cookies from cookie.json and, on HTTP 429, waits for the user to refresh that file
 * before retrying. The chosen language decides whether the Ukrainian URLs, their Russian
 * counterparts, or both are scraped.
 */
package callalin

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLDecoder
import org.jsoup.HttpStatusException
import org.jsoup.nodes.Document
import util.Util
import util.parser.Collector
import util.parser.Collector.Companion.Language
import util.parser.Product
import util.parser.Writer

@Suppress("UNCHECKED_CAST")
object CallalinComUa {

    @JvmStatic
    fun main(args: Array<String>) {
        val lng = Collector.handleLanguage(arrayOf("ru", "ua", "both"))
        // The crawl runs only when "master" is missing, so deleting that file is the way to
        // rebuild the link list; the crawl starts at /uk/, so saved links are Ukrainian URLs.
        if (!File("master").exists()) Util.writeFile(links(), "master")
        val links = Util.readLines("master")
        val writer = Writer()
        val collector = Collector { link: String -> listOf(product(link)) }
        writer.splitFilesIntoParts(6)
        // The thread count is set before any collection runs; only the UA branch uses the async
        // collector.
        collector.threads = 6
        when (lng) {
            Language.UA -> {
                val products = collector.collectProductsAsync(links)
                writer.writeXlsx("master-ua", products)
            }

            Language.RU -> {
                val ru = links.map { it.replaceFirst("/uk/", "/ru/") }
                val products = collector.collectProducts(ru)
                writer.writeXlsx("master-ru", products)
            }

            Language.BOTH -> {
                val products = collector.collectProducts(links)
                writer.writeXlsx("master-ua", products)
                val ru = links.map { it.replaceFirst("/uk/", "/ru/") }
                val ruProducts = collector.collectProducts(ru)
                writer.writeXlsx("master-ru", ruProducts)
            }
        }
    }

    /**
     * Cookies are re-read on every call, so after a 429 the recursive retry picks up the updated
     * cookie.json; retries are unbounded, and status codes other than 429 are rethrown.
     */
    private fun get429(link: String): Document {
        try {
            val connection = Util.addCookies(
                Util.defaultUserAgent(Util.connect(link)),
                "cookie.json"
            )
            return Util.getCached(connection, retry = true)
        } catch (e: HttpStatusException) {
            when (e.statusCode) {
                429 -> {
                    println("Зайдите на сайт и скопируйте куки")
                    println("Затем загрузите куки в файл cookie.json")
                    println("И нажмите энтер")
                    readln()
                    return get429(link)
                }
            }
            throw e
        }
    }

    /**
     * A page with category tiles is treated as a branch and each subcategory is recursed into; any
     * other page is a product listing whose pages are walked, up to 100 of them.
     */
    private fun category(link: String): Collection<String> {
        val all = get429(link)
        if (Util.exists(all, "a.category-tile")) {
            val elements = all.select("a.category-tile")
            return Util.href(elements, "https://callalin.com.ua/").map {
                category(it)
            }.flatten()
        }
        val res = arrayListOf<String>()
        Util.print(link)
        for (i in 1..100) {
            Util.print(i)
            // Page 1 reuses the document already fetched; later pages use the ?page=N query.
            val page = if (i == 1) all else get429("$link?page=$i")
            res += Util.href(page.select("div[name=\"product-card\"] a"), "https://callalin.com.ua/")
            // Paging goes on only while a pagination block exists and its last child is not a div;
            // either a missing block or a trailing div ends the loop.
            if (Util.exists(page, "div.pgw_range > *")) {
                val element = page.select("div.pgw_range > *").last()!!
                if (element.tagName() == "div") break
                continue
            }
            break
        }
        return res
    }

    private fun links(): Collection<String> {
        return category("https://callalin.com.ua/uk/catalogue/")
    }

    fun product(link: String): Product {
        val all = get429(link)
        val specs = mutableMapOf<String, String>()

        // The brand comes from italic text, else from the logo's alt text; no brand block yields
        // "", but a block with neither element throws.
        specs["Бренд"] = all.selectFirst("div[space=\"page/product/brand\"]")?.let {
            if (Util.exists(it, ":root i")) {
                Util.textFirst(it, ":root i")
            } else {
                it.selectFirst(":root img")!!.attr("alt")
            }
        } ?: ""

        // Rows need at least two cells; a later row with the same label overwrites an earlier one,
        // as does putAll below.
        all.select("table.specification tr").toList().filter {
            it.childrenSize() > 1
        }.forEach {
            specs[it.child(0).text().trim()] = it.child(1).text().trim()
        }
        specs["Краткое описание"] = Util.htmlFirst(all, "div.prp_description", "")

        specs.putAll(
            all.select("div[space=\"page/product/description\"] div.table-wrapper tbody tr")
                .toList().filter {
                    it.childrenSize() > 1
                }.map {
                    it.child(0).text().trim() to it.child(1).text().trim()
                })

        // The gallery's data attribute holds URL-encoded JSON; each image's src.jpg is taken, and
        // a missing gallery block throws.
        val data = all.selectFirst("div[space=\"component/product/gallery\"]")!!.attr("data")
        val json = URLDecoder.decode(data, "utf8")
        val gallery = Gson().fromJson<Map<*, *>>(json, object : TypeToken<Map<*, *>>() {}.type)
        val images = Util.castTo<Iterable<Map<*, *>>>(gallery["images"]).map {
            Util.castTo<String>(Util.castTo<Map<*, *>>(it["src"])["jpg"])
        }
        if (Util.exists(all, "span.info-weight")) {
            // The weight label follows the link's language.
            specs[if (link.contains("/uk/")) "Вага" else "Вес"] =
                Util.textFirst(all, "span.info-weight")
        }
        all.selectFirst("span.info-warranty")?.let {
            specs[it.ownText().trim(' ', ':')] = it.child(0).text()
        }
        all.selectFirst("div[space=\"component/product/in-stock-type-2\"]")?.let {
            specs[it.child(0).text().trim(' ', ':')] = it.child(1).text()
        }
        // The brand field stays empty because the brand is kept in specs. The category joins
        // breadcrumb texts after the first, so Home/A/B gives "A/B". A product counts as
        // unavailable when a notify block is shown.
        return Product(
            name = Util.textFirst(all, "h1.headline__h1"),
            category = all.select("div.breadcrumbs a").toList().drop(1).joinToString("/") { it.text() },
            images = images.joinToString(";"),
            description = Util.htmlFirst(all, "div.page_product_description", ""),
            price = Util.textFirst(
                all,
                "div[space=\"component/product/price\"][key] > div"
            ),
            salePrice = "",
            sku = all.selectFirst("div[name=\"product-page\"]")!!
                .attr("key"),
            brand = "",
            available = !Util.exists(
                all,
                "div[space=\"page/product/all-about-product\"] div[name=\"notify\"]"
            ),
            specs = specs,
            link = link
        )
    }

}

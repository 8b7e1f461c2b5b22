/*
 * Scrapes a shop website into an XML product feed, using cookies that the user copies from a
 * browser into cookies.json. main waits for the user, gathers product links from every category
 * gallery, then passes each link to product(). product() builds a Product from the page's JSON-LD
 * block, breadcrumb data and spec table. Writer then saves the results to dorratec.xml. Every page
 * request goes through getWithCookies, which keeps retrying until it succeeds.
 */
package dorratec

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.nodes.Document
import util.Util.addCookies
import util.Util.castTo
import util.Util.connect
import util.Util.defaultUserAgent
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.src
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object DorratecComUa {

    @JvmStatic
    fun main(args: Array<String>) {
        println("Откройте сайт и скопируйте куки в cookies.json")
        println("Для выбора языка нужно выбрать язык на сайте перед копирование куки")
        println("Затем нажмите любую кнопку")
        // Waits for a line of input so that cookies.json is filled before the first request.
        readln()
        val links = links()

        // Each link yields a one-element list, so a page that fails to parse is left for Collector
        // to handle.
        val collector = Collector({ link: String -> listOf(product(link)) })
        val items = collector.collectProducts(links)

        Writer().writeXml("dorratec.xml", items)
    }

    // Retries until the request succeeds, asking the user to refresh the cookies after each failure
    private fun String.getWithCookies(): Document {
        while (true) {
            try {
                // The cookie file is read again on every attempt, so an updated file is used on
                // the next pass of the loop.
                return connect().defaultUserAgent().addCookies("cookies.json").gget()
            } catch (e: Exception) {
                e.printStackTrace(System.err)
                println("Обновите сайт и скопируйте куки в cookies.json")
                println("Затем нажмите любую кнопку")
                readln()
            }
        }
    }

    private fun product(link: String): Product {
        val all = link.getWithCookies()

        val specs = linkedMapOf<String, String>()
        // Only rows with exactly two cells become specs; the linked map keeps page order, and a
        // repeated key keeps its last value.
        specs.putAll(all.select("table.b-product-info tr").toList().filter { it.childrenSize() == 2 }.map { it.child(0).text() to it.child(1).text() })

        // The page must have a JSON-LD script; otherwise !! throws and nothing here catches it.
        val json = Gson().fromJson<Map<*, *>>(all.selectFirst("script[type=\"application/ld+json\"]")!!.html(), object : TypeToken<Map<*, *>>() {}.type)

        val name = json["name"].castTo<String>()
        // Removes root and null-url crumbs, then the first remaining one: crumbs "/", "/a", "/b",
        // "/c" give "b/c" by name.
        val categories = Gson().fromJson<List<Map<String, String>>>(all.selectFirst("div.b-breadcrumb")!!.attr("data-crumbs-path"), object : TypeToken<List<Map<String, String>>>() {}.type)
            .filter { it["url"] != "/" && it["url"] != null }
            .drop(1)
            .joinToString("/") { it["name"].castTo() }

        val images = all.select("div.cs-product__img-row img.cs-image-holder__image").joinToString(";") { it.src() }
        // Falls back to the product_description block, then to an empty string.
        val description = all.htmlFirst("div#oct_product_maintab", all.htmlFirst("div[data-qaid=\"product_description\"]", ""))
        val price = try {
            json["offers"].castTo<Map<String, Any?>>()["price"].castTo<String>()
        } catch (e: Exception) {
            ""
        }
        // Uses the page's product-code text when JSON-LD has no sku.
        val sku = json["sku"]?.castTo<String>() ?: all.textFirst("span[data-qaid=\"product_code\"]")
        val available = try {
            json["offers"].castTo<Map<String, Any?>>()["availability"].castTo<Any?>() == "http://schema.org/InStock"
        } catch (e: Exception) {
            false
        }

        return Product(name, categories, images, description, price, "", sku, "", available, specs, link)
    }

    private fun links(): Collection<String> {
        println("Парсинг ссылок...")
        val groups = "https://dorratec.com.ua/".getWithCookies().select("a.cs-product-groups-gallery__title").href("https://dorratec.com.ua/").map {
            val res = arrayListOf<String>()
            it.print()
            // Reads at most 500 pages per category.
            for (i in 1..500) {
                val all = (it + "/page_" + i).getWithCookies()
                res.addAll(all.select("div.cs-product-gallery__title > a").href("https://dorratec.com.ua"))

                // Stop at the last page, or right away when the category has no pagination
                if (all.exists("div[data-pagination-pages-count]")) {
                    // Keeps paging until the page number equals the page count, so a count of "3"
                    // stops after page 3.
                    if (all.selectFirst("div[data-pagination-pages-count]")!!.attr("data-pagination-pages-count") != i.toString()) {
                        continue
                    }
                }
                i.print()
                break
            }
            res
        }
        // A product listed in several categories is kept once.
        return groups.flatten().distinct()
    }

}

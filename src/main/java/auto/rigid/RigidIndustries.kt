/*
 * Scrapes a lighting product catalog and writes the results as spreadsheets. On the first run,
 * links crawls the category listing pages into rigid.json; loadItems then fetches each product
 * page through a Collector, adds columns from add-rigid.xlsx by SKU, and regroups the items into
 * final categories. main then normalizes each product's specs and writes one xlsx per category
 * into the rigid directory. Spec keys are renamed through Static.mapping, which is read from
 * mapping.json the first time Static is used. assignAutoToSku maps SKUs to vehicle strings but is
 * not called from main.
 */
package auto.rigid

import org.jsoup.Connection
import util.CarUtil
import util.Util
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.exists
import util.Util.fromJson
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.joinToString
import util.Util.parseHtml
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.toJson
import util.Util.toMutableMap
import util.Util.writeFile
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import java.io.File

object RigidIndustries {
    @JvmStatic
    fun main(args: Array<String>) {
        // rigid.json works as a cache of the crawled link list, so the crawl is skipped whenever
        // the file is present; loadItems reads it right after.
        if (!File("rigid.json").exists()) links()
        val items = loadItems()

        // Products are mutated in place, so the same objects that sit in items are the ones
        // written per category below.
        items.values.flatten().forEach {
            // Renaming runs first, so every spec lookup after it uses the mapped key names.
            it.applyMapping()
            // Each dash-separated part is title-cased, e.g. "SR-SERIES" becomes "Sr-Series".
            CarUtil.setSeries(
                it,
                CarUtil.getSeries(it).lowercase().split('-')
                    .joinToString("-") { part -> part.replaceFirstChar { c -> c.uppercaseChar() } }
            )

            // Space-separated words are capitalized and joined with '/', e.g. "spot flood" gives
            // "Spot/Flood"; a missing key ends up stored as an empty string.
            it.specs["Тип луча"] = (it.specs["Тип луча"] ?: "").split(' ')
                .joinToString('/') { part -> part.replaceFirstChar { c -> c.uppercaseChar() } }
            // This comes after the title-casing above, so it overrides the series for this one
            // SKU.
            if (it.sku == "110312EM") CarUtil.setSeries(it, "E-Series")

            // Any non-blank value is replaced by one fixed label; an absent or blank value is left
            // as it is.
            val p65 = it.specs["California Residents:"]
            if (!p65.isNullOrBlank()) it.specs["California Residents:"] = "Prop65 Warning"

            // Ranges like "10-20/30-40" are reduced to the largest lower bound
            it.specs["Мощность Вт."]?.also { power ->
                if ("/" in power) {
                    // Example: "10-20/ 30-40" gives max(10, 30) = 30. A non-digit before '-'
                    // throws NumberFormatException.
                    it.specs["Мощность Вт."] =
                        power.split("/").maxOf { part -> part.substringBefore('-').trim().toInt() }.toString()
                }
            }

            // Same reduction as for power, e.g. "1000-2000/3000" gives max(1000, 3000) = 3000.
            it.specs["Световой поток, Лм"]?.also { power ->
                if ("/" in power) {
                    it.specs["Световой поток, Лм"] =
                        power.split("/").maxOf { part -> part.substringBefore('-').trim().toInt() }.toString()
                }
            }

            // Both name checks ignore case and are independent, so one product can get both specs.
            if (it.name.contains("pair", true)) {
                it.specs["Количество"] = "2PC Set"
            }
            if (it.name.contains("flush mount", true)) {
                it.specs["Тип монтажа"] = "Скрытый монтаж"
            }

            // Builds a new map and reassigns specs; inside the lambda, it is the map entry, not
            // the product.
            it.specs = it.specs.mapValues { it.value.remove("cannot measure") }.toMutableMap()
        }

        // The output file name is "<category>-Rigid", inside the rigid directory.
        val writer = Writer().forCars()
        writer.directory = File("rigid")
        items.forEach { (category, categoryItems) ->
            writer.writeXlsx("$category-Rigid", categoryItems)
        }
    }

    /**
     * Returns final category name mapped to its products, each product appearing once by link.
     */
    private fun loadItems(): MutableMap<String, MutableList<Product>> {
        // Category name to product URLs, in the shape that links writes.
        val catMap = Util.readString("rigid.json").fromJson<Map<String, List<String>>>()
        // Each job is a (link, category) pair, so product knows which listing the URL came from.
        val collector = Collector { (link, category): Pair<String, String> -> product(link, category) }.apply {
            retryAmount = 1
        }

        // Sheet rows are keyed by "Part Number"; with duplicate part numbers the last row wins.
        val sheetBySku = Util.readExcelRows("add-rigid.xlsx").associateBy { it["Part Number"] as String? }

        collector.threads = 10
        val allItems = mutableMapOf<String, MutableList<Product>>()
        for ((category, urls) in catMap) {
            val items = collector.collectProductsAsync(urls.map { it to category })
            items.forEach {
                // A SKU with no sheet row, or an empty cell, gives "". The keys, trailing spaces
                // included, must match the sheet headers exactly.
                listOf(
                    "Package Height (in.)",
                    "Package Width (in.)",
                    "Package Depth (in.)",
                    "Package Weight (lbs)",
                    "Product Family",
                    "UPC (GTIN) Code",
                    "Product Description - 240 Character ",
                    "Prop 65 Warning Required? "
                ).forEach { key -> it.specs[key] = sheetBySku[it.sku]?.get(key) as String? ?: "" }
                // The source category is kept in specs because the regrouping below reads it.
                it.specs["category"] = category
            }
            allItems[category] = items.toMutableList()
        }

        // Pod and Rock Light items are re-sorted by name into Kits, Fog, Rock and Pod; the rest
        // stay in Pod or Rock, after the category they came from.
        val additional = listOf(
            *allItems.remove("Pod")!!.toTypedArray(),
            *allItems.remove("Rock Light")!!.toTypedArray()
        )
        // Both "Pod" and "Rock Light" must be present in rigid.json, or the !! removals above
        // throw. The fog items are appended to the existing Fog list later.
        val fog = mutableListOf<Product>()
        val pod = mutableListOf<Product>()
        val rock = mutableListOf<Product>()
        for (item in additional) {
            // Checks run in order, so a name with both "kit" and "fog" goes to Kits; the !! needs
            // a "Kits" category in the map.
            when {
                item.name.contains("kit", true) -> allItems["Kits"]!!.add(item)
                item.name.contains("Fog", true) -> fog.add(item)
                item.name.contains("rock", true) -> rock.add(item)
                item.name.contains("pod", true) -> pod.add(item)
                else -> (if (item.specs["category"] == "Pod") pod else rock).add(item)
            }
        }
        // Pod and Rock replace their old lists, while Fog is merged with the products already
        // listed there.
        allItems["Pod"] = pod
        allItems["Rock"] = rock
        allItems["Fog"] = (allItems["Fog"].orEmpty() + fog).toMutableList()

        // The category spec is rewritten to the final key, because the grouping below uses it.
        allItems.forEach { (key, categoryItems) ->
            categoryItems.forEach { it.specs["category"] = key }
        }

        // distinctBy keeps the first product met for each link in map iteration order, then
        // regroups by the final category spec.
        return allItems.values.flatten()
            .distinctBy { it.link }
            .groupBy { it.specs["category"]!! }
            .map { it.key to it.value.toMutableList() }
            .toMutableMap()
    }

    /**
     * Moves each mapped key's value to its new key, overwriting any value already under the new
     * key.
     */
    private fun Product.applyMapping() {
        Static.mapping.entries.forEach { (k, v) ->
            if (specs.containsKey(k)) {
                specs[v] = specs.remove(k)!!
            }
        }
    }

    /**
     * Returns a single product for the page, or throws when no gallery script is found.
     */
    private fun product(link: String, category: String): Collection<Product> {
        val doc = link.getCached()
        val specMap = mutableMapOf<String, String>()
        // Each header cell becomes a spec name, and its value is the cell at the same index in the
        // body row.
        val table = doc.selectFirst("div[id=\"product.info.specifications\"] table")
        if (table != null) {
            // A specification table without a thead throws here.
            val head = table.selectFirst(":root thead")!!
            val columns = head.select(":root th").mapIndexed { i, it -> it.text() to i }
            val row = table.selectFirst(":root tbody tr")
            val rows = table.select(":root tbody tr")

            // Only a single row of values is expected
            if (rows.isEmpty() || rows.size > 1) println("Check $link")

            // This assumes the row has at least as many cells as the header does.
            if (row != null) columns.forEach { (name, index) -> specMap[name] = row.child(index).text() }
        }
        // File links are stored in page order under numbered keys, starting from "Файл 0".
        doc.select("div.am-fileline a").forEachIndexed { i, it ->
            specMap["Файл ${i}"] = it.href()
        }

        // The description is the main block plus optional Features and Product Comes With
        // sections, each with its own bold heading.
        var desc = doc.htmlFirst("div[itemprop=\"description\"]", "")
        val feats = doc.htmlFirst("div.featured", "")
        if (feats.isNotBlank()) {
            desc += "<p><b>Features</b></p>" + feats
        }
        val kit = doc.htmlFirst("div.light-come-with", "")
        if (kit.isNotBlank()) {
            desc += "<p><b>Product Comes With</b></p>" + kit
        }
        // Every attribute except href is dropped. The "LEARN MORE" anchors are copied into a list
        // before removal so the selection is not changed while it is being iterated.
        desc = "<body>$desc</body>".parseHtml().apply {
            select("*").forEach { it.attributes().removeAll { attribute -> attribute.key != "href" } }
            select("a").toList().filter { it.text() == "LEARN MORE" }.forEach { it.remove() }
        }.body().html()

        val images = mutableListOf<String>()
        var video: String? = null

        // images starts empty and is filled by setCarImages once the gallery JSON is read.
        val model = Product(
            name = doc.textFirst("div.page-title-wrapper"),
            category = category,
            images = "",
            description = desc,
            price = doc.contentFirst("meta[property=\"product:price:amount\"]"),
            salePrice = "",
            sku = doc.textFirst("h2[itemprop=\"sku\"]"),
            brand = "",
            available = true,
            specs = specMap,
            link = link
        )

        // The first script holding the gallery placeholder marker decides the result; the return
        // inside the loop stops any later scripts.
        doc.select("script[type=\"text/x-magento-init\"]").forEach {
            with(it.html()) {
                if ("data-gallery-role=gallery-placeholder" !in this) {
                    return@forEach
                }
            }
            // Writes the raw JSON to s.json, which is overwritten by every product that is
            // processed.
            it.html().writeFile("s.json")
            val json = it.html().fromJson<Map<String, Any?>>()
            // Takes the first value at two levels of nesting, then its "data" list of gallery
            // entries.
            val data = json.values.first().castTo<Map<String, Any?>>().values.first()
                .castTo<Map<String, Any?>>()["data"].castTo<Iterable<Map<String, Any?>>>()
            // Entries without videoUrl are images, in order; only the first video entry is kept.
            data.forEach {
                if (it["videoUrl"] == null) {
                    images += it["full"].castTo<String>()
                } else if (video == null) {
                    video = it["videoUrl"].castTo<String>()
                }
            }
            CarUtil.setCarImages(model, images)
            // When the gallery has no video, a fixed default video address is stored instead.
            video?.let { model.specs["Адрес видео на YouTube или Vimeo"] = it } ?: run {
                model.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/XVI5BbD3eNU"
            }
            return listOf(model)
        }

        // Reached only when no script contains the gallery marker.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Crawls up to 100 listing pages per category, stopping at the first page with no product
     * links.
     */
    private fun links() {
        val map = mapOf(
            "Bar" to "https://www.rigidindustries.com/lights/product/bars.html",
            "Pod" to "https://www.rigidindustries.com/lights/product/pods.html",
            "Rear" to "https://www.rigidindustries.com/lights/product/rear-facing.html",
            "Fog" to "https://www.rigidindustries.com/lights/product/fog-lights.html",
            "Rock Light" to "https://www.rigidindustries.com/lights/product/rock-lights.html",
            "Backlit" to "https://www.rigidindustries.com/lights/product/backlit.html",
            "Kits" to "https://www.rigidindustries.com/catalog/category/view/s/vehicle-kits-and-mounts/id/3262/",
            "Wiring" to "https://www.rigidindustries.com/shop-products/product/wiring.html",
            "Hardware Kits" to "https://www.rigidindustries.com/shop-products/product/hardware.html",
            "Cover" to "https://www.rigidindustries.com/shop-products/product/light-covers.html",
            "SAE" to "https://www.rigidindustries.com/lights/product/sae-compliant.html"
        )
        val all = mutableListOf<Pair<String, String>>()
        map.forEach { (category, link) ->
            println(link)
            val categoryLinks = mutableListOf<String>()
            for (i in 1..100) {
                println(i)
                // The p query parameter selects the listing page number.
                val doc = "$link?p=$i".print().gget()
                if (!doc.exists("a.product-item-link[href]")) break
                categoryLinks += doc.select("a.product-item-link[href]")
                    .href()
            }
            all += categoryLinks.map { it to category }
        }
        // A URL found under several categories is kept only for the first one in map order, e.g.
        // Bar before SAE.
        val linksByCategory = all
            .distinctBy { it.first }
            .groupBy({ it.second }, { it.first })
        linksByCategory.toJson().writeFile("rigid.json")
    }

    /**
     * Walks year, manufacturer and model dropdowns and collects, for each SKU, the vehicles whose
     * result pages list it.
     */
    private fun assignAutoToSku(): Map<String, List<String>> {
        fun String.toSlug() = trim().lowercase().replace(' ', '-')

        val vehiclesBySku = mutableMapOf<String, MutableList<String>>()
        // Only the first year entry from years.json is processed.
        val years = Util.readString("years.json").fromJson<Map<String, String>>().entries.take(1)
        for ((yearCode, year) in years) {
            // The endpoint returns option tags; each is parsed into a code-to-label pair, and the
            // year code is passed as the parent.
            val manufacturers = "https://www.rigidindustries.com/amfinder/index/options/".connect()
                .method(Connection.Method.POST).xhr().ignoreContentType(true)
                .data("dropdown_id", "25")
                .data("parent_id", yearCode)
                .data("use_saved_values", "0")
                .data("parent_dropdown_id", "22")
                .execute().body()
                .let { "<body>$it</body>".parseHtml() }
                .select("option")
                .associate { it.attr("value").trim() to it.text().trim() }
            for ((manufacturerCode, manufacturer) in manufacturers) {
                if (manufacturer.contains("Please Select")) continue
                "$year $manufacturer".print()
                // Options with the value "0" are dropped, along with any label containing "Please
                // Select".
                val models = "https://www.rigidindustries.com/amfinder/index/options/".connect()
                    .method(Connection.Method.POST).xhr().ignoreContentType(true)
                    .data("dropdown_id", "28")
                    .data("parent_id", manufacturerCode)
                    .data("use_saved_values", "0")
                    .data("parent_dropdown_id", "25")
                    .execute().body()
                    .let { "<body>$it</body>".parseHtml() }
                    .select("option")
                    .toList().filter { it.attr("value") != "0" }
                    .associate { it.attr("value").trim() to it.text().trim() }
                for ((modelCode, model) in models) {
                    if (model.contains("Please Select")) continue
                    "$year $manufacturer $model".print()

                    // The vehicle is stored as "year||manufacturer||model"; slugs built from the
                    // same names form the search URL below.
                    val auto = "${year}||${manufacturer}||${model}"

                    "https://www.rigidindustries.com/shop-vehicles.html?find=$year-${manufacturer.toSlug()}-${model.toSlug()}-$modelCode"
                        .gget()
                        .select("a.product-item-link[href]")
                        .href()
                        .map { it.getCached() }
                        .forEach {
                            val sku = it.textFirst("h2[itemprop=\"sku\"]")
                            // A SKU collects every vehicle it appears under, and repeats are not
                            // removed.
                            vehiclesBySku.computeIfAbsent(sku) { mutableListOf() }.add(auto)
                        }
                }
            }
        }
        return vehiclesBySku
    }

    /**
     * mapping is read from mapping.json once, the first time Static is accessed, and is then
     * shared by all products.
     */
    object Static {
        val mapping: Map<String, String> =
            Util.readString("mapping.json").fromJson<Map<String, String>>()
    }
}

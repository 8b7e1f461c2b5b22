/*
 * Scrapes product data from a Polish store site, translates names and descriptions from Polish
 * into Ukrainian and Russian, and keeps the results in a product sheet through Xls. start calls
 * Xls.readProducts before any mode runs, then picks a mode from the first argument: collect
 * category links into cats.txt, add or refresh one product, refresh price and stock for all known
 * products, or also discover new products through category listings and their variants.
 * collectProduct does the core work: it fetches a product page, caches its HTML under cache/,
 * reads JSON from the page and from a product JSON endpoint, gets stock from collectQuantity and
 * builds a Product. The bulk modes change the shared `products` list in place, write through Xls
 * and call Xls.save at intervals. The network helpers retry a fixed number of times with a pause
 * between tries.
 */
package parser.ikea

import com.google.gson.Gson
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import util.Logger
import util.translator.GoogleTranslator
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object has a single instance, so `products` and `logger` are created once, on first
 * use, and every mode shares them.
 */
object IkeaPl {


    /**
     * Root category and campaign pages. They seed subcategory discovery in the "categories" mode
     * and in updateAllAndParseNew.
     */
    val categories = arrayOf(
            "https://www.ikea.com/pl/pl/campaigns/sofy-i-fotele-pub852c27e3",
            "https://www.ikea.com/pl/pl/campaigns/szafy-komody-i-regaly-pubfcfa8126",
            "https://www.ikea.com/pl/pl/cat/lozka-i-materace-bm001/",
            "https://www.ikea.com/pl/pl/campaigns/stoly-biurka-i-krzesla-pub1ddb49f0",
            "https://www.ikea.com/pl/pl/cat/kuchnie-i-agd-kuchenne-ka001/",
            "https://www.ikea.com/pl/pl/cat/gotowanie-i-zastawa-stolowa-kt001/",
            "https://www.ikea.com/pl/pl/cat/meble-fu001/",
            "https://www.ikea.com/pl/pl/cat/przechowywanie-i-organizacja-st001/",
            "https://www.ikea.com/pl/pl/cat/dzieci-i-niemowleta-bc001/",
            "https://www.ikea.com/pl/pl/cat/wyposazenie-lazienki-ba001/",
            "https://www.ikea.com/pl/pl/cat/tekstylia-tl001/",
            "https://www.ikea.com/pl/pl/cat/dekoracje-de001/",
            "https://www.ikea.com/pl/pl/cat/oswietlenie-li001/",
            "https://www.ikea.com/pl/pl/cat/dywany-maty-i-podlogi-rm001/",
            "https://www.ikea.com/pl/pl/cat/doniczki-i-rosliny-pp001/",
            "https://www.ikea.com/pl/pl/cat/pranie-i-sprzatanie-lc001/",
            "https://www.ikea.com/pl/pl/cat/majsterkowanie-w-domu-hi001/",
            "https://www.ikea.com/pl/pl/cat/elektronika-domowa-he001/",
            "https://www.ikea.com/pl/pl/cat/bezpieczenstwo-sp001/",
            "https://www.ikea.com/pl/pl/cat/produkty-do-ogrodu-i-na-balkon-od001/",
            "https://www.ikea.com/pl/pl/cat/jedzenie-i-napoje-fb001/",
            "https://www.ikea.com/pl/pl/cat/czas-wolny-i-podroze-lt001/",
            "https://www.ikea.com/pl/pl/cat/inteligentny-dom-hs001/",
            "https://www.ikea.com/pl/pl/cat/meble-fu001/"
    )
    /**
     * Known products for the whole run. Modes read it to skip links already known, change entries
     * in place on refresh and append each newly parsed product.
     */
    val products = mutableListOf<Product>()

    /**
     * The log file name comes from the time of first use: day 5 at 14:03:07 gives
     * "05-14-3-7_ikea.log", since dd is zero-padded and H, m and s are not.
     */
    val logger = Logger(SimpleDateFormat("dd-H-m-s").format(Date()) + "_ikea.log")

    @JvmStatic
    fun main(args: Array<String>) {
        // The JVM entry point hands the arguments to start unchanged, so start can also be called
        // directly with the same arguments.
        start(args)
    }

    fun start(args: Array<String>) {

        logger.log("Starting")

        logger.log("Loading products from list")
        Xls.readProducts()
        logger.log("Loaded ${products.size} products; ${Xls.params.size} params")

        // A run with no arguments throws here. An unknown mode matches no branch, so only the log
        // lines run and "Success" is still logged.
        when (args[0]) {
            "categories" -> {
                // Each root is expanded into its full set of subcategories. distinct drops links
                // shared by several roots before cats.txt is written, and updateAllCached later
                // reads that file.
                Files.write(Paths.get("cats.txt"), categories.flatMap { collectSubCategories(it) }.distinct())
            }
            "update_product" -> {
                logger.log("Updating or parsing ONE product - ${args[1]}")

                // Links match only when they are exactly equal, so a link that differs only by a
                // trailing slash counts as a new product.
                val found = products.any { it.link == args[1] }

                if (!found) {
                    logger.log("Not found; parsing")
                    // A product that is not yet known gets a new id (increaseId = true) and is
                    // written as a new row.
                    Xls.writeProduct(collectProduct(args[1], true))
                } else {
                    logger.log("Found, updating")

                    val stored = products.first { it.link == args[1] }
                    // increaseId = false leaves the id counter unchanged. Only price and
                    // lublinAmount are copied onto the stored product, so its id, names and
                    // descriptions stay as they were.
                    val fresh = collectProduct(args[1], false)

                    stored.price = fresh.price
                    stored.lublinAmount = fresh.lublinAmount

                    Xls.updateProduct(stored)
                    logger.log("Updated; newPrice: ${stored.price} newAmount: ${fresh.lublinAmount}")
                }

                // A single save at the end covers both the new-row and the updated-row cases.
                Xls.save()
            }
            "update_all_cached" -> {
                updateAllCached()
            }
            "update_all_and_parse" -> {
                // toBoolean returns true only for "true" in any letter case. Any other value means
                // the refresh runs, and a missing second argument throws.
                updateAllAndParseNew(args[1].toBoolean())
            }
            "update_all" -> {
                updateAll()
            }
        }

        logger.log("Success")
    }

    /**
     * Fetches the page, takes its nav links that contain /cat/ and walks each of them through
     * collectChild. Every link found is then replaced by that page's canonical link, so different
     * URL forms of one category collapse into one set entry.
     */
    fun collectSubCategories(link: String): List<String> {

        val all = Jsoup.connect(link).get()

        val elements = all.select("a.vn-link.vn__nav__link")


        // Collecting the hrefs into a set drops duplicates before each one starts a recursive
        // walk.
        val sub = elements.filter { it.attr("href").contains("/cat/") }.map { it.attr("href") }.toMutableSet()

        val allCats = mutableSetOf<String>()

        sub.forEach { allCats.addAll(collectChild(it)) }

        allCats.addAll(sub)

        val allCatsFixed = mutableSetOf<String>()

        allCats.forEach {
            // Each category costs one more request. The !! throws when a page has no canonical
            // link, and that aborts the whole collection.
            allCatsFixed.add(Jsoup.connect(it).get().selectFirst("link[rel=canonical]")!!.attr("href"))
        }

        return allCatsFixed.toList()
    }

    /**
     * Depth-first walk over category nav links. `list` is the visited set, shared by the whole
     * recursion, and each level returns a copy of it.
     */
    fun collectChild(link: String, list: MutableCollection<String> = mutableSetOf<String>()): Set<String> {
        while (true) {
            // timeout(0) turns off the Jsoup timeout. A failed fetch prints the link, waits 10 s
            // and loops to try again, with no limit on the number of tries.
            val all = try { Jsoup.connect(link).timeout(0).get() } catch (e: Exception) {
                println(link)
                e.printStackTrace(System.err)
                Thread.sleep(10000)
                continue
            }

            val elements = all.select("a.vn-link.vn__nav__link")

            val sub = elements.filter { it.attr("href").contains("/cat/") }.map { it.attr("href") }

            // A page with no /cat/ links is a leaf category, so the walk stops here.
            if (sub.isEmpty()) {
                return list.toSet()
            }

            // add returns false for an element that is already present, so this keeps only links
            // seen for the first time and marks them visited before the walk goes down. That is
            // what stops cycles between categories.
            val fresh = sub.filter { list.add(it) }

            fresh.forEach {
                // The shared collection is passed down, so nested results are added to the same
                // set and the returned copy can be ignored. Only links not seen before are walked.
                collectChild(it, list)
            }

            return list.toSet()
        }
    }

    /**
     * Works from cached HTML instead of fetching known products again. It gathers variant URLs of
     * known products, adds product links from every /cat/ entry in cats.txt, parses everything new
     * and then crawls the variants of the new products.
     */
    fun updateAllCached() {

        logger.log("Will be updated ${products.size} items USING CACHE")
        logger.log("Writing every 10 items")
        var counter = 0

        val variants = mutableSetOf<String>()

        products.forEach {

            val vars = try {
                val gson = Gson()

                // The cache file name is the last dash segment of the link with everything from
                // the first slash removed. For ".../p/x-s59157447/" that gives
                // "cache/s59157447.html", the same name collectProduct writes.
                val variationSection = Jsoup.parse(
                        Files.readString(
                                Paths.get("cache/${
                                    it.link.substringAfterLast("-").substringBefore("/")
                                }.html")
                        )
                ).selectFirst("div.js-product-variation-section")!!

                (gson.fromJson(variationSection.attr("data-initial-props"), Map::class.java)["variations"] as List<Map<*, *>>)
            } catch (e: Exception) {
                // A missing cache file, a missing variation section or bad JSON gives an empty
                // list, so that product adds no variants.
                listOf()
            }

            // The expected number of variants is the product of the option counts per variation
            // group: 3 colours × 2 sizes gives 6. reduce throws on an empty list, which gives 0.
            it.shouldBeVariants = try {
                vars.map {
                    (it["options"] as List<*>).size
                }.reduce { acc, s -> acc * s }
            } catch (e: Exception) {
                0
            }

            // Option URLs from all variation groups are merged into one flat list.
            val urls = vars.map {
                (it["options"] as List<Map<*, *>>).map {
                    it["url"] as String
                }
            }.flatten()

            urls.forEach {
                // A URL is skipped when it is already queued or when it contains, or is contained
                // in, a known product link. This containment test in both directions treats small
                // URL differences as the same product.
                if (!variants.contains(it) && !products.any { j -> j.link.contains(it) || it.contains(j.link) }) {
                    variants.add(it)
                }
            }


        }

        logger.log("All variants collected (${variants.size})")

        logger.log("Collecting items from all categories")

        // The file is deleted first so the appends below start from empty for this run.
        Files.deleteIfExists(Path.of("all-links-from-category.txt"))

        val list = Files.readAllLines(Path.of("cats.txt"))

        // Only /cat/ lines are used. Each category is queried once through the listing endpoint.
        list.filter { it.contains("/cat/") }.forEach {
            val links = collectCategoryLinks(it)

            links.forEach { linkItem ->
                Files.writeString(
                    Paths.get("all-links-from-category.txt"),
                    linkItem,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.CREATE
                )
            }

            // New listing links go through the same already-queued and link-containment filter as
            // the variant URLs.
            variants += links.filterNot {
                variants.contains(it) ||
                        products.any { p -> p.link.contains(it) || it.contains(p.link) }
            }
        }

        logger.log("Categories links collected")

        // The file is then overwritten with the full queue: variant URLs plus the new category
        // links.
        Files.write(Paths.get("all-links-from-category.txt"), variants)

        val added = mutableSetOf<Product>()

        counter = 0
        // Every queued link is parsed with a new id, written as a row and appended to `products`,
        // so the later filters treat it as known.
        variants.forEach {
            val pr = collectProduct(it, true)
            added += pr
            Xls.writeProduct(pr)
            products.add(pr)
            // counter++ compares the old value. Starting from 0, the first save comes after the
            // 11th product, and resetting to 0 keeps that interval.
            if (counter++ == 10) {
                Xls.save()
                logger.log("Saved last 10 CATS")
                counter = 0
            }
        }

        // Saves the products parsed since the last periodic save.
        if (counter != 0) {
            Xls.save()
        }

        logger.log("Saved ${added.size} items variants, parsing more variants from new items...")

        // collectVariants follows the variant links of each new product. Its results are appended
        // and saved one product at a time, so an interruption keeps the work already done.
        added.forEach {
            val parsedVariants = collectVariants(it, false)
            parsedVariants.forEach { v ->
                products.add(v)
                Xls.writeProduct(v)
            }
            Xls.save()
            logger.log("Parsed and saved ${parsedVariants.size} variants for ${it.link}")
        }

        logger.log("Done")
    }

    /**
     * Fetches every known product again without using a new id. Only products whose price or stock
     * changed are written back, and saves happen at intervals.
     */
    fun updateAll() {
        logger.log("Will be updated ${products.size} items")
        logger.log("Writing every 10 items")
        var counter = 0
        val variants = mutableSetOf<String>()
        products.forEach {
            val pr = collectProduct(it.link, false)

            // Price and stock are compared exactly: price as Double, stock as Int. Equal values
            // mean no sheet write for this product.
            if (pr.price == it.price && pr.lublinAmount == it.lublinAmount) {
                logger.log("${it.link} dont updated")
            } else {
                it.price = pr.price
                it.lublinAmount = pr.lublinAmount
                Xls.updateProduct(it)
                logger.log("${it.link} updated; price: ${it.price.toInt()} lublin amount: ${it.lublinAmount}")
            }

            if (counter++ == 10) {
                Xls.save()
                counter = 0
                logger.log("Saved last 10")
            }

            pr.variants.forEach {
                if (!variants.contains(it)) {
                    if (!products.any { p -> p.link == it }) {
                        variants += it
                    }
                }
            }

        }

        // The final save also writes any changes made after the last periodic save.
        Xls.save()

        logger.log("All items (${products.size}) updated")
    }

    /**
     * Like updateAll when skipUpdate is false. After that it discovers subcategories live from
     * `categories`, without reading cats.txt, queues every listing link that is not yet known,
     * then parses the queue and the variants of each new product.
     */
    fun updateAllAndParseNew(skipUpdate: Boolean) {
        logger.log("Will be updated ${products.size} items")
        logger.log("Writing every 10 items")
        var counter = 0
        val variants = mutableSetOf<String>()

        if (!skipUpdate) {
            products.forEach {
                val pr = collectProduct(it.link, false)

                if (pr.price == it.price && pr.lublinAmount == it.lublinAmount) {
                    logger.log("${it.link} dont updated")
                } else {
                    it.price = pr.price
                    it.lublinAmount = pr.lublinAmount
                    Xls.updateProduct(it)
                    logger.log("${it.link} updated; price: ${it.price.toInt()} lublin amount: ${it.lublinAmount}")
                }

                if (counter++ == 10) {
                    Xls.save()
                    counter = 0
                    logger.log("Saved last 10")
                }

                pr.variants.forEach {
                    if (!variants.contains(it)) {
                        if (!products.any { p -> p.link == it }) {
                            variants += it
                        }
                    }
                }

            }
        }

        // This save runs even when the refresh was skipped, so there may be nothing new to write.
        Xls.save()

        // This counts every stored product at this point, not only the ones whose values changed.
        val updatedCount = products.size

        logger.log("All items updated")

        logger.log("Found ${variants.size} new items; collecting all categories items")

        // Every root is walked again over the network, and each subcategory then costs one listing
        // request.
        for (main in categories) {
            collectSubCategories(main).forEach {
                collectCategoryLinks(it)
                    .toMutableList()
                    .apply {
                        // drop links that are already queued or already known
                        removeIf { link ->
                            variants.contains(link) || products.any { f -> f.link.contains(link) || link.contains(f.link) }
                        }
                    }
                    .also { variants.addAll(it) }
            }
        }

        // Removes links whose text after the first "pl/p/" is just "p", and links containing
        // "stoly-ogrodowe", before they are written out and parsed.
        variants.removeIf { it.substringAfter("pl/p/") == "p" || it.contains("stoly-ogrodowe") }

        // The queue is written next to the log files, under the directory prefix that Logger
        // provides.
        Files.write(Paths.get(logger.filesDir + "cat-links.txt"), variants)

        logger.log("Will be added ${variants.size} after parsing CATS")

        val nolook = mutableSetOf<String>()

        val added = mutableSetOf<Product>()

        counter = 0
        // New products are added here just as in updateAllCached: a new id, a sheet row, an entry
        // in `products` and a save at intervals.
        variants.forEach {
            val pr = collectProduct(it, true)
            added += pr
            Xls.writeProduct(pr)
            products.add(pr)
            if (counter++ == 10) {
                Xls.save()
                logger.log("Saved last 10 CATS")
                counter = 0
            }
        }

        // Saves whatever is left over from the periodic saves.
        if (counter != 0) { Xls.save() }

        logger.log("Parsed ${variants.size} items, parsing variants...")

        // Each new product's variants are crawled and saved right away, one product at a time.
        added.forEach {
            val parsedVariants = collectVariants(it, false)
            parsedVariants.forEach {
                products.add(it)
                Xls.writeProduct(it)
            }
            Xls.save()
            logger.log("Parsed and saved ${parsedVariants.size} variants for ${it.link}")
        }

        logger.log("Updated $updatedCount; parsed ${variants.size} items from all categories; parsed ${nolook.size} variants")
    }

    /**
     * Breadth-first crawl over variant links starting at `product`. `parsed` starts with every
     * known link, so known products are never fetched again. Links from each new variant widen the
     * frontier, and the result holds only newly built products.
     */
    fun collectVariants(product: Product, useCache: Boolean = false): List<Product> {

        val result = mutableListOf<Product>()

        val parsed = mutableSetOf(product.link).apply {
            addAll(products.map { it.link })
        }

        val variants = mutableSetOf(product.link).apply {
            addAll(product.variants)
        }

        while (true) {

            // The product itself counts as one variant, so the crawl stops at shouldBeVariants − 1
            // results: 6 stops after 5. With 0 the limit is −1, so the loop exits at once and
            // returns an empty list.
            if (result.size >= product.shouldBeVariants - 1) {
                break
            }

            // The loop also stops when no unparsed link is left, so missing or broken variant
            // pages cannot keep it running forever.
            if (variants.all { parsed.contains(it) }) {
                break
            }

            // filterNot takes a snapshot, so links added during this pass wait for the next pass.
            // The size limit is checked only between passes, so one pass can go over it.
            for (link in variants.filterNot { parsed.contains(it) }) {
                val variant = if (useCache && File("cache/${link.substringAfterLast("-").substringBefore("/")}.html").exists()) {

                    products.first { it.link == link }.apply {

                        val vars = try {
                            val gson = Gson()

                            val variationSection = Jsoup.parse(
                                Files.readString(
                                    Paths.get("cache/${
                                        link.substringAfterLast("-").substringBefore("/")
                                    }.html")
                                )
                            ).selectFirst("div.js-product-variation-section")!!

                            (gson.fromJson(variationSection.attr("data-initial-props"), Map::class.java)["variations"] as List<Map<*, *>>)
                        } catch (e: Exception) {
                            listOf()
                        }

                        this.shouldBeVariants = try {
                            vars.map {
                                (it["options"] as List<*>).size
                            }.reduce { acc, s -> acc * s }
                        } catch (e: Exception) {
                            0
                        }

                        (vars.map {
                            (it["options"] as List<Map<*, *>>).map {
                                it["url"] as String
                            }
                        }.flatten()).forEach {
                            this.variants.add(it)
                        }

                    }
                } else { collectProduct(link, true) }
                result.add(variant)
                variants.addAll(variant.variants)
                // A link is marked as parsed only after it has been built, and its variants are
                // queued before that.
                parsed.add(link)
            }
        }

        return result
    }

    /**
     * Asks the product listing endpoint for up to 1000 items in a category. A product with one
     * colour adds its own page URL, and a product with more colours adds one URL per colour.
     */
    fun collectCategoryLinks(catLink: String): List<String> {
        val links = mutableSetOf<String>()
        println(catLink)
        // The category id is the last dash segment without slashes: ".../meble-fu001/" gives
        // "fu001".
        val link = "https://sik.search.blue.cdtapps.com/pl/pl/product-list-page/more-products?category=${catLink.substringAfterLast("-").replace("/", "")}&sort=RELEVANCE&start=0&end=1000&c=lf&v=20200917"
        (Gson().fromJson(Jsoup.connect(link).ignoreContentType(true).execute().body(), Map::class.java)["moreProducts"] as Map<*, *>)["productWindow"].let {
            (it as List<Map<*, *>>).forEach {
                // Gson reads JSON numbers as Double, so the count goes through Number.toInt().
                if ((((it["gprDescription"] as Map<*, *>)["numberOfColors"] as Number).toInt()) <= 1) {
                    links.add(it["pipUrl"] as String)
                } else ((it["gprDescription"] as Map<*, *>)["colors"] as List<Map<*, *>>).forEach {
                    links.add(it["pipUrl"] as String)
                }
            }
        }

        // Categories that give two or fewer links are printed again so they can be checked by
        // hand.
        if (links.size <= 2) {
            println(catLink)
        }

        return links.toList()
    }

    /**
     * Returns the available stock for one article id from the availability service, for the fixed
     * store 311 given in the path.
     */
    fun collectQuantity(id: String, tries: Int = 3): Int = try {
        // ids starting with 's' are combinations (SPR), the rest are single articles (ART)
        val type = if (id[0] == 's') "SPR" else "ART"

        // replace removes every 's' from the id, so "s59157447" is requested as SPR with
        // "59157447".
        val body = Jsoup.connect("https://iows.ikea.com/retail/iows/pl/pl/stores/311/availability/$type/${id.replace("s", "")}").apply {
            userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:81.0) Gecko/20100101 Firefox/81.0")
            header("Host", "iows.ikea.com")
            header("Accept", "application/vnd.ikea.iows+json;version=1.0")
            header("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
            header("Referer", "https://www.ikea.com/pl/pl/p/brimnes-rama-lozka-z-pojemnikiem-zaglowek-bialy-luroey-s59157447/")
            header("Contract", "YOUR_CONTRACT_ID")
            header("Consumer", "YOUR_CONSUMER_ID")
            header("Origin", "https://www.ikea.com")
            header("Connection", "keep-alive")
            header("Pragma", "no-cache")
            header("Cache-Control", "no-cache")
            ignoreContentType(true)
        }.execute().body()

        // Gson maps JSON numbers to Double, so stock arrives as a value like 12.0.
        val json = Gson().fromJson(body, Map::class.java)

        // Gives 0 stock when the response has no StockAvailability or RetailItemAvailability entry.
        if ((json["StockAvailability"] as? Map<*, *>).let { it == null || !it.containsKey("RetailItemAvailability") }) 0 else {
            ((json["StockAvailability"] as Map<*, *>)["RetailItemAvailability"] as Map<*, *>)["AvailableStock"].let {
                (it as Map<*, *>).values.first().toString().substringBefore(".").toInt()
            }
        }

    } catch (e: Exception) {
        e.printStackTrace(System.err)
        // Every failure waits 3 s and retries by recursion, three tries in all, then throws.
        // Missing stock data is handled above and returns 0, so it does not get here.
        if (tries <= 1) throw e
        Thread.sleep(3000)
        collectQuantity(id, tries - 1)
    }

    /**
     * Builds one Product from a product page link. increaseId decides whether a new id is used or
     * −1 is kept, as in a refresh.
     */
    fun collectProduct(link: String, increaseId: Boolean = true, tries: Int = 3): Product {
        logger.log("Collecting product $link")

        try {
            // The timeout is 360 s, converted to milliseconds for Jsoup.
            val all = Jsoup.connect(link).timeout(TimeUnit.SECONDS.toMillis(360).toInt()).get()
            // The page is cached before anything is parsed, so later cache-based modes can read it
            // even when parsing fails. Files.writeString does not create cache/, so if that
            // directory is missing every try fails.
            Files.writeString(
                    Paths.get("cache/${link.substringAfterLast("-").substringBefore("/")}.html"),
                    all.html()
            )

            val pageJsonData = getPageJsonData(all)

            // Uses the same id taken from the link as the cache file name and the stock lookup.
            val jsonData: Map<*, *> = getProductJsonData(link.substringAfterLast("-").substringBefore("/"))

            val checkTime = System.currentTimeMillis()
            val active = true

            val categoryLinks = getCategoriesFromJsonData(jsonData)

            // `sku` comes from the page's embedded JSON-LD, not from the product JSON.
            val sku = pageJsonData["sku"] as String
            // Keeps only the digits of the integer part: "1 299" gives 1299.0.
            var price = all.selectFirst("div.range-revamp-pip-price-package__main-price > span > span.range-revamp-price__integer")!!.text().replace("[^0-9]".toRegex(), "").toDouble()
            // When a previous price is shown, it replaces the main price. Its part after ',' (the
            // grosze) is dropped, as the main price reads only the integer part.
            all.selectFirst("div.range-revamp-pip-price-package__previous-price > span.range-revamp-price.range-revamp-price--secondary")?.let {
                price = it.text().substringBefore(',').replace("[^0-9]".toRegex(), "").toDouble()
            }


            val lublinAmount = collectQuantity(link.substringAfterLast("-").substringBefore("/"))

            // `model` is the "name" field of the product JSON.
            val model = jsonData["name"] as String

            val images = (pageJsonData["image"] as List<String>).joinToString(",")

            // Uses the main image alt text without its first word, split at ',' and '/' with empty
            // pieces dropped: "A B, C/D" gives ["B", " C", "D"]. If any step fails, it falls back
            // to name plus typeName, split the same way.
            val nameParts = try { (jsonData["mainImage"] as Map<*, *>)["alt"].let { (it as String).split(" ").drop(1).joinToString(" ").split(',', '/').filter { it.isNotEmpty() } } } catch (e: Exception) { "${jsonData["name"]} ${jsonData["typeName"]}".split(',', '/').filter { it.isNotEmpty() } }

            // Both language lists are translated from the same Polish parts, one translator call
            // per language.
            val nameUA = GoogleTranslator.translate(
                    "pl", "uk",
                    nameParts
            )
            val nameRU = GoogleTranslator.translate(
                    "pl", "ru",
                    nameParts
            )

            // The detail spans are followed by the paragraph text, or by "" when there is none, so
            // the list always ends with one paragraph entry.
            val productInfo = (
                    all.select("div.range-revamp-product-details > div.range-revamp-product-details__container > span")
                            .map { it.text() }
                            .toMutableList() + all.selectFirst("div.range-revamp-product-details > div.range-revamp-product-details__container > p")?.text()
                    .let { if (it.isNullOrEmpty()) "" else it }
                    )
            val productSize = (
                    all.select("div.range-revamp-product-dimensions__list-container").map { it.text() }
                    )
            // Each material and care block gives its children's texts followed by "", which
            // becomes a blank line once the translated list is joined.
            val productMaterial = all.select("div#SEC_product-details-material-and-care > div > div").map { it.children().map { it.text() } + "" }.flatten()

            // Each section is translated as a list and joined with newlines, three calls per
            // language.
            val (
                    productInfoUA,
                    productSizeUA,
                    productMaterialUA
            ) = Triple(GoogleTranslator.translate("pl", "uk", productInfo)
                    .joinToString("\n"), GoogleTranslator.translate("pl", "uk", productSize).joinToString("\n"), GoogleTranslator.translate("pl", "uk", productMaterial).joinToString("\n"))

            val (
                    productInfoRU,
                    productSizeRU,
                    productMaterialRU
            ) = Triple(GoogleTranslator.translate("pl", "ru", productInfo)
                    .joinToString("\n"), GoogleTranslator.translate("pl", "ru", productSize).joinToString("\n"), GoogleTranslator.translate("pl", "ru", productMaterial).joinToString("\n"))

            val descriptionUa =
                    "Інформація про продукт\n" +
                            "$productInfoUA\n" +
                            "Розміри та габарити\n" +
                            "$productSizeUA\n" +
                            "Матеріали та догляд\n" +
                            productMaterialUA

            val descriptionRu =
                    "Информация о продукте\n" +
                            "$productInfoRU\n" +
                            "Размеры и габариты\n" +
                            "$productSizeRU\n" +
                            "Материалы и уход\n" +
                            productMaterialRU

            // Maps each dimension label, with ':' removed, to its Ukrainian label, Russian label
            // and the value with "cm" written as "см". toMap keeps the last of any repeated label,
            // and the empty label is removed.
            val params = all.select("dl.range-revamp-product-dimensions__list > div").map {
                val label = it.child(0).text().replace(":", "")
                label to
                        Triple(
                                GoogleTranslator.translate("pl", "uk", listOf(it.child(0).text().replace(":", ""))).get(0),
                                GoogleTranslator.translate("pl", "ru", listOf(it.child(0).text().replace(":", ""))).get(0),
                                it.child(1).text().replace("cm", "см")
                        )
            }.toMap().toMutableMap().apply { remove("") }

            // Same variation parsing as in updateAllCached, but from the page just fetched instead
            // of the cache.
            val vars = try {
                val gson = Gson()

                val variationSection = all.selectFirst("div.js-product-variation-section")!!

                (gson.fromJson(variationSection.attr("data-initial-props"), Map::class.java)["variations"] as List<Map<*, *>>)
            } catch (e: Exception) {
                listOf()
            }

            // number of combinations of all variation options
            val shouldBeVariants = try {
                vars.map {
                    (it["options"] as List<*>).size
                }.reduce { acc, s -> acc * s }
            } catch (e: Exception) {
                0
            }

            val variants = vars.map {
                (it["options"] as List<Map<*, *>>).map {
                    it["url"] as String
                }
            }.flatten()

            // Registers every parameter label with Xls before the product is returned and written.
            params.keys.forEach {
                Xls.addParam(it)
            }

            // The id counter is incremented only in this final expression, so tries that fail
            // earlier never use up an id.
            return Product(
                    if (increaseId) Product.IdCounter.idCounter++ else -1, checkTime, active, categoryLinks.toMutableList(),
                    link, sku, price, lublinAmount, model, images, nameUA.toTypedArray(), nameRU.toTypedArray(), descriptionUa, descriptionRu,
                    productInfoUA, productInfoRU, productSizeUA, productSizeRU, productMaterialUA, productMaterialRU, params,
                    variants.toMutableList(), shouldBeVariants
            )
        } catch (e: Exception) {
            // A retry repeats every request and translation for the link and writes the cache file
            // again.
            e.printStackTrace(System.err)
            // Any exception restarts the whole collection for the same link with the same
            // increaseId after 3 s, three tries in all; a link that still fails throws.
            if (tries <= 1) throw e
            Thread.sleep(3000)
            return collectProduct(link, increaseId, tries - 1)
        }
    }

    /**
     * Parses the element with id pip-range-json-ld. If it is missing, the !! throws inside
     * collectProduct, which starts a retry.
     */
    fun getPageJsonData(all: Document): Map<*, *> = Gson().fromJson(all.getElementById("pip-range-json-ld")!!.html(), Map::class.java)

    fun getCategoriesFromJsonData(data: Map<*, *>): List<String> {
        // Flattens the "elements" lists of every catalogRefs entry into URLs. toSet().toList()
        // removes duplicates and keeps the order in which they first appear.
        return (data["catalogRefs"] as Map<*, *>).values.map { (it as Map<*, *>)["elements"] as List<Map<*, *>> }.flatten().map { it["url"] as String }.toSet().toList()
    }

    fun getProductJsonData(id: String, tries: Int = 3): Map<*, *> = try {
        // The last three characters of the id form a path segment: "s59157447" gives
        // ".../products/447/s59157447.json".
        val link = "https://www.ikea.com/pl/pl/products/${id.takeLast(3)}/$id.json"

        val result =
                Jsoup
                        .connect(link).ignoreContentType(true).timeout(0).execute().body()

        // Gson returns a generic map here, so callers cast each field they read.
        Gson().fromJson(result, Map::class.java)
    } catch (e: Exception) {
        e.printStackTrace(System.err)
        // Retries by recursion after 3 s, three tries in all, then throws.
        if (tries <= 1) throw e
        Thread.sleep(3000)
        getProductJsonData(id, tries - 1)
    }
}

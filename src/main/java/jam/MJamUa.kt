/*
 * Scrapes products from the jam.ua store into spreadsheet or XML files. main picks where product
 * links come from: a full crawl of fixed category URLs, a file, one link, a search, or one
 * category. It fixes the language segment of each link and saves the list to a text file. It then
 * passes each link to Collector, which calls collectProduct; collectProduct finds variant links
 * and builds one Product per page through collectSingle. main sets lang, filename and xml before
 * any collecting, and the helpers read them; collected is shared across calls so no page is
 * scraped twice.
 */
package jam

import java.net.URLEncoder
import kotlin.system.exitProcess
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import util.Util
import util.Util.addParent
import util.Util.connect
import util.Util.exists
import util.Util.gget
import util.Util.getPrices
import util.Util.href
import util.Util.htmlFirst
import util.Util.src
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object MJamUa { //https://jam.ua/
    /**
     * Set in main before any link is rewritten or fetched. As a lateinit, reading it earlier
     * throws, so setLang's default and every cookie call depend on main running first.
     */
    private lateinit var lang: String
    /**
     * Overwritten by search and on every page read by collectCategory, so after a crawl it holds
     * the heading of the last category page read.
     */
    private var filename = ""
    /**
     * When true, collectSingle makes a second request per product to fill a second description
     * language for the XML export.
     */
    private var xml = false
    /**
     * Every link already handed to collectSingle, including variants found on other pages;
     * collectProduct checks it first and skips any link it contains.
     */
    private val collected: MutableList<String> = mutableListOf()

    @JvmStatic
    fun main(args: Array<String>) {
        // A first argument of "xml" skips the interactive prompts, crawls everything in the ua
        // language and writes jam.xml.
        if (args.isNotEmpty() && args[0] == "xml") {
            xml = true
            lang = "ua"
            val links: Collection<String> = collectAll()
            val result: List<Product> = Collector<String> { link -> collectProduct(link) }.collectProducts(links)
            // The two extra columns are the keys that collectSingle puts into each product's specs
            // when xml is true.
            Writer().writeXml("jam.xml", result, listOf("description_ua", "name_ua"))
            exitProcess(0)
        }
        val language = Collector.handleLanguage()
        lang = language.name.lowercase()
        val comm = Collector.handleDefaultCommand()
        // Every branch except ALL reads one more line from standard input: a file path, a product
        // link, a search query or a category URL.
        val links: Collection<String> = when (comm) {
            Collector.Companion.Command.ALL -> collectAll()
            Collector.Companion.Command.FILE -> Util.readLines(readln())
            Collector.Companion.Command.LINK -> listOf(readln())
            Collector.Companion.Command.SEARCH -> search(readln())
            Collector.Companion.Command.CATEGORY -> collectCategory(readln())
        }

        // Duplicates are removed before the language segment is rewritten.
        with(links.distinct().map { link -> link.setLang() }) {
            Util.print("Total links: $size")
            if (isEmpty()) {
                println("List is empty.")
                exitProcess(1)
            }
            // Only the FILE and LINK branches leave filename blank, so they fall back to "mjam".
            filename = filename.ifBlank { "mjam" }
            Util.writeFile(this, "$filename.txt")
            Util.print("Links saved to $filename.txt")
            Util.print("Collecting...")
            val result: List<Product> = Collector<String> { link -> collectProduct(link) }.collectProducts(this)
            Writer().splitFilesByCount(8000).writeXlsx("$filename-$lang", result)
        }
    }

    /**
     * Returns no products for a link already collected. All variant links are added to collected
     * before any of them is scraped, so when Collector later reaches a variant as its own link,
     * that call returns an empty list. The page already fetched is reused for the starting link,
     * and every variant is fetched through collectSingle's default argument.
     */
    private fun collectProduct(link: String): List<Product> {
        if (link in collected)
            return emptyList()
        val all = link.ggetLang()
        val vars = mutableListOf(link)
        vars += all.select("div.product-info__list-delivery a").href("https://jam.ua/")
        collected += vars
        return vars.map { if (it == link) collectSingle(it, all) else collectSingle(it) }.addParent()
    }

    // Switches the language segment of a jam.ua link ("/ua/" or "/ru/")
    private fun String.setLang(language: String = lang): String {
        return if (language == "ru")
            if (contains(".ua/ua/")) replaceFirst(".ua/ua/", ".ua/ru/") else this
        else
            if (!contains(".ua/ua/")) replaceFirst(".ua/", ".ua/ua/") else this
    }

    private fun String.ggetLang(): Document {
        // The language cookie is sent with the rewritten link.
        return setLang().connect().cookie("language", lang).gget()
    }
    /**
     * The default fetch neither rewrites the link with setLang nor uses gget; it calls the
     * connection's get directly.
     */
    private fun collectSingle(
        link: String,
        all: Document = link.connect().cookie("language", lang).get(),
    ): Product {
        // The three selectors cover the current price, the main price and the crossed-out old
        // price. The largest value becomes price and the smallest becomes salePrice. For example,
        // 1500 crossed out and 1200 current give price 1500 and salePrice 1200. If nothing
        // matches, both become the text "null".
        val prices = all.getPrices(arrayOf(
            "div.float-price > span",
            "div.product-price__inner > span.product-main-price",
            "div.product-price div.saving > del",
        ))

        // A set, so an image found by both selectors is kept once.
        val images = mutableSetOf<String>()
        images += all.select("div.product-slider-img__wrap a[data-fancybox]").href("https://jam.ua/")
        images += all.select("div#item_img a").href("https://jam.ua")
        all.select("#wrapper_sub_im1 img").forEach { img: Element -> img.attr("src", img.src("https://jam.ua")) }
        val elements = all.select("table.product-characteristics__table tr")
        // Rows with fewer than two cells are dropped; the first cell is the spec name and the
        // second is its value.
        val features = elements.filter { tr: Element -> tr.childrenSize() > 1 }
            .map { tr: Element -> tr.child(0).text() to tr.child(1).text() }
            .toMutableMap()
        // Wrapping the fragment in a body lets it be parsed as a document. A page with no
        // description section yields an empty body.
        val desc = Util.parseHtml("<body>${all.htmlFirst("section.product-descr", "")}</body>")
        // Image sources inside the description are made absolute against the site base, so the
        // exported HTML does not depend on page-relative paths.
        desc.select("img").forEach { img: Element -> img.attr("src", img.src("https://jam.ua/")) }
        val item = Product(
            name = all.textFirst("div.product-info__wrap > h1").trim(),
            category = all.select("div.bread__crumbs ul a:not([onclick])").eachText().joinToString("/"),
            images = images.joinToString(";"),
            description = desc.body().html(),
            price = prices.maxOrNull().toString(),
            salePrice = prices.minOrNull().toString(),
            sku = all.textFirst("span.product-sku").substringAfter(":").trim(),
            brand = "",
            available = all.exists("div a.itemAddToCart"),
            specs = features,
            link = link,
        )
        // In xml mode, lang is "ua", so item holds the ua name and description. The page is
        // fetched again without the "/ua/" segment and with the cookie set to ru. The ua texts are
        // saved into features, the map passed as specs, under the keys that writeXml exports. The
        // description is then replaced with the ru one, while the name stays ua.
        if (xml) {
            val ruPage = link.replace("https://jam.ua/ua/", "https://jam.ua/").connect().cookie("language", "ru").gget(true)
            val descRU = Util.parseHtml("<body>${ruPage.htmlFirst("section.product-descr", "")}</body>")
            descRU.select("img").forEach { img: Element -> img.attr("src", img.src("https://jam.ua/")) }
            features["description_ua"] = item.description
            features["name_ua"] = item.name
            item.description = descRU.body().html()
        }
        return item
    }

    private fun collectAll(): Collection<String> {
        val links = listOf(
            "https://jam.ua/ua/cases", "https://jam.ua/ua/electric_guitars", "https://jam.ua/ua/bass_guitars", "https://jam.ua/ua/acoustic_guitars", "https://jam.ua/ua/acoustic-electric-guitars", "https://jam.ua/ua/classical_guitars", "https://jam.ua/ua/silent_guitars", "https://jam.ua/ua/travel-guitars", "https://jam.ua/ua/ukulele", "https://jam.ua/ua/mandolin/banjo", "https://jam.ua/ua/guitar_combo", "https://jam.ua/ua/guitar_head_amp", "https://jam.ua/ua/guitar_cab", "https://jam.ua/ua/tubes", "https://jam.ua/ua/guitar_loudspeakers", "https://jam.ua/ua/footcontrollers", "https://jam.ua/ua/cable/readymade-cable/instrumental-cable", "https://jam.ua/ua/effect_pedals", "https://jam.ua/ua/guitar_strings", "https://jam.ua/ua/picks", "https://jam.ua/ua/guitar-pickups", "https://jam.ua/ua/pots_switches", "https://jam.ua/ua/guitar_gear", "https://jam.ua/ua/gigbags", "https://jam.ua/ua/stands_holders_clamps", "https://jam.ua/ua/guitar_straplocks", "https://jam.ua/ua/guitar_straps", "https://jam.ua/ua/guitar_capos", "https://jam.ua/ua/guitar_slider", "https://jam.ua/ua/guitar_maintanance", "https://jam.ua/ua/feedback_supresors", "https://jam.ua/ua/guitar_finger_trainres", "https://jam.ua/ua/portable_keyboards", "https://jam.ua/ua/digital_piano/synths_stage_pianos", "https://jam.ua/ua/piano", "https://jam.ua/ua/grand_piano", "https://jam.ua/ua/MIDI_keyboards", "https://jam.ua/ua/accordeons", "https://jam.ua/ua/keyboard_accessories", "https://jam.ua/ua/harmonicas", "https://jam.ua/ua/pianicas", "https://jam.ua/ua/recorders", "https://jam.ua/ua/saxophones", "https://jam.ua/ua/flutes", "https://jam.ua/ua/clarinets", "https://jam.ua/ua/oboes", "https://jam.ua/ua/trumpets", "https://jam.ua/ua/horns", "https://jam.ua/ua/cornets", "https://jam.ua/ua/flugelhorns", "https://jam.ua/ua/french_horns", "https://jam.ua/ua/trombones", "https://jam.ua/ua/tubas_euphoniums", "https://jam.ua/ua/baritones", "https://jam.ua/ua/woodwind_instruments_bags_cases", "https://jam.ua/ua/woodwind_instruments_stands_holders", "https://jam.ua/ua/reeds", "https://jam.ua/ua/reeds_accessories", "https://jam.ua/ua/ligatures", "https://jam.ua/ua/woodwind_straps", "https://jam.ua/ua/mouthpieces", "https://jam.ua/ua/silent-brass", "https://jam.ua/ua/woodwind_maintenance", "https://jam.ua/ua/stringed-instruments-accessories", "https://jam.ua/ua/violins", "https://jam.ua/ua/violas", "https://jam.ua/ua/cellos", "https://jam.ua/ua/double-bass", "https://jam.ua/ua/stringed_instruments_strings", "https://jam.ua/ua/electronic_drum_kits", "https://jam.ua/ua/drum_kits", "https://jam.ua/ua/snare_drums", "https://jam.ua/ua/bassdrum", "https://jam.ua/ua/toms", "https://jam.ua/ua/marching_drums", "https://jam.ua/ua/drum_cymbals", "https://jam.ua/ua/cajon", "https://jam.ua/ua/djembes", "https://jam.ua/ua/congas", "https://jam.ua/ua/bongos", "https://jam.ua/ua/cowbells", "https://jam.ua/ua/timbales-samba-drum", "https://jam.ua/ua/hand-percussion", "https://jam.ua/ua/tambourine", "https://jam.ua/ua/steel-tongue-drums", "https://jam.ua/ua/drum_sticks_brushes", "https://jam.ua/ua/drumheads", "https://jam.ua/ua/footpedals", "https://jam.ua/ua/drum_stands_clamps_holders", "https://jam.ua/ua/snare_wires", "https://jam.ua/ua/practice-pads", "https://jam.ua/ua/kickpads-dapers", "https://jam.ua/ua/drumstool", "https://jam.ua/ua/drums_bags_cases", "https://jam.ua/ua/drum_maintenance", "https://jam.ua/ua/drum_keys", "https://jam.ua/ua/orchestral-percussion", "https://jam.ua/ua/proaudio_systems", "https://jam.ua/ua/subwoofers", "https://jam.ua/ua/studio_monitor_speakers", "https://jam.ua/ua/power_amps", "https://jam.ua/ua/megaphones", "https://jam.ua/ua/microphones", "https://jam.ua/ua/wireless_mics", "https://jam.ua/ua/headphones", "https://jam.ua/ua/mixing_desks", "https://jam.ua/ua/signal_processors", "https://jam.ua/ua/pc-audiointerface", "https://jam.ua/ua/professional_audio_bags_cases", "https://jam.ua/ua/professional_audio_stands", "https://jam.ua/ua/dj-controllers", "https://jam.ua/ua/dj-players", "https://jam.ua/ua/dj-mixers", "https://jam.ua/ua/cartridges", "https://jam.ua/ua/turntables", "https://jam.ua/ua/lighting_eqipment", "https://jam.ua/ua/laser", "https://jam.ua/ua/foggers/bubble_machines/snow_machines", "https://jam.ua/ua/controllers_dmx", "https://jam.ua/ua/lighting_fixtures_bags", "https://jam.ua/ua/lighting_accessories", "https://jam.ua/ua/led_lights", "https://jam.ua/ua/truss_corners", "https://jam.ua/ua/stage-trussrods-corners", "https://jam.ua/ua/stage", "https://jam.ua/ua/couplers", "https://jam.ua/ua/stage-trussrod-lifter", "https://jam.ua/ua/cable", "https://jam.ua/ua/cable_multicore", "https://jam.ua/ua/cable_knife_tester", "https://jam.ua/ua/cable_ties", "https://jam.ua/ua/sockets_jacks", "https://jam.ua/ua/adapter_connector", "https://jam.ua/ua/tuner_metronome", "https://jam.ua/ua/tuning_fork", "https://jam.ua/ua/music_magazine", "https://jam.ua/ua/music_books", "https://jam.ua/ua/music_paper", "https://jam.ua/ua/stand_notepad", "https://jam.ua/ua/conductors-baton", "https://jam.ua/ua/apparel", "https://jam.ua/ua/page-turners", "https://jam.ua/ua/batteries", "https://jam.ua/ua/music_gifts", "https://jam.ua/ua/gift-certificate", "https://jam.ua/ua/bstock-guitars", "https://jam.ua/ua/b-stock-guitar-gear", "https://jam.ua/ua/bstock_digital_keyboards_synths_paino", "https://jam.ua/ua/bstock-drums-and-percussion", "https://jam.ua/ua/b_stock_bowed", "https://jam.ua/ua/b_stock_woodwinds_n_brass", "https://jam.ua/ua/profesional_audio", "https://jam.ua/ua/bstock-audio-equipment", "https://jam.ua/ua/bstock_lighting_fixtures", "https://jam.ua/ua/bstock-bags-cases", "https://jam.ua/ua/b_stock_stands_holders_clamps",
        )
        // Each category is crawled in turn, and the combined list is deduplicated because a
        // product can appear in more than one category.
        return links.map { link -> collectCategory(link) }.flatten().distinct()
    }

    private fun search(query: String): Collection<String> {
        Util.print("Searching for $query")
        filename = "jmaj-search"
        // URLEncoder turns spaces into "+", so "drum sticks" is requested as "drum+sticks". Only
        // the links on the first result page are returned.
        return "https://jam.ua/ua/search/${URLEncoder.encode(query, "utf8")}".ggetLang().select("div.product__list a").href("https://jam.ua/")
    }

    /**
     * Recursive. A page that lists subcategory cards is treated as a parent, and its links come
     * from crawling each subcategory. Any other page is read as a paginated product list.
     */
    private fun collectCategory(link: String): Collection<String> {
        Util.print("Collecting links from $link")
        val first = link.gget(true)
        if (first.exists("div.product-card div.drop-menu__item > h6 > a")) {
            return first.select("div.product-card div.drop-menu__item > h6 > a").href("https://jam.ua/")
                .map { collectCategory(it) }.flatten().distinct()
        }
        val res: MutableList<String> = arrayListOf()
        // Pages are requested as ?list=1, ?list=2 and so on, up to 500 pages.
        for (i in 1..500) {
            Util.print("Page $i")
            val all = "$link?list=$i".gget(true)
            filename = all.textFirst("div.top__section-title > h3")
            val add = all.select("div.product__title > a").href("https://jam.ua/")
            res += add
            // Stops when a page has no products or no numbered pagination links. It also stops
            // when the last pagination link is marked active; on page 3 of 3, that link is the
            // current page, so the loop ends.
            if (add.isEmpty() || !all.exists("div.paginate__block ul > li > a[data-page]")) break
            else if (all.select("div.paginate__block ul > li > a").last()!!.hasClass("active")) break
        }
        return res.distinct()
    }
}

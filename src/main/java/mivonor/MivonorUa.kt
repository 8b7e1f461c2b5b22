/*
 * Crawls the mivonor.ua catalog and writes the products it finds to mivonor.xml. main gathers
 * product links through links(), which reads the top navigation menu, expands each menu entry into
 * subcategories with category() and pages through each listing. The links are rewritten to the
 * /ru/ path and handed to a Collector that calls product() for each one. product() expands a page
 * into its option variants and records every link it handles in the shared collected list, so a
 * variant reached again later returns nothing. Each Product is built by single(), and the Writer
 * takes its offer ID from the "Код" spec or, failing that, from a value cut out of the link.
 */
package mivonor

import java.util.concurrent.CopyOnWriteArrayList
import org.jsoup.nodes.Document
import util.Util
import util.Util.addParent
import util.Util.connect
import util.Util.defaultUserAgent
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object MivonorUa {
    @JvmStatic
    fun main(args: Array<String>) {
        // The Writer is built and configured first, and the whole crawl then runs while the
        // writeXml arguments are evaluated, so nothing is written until every link has been
        // collected and scraped.
        Writer().apply {
            offerID({ it.specs["Код"] ?: it.link.trim(' ', '/').substringAfterLast('/').remove('p') })
        }.writeXml(
            "mivonor.xml",
            Collector(MivonorUa::product).collectProducts(links().map {
                if ("https://mivonor.ua/ru/" in it) it else it.replace(
                    "https://mivonor.ua/",
                    "https://mivonor.ua/ru/"
                )
            })
        )
    }

    // Category pages that are not crawled
    private val skip: List<String> = """https://mivonor.ua/ru/catalog/odezhda-i-obuv/c249
https://mivonor.ua/ru/catalog/obuv-1/c317
https://mivonor.ua/ru/catalog/botinki/c398
https://mivonor.ua/ru/catalog/nozhi-kuhonnye/c411
https://mivonor.ua/ru/catalog/tyuning/c239 
https://mivonor.ua/ru/catalog/antabki/c257
https://mivonor.ua/ru/catalog/rasprodazha/c253
https://mivonor.ua/ru/catalog/aksessuary/c248
https://mivonor.ua/ru/catalog/aksessuary/c248
https://mivonor.ua/ru/catalog/pnevmatika/c290
https://mivonor.ua/ru/catalog/aksessuary-i-komplektuyushchie/c477
https://mivonor.ua/ru/catalog/aksessuary-k-rsr/c482
https://mivonor.ua/ru/catalog/ar-platforma/c510
https://mivonor.ua/ru/catalog/ballony-so2/c489
https://mivonor.ua/ru/catalog/snaryazhenie/c245
https://mivonor.ua/ru/catalog/ognestrelnoe-oruzhie/c259
https://mivonor.ua/ru/catalog/s-prodolno-skolzyashchim-zatvorom/c468
https://mivonor.ua/ru/catalog/revolvery-pod-patron-flobera/c354
https://mivonor.ua/ru/catalog/aktivnyy-otdyh-turizm-i-hobbi/c247
https://mivonor.ua/ru/catalog/posuda/c315
https://mivonor.ua/ru/catalog/koshelki/c273
https://mivonor.ua/ru/catalog/patrony/c240
https://mivonor.ua/ru/catalog/patrony-gladkostvolnye/c260
https://mivonor.ua/ru/catalog/drob/c390
https://mivonor.ua/ru/catalog/verhnyaya-odezhda-1/c282
https://mivonor.ua/ru/catalog/bryuki-kombinezony/c386
https://mivonor.ua/ru/catalog/futbolki-mayki-1/c476
https://mivonor.ua/ru/catalog/remni-oruzheynye/c335
https://mivonor.ua/ru/catalog/remni-poyasnye/c355
https://mivonor.ua/ru/catalog/kurtki/c427
https://mivonor.ua/ru/catalog/patrontashi/c300
https://mivonor.ua/ru/catalog/chehly-i-keysy-oruzheynye/c380
https://mivonor.ua/ru/catalog/chehly-oruzheynye/c418
https://mivonor.ua/ru/catalog/zatylniki/c291
https://mivonor.ua/ru/catalog/sumki/c376
https://mivonor.ua/ru/catalog/suveniry/c251
https://mivonor.ua/ru/catalog/prochee/c276
https://mivonor.ua/ru/catalog/travmaticheskoe-oruzhie/c280
https://mivonor.ua/ru/catalog/travmaticheskie-revolvery/c417
https://mivonor.ua/ru/catalog/specialnye-posadochnye-mesta-1/c530
https://mivonor.ua/ru/catalog/kobury-i-sumki/c283
https://mivonor.ua/ru/catalog/magaziny/c309
https://mivonor.ua/ru/catalog/stvoly-i-appery/c512
https://mivonor.ua/ru/catalog/stvoly-i-appery/c512
https://mivonor.ua/ru/catalog/zapchasti/c437
https://mivonor.ua/ru/catalog/k-upper-u/c539
https://mivonor.ua/ru/catalog/dtk-i-pbs/c274
https://mivonor.ua/ru/catalog/podsumki/c314
https://mivonor.ua/ru/catalog/golovnye-ubory/c294
https://mivonor.ua/ru/catalog/vintovki-pnevmaticheskie/c455
https://mivonor.ua/ru/catalog/multikompressionnye-1/c502
https://mivonor.ua/ru/catalog/pistolety-pnevmaticheskie/c462
https://mivonor.ua/ru/catalog/s-szhatym-gazom-so2/c496
https://mivonor.ua/ru/catalog/revolvery-pnevmaticheskie/c469
https://mivonor.ua/ru/catalog/gladkostvolnoe-oruzhie/c388
https://mivonor.ua/ru/catalog/krossovki/c425
https://mivonor.ua/ru/catalog/bele-i-noski/c271
https://mivonor.ua/ru/catalog/noski-golfy/c399
https://mivonor.ua/ru/catalog/misheni/c286
https://mivonor.ua/ru/catalog/sapogi/c449
https://mivonor.ua/ru/catalog/keysy/c391
https://mivonor.ua/ru/catalog/dekor/c262
https://mivonor.ua/ru/catalog/korobki/c266
https://mivonor.ua/ru/catalog/stolovye-prinadlezhnosti/c293
https://mivonor.ua/ru/catalog/pidzhaki-i-zhilety-1/c453
https://mivonor.ua/ru/catalog/perchatki/c337
https://mivonor.ua/ru/catalog/svitera-pulovery-kofty/c471
https://mivonor.ua/ru/catalog/termobele/c416
https://mivonor.ua/ru/catalog/shapki/c436
https://mivonor.ua/ru/catalog/chistka-i-uhod/c246
https://mivonor.ua/ru/catalog/nabory-dlya-chistki/c267
https://mivonor.ua/ru/catalog/shompola/c338
https://mivonor.ua/ru/catalog/kepki/c392
https://mivonor.ua/ru/catalog/shlyapy/c438
https://mivonor.ua/ru/catalog/zabrody-kombinezony/c404
https://mivonor.ua/ru/catalog/tochilnye-prisposobleniya/c364
https://mivonor.ua/ru/catalog/kartech/c406
https://mivonor.ua/ru/catalog/komplektuyushchie/c424
https://mivonor.ua/ru/catalog/aksessuary-dlya-fonarey/c256
https://mivonor.ua/ru/catalog/elementy-pitaniya/c467
https://mivonor.ua/ru/catalog/travmaticheskie-pistolety/c397
https://mivonor.ua/ru/catalog/ryukzaki/c371
https://mivonor.ua/ru/catalog/nasadki-ershiki-vishery-i-t-d/c279
https://mivonor.ua/ru/catalog/manki/c296
https://mivonor.ua/ru/catalog/poluavtomaticheskoe-1/c451
https://mivonor.ua/ru/catalog/boepripasy/c474
https://mivonor.ua/ru/catalog/puli-i-shariki/c492
https://mivonor.ua/ru/catalog/kolca-1/c520
https://mivonor.ua/ru/catalog/sredstva/c318
https://mivonor.ua/ru/catalog/kryshechki-na-optiku/c395
https://mivonor.ua/ru/catalog/stvoly-k-gladkostvolnym-ruzhyam/c460
https://mivonor.ua/ru/catalog/choki-i-udliniteli-stvola/c375
https://mivonor.ua/ru/catalog/chehly-dlya-tehniki/c365
https://mivonor.ua/ru/catalog/nashivki-i-patchi/c313
https://mivonor.ua/ru/catalog/shcheki-na-priklad/c377
https://mivonor.ua/ru/catalog/razgruzki/c366
https://mivonor.ua/ru/catalog/nakolenniki-nalokotniki/c330
https://mivonor.ua/ru/catalog/specsredstva/c374
https://mivonor.ua/ru/catalog/seyfy-oruzheynye/c250
https://mivonor.ua/ru/catalog/rubashki-tenniski/c464
https://mivonor.ua/ru/catalog/kuhonnye-prinadlezhnosti/c292
https://mivonor.ua/ru/catalog/reloading/c334
https://mivonor.ua/ru/catalog/ucenennye-tovary/c254
https://mivonor.ua/ru/catalog/kombinirovannoe/c439
https://mivonor.ua/ru/catalog/nashivki-i-patchi/c313
https://mivonor.ua/ru/catalog/patrony-nareznye/c287
https://mivonor.ua/ru/catalog/patrony-signalnye/c304
https://mivonor.ua/ru/catalog/dvustvolnoe-perelomnoe/c419
https://mivonor.ua/ru/catalog/rubashki-tenniski/c464
https://mivonor.ua/ru/catalog/stvoly-k-nareznomu-oruzhiyu/c481
https://mivonor.ua/ru/catalog/magazini/c527
https://mivonor.ua/ru/catalog/remni-poyasnye/c355
https://mivonor.ua/ru/catalog/pulya/c426
https://mivonor.ua/ru/catalog/patrony-dlya-holodnoy-pristrelki/c278
https://mivonor.ua/ru/catalog/kostyumy/c409
https://mivonor.ua/ru/catalog/maskirovochnye-kostyumy-dozhdeviki/c441
https://mivonor.ua/ru/catalog/maski/c412
https://mivonor.ua/ru/catalog/chehly/c435
https://mivonor.ua/ru/catalog/nozhny/c396
https://mivonor.ua/ru/catalog/signalno-shumovye-pistolety/c343
https://mivonor.ua/ru/catalog/lichiny-zatvory/c484
https://mivonor.ua/ru/catalog/makety-oruzhiya-mmg/c340
https://mivonor.ua/ru/catalog/stulya-kresla/c344
https://mivonor.ua/ru/catalog/tufli/c458
https://mivonor.ua/ru/catalog/pistolety-i-revolvery/c433
https://mivonor.ua/ru/catalog/pompovoe/c456
https://mivonor.ua/ru/catalog/patrony-travmaticheskogo-deystviya/c312
https://mivonor.ua/ru/catalog/pnevmaticheskaya-vintovka-rsr-s-predvaritelnoy-nakachkoy/c493stvol.ua/ru/catalog/chasy/c351stvol.ua/ru/catalog/chasy/c35
https://mivonor.ua/ru/catalog/svitera-pulovery-kofty/c471
https://mivonor.ua/ru/catalog/klyuchi-i-specinstrumenty/c295
https://mivonor.ua/ru/catalog/chuchela/c381
https://mivonor.ua/ru/catalog/svetofiltry/c448
https://mivonor.ua/ru/catalog/flyagi/c369
https://mivonor.ua/ru/catalog/termosa-i-termochashki/c357
https://mivonor.ua/ru/catalog/knopki-distancionnogo-upravleniya/c393
https://mivonor.ua/ru/catalog/poroh/c325
https://mivonor.ua/ru/catalog/shtucera/c480
https://mivonor.ua/ru/catalog/takticheskie-ruchki/c346
https://mivonor.ua/ru/catalog/falshpatrony/c349
https://mivonor.ua/ru/catalog/klyuchi-i-instrumenty/c523
https://mivonor.ua/ru/catalog/pnevmaticheskaya-vintovka-rsr-s-predvaritelnoy-nakachkoy/c493
https://mivonor.ua/ru/catalog/maty-dlya-strelby/c310
https://mivonor.ua/ru/catalog/odnostvolnoe-perelomnoe/c414
https://mivonor.ua/catalog/instrumenti/c264
https://mivonor.ua/catalog/usm/c379
https://mivonor.ua/ru/catalog/so-skoboy-genri/c473
https://mivonor.ua/ru/catalog/chehly-i-keysy/c526
https://mivonor.ua/ru/catalog/trenirovochnoe-oruzhie/c368
https://mivonor.ua/ru/catalog/poluavtomaticheskie-karabiny/c511
https://mivonor.ua/ru/catalog/podstavki-dlya-chistki/c301
https://mivonor.ua/ru/catalog/duhovye-trubki/c450
https://mivonor.ua/ru/catalog/chasy/c351
https://mivonor.ua/ru/catalog/shorty/c479
https://mivonor.ua/ru/catalog/patrony-flober/c488
https://mivonor.ua/ru/catalog/trehstvolnoe-perelomnoe/c472
https://mivonor.ua/ru/catalog/ustroystva-dlya-metaniya-tarelok/c378
https://mivonor.ua/ru/catalog/ruchki/c303
https://mivonor.ua/ru/catalog/topory-lopatki-i-prochee/c356
https://mivonor.ua/ru/catalog/k-lower-u/c540
https://mivonor.ua/ru/catalog/eda-dlya-vyzhivaniya/c265
https://mivonor.ua/ru/catalog/gazovye-gorelki-i-plity/c272
https://mivonor.ua/ru/catalog/spalnye-meshki/c327
https://mivonor.ua/ru/catalog/tovary-s-podarkami/c237
https://mivonor.ua/ru/catalog/kompasy/c284
https://mivonor.ua/ru/catalog/maskirovochnye-kostyumy-dozhdeviki/c441
https://mivonor.ua/ru/catalog/shchity/c373
https://mivonor.ua/ru/catalog/filmy-pro-ohotu/c358
https://mivonor.ua/ru/catalog/zasidki/c275
https://mivonor.ua/ru/catalog/dioptricheskie/c389
https://mivonor.ua/ru/catalog/rybalka/c336
https://mivonor.ua/ru/catalog/termosumki-termoboksy/c363
https://mivonor.ua/ru/catalog/straykbol/c504
https://mivonor.ua/ru/catalog/fonari-breloki/c308
https://mivonor.ua/ru/catalog/darts/c403
https://mivonor.ua/ru/catalog/pistolety-pod-patron-flobera/c361
https://mivonor.ua/ru/catalog/sportivnye-pistolety/c541""".split("\n")
        .filterNotBlank().map { it.trim() }
    /**
     * Holds every link that product() has already expanded, shared across all its calls;
     * CopyOnWriteArrayList allows reads and appends from several threads.
     */
    private val collected = CopyOnWriteArrayList<String>()
    /**
     * Turns one menu link into the listing pages to crawl: an empty list when the link is in skip,
     * the page's subcategory links when it has any, or else the link itself.
     */
    private fun category(link: String): Collection<String> {
        Util.print(link)
        // The match is an exact string comparison against the trimmed skip entries, so a link that
        // differs only in its prefix or a trailing slash is not skipped.
        if (skip.contains(link)) {
            Util.print("Skip $link")
            return emptyList()
        }
        val page = link.gget(true)
        // Only one level is expanded here; subcategory links returned from this page are not
        // passed back through category(), so they are not checked against skip.
        if (page.exists("div.category a")) {
            val elements = page.select("div.category a")
            return elements.href("https://mivonor.ua/")
        } else return listOf(link)
    }

    /**
     * Builds the full list of product page links from the navigation menu, its subcategories and
     * all their paged listings.
     */
    private fun links(): Collection<String> {
        val all = "https://mivonor.ua/ru/".gget(true)
        val elements = all.select("div.nav-menu a")
        // The work runs on a lazy sequence, so each category page and its listing pages are
        // fetched one after another as toList at the end pulls the elements through.
        return elements.href("https://mivonor.ua").asSequence().flatMap { category(it).asSequence() }.map { link ->
            Util.print(link)
            val res = mutableListOf<String>()
            // A listing is read for at most 1000 pages; page 1 is the bare link and later pages
            // add "?page=i", for example "?page=2".
            for (i in 1..1000) {
                Util.print(i)
                val page =
                    (if (i == 1) link else "$link?page=$i").gget(true)
                // Product cards are added before the stop checks, so the cards on the last page
                // are kept as well.
                res.addAll(
                    page.select("div.product-card > a").href(
                        "https://mivonor.ua/",
                    )
                )
                // A listing with no pagination links has a single page, so the loop stops after
                // page 1.
                if (!page.exists("div[role=\"navigation\"] a"))
                    break
                // The last pagination link carries the current-page class only when the page just
                // read is the final one; otherwise the loop moves on to the next page number.
                val element = page.select("div[role=\"navigation\"] a").last()!!
                if (element.hasClass("pagination__number--current"))
                    break
            }
            // distinct drops product links that appear under more than one category, keeping the
            // first occurrence.
            res
        }.flatMap { it.asSequence() }.distinct().toList()
    }

    /**
     * Scrapes one product page into a Product; the page is fetched only when the caller does not
     * pass a Document it already holds.
     */
    private fun single(
        link: String,
        all: Document = connect(link).defaultUserAgent().gget()
    ): Product {
        val specs = mutableMapOf<String, String>()
        // Each characteristics row gives its key in child 0 and its value in child 2, while child
        // 1 is ignored; when two rows share a key, the later row wins.
        val table = all.select("div[data-wstabs-block=\"characteristics\"] div.characteristics__item")
        specs.putAll(table.map {
            it.child(0).text() to it.child(2).text()
        })
        // Copy-blocks map a label, trimmed of spaces and colons, to its value; they supply the
        // "Код" spec and the "Артикул" value used below.
        val copyBlocks: Map<String, String> = all
            .select("div.copy-block")
            .associate {
                it
                    .child(0).text().trim(' ', ':') to it.child(1).text().trim()
            }
        // Only the first options-list text is used, split at its first colon: "Size: XL" gives the
        // key "Size" and the value " XL", with the leading space kept. It overwrites any
        // characteristics entry that has the same key.
        if (all.exists("div.options-list"))
            specs[all.textFirst("div.options-list div.options-list__text").trim()
                .substringBefore(':')] =
                all.textFirst(
                    "div.options-list div.options-list__text"
                ).trim().substringAfter(':')
        // A page without a "Код" copy-block leaves the key unset, so the offer ID in main falls
        // back to the link.
        copyBlocks["Код"]?.let { specs["Код"] = it }
        val name = all.textFirst("h1[itemprop=\"name\"]")
        // The category path joins the breadcrumb link texts with "/", taking only links inside
        // divs whose class attribute is exactly empty.
        val path = all.select("div.breadcrumbs div[class=\"\"] > a").joinToString("/") { it.text() }
        // Image URLs come from the lazy-load attribute instead of src; blank values are dropped
        // and the rest are joined with ";".
        val images =
            all.select("div.product-preview__thumb-slider div.product-slider__image > img")
                .map { it.attr("data-zzload-source-img") }
                .filterNotBlank()
                .joinToString(";")
        val description = all.htmlFirst("div.wysiwyg__block", "")
        // Takes the first "price": in the raw HTML up to the next comma, so `"price":1250,` gives
        // "1250". If the marker is absent, the price is "".
        val price: String = all.html().substringAfter("\"price\":", "").substringBefore(',')
        // The positional arguments are name, path, images, description, price, "", article, "" and
        // availability. The article falls back to the text after the last 'p' in the link, so
        // ".../p123" gives "123". Availability is true only when the in-stock label is present.
        return Product(
            name,
            path,
            images,
            description,
            price,
            "",
            copyBlocks["Артикул"] ?: link.substringAfterLast('p'),
            "",
            all.exists("div.label--in-stock"),
            specs = specs,
            link = link,
        )
    }

    /**
     * Returns the Product for a link plus any option variants found on its page, or an empty list
     * when the link was already recorded by an earlier call.
     */
    private fun product(link: String): Collection<Product> {
        if (collected.contains(link))
            return emptyList()
        // This page is fetched once here and reused by single() for the link itself; each variant
        // is fetched separately.
        val all = connect(link).defaultUserAgent().gget()
        // Option links point to sibling variants; without them only the page itself is scraped.
        return (if (all.exists("div.options-list div.options-list__content a[href]")) {
            val elements = all.select("div.options-list div.options-list__content a[href]")
            elements.href()
        } else listOf(link))
            .toMutableList().apply { add(0, link) }.also {
                // The link goes to the front before recording, so it is scraped first, and every
                // variant is marked as collected before any of them is scraped. distinct then
                // removes the copy of the link when it also appears among the option links.
                collected.addAll(it)
            }.distinct().map { if (it == link) single(it, all) else single(it) }.addParent()
    }

}

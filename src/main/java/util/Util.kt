/*
 * Wraps jsoup fetching, parsing and selection, Gson JSON, Apache POI sheet reading, file I/O and
 * small collection helpers as extension functions. Each extension has a plain twin under its own
 * @JvmName, so both call forms work. Fetches go through connect(), which sets a timeout and lifts
 * the body size cap, then through gget, which retries only on IOException; getCached adds a disk
 * cache keyed by the request URL. The link helpers turn relative attributes into absolute links,
 * and mapAsync runs work on a fixed pool while reading the results in input order.
 */
package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import util.parser.Product

/**
 * jsoup, JSON and file helpers shared by the scrapers. Most are extensions; the plain forms that
 * some programs call as `Util.f(receiver, ...)` delegate to them.
 */
object Util {
    /**
     * A browser-like user agent that is sent only when a caller asks for defaultUserAgent;
     * connect() alone keeps jsoup's default.
     */
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:120.0) Gecko/20100101 Firefox/120.0"
    /**
     * Total number of requests gget makes when retry is on: the first request plus two repeats.
     */
    private const val ATTEMPTS = 3

    /**
     * Sets a 60-second timeout, and maxBodySize(0) removes jsoup's size limit so that long pages
     * are not cut short.
     */
    fun String.connect(): Connection = Jsoup.connect(this).timeout(60_000).maxBodySize(0)

    @JvmName("connectLink")
    fun connect(link: String): Connection = link.connect()

    fun Connection.defaultUserAgent(): Connection = userAgent(USER_AGENT)

    @JvmName("defaultUserAgentOf")
    fun defaultUserAgent(connection: Connection): Connection = connection.defaultUserAgent()

    /** Adds the cookies of a browser's JSON export (a list of objects with name and value). */
    fun Connection.addCookies(file: String): Connection {
        // A missing cookie file is not an error: the connection simply goes on without cookies.
        if (!File(file).exists()) return this
        // Each name and value goes through toString, so a missing key becomes the text null, and a
        // numeric value, which Gson reads as a Double, becomes for example 1.0.
        readString(file).fromJson<List<Map<String, Any?>>>()
            .forEach { cookie(it["name"].toString(), it["value"].toString()) }
        return this
    }

    @JvmName("addCookiesOf")
    fun addCookies(connection: Connection, file: String): Connection = connection.addCookies(file)

    fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

    /** Fetches the page; with [retry], a failed request is tried again before its error is passed on. */
    fun Connection.gget(retry: Boolean = false): Document {
        // attempt counts the requests made so far and is post-incremented in the check, so
        // failures 1 and 2 are retried and failure 3 is rethrown.
        var attempt = 1
        while (true) {
            try {
                return get()
            } catch (e: IOException) {
                // Without retry, the first IOException is rethrown at once; other exceptions are
                // not caught here at all.
                if (!retry || attempt++ >= ATTEMPTS) throw e
                // The pause between tries is a fixed half second, with no back-off.
                Thread.sleep(500)
            }
        }
    }

    /**
     * Builds the connection through connect(), so it gets the timeout and the size setting but no
     * user agent or cookies.
     */
    fun String.gget(retry: Boolean = false): Document = connect().gget(retry)

    @JvmName("ggetLink")
    fun gget(link: String, retry: Boolean = false): Document = link.gget(retry)

    @JvmName("ggetConnection")
    fun gget(connection: Connection, retry: Boolean = false): Document = connection.gget(retry)

    /** Serves a page from the cache folder, fetching and storing it the first time. */
    fun getCached(connection: Connection, retry: Boolean = false): Document {
        // The cache key is the full request URL, query included; headers and cookies play no part
        // in it.
        val url = connection.request().url().toString()
        // nameUUIDFromBytes gives a name-based UUID, so the same URL always maps to the same file
        // under ./cache, relative to the working directory.
        val file = File("cache", UUID.nameUUIDFromBytes(url.toByteArray()).toString() + ".html")
        // A cached copy is returned without any freshness check, so deleting the file forces a new
        // fetch; the URL is passed as the base so that relative links still resolve.
        if (file.exists()) return Jsoup.parse(file, "UTF-8", url)
        // Only a successful fetch is stored; a failure propagates and leaves no file behind.
        return connection.gget(retry).also {
            file.parentFile.mkdirs()
            // Stores jsoup's re-serialised page, not the raw bytes that were received.
            file.writeText(it.outerHtml())
        }
    }

    fun String.getCached(): Document = getCached(connect())

    @JvmName("getCachedLink")
    fun getCached(link: String): Document = link.getCached()

    fun String.parseHtml(): Document = Jsoup.parse(this)

    @JvmName("parseHtmlOf")
    fun parseHtml(html: String): Document = html.parseHtml()

    fun Element.exists(selector: String): Boolean = selectFirst(selector) != null

    @JvmName("existsIn")
    fun exists(element: Element, selector: String): Boolean = element.exists(selector)

    /**
     * expectFirst throws when nothing matches, whereas selectFirst would return null.
     */
    fun Element.textFirst(selector: String): String = expectFirst(selector).text()

    @JvmName("textFirstIn")
    fun textFirst(element: Element, selector: String): String = element.textFirst(selector)

    /**
     * Falls back to default when nothing matches; when no default is given, expectFirst is reached
     * and throws. An empty default still counts as given.
     */
    fun Element.htmlFirst(selector: String, default: String? = null): String =
        selectFirst(selector)?.html() ?: default ?: expectFirst(selector).html()

    @JvmName("htmlFirstIn")
    fun htmlFirst(element: Element, selector: String, default: String? = null): String =
        element.htmlFirst(selector, default)

    /**
     * Reads the content attribute, as on meta tags; a match that lacks the attribute gives an
     * empty string.
     */
    fun Element.contentFirst(selector: String): String = expectFirst(selector).attr("content")

    /** The attribute as an absolute link: a relative one is joined to [prefix] with one slash. */
    fun Element.attrWithPrefix(attribute: String, prefix: String): String {
        val value = attr(attribute).trim()
        return when {
            value.startsWith("//") -> "https:$value"
            // absUrl returns an empty string when it cannot resolve the value, for example when
            // there is no base URI, and the raw value is then kept. An empty attribute with a
            // non-empty prefix skips this branch and yields the prefix plus a slash.
            prefix.isEmpty() || value.contains("://") -> absUrl(attribute).ifEmpty { value }
            else -> prefix.trimEnd('/') + "/" + value.trimStart('/')
        }
    }

    fun Elements.attrWithPrefix(attribute: String, prefix: String): List<String> =
        map { it.attrWithPrefix(attribute, prefix) }

    fun Element.href(base: String = ""): String = attrWithPrefix("href", base)

    fun Elements.href(base: String = ""): List<String> = attrWithPrefix("href", base)

    @JvmName("hrefOf")
    fun href(element: Element, base: String = ""): String = element.href(base)

    @JvmName("hrefsOf")
    fun href(elements: Elements, base: String = ""): List<String> = elements.href(base)

    fun Element.src(base: String = ""): String = attrWithPrefix("src", base)

    /** Every number found in the texts that each selector matches, e.g. "1 299,50 грн" gives 1299.5. */
    fun Element.getPrices(selectors: Array<String>): List<Double> =
        selectors.flatMap { select(it).eachText() }
            .mapNotNull { it.replace(Regex("[^0-9.,]"), "").replace(',', '.').trim('.').toDoubleOrNull() }

    /**
     * T's type arguments are erased at runtime, so a wrong element type surfaces only later, where
     * an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> Any?.castTo(): T = this as T

    @JvmName("castValue")
    inline fun <reified T> castTo(value: Any?): T = value.castTo()

    /**
     * The anonymous TypeToken captures the full reified type, generics included, so Gson builds,
     * for example, a List of Maps rather than a raw list.
     */
    inline fun <reified T> String.fromJson(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)

    fun Any.toJson(): String = Gson().toJson(this)

    fun readLines(file: String): List<String> = File(file).readLines()

    fun readString(file: String): String = File(file).readText()

    /**
     * Overwrites the file and joins with newlines, adding no trailing one; an empty collection
     * writes an empty file.
     */
    fun writeFile(lines: Collection<String>, file: String) = File(file).writeText(lines.joinToString("\n"))

    fun String.writeFile(file: String) = File(file).writeText(this)

    /**
     * Rows of the first sheet as maps keyed by the header of each column (a column with a blank
     * header is left out), each cell as the text it shows; General numbers in full (850123456789).
     */
    fun readExcelRows(file: String): List<Map<String, String>> = WorkbookFactory.create(File(file), null, true).use {
        // Reads only the first sheet, with the workbook opened read-only (null is the password)
        // and closed by use. Missing rows are skipped, while a row that exists but is empty gives
        // a map of empty strings.
        val sheet = it.getSheetAt(0)
        // The General pattern keeps long whole numbers out of scientific notation and shows up to
        // ten decimals without trailing zeros.
        val formatter = DataFormatter().apply { addFormat("General", DecimalFormat("0.##########")) }
        // Headers are paired with their column index before blank ones are dropped, so each kept
        // name still reads its own column. lastCellNum is one past the last cell, a missing cell
        // formats as an empty string, and with duplicate header names the last such column wins.
        val headers = sheet.getRow(0).let { header -> (0 until header.lastCellNum).map { it to formatter.formatCellValue(header.getCell(it)) } }
            .filter { (_, name) -> name.isNotBlank() }
        (1..sheet.lastRowNum).mapNotNull { index -> sheet.getRow(index) }.map { row ->
            headers.associate { (column, name) -> name to formatter.formatCellValue(row.getCell(column)) }
        }
    }

    fun downloadFile(link: String, file: String) {
        // The whole body is held in memory, and ignoreContentType lets jsoup accept non-HTML
        // responses such as images.
        File(file).writeBytes(link.connect().ignoreContentType(true).execute().bodyAsBytes())
    }

    /**
     * Returns its receiver so that it can be dropped into a call chain.
     */
    fun <T> T.print(): T = also { println(it) }

    @JvmName("printValue")
    fun <T> print(value: T): T = value.print()

    fun String.remove(vararg chars: Char): String = filterNot { it in chars }

    /**
     * Parts are removed one after another, so a later part can match text joined by an earlier
     * removal: "abc".remove("b", "ac") gives "".
     */
    fun String.remove(vararg parts: String): String = parts.fold(this) { text, part -> text.replace(part, "") }

    fun Iterable<String>.filterNotBlank(): List<String> = filter { it.isNotBlank() }

    /**
     * A LinkedHashMap keeps the order in which keys were first seen; a repeated key keeps its
     * place but takes the last value.
     */
    fun <K, V> Iterable<Pair<K, V>>.toMutableMap(): MutableMap<K, V> = toMap(LinkedHashMap())

    fun <T> Iterable<T>.joinToString(separator: Char, transform: ((T) -> CharSequence)? = null): String =
        joinToString(separator.toString(), transform = transform)

    /** Maps on [threads] threads; the results keep the input order. */
    fun <T, R> Iterable<T>.mapAsync(threads: Int, transform: (T) -> R): List<R> {
        val pool = Executors.newFixedThreadPool(threads)
        try {
            // All tasks are submitted before the first get, so they run concurrently. If one
            // throws, get raises an ExecutionException that wraps it, and the later results are
            // not read.
            return map { pool.submit(Callable { transform(it) }) }.map { it.get() }
        } finally {
            // shutdown accepts no new tasks but does not wait, so after a failure other tasks may
            // still be running when the exception leaves.
            pool.shutdown()
        }
    }

    /** Marks the products of one list as variants of its first product. */
    fun List<Product>.addParent(): List<Product> {
        // A single product is left unchanged. Otherwise every product gets the first one's sku,
        // the first included: skus A, B and C all get parent A.
        if (size > 1) forEach { it.parent = first().sku }
        return this
    }

    @JvmName("addParentTo")
    fun addParent(products: List<Product>): List<Product> = products.addParent()
}

/*
 * Lays products out either as .xlsx workbooks, with one row per product under fixed field columns
 * followed by every spec key seen in that file, or as a single XML offer catalogue. The settings
 * are changed on the instance before writing: forCars drops columns, splitFilesIntoParts or
 * splitFilesByCount choose how writeXlsx divides the list (parts wins when both are set), and
 * offerID picks the XML id. writeXlsx decides the split and the file names, and writeSheet builds
 * and saves each workbook.
 */
package util.parser

import java.io.File
import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.w3c.dom.Element

/** Writes products to .xlsx sheets (a column per field, then one per spec key) or to an offer catalogue in XML. */
class Writer {
    /**
     * Target folder for the .xlsx files only; writeXml uses its path exactly as given.
     */
    var directory = File(".")
    /**
     * 0 means the products are not split into parts.
     */
    private var parts = 0
    /**
     * 0 means the products are not split by count.
     */
    private var count = 0
    /**
     * Defaults to the sku; it is changed by offerID and read only by writeXml.
     */
    private var offerId: (Product) -> String = { it.sku }
    /**
     * Header text paired with a getter for each fixed column; this order is the column order, and
     * the spec columns start right after the last entry.
     */
    private var columns: List<Pair<String, (Product) -> Any>> = listOf(
        "Name" to { p: Product -> p.name },
        "Category" to { p: Product -> p.category },
        "Images" to { p: Product -> p.images },
        "Description" to { p: Product -> p.description },
        "Price" to { p: Product -> p.price },
        "Sale price" to { p: Product -> p.salePrice },
        "SKU" to { p: Product -> p.sku },
        "Brand" to { p: Product -> p.brand },
        "Available" to { p: Product -> p.available },
        "Link" to { p: Product -> p.link },
        "Parent" to { p: Product -> p.parent },
    )

    /** Car products never fill sale price, brand or availability, so those columns are left out. */
    fun forCars(): Writer = apply {
        // Matches by header text, so renaming one of these headers above means it is no longer
        // dropped.
        columns = columns.filterNot { it.first in setOf("Sale price", "Brand", "Available") }
    }

    /** Writes [n] numbered files, the products shared out evenly. */
    fun splitFilesIntoParts(n: Int): Writer = apply { parts = n }

    /** Writes numbered files of at most [n] products each. */
    fun splitFilesByCount(n: Int): Writer = apply { count = n }

    /**
     * Returns nothing, so unlike the other settings it cannot be chained.
     */
    fun offerID(id: (Product) -> String) {
        offerId = id
    }

    fun writeXlsx(name: String, products: List<Product>) {
        val files = when {
            // Integer division sets the bounds, so every product lands in exactly one part and the
            // sizes differ by at most one: 10 products in 3 parts give 0–3, 3–6 and 6–10. With
            // more parts than products, some files hold only the header.
            parts > 0 -> (0 until parts).map { products.subList(it * products.size / parts, (it + 1) * products.size / parts) }
            // chunked gives no chunks for an empty list, so ifEmpty still writes one file that
            // holds only the header.
            count > 0 -> products.chunked(count).ifEmpty { listOf(products) }
            else -> listOf(products)
        }
        // Creates the folder if needed; files with the same names are overwritten.
        directory.mkdirs()
        // A single file gets no number; otherwise numbering starts at 1, as in name-1.xlsx.
        files.forEachIndexed { index, part ->
            writeSheet(File(directory, if (files.size == 1) "$name.xlsx" else "$name-${index + 1}.xlsx"), part)
        }
    }

    private fun writeSheet(file: File, products: List<Product>) = XSSFWorkbook().use { workbook ->
        val sheet = workbook.createSheet()
        // Spec keys are taken across this file's products in first-seen order, so the files of one
        // split can have different spec columns.
        val specKeys = products.flatMap { it.specs.keys }.distinct()
        sheet.createRow(0).run {
            (columns.map { it.first } + specKeys).forEachIndexed { i, header -> createCell(i).setCellValue(header) }
        }
        // Data rows start at 1, below the header.
        products.forEachIndexed { index, product ->
            sheet.createRow(index + 1).run {
                // Booleans stay true cell booleans, while everything else is written as text,
                // prices included.
                columns.forEachIndexed { i, (_, value) ->
                    when (val v = value(product)) {
                        is Boolean -> createCell(i).setCellValue(v)
                        else -> createCell(i).setCellValue(v.toString())
                    }
                }
                // A product that lacks a key gets an empty cell rather than a missing one.
                specKeys.forEachIndexed { i, key -> createCell(columns.size + i).setCellValue(product.specs[key] ?: "") }
            }
        }
        // The workbook is saved only after every row is built, so a failure earlier leaves no
        // file.
        FileOutputStream(file).use { workbook.write(it) }
    }

    /** Writes an offer catalogue; spec keys named in [tags] become elements of their own instead of params. */
    fun writeXml(file: String, products: List<Product>, tags: List<String> = listOf()) {
        // Builds the tree yml_catalog > shop > offers, with one offer per product.
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val offers = document.createElement("offers")
        document.appendChild(document.createElement("yml_catalog"))
            .appendChild(document.createElement("shop")).appendChild(offers)
        // Appends a child element holding text and returns it so that params can take an attribute
        // afterwards; because this sets textContent, markup is escaped, for example <p> becomes
        // &lt;p&gt;.
        fun Element.add(tag: String, text: String): Element =
            appendChild(document.createElement(tag)).also { it.textContent = text } as Element
        for (product in products) {
            val offer = offers.appendChild(document.createElement("offer")) as Element
            offer.setAttribute("id", offerId(product))
            offer.setAttribute("available", product.available.toString())
            // group_id is set only for products that have a parent.
            if (product.parent.isNotEmpty()) offer.setAttribute("group_id", product.parent)
            offer.add("url", product.link)
            offer.add("price", product.price)
            offer.add("sale_price", product.salePrice)
            offer.add("category", product.category)
            // Images are split on ";", the separator used when they were joined, and blanks are
            // dropped, so an empty string gives no picture element.
            product.images.split(';').filter { it.isNotBlank() }.forEach { offer.add("picture", it) }
            offer.add("name", product.name)
            offer.add("vendorCode", product.sku)
            offer.add("brand", product.brand)
            offer.add("description", product.description)
            for ((key, value) in product.specs) {
                // A spec key used as a tag must be a valid XML name, otherwise createElement
                // throws.
                if (key in tags) offer.add(key, value) else offer.add("param", value).setAttribute("name", key)
            }
        }
        // Writes the document straight to the file as indented UTF-8.
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        }.transform(DOMSource(document), StreamResult(File(file)))
    }
}

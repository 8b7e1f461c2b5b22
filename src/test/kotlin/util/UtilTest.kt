package util

import java.io.File
import java.io.FileOutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import util.Util.getPrices
import util.Util.href
import util.Util.htmlFirst
import util.Util.parseHtml
import util.Util.src
import util.Util.textFirst
import util.translator.GoogleTranslator

class UtilTest {
    private val page = """<body><h1>Title</h1><div class="d"><b>x</b></div>
        <a href="/uk/p1">a</a><a href="p2">b</a><a href="https://other.com/p3">c</a><img src="//cdn.com/i.png">
        <span class="p">1 299,50 грн</span><span class="p">no price</span><span class="old">2 000 ₴</span></body>""".parseHtml()

    @Test
    fun `first-match readers give the default when nothing matches and fail without one`() {
        assertEquals("Title", page.textFirst("h1"))
        assertEquals("<b>x</b>", page.htmlFirst("div.d", ""))
        assertEquals("none", page.htmlFirst("div.missing", "none"))
        assertThrows<IllegalArgumentException> { page.textFirst("h2") }
        assertThrows<IllegalArgumentException> { Util.htmlFirst(page, "div.missing") }
    }

    @Test
    fun `relative links are joined to the base with one slash`() {
        assertEquals(
            listOf("https://shop.ua/uk/p1", "https://shop.ua/p2", "https://other.com/p3"),
            page.select("a").href("https://shop.ua/")
        )
        assertEquals("https://cdn.com/i.png", page.selectFirst("img")!!.src("https://shop.ua"))
    }

    @Test
    fun `prices are the numbers of every matched text`() {
        assertEquals(listOf(1299.5, 2000.0), page.getPrices(arrayOf("span.p", "span.old")))
    }

    @Test
    fun `excel rows are keyed by the header of each column and give the text shown, numbers in full`() {
        val file = File("target/rows.xlsx")
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet()
            sheet.createRow(0).apply { createCell(0).setCellValue("Part Number"); createCell(2).setCellValue("UPC (GTIN) Code"); createCell(3).setCellValue("Weight") }
            sheet.createRow(1).apply { createCell(0).setCellValue("RG-1"); createCell(1).setCellValue("note"); createCell(2).setCellValue(850123456789.0); createCell(3).setCellValue(2.0) }
            sheet.createRow(2).apply { createCell(0).setCellValue("110312"); createCell(3).setCellValue(2.5) }
            FileOutputStream(file).use { workbook.write(it) }
        }
        assertEquals(listOf(mapOf("Part Number" to "RG-1", "UPC (GTIN) Code" to "850123456789", "Weight" to "2"),
            mapOf("Part Number" to "110312", "UPC (GTIN) Code" to "", "Weight" to "2.5")), Util.readExcelRows(file.path))
    }

    @Test
    fun `translations come through the stand-in, one per text`() {
        StandIn.start()
        assertEquals(listOf("[uk] a", "[uk] b & c", ""), GoogleTranslator.translate("pl", "uk", listOf("a", "b & c", "")))
    }
}

package util.parser

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import sheetRows
import util.Util.addParent

class WriterTest {
    private val dir = File("target/writer-test").apply { deleteRecursively(); mkdirs() }

    private fun product(sku: String, vararg specs: Pair<String, String>) =
        Product("n$sku", "c", "i1;i2", "d", "10", "8", sku, "b", true, mutableMapOf(*specs), "l$sku")

    private fun rows(name: String) = sheetRows(File(dir, name))

    @Test
    fun `xlsx has a header, a row per product and a column per spec key`() {
        Writer().apply { directory = dir }.writeXlsx("all", listOf(product("1", "Color" to "red"), product("2", "Size" to "L")))
        val rows = rows("all.xlsx")
        assertEquals(listOf("Name", "Category", "Images", "Description", "Price", "Sale price", "SKU", "Brand",
            "Available", "Link", "Parent", "Color", "Size"), rows[0])
        assertEquals(listOf("n2", "c", "i1;i2", "d", "10", "8", "2", "b", "TRUE", "l2", "", "", "L"), rows[2])
    }

    @Test
    fun `car layout leaves out sale price, brand and availability`() {
        Writer().forCars().apply { directory = dir }.writeXlsx("car", listOf(product("1")))
        assertEquals(listOf("Name", "Category", "Images", "Description", "Price", "SKU", "Link", "Parent"), rows("car.xlsx")[0])
    }

    @Test
    fun `output is split into numbered parts or by count`() {
        val products = (1..5).map { product("$it") }
        Writer().splitFilesIntoParts(3).apply { directory = dir }.writeXlsx("parts", products)
        assertEquals(listOf(1, 2, 2), (1..3).map { rows("parts-$it.xlsx").size - 1 })
        Writer().splitFilesByCount(2).apply { directory = dir }.writeXlsx("count", products)
        assertEquals(listOf(2, 2, 1), (1..3).map { rows("count-$it.xlsx").size - 1 })
        Writer().splitFilesByCount(8).apply { directory = dir }.writeXlsx("one", products)
        assertEquals(6, rows("one.xlsx").size)
    }

    @Test
    fun `xml offers take their id, own elements for tags and the variant group`() {
        val file = File(dir, "offers.xml")
        Writer().apply { offerID { "si" + it.sku } }.writeXml(file.path,
            listOf(product("1", "vendor" to "Acme", "Color" to "red"), product("2")).addParent(), listOf("vendor"))
        val xml = file.readText()
        assertEquals(true, xml.contains("<offer available=\"true\" group_id=\"1\" id=\"si1\">"), xml)
        assertEquals(true, xml.contains("<vendor>Acme</vendor>") && xml.contains("<param name=\"Color\">red</param>"), xml)
        assertEquals(4, Regex("<picture>").findAll(xml).count())
    }
}

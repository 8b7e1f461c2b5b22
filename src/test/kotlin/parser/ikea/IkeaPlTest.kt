/*
 * Runs IkeaPl in one folder per test and chains runs with fresh set to false, so each later run
 * works on the sheet that the earlier ones left. Product rows are read from ikea.xlsx past its
 * first two rows, and columns are addressed through Xls indices or plain numbers. outdate edits
 * the saved sheet so that a following run can be seen to restore the price and stock.
 */
package parser.ikea

import StandIn
import java.io.File
import java.io.FileOutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import sheetRows

class IkeaPlTest {
    private val bed = "https://www.ikea.com/pl/pl/p/brimnes-rama-lozka-bialy-s59157447/"
    private val black = "https://www.ikea.com/pl/pl/p/brimnes-rama-lozka-czarny-s39157448/"
    private val chest = "https://www.ikea.com/pl/pl/p/malm-komoda-bialy-80403586/"
    /** An unlisted variant of both the chest and the black bed. */
    private val blackChest = "https://www.ikea.com/pl/pl/p/malm-komoda-czarny-60403587/"
    /** A page whose product JSON can't be read. */
    private val broken = "https://www.ikea.com/pl/pl/p/hemnes-komoda-bialy-70403599/"

    /** Runs IkeaPl in the folder named after the test; the first run of a test starts from the shipped sheet. */
    private fun ikea(folder: String, vararg args: String, fresh: Boolean = false): File {
        // fresh defaults to false here, so a test's first call passes fresh = true to start from
        // the seeded files.
        val run = StandIn.run("parser.ikea.IkeaPl", *args, folder = "ikea-$folder", fresh = fresh)
        // Every run must print Success; if it does not, the full output is shown in the failure.
        assertEquals(true, run.output.contains("Success"), run.output)
        return run.folder
    }

    /**
     * Drops the first two rows; row 0 holds the column names.
     */
    private fun products(folder: File) = sheetRows(File(folder, "ikea.xlsx")).drop(2)

    /** Sets the bed's price and stock to 1 and 0, as if they had changed on the site since. */
    private fun outdate(folder: File) {
        val file = File(folder, "ikea.xlsx")
        // Opening the workbook from a copy of the bytes leaves the file free to be written back.
        XSSFWorkbook(file.readBytes().inputStream()).use { workbook ->
            workbook.getSheetAt(0).getRow(2).run { getCell(Xls.price).setCellValue(1.0); getCell(Xls.lublinAmount).setCellValue(0.0) }
            FileOutputStream(file).use { workbook.write(it) }
        }
    }

    private fun priceAndStock(folder: File) = products(folder)[0].let { listOf(it[Xls.price], it[Xls.lublinAmount]) }

    @Test
    fun `update_product adds a translated row, and a second new product in a later run takes the next row`() {
        ikea("new", "update_product", bed, fresh = true)
        // The second run in the same folder keeps the bed row and adds the chest after it.
        val folder = ikea("new", "update_product", chest)
        val (first, second) = products(folder)
        assertEquals(listOf("0", bed, "59157447", "1499", "5", "[uk] Rama łóżka z pojemnikiem", "[ru]  biały"),
            listOf(first[Xls.id], first[Xls.link], first[Xls.sku], first[Xls.price], first[Xls.lublinAmount], first[11], first[19]))
        assertEquals("https://www.ikea.com/pl/pl/cat/lozka-bm003/,https://www.ikea.com/pl/pl/cat/ramy-bm004/", first[Xls.categories])
        // Column 32 holds a spec: the header row has its name, and a product row has the name in
        // two forms, then the value at 34.
        assertEquals(listOf("Szerokość", "[uk] Szerokość", "[ru] Szerokość", "166 см"),
            listOf(sheetRows(File(folder, "ikea.xlsx"))[0][32], first[32], first[33], first[34]))
        assertEquals(listOf("1", chest, "3", "[uk] MALM Rama łóżka", "80 см"),
            listOf(second[Xls.id], second[Xls.link], second[Xls.lublinAmount], second[11], second[34]))
    }

    @Test
    fun `update_product on a known link changes only price and stock`() {
        val folder = ikea("known", "update_product", bed, fresh = true)
        // The sheet now holds 1 and 0, so seeing 1499 and 5 again proves the run fetched fresh
        // data.
        outdate(folder)
        val before = products(folder)
        val after = products(ikea("known", "update_product", bed))
        assertEquals(listOf("1499", "5"), listOf(after[0][Xls.price], after[0][Xls.lublinAmount]))
        // Every other cell must equal its value before the run.
        assertEquals(before[0].filterIndexed { i, _ -> i != Xls.price && i != Xls.lublinAmount },
            after[0].filterIndexed { i, _ -> i != Xls.price && i != Xls.lublinAmount })
    }

    @Test
    fun `update_all refreshes price and stock of every product`() {
        outdate(ikea("all", "update_product", bed, fresh = true))
        assertEquals(listOf("1499", "5"), priceAndStock(ikea("all", "update_all")))
    }

    @Test
    fun `update_all_and_parse updates unless told to skip, then adds category products and their variants once`() {
        outdate(ikea("parse", "update_product", bed, fresh = true))
        // The true argument skips the update, so the edited 1 and 0 stay.
        val skipped = ikea("parse", "update_all_and_parse", "true")
        assertEquals(listOf("1", "0"), priceAndStock(skipped))
        // The links after the bed come from the category and its products, each written once,
        // including the variant that two products lead to.
        assertEquals(listOf(bed, chest, black, blackChest), products(skipped).map { it[Xls.link] })
        assertEquals(listOf("59157447", "80403586", "39157448", "60403587"), products(skipped).map { it[Xls.sku] })
        // The log lists only the chest and the black bed: neither the bed already in the sheet nor
        // the variant reached through them.
        assertEquals("$chest\n$black", File(skipped, "logs/cat-links.txt").readText().trim())

        outdate(skipped)
        // With false, the update runs and restores the fetched values.
        assertEquals(listOf("1499", "5"), priceAndStock(ikea("parse", "update_all_and_parse", "false")))
    }

    @Test
    fun `categories writes the canonical sub-categories, which update_all_cached collects`() {
        ikea("cats", "update_product", bed, fresh = true)
        val folder = ikea("cats", "categories")
        assertEquals(listOf("https://www.ikea.com/pl/pl/cat/lozka-bm003/"), File(folder, "cats.txt").readLines())
        val rows = products(ikea("cats", "update_all_cached"))
        assertEquals(listOf(bed, black, chest, blackChest), rows.map { it[Xls.link] })
        // The fourth row, the variant added last, shows a stock of 0.
        assertEquals("0", rows[3][Xls.lublinAmount])
    }

    @Test
    fun `update_product on a product whose data can't be read fails after three tries`() {
        val run = StandIn.run("parser.ikea.IkeaPl", "update_product", broken, folder = "ikea-broken")
        // Splitting on the message gives one more piece than the number of times it appears, so 3
        // means three attempts.
        assertEquals(3, run.output.split("Collecting product $broken").size - 1, run.output)
        assertNotEquals(0, run.exitCode)
    }

    @Test
    fun `an unknown command changes nothing`() {
        val folder = ikea("unknown", "update_product", bed, fresh = true)
        val sheet = File(folder, "ikea.xlsx").readBytes()
        // The files must match byte for byte, so an unknown command must not even rewrite the
        // sheet.
        assertArrayEquals(sheet, File(ikea("unknown", "refresh"), "ikea.xlsx").readBytes())
    }
}

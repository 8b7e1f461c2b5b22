package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.Util

class GarneMexUaTest {
    @Test
    fun `each category gets its sheet with one row per size`() {
        val run = StandIn.run("garnemex.GarneMexUa")
        val men = Util.readExcelRows(File(run.folder, "Чоловіча.xlsx").path)
        assertEquals(listOf("G-g1-S", "G-g1-M", "G-g2-L"), men.map { it["SKU"] }, run.output)
        assertEquals(listOf("1299.0", "999.0", "TRUE", "46", "M", "G-g1", "G-g1-S", "Каталог/Білизна"),
            listOf("Price", "Sale price", "Available", "UA", "EU", "Артикул модели", "Parent", "Category").map { men[1][it] })
        assertEquals(listOf("450.0", "450.0", "FALSE", "", ""), listOf("Price", "Sale price", "Available", "EU", "Parent").map { men[2][it] })
        assertEquals(listOf("75", "G-w1-75B"), Util.readExcelRows(File(run.folder, "Жіноча.xlsx").path).single().let { listOf(it["Обхват"], it["SKU"]) })
        assertEquals(listOf<Map<String, String>>(), Util.readExcelRows(File(run.folder, "Дитяча.xlsx").path))
    }
}

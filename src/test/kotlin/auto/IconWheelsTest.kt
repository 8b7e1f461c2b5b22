/*
 * Checks IconWheels' sheet: the SKU order, the size, offset, series and price of row A2, that
 * there is no Brand column, that Price appears only once, and that the images are joined with
 * semicolons.
 */
package auto

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.Util
import sheetRows

class IconWheelsTest {
    @Test
    fun `each distinct wheel gets the specs of its own part number row`() {
        val run = StandIn.run("auto.iconwheels.IconWheels")
        val rows = Util.readExcelRows(File(run.folder, "icon-raw.xlsx").path)
        assertEquals(listOf("A1", "A2", "R1"), rows.map { it["SKU"] }, run.output)
        val a2 = rows[1]
        assertEquals(listOf("17x9", "-12", "Alpha", "\$395", null), listOf(a2["Size"], a2["Offset"], a2["Серия"], a2["Price"], a2["Brand"]))
        assertEquals(1, sheetRows(File(run.folder, "icon-raw.xlsx"))[0].count { it == "Price" })
        assertEquals("https://www.iconvehicledynamics.com/img/A2-front.jpg;https://www.iconvehicledynamics.com/img/A2-side.jpg", a2["Images"])
    }
}

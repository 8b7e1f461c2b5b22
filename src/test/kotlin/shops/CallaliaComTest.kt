package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.Util

class CallaliaComTest {
    @Test
    fun `every variant is a row, its featured image first, grouped under its product`() {
        val run = StandIn.run("callalia.CallaliaCom")
        assertEquals(3, File(run.folder, "pr").readLines().size, run.output)
        val rows = Util.readExcelRows(File(run.folder, "callalia.xlsx").path)
        assertEquals(listOf("L-RED", "L-PINK", "G-CLEAR", "M-BLACK"), rows.map { it["SKU"] })
        val (red, pink) = rows
        assertEquals(listOf("Lipstick Red / 4 g", "Makeup/Lipstick", "TRUE", "Red", "4 g", "<p>Aqua, Cera</p>", "L-RED", "7301234567890"),
            listOf(red["Name"], red["Category"], red["Available"], red["MOD-0"], red["MOD-1"], red["INCI"], red["Parent"], red["Product ID"]))
        assertEquals("https://cdn.callalia.com/l2.jpg;https://cdn.callalia.com/l1.jpg", red["Images"])
        assertEquals(listOf("FALSE", "Pink", "L-RED"), listOf(pink["Available"], pink["MOD-0"], pink["Parent"]))
        assertEquals("https://cdn.callalia.com/pink.jpg;https://cdn.callalia.com/l1.jpg;https://cdn.callalia.com/l2.jpg", pink["Images"])
        assertEquals("https://cdn.callalia.com/g1.jpg", rows[2]["Images"])
        assertEquals(listOf("", "", ""), rows[3].let { listOf(it["INCI"], it["Brand"], it["Parent"]) })
    }
}

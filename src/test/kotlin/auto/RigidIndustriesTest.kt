/*
 * Runs RigidIndustries and checks the per-category sheets it writes under rigid/. The tests cover
 * the set of files, spec values under their headings, joined images, the description markup, and
 * which products land in each category.
 */
package auto

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.Util

class RigidIndustriesTest {
    @Test
    fun `links are collected first, then products are regrouped and normalised per category`() {
        val run = StandIn.run("auto.rigid.RigidIndustries")
        // Sorted because directory listing order is not defined.
        val sheets = File(run.folder, "rigid").list()!!.sorted()
        assertEquals(listOf("Bar-Rigid.xlsx", "Fog-Rigid.xlsx", "Kits-Rigid.xlsx", "Pod-Rigid.xlsx", "Rock-Rigid.xlsx"), sheets, run.output)
        fun sheet(name: String) = Util.readExcelRows(File(run.folder, "rigid/$name-Rigid.xlsx").path)

        val (bar1, bar2) = sheet("Bar")
        // readExcelRows gives an empty string for a column the sheet has but the row leaves blank,
        // as Тип монтажа does here.
        assertEquals(
            listOf("Sr-Series pro", "Spot/Flood", "30", "3000", "Prop65 Warning", "", "https://youtu.be/bar1", "4.5", "Family 910213"),
            listOf("Серия", "Тип луча", "Мощность Вт.", "Световой поток, Лм", "California Residents:", "Тип монтажа",
                "Адрес видео на YouTube или Vimeo", "Package Height (in.)", "Product Family").map { bar1[it] })
        assertEquals("https://www.rigidindustries.com/media/910213-1.jpg;https://www.rigidindustries.com/media/910213-2.jpg", bar1["Images"])
        // Whitespace around line breaks is stripped before comparing, so only the markup and the
        // order of the text matter.
        assertEquals("<p>SR-Series Pro 10in Light Bar description.</p><p><b>Features</b></p><ul><li>Bright</li></ul><p><b>Product Comes With</b></p><ul><li>Harness</li></ul>",
            bar1["Description"]!!.replace(Regex("\\s*\n\\s*"), ""))
        assertEquals(listOf("E-Series", "https://youtu.be/XVI5BbD3eNU", "60"), listOf(bar2["Серия"], bar2["Адрес видео на YouTube или Vimeo"], bar2["Мощность Вт."]))

        assertEquals(listOf("Bumper Kit", "Pod Mounting Kit"), sheet("Kits").map { it["Name"] })
        // Empty strings rather than null show that these columns exist in the Kits sheet, while
        // its first product has no value in them.
        assertEquals(listOf("", ""), sheet("Kits")[0].let { listOf(it["Package Height (in.)"], it["Product Family"]) })
        assertEquals(listOf("D-Series Pro Pod Spot Flood Pair", "Dually Side Shooter"), sheet("Pod").map { it["Name"] })
        assertEquals("2PC Set", sheet("Pod")[0]["Количество"])
        assertEquals("Скрытый монтаж", sheet("Rock").single()["Тип монтажа"])
        assertEquals(listOf("360-Series 4in Amber Light", "Fog Light Pod"), sheet("Fog").map { it["Name"] })
    }
}

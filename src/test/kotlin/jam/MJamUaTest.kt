/*
 * Runs MJamUa three ways: with the xml argument, and twice by answering its console prompts for a
 * search, once with a match and once with none.
 */
package jam

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.Util

class MJamUaTest {
    @Test
    fun `xml mode writes every product once with its Ukrainian texts`() {
        val run = StandIn.run("jam.MJamUa", "xml")
        assertEquals(0, run.exitCode, run.output)
        val xml = File(run.folder, "jam.xml").readText()
        // vendorCode order follows the file, so this also shows that no product is written twice.
        assertEquals(listOf("C1", "C1B", "S1"), Regex("<vendorCode>(.*)</vendorCode>").findAll(xml).map { it.groupValues[1] }.toList())
        assertTrue(xml.contains("<name_ua>Кейс 1</name_ua>") && xml.contains("<description_ua>&lt;p&gt;Опис кейса"), xml)
        // Descriptions are HTML escaped inside their elements, hence &lt;p&gt;.
        assertTrue(xml.contains("<description>&lt;p&gt;Описание кейса") && xml.contains("https://jam.ua/upload/C1.jpg"), xml)
    }

    @Test
    fun `asked mode searches after a wrong language answer and writes the links and the sheet`() {
        // en is not among the offered answers, so the language is asked again and ua is accepted.
        val run = StandIn.run("jam.MJamUa", input = "en\nua\nsearch\nfender strap\n")
        assertEquals(0, run.exitCode, run.output)
        assertEquals("https://jam.ua/ua/p/strap-1", File(run.folder, "jmaj-search.txt").readText())
        val product = Util.readExcelRows(File(run.folder, "jmaj-search-ua.xlsx").path).single()
        // The price is compared as the text 300.0 that the sheet holds.
        assertEquals(listOf("Ремінь", "S1", "300.0", "коричневий"), listOf(product["Name"], product["SKU"], product["Price"], product["Колір"]))
    }

    @Test
    fun `a search that finds nothing exits with 1`() {
        val run = StandIn.run("jam.MJamUa", input = "ua\nsearch\nnothing\n")
        assertEquals(1, run.exitCode, run.output)
        assertTrue(run.output.contains("List is empty."))
    }
}

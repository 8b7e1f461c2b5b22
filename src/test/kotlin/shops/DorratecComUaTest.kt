package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DorratecComUaTest {
    @Test
    fun `every group page is walked and each product becomes one offer`() {
        val run = StandIn.run("dorratec.DorratecComUa", input = "\n")
        val xml = File(run.folder, "dorratec.xml").readText()
        val offers = Regex("<offer available=\"(\\w+)\" id=\"([^\"]+)\">\\s*<url>[^<]+</url>\\s*<price>?([^</]*)").findAll(xml)
            .map { it.groupValues.drop(1) }.toList()
        assertEquals(listOf(listOf("true", "D-1", "12000"), listOf("false", "CODE-d2", ""), listOf("false", "D-3", "9000")), offers, run.output)
        assertEquals(true, xml.contains("<category>Двері</category>") && xml.contains("<param name=\"Колір\">Білий d1</param>"), xml)
    }
}

package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MivonorUaTest {
    @Test
    fun `offers take their id from the code, variants are grouped and written once`() {
        val run = StandIn.run("mivonor.MivonorUa")
        val xml = File(run.folder, "mivonor.xml").readText()
        val offers = Regex("<offer available=\"(\\w+)\"(?: group_id=\"([^\"]+)\")? id=\"([^\"]+)\">").findAll(xml).map { it.groupValues.drop(1) }.toList()
        assertEquals(listOf(listOf("true", "NA-1", "K1001"), listOf("false", "NA-1", "K1002"), listOf("true", "", "K2001"), listOf("false", "", "K2002")), offers, run.output)
        assertEquals(listOf("NA-1", "NA-2", "2001", "FB"), Regex("<vendorCode>(.*)</vendorCode>").findAll(xml).map { it.groupValues[1] }.toList())
        assertEquals(true, xml.contains("<category>Главная/Каталог</category>") && xml.contains("<param name=\"Цвет\"> олива</param>"), xml)
    }
}

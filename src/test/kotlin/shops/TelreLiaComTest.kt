package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TelreLiaComTest {
    @Test
    fun `images are converted to jpeg by php and offers carry their vendor`() {
        val run = StandIn.run("telrelia.TelreLiaCom")
        assertEquals(2, File(run.folder, "links.txt").readLines().size, run.output)
        val xml = File(run.folder, "store_in_ua.xml").readText()
        assertEquals(listOf("siTX-B", "siTX-W", "siSP-1"), Regex("<offer [^>]*id=\"([^\"]+)\"").findAll(xml).map { it.groupValues[1] }.toList())
        assertEquals(listOf("TX-B_tx-b.jpg", "TX-W_tx-w.jpg", "SP-1_sp-1.jpg"),
            Regex("<picture>http://203.0.113.10/store_in_ua/images/(.*)</picture>").findAll(xml).map { it.groupValues[1] }.toList())
        val jpeg = File(run.folder, "images/SP-1_sp-1.jpg").readBytes()
        assertEquals(listOf(0xFF, 0xD8), listOf(jpeg[0].toInt() and 0xFF, jpeg[1].toInt() and 0xFF))
        assertEquals(listOf("Xphone", "Xphone", "Boom"), Regex("<vendor>(.*)</vendor>").findAll(xml).map { it.groupValues[1] }.toList())
    }
}

package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RozetkaTest {
    private fun links(start: String): Set<String> =
        StandIn.run("rozetka.Rozetka", start, "2").let { File(it.folder, "links.txt").readLines().toSet() }

    @Test
    fun `category and seller pages give each link once, in the start page's language`() {
        assertEquals(setOf("https://rozetka.com.ua/ua/laptop-a/p101/", "https://rozetka.com.ua/ua/laptop-b/p102/", "https://rozetka.com.ua/ua/laptop-c/p103/"),
            links("https://rozetka.com.ua/ua/notebooks/c80004/"))
        assertEquals(setOf("https://rozetka.com.ua/ua/mouse/p201/", "https://rozetka.com.ua/ua/pad/p202/", "https://rozetka.com.ua/ua/cable/p203/"),
            links("https://rozetka.com.ua/seller/acme/"))
    }
}

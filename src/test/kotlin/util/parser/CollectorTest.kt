package util.parser

import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CollectorTest {
    private fun product(sku: String) = Product(sku, "", "", "", "", "", sku, "", true, mutableMapOf(), "")

    @Test
    fun `async results keep the input order`() {
        val collector = Collector { n: Int ->
            Thread.sleep((10 - n) * 20L)
            listOf(product("$n"))
        }.apply { threads = 5 }
        assertEquals((1..10).map { "$it" }, collector.collectProductsAsync(1..10).map { it.sku })
    }

    @Test
    fun `a failing input is retried, then skipped while the rest are kept`() {
        val calls = AtomicInteger()
        val collector = Collector { link: String ->
            if (link == "bad") {
                calls.incrementAndGet()
                error("fails")
            }
            listOf(product(link))
        }.apply { retryAmount = 2 }
        assertEquals(listOf("a", "b"), collector.collectProducts(listOf("a", "bad", "b")).map { it.sku })
        assertEquals(3, calls.get())
    }
}

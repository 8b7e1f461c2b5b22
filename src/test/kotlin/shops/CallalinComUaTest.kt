package shops

import StandIn
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import util.Util

class CallalinComUaTest {
    @Test
    fun `links are collected into master, then both languages are written in six parts`() {
        val run = StandIn.run("callalin.CallalinComUa", input = "de\nboth\n")
        assertEquals(3, File(run.folder, "master").readLines().size, run.output)
        fun rows(name: String) = (1..6).flatMap { Util.readExcelRows(File(run.folder, "$name-$it.xlsx").path) }
        val (p1, p2, p3) = rows("master-ua")
        assertEquals(listOf("Крем (uk)", "Каталог/Обличчя", "CL-p1", "350 грн", "TRUE", "Callalin", "0.1 кг", "12 міс", "Є", "Суха"),
            listOf("Name", "Category", "SKU", "Price", "Available", "Бренд", "Вага", "Гарантія", "Наявність", "Тип шкіри").map { p1[it] })
        assertEquals("https://callalin.com.ua/img/p1-1.jpg;https://callalin.com.ua/img/p1-2.jpg", p1["Images"])
        assertEquals(listOf("Napura", "FALSE"), listOf(p2["Бренд"], p2["Available"]))
        assertEquals("", p3["Бренд"])
        assertEquals(listOf("Крем (ru)", "Сироватка (ru)", "Гель (ru)"), rows("master-ru").map { it["Name"] })
    }
}

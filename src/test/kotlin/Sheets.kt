import java.io.File
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** The first sheet of an .xlsx file as rows of cell texts. */
fun sheetRows(file: File): List<List<String>> = XSSFWorkbook(file).use { workbook ->
    workbook.getSheetAt(0).map { row -> (0 until row.lastCellNum).map { DataFormatter().formatCellValue(row.getCell(it)) } }
}


import java.io.File
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** The first sheet of an .xlsx file as rows of cell texts. */
fun sheetRows(file: File): List<List<String>> = XSSFWorkbook(file).use { workbook ->
    workbook.getSheetAt(0).map { row -> (0 until row.lastCellNum).map { DataFormatter().formatCellValue(row.getCell(it)) } }
}

/** The sheet's rows as maps keyed by its header row. */
fun sheetRecords(file: File): List<Map<String, String>> = sheetRows(file).let { rows ->
    rows.drop(1).map { row -> rows[0].zip(row).toMap() }
}

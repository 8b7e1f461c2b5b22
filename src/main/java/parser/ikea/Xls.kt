/*
 * Keeps the product table of ikea.xlsx in memory as one shared workbook opened on first use,
 * reading its first sheet into IkeaPl.products and writing products, price updates and new
 * parameter columns back into it. Row 0 holds parameter names and row 1 holds the ua/ru/значение
 * sub-headers, so product rows start at 2. Fixed product fields sit in columns 0 to 31, and each
 * parameter takes three adjacent columns from column 32 on. The params map ties a parameter name
 * to its columns and must be filled by readParams or addParam before rows are read or written.
 * Changes reach the disk only through save.
 */
package parser.ikea

import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object Xls {
    fun close() {
        wb.close()
    }

    fun resetIds() {
    }

    val params: MutableMap<String, param> = mutableMapOf()

    val wb = XSSFWorkbook(FileInputStream("ikea.xlsx"))

    const val firstParameterColumn = 32
    const val parameterCellStep = 3

    const val id = 0
    const val checkTime = 1
    const val new = 2
    const val categories = 3
    const val link = 4
    const val sku = 5
    const val price = 6
    const val lublinAmount = 7
    const val model = 8
    const val pics = 9
    val nameUA = 11..16
    val nameRU = 18..23
    const val descriptionUa = 24
    const val descriptionRu = 25
    const val productInfoUA = 26
    const val productInfoRU = 27
    const val productSizeUA = 28
    const val productSizeRU = 29
    const val productMaterialUA = 30
    const val productMaterialRU = 31

    /**
     * Parameters are loaded first because each row copies every registered parameter's three
     * cells. Reading stops at the first absent row, so a gap in the sheet hides every product
     * below it.
     */
    fun readProducts() {
        readParams()

        var rowId = 2
        while (true) {
            val row = wb.getSheetAt(0).getRow(rowId) ?: break

            val p = mutableMapOf<String, Triple<String, String, String>>()
            for ((name, param) in params) {
                // The param object caches the row's values in its own fields, so the Triple is
                // built right after read, before the next row overwrites them. Missing parameter
                // cells become empty strings.
                param.read(rowId)
                p[name] = Triple(param.ua, param.ru, param.value)
            }

            val product = Product(
                id = row.getCell(id).numericCellValue.toInt(),
                checkTime = row.getCell(checkTime).numericCellValue.toLong(),
                new = row.getCell(new).booleanCellValue,
                categories = row.getCell(categories).stringCellValue.split(",").toMutableList(),
                link = row.getCell(link).stringCellValue,
                sku = row.getCell(sku).stringCellValue,
                price = row.getCell(price).numericCellValue,
                lublinAmount = row.getCell(lublinAmount).numericCellValue.toInt(),
                model = row.getCell(model).stringCellValue,
                images = row.getCell(pics).stringCellValue,
                nameUA = nameUA.mapNotNull { row.getCell(it)?.stringCellValue }.toTypedArray(),
                nameRU = nameRU.mapNotNull { row.getCell(it)?.stringCellValue }.toTypedArray(),

                descriptionUa = row.getCell(descriptionUa).stringCellValue,
                descriptionRu = row.getCell(descriptionRu).stringCellValue,
                productInfoUa = row.getCell(productInfoUA).stringCellValue,
                productInfoRu = row.getCell(productInfoRU).stringCellValue,
                productSizeUa = row.getCell(productSizeUA).stringCellValue,
                productSizeRu = row.getCell(productSizeRU).stringCellValue,
                productMaterialUa = row.getCell(productMaterialUA).stringCellValue,
                productMaterialRu = row.getCell(productMaterialRU).stringCellValue,

                params = p
            )

            IkeaPl.products.add(product)

            // Stops before rowId++ can wrap past Int.MAX_VALUE to a negative row index.
            if (rowId == Int.MAX_VALUE) {
                break
            }
            rowId++
        }
        if (IkeaPl.products.isNotEmpty()) {
            // The id counter resumes after the largest stored id, not from the row count.
            Product.IdCounter.idCounter = IkeaPl.products.maxByOrNull { it.id }!!.id + 1
        }
    }

    fun save() {
        FileOutputStream("ikea.xlsx").use { wb.write(it) }
    }

    /**
     * The row index comes from product.rowId. Every name in product.params must already be in
     * params, or the !! below throws.
     */
    fun writeProduct(product: Product) {
        wb.getSheetAt(0).createRow(product.rowId).run {
            createCell(id, CellType.NUMERIC).setCellValue(product.id.toDouble())
            createCell(checkTime, CellType.NUMERIC).setCellValue(product.checkTime.toDouble())
            createCell(new, CellType.BOOLEAN).setCellValue(product.new)
            createCell(categories, CellType.STRING).setCellValue(product.categories.joinToString(","))
            createCell(link, CellType.STRING).setCellValue(product.link)
            createCell(sku, CellType.STRING).setCellValue(product.sku)
            createCell(price, CellType.NUMERIC).setCellValue(product.price)
            createCell(lublinAmount, CellType.NUMERIC).setCellValue(product.lublinAmount.toDouble())
            createCell(model, CellType.STRING).setCellValue(product.model)
            createCell(pics, CellType.STRING).setCellValue(product.images)

            // Only as many name cells as the array holds are written, so a three-name product
            // fills columns 11 to 13 and leaves 14 to 16 unset.
            nameUA.forEachIndexed { index, item ->
                if (product.nameUA.size > index) {
                    createCell(item, CellType.STRING).setCellValue(product.nameUA[index])
                }
            }
            nameRU.forEachIndexed { index, item ->
                if (product.nameRU.size > index) {
                    createCell(item, CellType.STRING).setCellValue(product.nameRU[index])
                }
            }
            createCell(descriptionUa, CellType.STRING).setCellValue(product.descriptionUa)
            createCell(descriptionRu, CellType.STRING).setCellValue(product.descriptionRu)
            createCell(productInfoUA, CellType.STRING).setCellValue(product.productInfoUa)
            createCell(productInfoRU, CellType.STRING).setCellValue(product.productInfoRu)
            createCell(productSizeUA, CellType.STRING).setCellValue(product.productSizeUa)
            createCell(productSizeRU, CellType.STRING).setCellValue(product.productSizeRu)
            createCell(productMaterialUA, CellType.STRING).setCellValue(product.productMaterialUa)
            createCell(productMaterialRU, CellType.STRING).setCellValue(product.productMaterialRu)
        }

        for ((name, paramItem) in product.params) {
            // The Triple order is ua, ru, value, matching the order it was built in readProducts.
            params[name]!!.write(product.rowId, paramItem.first, paramItem.second, paramItem.third)
        }
    }

    /**
     * Only price and lublinAmount change. The row and both cells must already exist, as
     * writeProduct leaves them.
     */
    fun updateProduct(product: Product) {
        wb.getSheetAt(0).getRow(product.rowId).getCell(price).setCellValue(product.price)
        wb.getSheetAt(0).getRow(product.rowId).getCell(lublinAmount).setCellValue(product.lublinAmount.toDouble())
    }

    /**
     * The three columns follow from startPos unless given directly. startPos 32 gives ua 32, ru 33
     * and value 34.
     */
    class param(startPos: Int, val uaPos: Int = startPos, val ruPos: Int = startPos + 1, val valuePos: Int = startPos + 2) {
        /**
         * With writeVars false the cells change but the cached ua, ru and value keep their earlier
         * contents.
         */
        fun write(row: Int, ua: String, ru: String, value: String, writeVars: Boolean = true) {
            wb.getSheetAt(0).getRow(row).createCell(uaPos, CellType.STRING).setCellValue(ua)
            wb.getSheetAt(0).getRow(row).createCell(ruPos, CellType.STRING).setCellValue(ru)
            wb.getSheetAt(0).getRow(row).createCell(valuePos, CellType.STRING).setCellValue(value)

            if (writeVars) {
                this.ua = ua
                this.ru = ru
                this.value = value
            }
        }

        /**
         * These hold the values from the last read or write. Reading one before either call throws
         * UninitializedPropertyAccessException.
         */
        lateinit var ua: String
        lateinit var ru: String
        lateinit var value: String

        /**
         * The row must exist, since getRow is not null-checked. Only the cells may be absent.
         */
        fun read(row: Int) {
            ua = wb.getSheetAt(0).getRow(row).getCell(uaPos)?.stringCellValue ?: ""
            ru = wb.getSheetAt(0).getRow(row).getCell(ruPos)?.stringCellValue ?: ""
            value = wb.getSheetAt(0).getRow(row).getCell(valuePos)?.stringCellValue ?: ""
        }

        /**
         * The name is the row 0 header above the ua column, which addParam merges across all three
         * columns. An absent header cell makes this call throw.
         */
        fun getName(): String {
            return wb.getSheetAt(0).getRow(0).getCell(uaPos).stringCellValue
        }
    }

    /**
     * Empty or already registered names are ignored, so repeated calls for the same parameter add
     * no columns.
     */
    fun addParam(name: String) {
        if (name.isEmpty()) return

        if (params.containsKey(name)) return

        // The new group starts right after the rightmost value column. With groups at 32 and 35,
        // the largest valuePos is 37, so the new one starts at 38. With no groups it starts at 32.
        val startPos = params.values.maxByOrNull { it.valuePos }?.let { it.valuePos +1 } ?: firstParameterColumn
        val p = param(startPos)
        params[name] = p

        // Rows 0 and 1 must already exist because getRow is not null-checked.
        wb.getSheetAt(0).getRow(0).createCell(p.uaPos, CellType.STRING).setCellValue(name)
        wb.getSheetAt(0).getRow(1).createCell(p.uaPos, CellType.STRING).setCellValue("ua")
        wb.getSheetAt(0).getRow(1).createCell(p.ruPos, CellType.STRING).setCellValue("ru")
        wb.getSheetAt(0).getRow(1).createCell(p.valuePos, CellType.STRING).setCellValue("значение")

        wb.getSheetAt(0).addMergedRegion(CellRangeAddress(0, 0, p.uaPos, p.valuePos))

        // The workbook is saved at once, so the new column survives even if no later save comes.
        save()
    }

    fun paramExists(name: String): Boolean {
        return params.containsKey(name)
    }

    /**
     * Each group found is registered under its header text. If two groups share a name, the later
     * column replaces the earlier one in the map.
     */
    fun readParams() {
        // Reads parameter headers until the first missing header cell throws
        for (i in firstParameterColumn..9999 step parameterCellStep) {
            try {
                val p = param(i)
                params[p.getName()] = p
            } catch (e: Exception) {
                break
            }
        }
    }
}

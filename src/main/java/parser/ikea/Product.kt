/*
 * Holds one product record with paired Ua/Ru text fields. checkTime, new, price, lublinAmount and
 * both name arrays stay mutable while identifying fields stay fixed, and variants starts empty
 * beside a shouldBeVariants count.
 */
package parser.ikea

data class Product(
    val id: Int,
    var checkTime: Long,
    var new: Boolean,
    val categories: List<String>,
    val link: String,
    val sku: String,
    var price: Double,
    var lublinAmount: Int,
    val model: String,
    val images: String,
    var nameUA: Array<String>,
    var nameRU: Array<String>,
    val descriptionUa: String,
    val descriptionRu: String,
    val productInfoUa: String,
    val productInfoRu: String,
    val productSizeUa: String,
    val productSizeRu: String,
    val productMaterialUa: String,
    val productMaterialRu: String,
    val params: Map<String, Triple<String, String, String>>,
    val variants: MutableList<String> = mutableListOf(),
    var shouldBeVariants: Int = 0
) {
    /**
     * Offsets id by two, so id 0 gives rowId 2.
     */
    val rowId: Int get() = id + 2
    companion object IdCounter {
        /**
         * One counter shared by every Product, starting at 0; this class never changes it.
         */
        var idCounter = 0
    }
}

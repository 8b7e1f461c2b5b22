package util

import util.parser.Product

/** Car products keep their series among the specs and their images in `images`. */
object CarUtil {
    private const val SERIES = "Серия"

    fun setSeries(product: Product, series: String) {
        product.specs[SERIES] = series
    }

    fun getSeries(product: Product): String = product.specs[SERIES] ?: ""

    fun setCarImages(product: Product, images: List<String>) {
        product.images = images.joinToString(";")
    }
}

package util.parser

/** One scraped product, as the writers lay it out. */
data class Product(
    var name: String,
    var category: String,
    var images: String,
    var description: String,
    var price: String,
    var salePrice: String,
    var sku: String,
    var brand: String,
    var available: Boolean,
    var specs: MutableMap<String, String>,
    var link: String,
) {
    /** The sku of the product this one is a variant of (set by Util.addParent), "" for none. */
    var parent: String = ""
}

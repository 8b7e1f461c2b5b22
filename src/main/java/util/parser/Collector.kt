package util.parser

import util.Util.mapAsync

/**
 * Turns inputs (links, or whatever [parse] takes) into products. A failing input is tried again
 * up to [retryAmount] times, then reported and skipped.
 */
class Collector<T>(private val parse: (T) -> Collection<Product>) {
    var threads = 4
    var retryAmount = 3

    fun collectProducts(inputs: Iterable<T>): List<Product> = inputs.flatMap { collect(it) }

    /** Collects on [threads] threads; the results keep the input order. */
    fun collectProductsAsync(inputs: Iterable<T>): List<Product> = inputs.mapAsync(threads) { collect(it) }.flatten()

    private fun collect(input: T): Collection<Product> {
        var attempt = 0
        while (true) {
            try {
                return parse(input)
            } catch (e: Exception) {
                if (attempt++ >= retryAmount) {
                    System.err.println("Skipped $input: $e")
                    return emptyList()
                }
            }
        }
    }

    companion object {
        enum class Language { RU, UA, BOTH }

        enum class Command { ALL, FILE, LINK, SEARCH, CATEGORY }

        fun handleLanguage(options: Array<String> = arrayOf("ru", "ua")): Language =
            Language.valueOf(ask("Выберите язык", options).uppercase())

        fun handleDefaultCommand(): Command =
            Command.valueOf(ask("Выберите команду", Command.values().map { it.name.lowercase() }.toTypedArray()).uppercase())

        /** Asks until the answer is one of [options]. */
        private fun ask(question: String, options: Array<String>): String {
            while (true) {
                println("$question (${options.joinToString(" / ")}):")
                val answer = readln().trim().lowercase()
                if (answer in options) return answer
            }
        }
    }
}

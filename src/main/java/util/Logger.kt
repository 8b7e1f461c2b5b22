package util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Prints each message with the time and appends it to [fileName] in [filesDir]. */
class Logger(private val fileName: String) {
    val filesDir = "logs/"

    init {
        File(filesDir).mkdirs()
    }

    @Synchronized
    fun log(message: String) {
        val line = "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}] $message"
        println(line)
        File(filesDir + fileName).appendText(line + "\n")
    }
}

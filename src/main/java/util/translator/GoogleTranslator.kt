package util.translator

import com.google.gson.Gson
import java.net.URLEncoder
import org.jsoup.Jsoup

/** Translates through Google's public translate endpoint, one request per text. */
object GoogleTranslator {
    fun translate(from: String, to: String, texts: List<String>): List<String> = texts.map { text ->
        if (text.isBlank()) return@map text
        val body = Jsoup.connect(
            "https://translate.googleapis.com/translate_a/single?client=gtx&sl=$from&tl=$to&dt=t&q=" +
                URLEncoder.encode(text, "UTF-8")
        ).ignoreContentType(true).timeout(60_000).execute().body()
        // The answer's first array holds the segments; each segment starts with its translation.
        (Gson().fromJson(body, List::class.java)[0] as List<*>).joinToString("") { (it as List<*>)[0].toString() }
    }
}

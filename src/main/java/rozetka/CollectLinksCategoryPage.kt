/*
 * Gathers product links from one numbered listing page into a shared concurrent set. It fills
 * @page in the template, sends a language cookie chosen from the start URL, and rewrites every
 * link to that same language.
 */
package rozetka

import java.util.concurrent.CopyOnWriteArraySet

import util.Util

internal class CollectLinksCategoryPage(
    private val list: CopyOnWriteArraySet<String>,
    private val template: String,
    private val start: String,
    private val max: Int
) : (Int) -> Unit {
    override fun invoke(page : Int) {
        with(Util) {
            template.replace("@page", page.toString()).connect().addCookies("cookie.json").cookie("slang", if (start.contains(".ua/ua/")) "ua" else "ru").get()
                .select("a.goods-tile__heading").href().map {
                    // Bring each product link to the same language version as the start page
                    when {
                        start.contains(".ua/ua/") && it.contains(".ua/ua/") -> it
                        !start.contains(".ua/ua/") && !it.contains(".ua/ua/") -> it
                        // Only links lacking the language segment reach here. For example, .ua/x
                        // becomes .ua/ua/x, and the next case does the reverse.
                        start.contains(".ua/ua/") -> it.replace(".ua/", ".ua/ua/")
                        !start.contains(".ua/ua/") -> it.replace(".ua/ua/", ".ua/")
                        else -> it
                    }
                }.let {
                    // Links already collected from other pages are not added twice, so the total
                    // counts unique links.
                    list.addAll(it)
                    println("Loaded page $page/$max. Total: ${list.size}")
                }
        }
    }
}

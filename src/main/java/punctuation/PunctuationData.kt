package punctuation

import android.content.res.AssetManager
import app.langid.BreakRule
import app.langid.LanguageIndex
import org.json.JSONObject

/**
 * Reads the asset punctuation.json into a LanguageIndex: per language (a row) the filler a run of
 * pause marks becomes (wide and narrow), and per symbol (a column) its break rule and its spoken
 * name in each language, with Taiwan's names apart.
 */
fun loadPunctuationData(assets: AssetManager): LanguageIndex {
    val root = JSONObject(assets.open("punctuation.json").use { it.readBytes().toString(Charsets.UTF_8) })
    val languages = root.getJSONArray("languages")
    val tags = List(languages.length()) { languages.getJSONObject(it).getString("tag") }
    val rowOf = tags.withIndex().associate { (row, tag) -> tag to row }
    val symbols = root.getJSONArray("symbols")
    val items = ArrayList<BreakRule>()
    val columnOf = HashMap<Int, Int>()
    val names = Array(tags.size) { arrayOfNulls<String>(symbols.length()) }
    val taiwanNames = Array(tags.size) { arrayOfNulls<String>(symbols.length()) }
    val marks = HashSet<Int>()
    for (column in 0 until symbols.length()) {
        val symbol = symbols.getJSONObject(column)
        val codePoint = symbol.getString("char").codePointAt(0)
        items += BreakRule(symbol.getString("key"), symbol.optInt("category"), symbol.optInt("width"), symbol.optBoolean("wide"), symbol.getString("en"))
        columnOf[codePoint] = column
        if (symbol.optBoolean("pause")) marks += codePoint
        for ((table, key) in listOf(names to "names", taiwanNames to "taiwan")) {
            val byLanguage = symbol.optJSONObject(key) ?: continue
            for (tag in byLanguage.keys()) rowOf[tag]?.let { row -> table[row][column] = byLanguage.getString(tag) }
        }
    }
    fun column(name: String) = Array(tags.size) { languages.getJSONObject(it).optString(name) }
    @Suppress("UNCHECKED_CAST")
    return LanguageIndex(
        items, columnOf, rowOf, rowOf[root.optString("default")] ?: -1, names as Array<Array<String>>,
        taiwanNames as Array<Array<String>>, column("narrow"), column("wide"), column("script"), column("type"),
        ArrayList<Any>(items), marks, emptyMap<String, String>(),
    )
}

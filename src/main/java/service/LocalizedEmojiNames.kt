package service

import emoji.EmojiI18nTable

/** The names that one locale column of an EmojiI18nTable gives, for example "zh-rCN". */
class LocalizedEmojiNames(val table: EmojiI18nTable, val kind: Int, val locale: String) {
    fun nameOf(sequence: String): String? {
        val column = table.columnIndex[locale] as? Int ?: return null
        val row = table.rowIndex[sequence] as? Int ?: return null
        return (table.rows.getOrNull(row) as? Array<*>)?.getOrNull(column) as String?
    }
}

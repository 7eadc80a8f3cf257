/*
 * Key whose data-class equality compares language group, normalized name, quality and multilingual
 * flag.
 */
package app.voice2

data class LogicalKey(val languageGroup: String, val normalizedName: String, val qualityId: String, val multilingual: Boolean);

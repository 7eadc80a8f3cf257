/*
 * Catalog entry naming a language group with its voice count and locales.
 */
package app.voice2

data class VoiceCatalogLanguageGroup(val id: String, val name: String, val voiceCount: Int, val locales: MutableList<String>)

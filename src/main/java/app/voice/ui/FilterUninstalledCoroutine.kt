/*
 * Keeps the catalog voices that isInstalledVoice rejects against the installed list. It then sorts
 * them by seven keys in turn, starting with FunctionAdapter(7, installed); each later key only
 * breaks ties left by the earlier ones.
 */
package app.voice.ui

import app.regex.FunctionAdapter
import app.voice2.VoiceCatalogVoice
import tts.vocalizer.voice.VoiceEntry

suspend fun filterUninstalledCoroutine(catalog: List<VoiceCatalogVoice>, installed: List<VoiceEntry>): List<VoiceCatalogVoice> {
    val notInstalled = ArrayList<VoiceCatalogVoice>()
    for (cv in catalog) {
        if (!isInstalledVoice(cv, installed)) {
            notInstalled.add(cv)
        }
    }
    return notInstalled.sortedWith(compareBy(*listOf(FunctionAdapter(7, installed), N1.j_2(29), SettingsCallbacks(0), SettingsCallbacks(1), SettingsCallbacks(2), SettingsCallbacks(3), SettingsCallbacks(4))
        .map { H.p_2.uncheckedCast<(VoiceCatalogVoice) -> Comparable<*>?>(it) }.toTypedArray()))
}

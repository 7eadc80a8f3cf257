package app.voice.ui

import app.voice2.VoiceCatalogVoice

suspend fun filterUninstalledCoroutine(catalog: List<VoiceCatalogVoice>, installed: List<VoiceCatalogVoice>): List<VoiceCatalogVoice> {
    val notInstalled = ArrayList<VoiceCatalogVoice>()
    for (cv in catalog) {
        if (!isVoiceInstalled(cv, installed)) {
            notInstalled.add(cv)
        }
    }
    // Comparators apply in order; each later one only breaks ties left by the earlier ones.
    return notInstalled.sortedWith(compareBy(O1.f_2(7, installed), N1.j_2(29), StatelessLambda(0), StatelessLambda(1), StatelessLambda(2), StatelessLambda(3), StatelessLambda(4)))
}

/*
 * Holds a catalog voice tile's arguments so that each restart of the block calls VoicePackageItem
 * again with the same voice, progress, modifier and callbacks.
 */
package packagelist

import app.voice.VoicePackageItem
import app.voice2.VoiceCatalogVoice

/** The restart block of a catalog voice's tile (kind 2: [VoicePackageItem]). */
class PackageItemRestart(
    private val voice: VoiceCatalogVoice,
    private val progress: Map<*, *>,
    private val modifier: T.p_2,
    private val onSelectPackage: G1.a_2<*>,
    private val onCancelDownload: Function1<Any?, Any?>,
    private val changed: Int,
    private val kind: Int,
) : G1.e_2<Any?, Any?, Any?> {
    /**
     * Only p1 is used, passed on to VoicePackageItem; p2 is ignored.
     */
    override fun i(p1: Any?, p2: Any?): Any? {
        VoicePackageItem(voice, progress, modifier, onSelectPackage, onCancelDownload, p1 as H.p_2, H.d_2.V(changed or 1))
        return Unit
    }
}

package app.voice2

import java.util.Collections
import tts.vocalizer.voice.VoiceEntry

/**
 * A group of voice entries together with the import context it belongs to.
 * [entries] and [tags] are unmodifiable copies of the lists passed in.
 */
class VoiceSet(
  val index: Int,
  entries: ArrayList<VoiceEntry?>?,
  val descriptor: VoicePackImportContext,
  tags: MutableList<String?>?
) {
  val entries: MutableList<VoiceEntry?>?
  val tags: MutableList<String?>?

  init {
    // The lists are copied before wrapping, so later changes to the caller's lists never show
    // here. A null list throws at this point.
    this.entries = Collections.unmodifiableList(ArrayList<VoiceEntry?>(entries))
    this.tags = Collections.unmodifiableList<String?>(ArrayList<String?>(tags))
  }
}

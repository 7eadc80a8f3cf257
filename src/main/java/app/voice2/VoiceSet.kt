package app.voice2

import java.util.Collections
import java.io.File

/**
 * The pack directories one import installed, and the existing ones it skipped as duplicates
 * ([tags]), together with the import context it belongs to.
 * [entries] and [tags] are unmodifiable copies of the lists passed in.
 */
class VoiceSet(
  val index: Int,
  entries: List<File>,
  val descriptor: VoicePackImportContext,
  tags: List<File>
) {
  val entries: List<File>
  val tags: List<File>

  init {
    // The lists are copied before wrapping, so later changes to the caller's lists never show
    // here.
    this.entries = Collections.unmodifiableList(ArrayList(entries))
    this.tags = Collections.unmodifiableList(ArrayList(tags))
  }
}

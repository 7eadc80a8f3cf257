// Adapter: emoji2's background default loader (EmojiCompatInitializer's, which holds the context it
// loads the font for) under an invented name, as WorkerTask kind 0 reads it.
package app.emoji

class SpeechSequence(@JvmField val context: Any?)

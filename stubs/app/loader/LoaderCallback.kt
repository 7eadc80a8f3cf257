// Adapter: emoji2's EmojiCompat.MetadataRepoLoaderCallback under an invented name.
package app.loader

typealias LoaderCallback = androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback

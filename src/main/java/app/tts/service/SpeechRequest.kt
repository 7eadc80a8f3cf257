package app.tts.service

/** What ActionLambda branch 0 cuts text by: pieces of at most [chunkSize] characters. */
class SpeechRequest(val chunkSize: Int)

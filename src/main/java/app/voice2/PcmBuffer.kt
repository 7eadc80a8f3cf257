package app.voice2

import tts.vocalizer.engine.PcmSink

/**
 * PCM sink that discards the audio, only recording whether any was produced and
 * whether rendering finished or failed.
 */
class PcmBuffer : PcmSink {
  var finished = false
  var audible = false
  var failed = false

  override fun fail(code: Int) {
    // Failure also marks the buffer finished, so later start and write calls return -1.
    failed = true
    finished = true
  }

  override fun finish() {
    finished = true
  }

  override fun hasAudio(): Boolean =
    audible

  override fun isFinished(): Boolean =
    finished

  override fun start(audioRate: Int, channels: Int): Int {
    // Returns -1 to refuse rendering after finish or failure, and 0 to accept.
    if (finished) return -1
    return 0
  }

  override fun write(pcm: ByteArray, offset: Int, length: Int): Int {
    if (finished) return -1
    // Once true, this stays true. Zero-length writes do not count as audio.
    audible = audible || length > 0
    return 0
  }

  override fun writeShorts(samples: ShortArray, count: Int): Int {
    if (finished) return -1
    audible = audible || count > 0
    return 0
  }
}

package app.langid

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.BitSet
import java.util.regex.Pattern
import lang.util.LanguageUtils

// Bloom-style filter used to answer "might this set contain text X?".
//
// Bit indices are drawn from a chained message digest; if the digest is unavailable or
// does not yield enough usable indices, a deterministic seeded double-hash is used instead.
class HashBitFilter(
  // Hash-table size (number of bits).
  val modulus: Int,
  // Number of bit indices probed per query.
  val size: Int,
  // Digest name, mapped to a JDK algorithm name before use.
  val digestAlgorithm: String,
  // The bit set backing the filter.
  val bits: java.util.BitSet,
) {
  companion object {
    const val UNSET = 0

    // Letter/mark word pattern; compiled but not used by the filter itself.
    private val WORD_RE = Pattern.compile("[\\p{L}\\p{M}]+", Pattern.UNICODE_CASE)

  }

  /**
   * False means the text was never added. True may be a false positive. Needs modulus > 0, and
   * bits must cover every index below it.
   */
  fun mightContain(text: String): Boolean {
    val bytes = text.toByteArray(StandardCharsets.UTF_8)
    val m = modulus
    val k = size
    var hashBytes = ByteArray(0)
    val hashes = IntArray(k)
    var filled = false
    try {
      val md = MessageDigest.getInstance(LanguageUtils.toDigestAlgorithm(digestAlgorithm))
      // Each round feeds the previous digest back in, and every digest is cut into
      // windows just wide enough to cover `modulus`; windows >= `modulus` are skipped.
      val mySize = Integer.numberOfLeadingZeros(m).let { 32 - it }
      var idx = 0
      var rounds = 0
      // The round cap ends the loop when windows keep landing at or above modulus.
      while (idx < k && rounds < 256) {
        rounds++
        md.update(hashBytes)
        // digest(bytes) hashes the previous digest followed by the text. The first round hashes
        // the text alone.
        hashBytes = md.digest(bytes)
        val bs = BitSet.valueOf(hashBytes)
        var bit = 0
        // Leftover bits narrower than one window are dropped.
        while (bit + mySize <= hashBytes.size * 8 && idx < k) {
          val v = unpack(bs, bit, mySize)
          // For example, with modulus 1000 the windows are 10 bits wide, and values 1000 through
          // 1023 are skipped.
          if (v < m) hashes[idx++] = v
          bit += mySize
        }
      }
      filled = idx == k
    } catch (e: NoSuchAlgorithmException) {
      // Handled by the seeded double-hash below.
    }
    // Any partial digest output is fully overwritten.
    if (!filled) {
      // The digest is unavailable or gave too few indices: derive them from two seeded hashes.
      val hash1 = LanguageUtils.hashBytes(bytes, -1756908916)
      val hash2 = LanguageUtils.hashBytes(bytes, 1540483477)
      for (j in 0 until k) {
        // Int overflow may make the sum negative; floorMod still lands in [0, modulus).
        hashes[j] = Math.floorMod(j * hash2 + hash1, m)
      }
    }
    for (h in hashes) {
      // One clear bit proves absence. With size 0 the loop is empty and the result is true.
      if (!bits.get(h)) return false
    }
    return true
  }

  /**
   * Window bit b becomes result bit b. BitSet.valueOf numbers bits little-endian within each byte.
   */
  private fun unpack(bs: BitSet, offset: Int, n: Int): Int {
    var out = 0
    for (b in 0 until n) {
      if (bs.get(offset + b)) out = out or (1 shl b)
    }
    return out
  }
}

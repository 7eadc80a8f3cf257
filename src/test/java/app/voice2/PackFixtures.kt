package app.voice2

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Voice packs in the layout the importer reads: HDR headers, stored ZIPs and cabinets. */
object PackFixtures {
    fun hdr(tag: String, voice: String, model: String, data: String) = """<?xml version="1.0" encoding="UTF-8"?>
<NUANCE><VERSION>NUAN_1.0</VERSION><HEADER><BROKERSTRING>pipeline/x/$voice/22/$model/text/pcm</BROKERSTRING>
<langietf>$tag</langietf><voice>$voice</voice><voicemodel>$model</voicemodel><frequencyhz>22050</frequencyhz>
<datapackagename>$data</datapackagename></HEADER></NUANCE>"""

    /** A ZIP with stored entries, so each entry's bytes and CRC stand in the file as written. */
    fun zipOf(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED; size = bytes.size.toLong(); crc = CRC32().apply { update(bytes) }.value
                })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /** A one-file cabinet with one folder of one data block, stored or MSZIP ("CK" + raw deflate). */
    fun cab(name: String, bytes: ByteArray, mszip: Boolean): ByteArray {
        val block = if (!mszip) bytes else {
            val deflater = Deflater(9, true).apply { setInput(bytes); finish() }
            val buffer = ByteArray(bytes.size + 64)
            "CK".toByteArray() + buffer.copyOf(deflater.deflate(buffer))
        }
        val nameBytes = name.toByteArray() + 0
        val filesAt = 36 + 8
        val dataAt = filesAt + 16 + nameBytes.size
        val out = ByteBuffer.allocate(dataAt + 8 + block.size).order(ByteOrder.LITTLE_ENDIAN)
        out.put("MSCF".toByteArray()).putInt(0).putInt(out.capacity()).putInt(0).putInt(filesAt).putInt(0)
            .put(3).put(1).putShort(1).putShort(1).putShort(0).putShort(0).putShort(0)
        out.putInt(dataAt).putShort(1).putShort(if (mszip) 1 else 0)
        out.putInt(bytes.size).putInt(0).putShort(0).putShort(0).putShort(0).putShort(0x20).put(nameBytes)
        out.putInt(0).putShort(block.size.toShort()).putShort(bytes.size.toShort()).put(block)
        return out.array()
    }

    /** A ZIP of one pack folder [name]: `<name>.hdr` naming `<name>.dat` as its data package. */
    fun zipPack(name: String, tag: String, voice: String, model: String) =
        zipOf("$name/$name.hdr" to hdr(tag, voice, model, name).toByteArray(), "$name/$name.dat" to ByteArray(100) { 7 })
}

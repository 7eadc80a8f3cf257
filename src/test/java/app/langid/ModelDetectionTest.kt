package app.langid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import tts.vocalizer.support.AppUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

class ModelDetectionTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A two-dimensional softmax model: English words point along x, French words along y, and the
     * labels' output rows score those directions; every n-gram falls into one zero bucket.
     */
    private fun writeModel(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            write("VLID".toByteArray()); writeInt(1)
            writeInt(2)
            val words = listOf("__label__eng_Latn", "__label__fra_Latn", "hello", "the", "bonjour", "le", "</s>")
            writeInt(words.size); words.forEach(::writeUTF)
            writeInt(1); writeInt(3); writeInt(3); writeInt(3)
            writeInt(-1)
            // One block of two columns per row; code 0 is (0,0), 1 is (1,0), 2 is (0,1).
            writeInt(1); writeInt(2); writeInt(2)
            val codes = byteArrayOf(1, 1, 2, 2, 0, 0)
            writeInt(codes.size); write(codes)
            val table = FloatArray(512).also { it[2] = 1f; it[5] = 1f }
            writeInt(table.size); table.forEach(::writeFloat)
            writeInt(-1); writeInt(-1)
            val output = floatArrayOf(40f, 0f, 0f, 40f)
            writeInt(output.size); output.forEach(::writeFloat)
            writeInt(0)
        }
        return bytes.toByteArray()
    }

    @Test
    fun modelMadeHereLoadsAndNamesTheLanguage() {
        val file = folder.newFile("main.vlid").apply { writeBytes(writeModel()) }
        val predictor = AppUtils.loadPredictor(file)
        // The detector as the model loader builds it, with the model's predict as its primary model.
        val detector = LanguageDetector(null, predictor::predict)
        val enabled = listOf("eng", "fra")
        val english = detector.identify("hello the hello", enabled, { false }, false)
        assertEquals("eng" to "model_evidence", english.language to english.reason)
        assertTrue(english.confidence > 0.9f)
        assertEquals("fra", detector.identify("bonjour le bonjour", enabled, { false }, false).language)
    }

    @Test
    fun damagedModelFilesAreRefused() {
        val model = writeModel()
        for (bytes in listOf(model.copyOf(model.size / 2), model.copyOf(model.size - 3), "NOPE".toByteArray() + model.copyOfRange(4, model.size))) {
            val file = File(folder.root, "cut.vlid").apply { writeBytes(bytes) }
            assertTrue(runCatching { AppUtils.loadPredictor(file) }.exceptionOrNull() is IOException)
        }
    }
}

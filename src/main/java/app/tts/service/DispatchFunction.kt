/*
 * A two-argument function whose body is chosen by kind, and each kind casts its arguments to fixed
 * types. Kind 0 loads two predictors and builds a LanguageDetector from them. Kind 1 collapses
 * whitespace runs in a string, and kind 2 calls AboutSection. Kind 3 joins a coroutine context
 * element onto a string, and any other kind merges an element into a coroutine context.
 */
package app.tts.service

import app.download.CancellationToken
import app.langid.LanguageDetector
import app.langid.ModelDownloader
import app.langid.Prediction
import app.langid.Predictor
import app.voice.ui.AboutSection
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import tts.vocalizer.support.AppUtils
import tts.vocalizer.VocalizerApp

/** Two-argument function bodies selected by [kind]. */
class DispatchFunction(marker: Byte, val kind: Int) : (Any?, Any?) -> Any? {
    /**
     * The Int argument is ignored; this constructor always selects kind 2.
     */
    constructor(ignored: Int) : this(0, 2)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> {
            val files = p1 as List<*>
            val cancellation = p2 as CancellationToken
            val bundledPacks = VocalizerApp.BUNDLED_PACKS
            // files needs at least two File entries. Cancellation is checked before the first load
            // and after each load, so a cancelled token stops work between the two reads.
            cancellation.throwIfCancelled()
            val defaultArtifacts = ModelDownloader.defaultArtifacts
            val predictor = AppUtils.loadPredictor(files[0] as File)
            cancellation.throwIfCancelled()
            val encoder = AppUtils.loadPredictor(files[1] as File)
            cancellation.throwIfCancelled()
            // Both loaded predictors are wrapped as references to predict, with delegateKind 0 and
            // 1; the references return predict's List<Prediction>.
            LanguageDetector(null,
                DelegatingReference(3, predictor, Predictor::class.java, "predict",
                    "predict(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function0;)Ljava/util/List;",
                    0, 0) as (CharSequence, (String) -> Boolean, () -> Boolean) -> List<Prediction>,
                DelegatingReference(3, encoder, Predictor::class.java, "predict",
                    "predict(Ljava/lang/CharSequence;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function0;)Ljava/util/List;",
                    0, 1) as (CharSequence, (String) -> Boolean, () -> Boolean) -> List<Prediction>)
        }
        1 -> {
            val value = p1 as String
            // Leading whitespace is dropped only in mode 0.
            val trimLeading = (p2 as Int) == 0
            val builder = StringBuilder(value.length)
            var index = 0
            var pendingNewline = false
            var pendingSpace = false
            // The loop walks by code point, so surrogate pairs are copied whole. Each whitespace
            // run becomes one pending separator, which is written only when another character
            // follows or at the end.
            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                index += Character.charCount(codePoint)
                if (Character.isWhitespace(codePoint)) {
                    // Line feed, carriage return, line separator and paragraph separator collapse to a newline.
                    if (codePoint != 10 && codePoint != 13 && codePoint != 8232 && codePoint != 8233) pendingSpace = true else pendingNewline = true
                } else {
                    if (builder.isNotEmpty() || !trimLeading) {
                        // A newline in the run wins over spaces, so "a \n b" becomes "a\nb". While
                        // trimLeading holds and the builder is still empty, leading whitespace is
                        // dropped.
                        if (pendingNewline) builder.append('\n') else if (pendingSpace) builder.append(' ')
                    }
                    builder.appendCodePoint(codePoint)
                    pendingNewline = false
                    pendingSpace = false
                }
            }
            // A trailing run is kept as one separator, so "  x  " in mode 0 gives "x ". Input that
            // is all whitespace gives an empty string in both modes.
            if (builder.isNotEmpty()) {
                if (pendingNewline) builder.append('\n') else if (pendingSpace) builder.append(' ')
            }
            builder.toString()
        }
        2 -> {
            val composer = p1 as H.p_2
            // The second argument must be an Int but is otherwise unused; the result is always
            // Unit.
            p2 as Int
            AboutSection(H.d_2.V(1), composer)
            Unit
        }
        3 -> {
            val acc = p1 as String
            val element = p2 as CoroutineContext.Element
            // Folding from "" gives "A" and then "A, B", so no leading separator appears.
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        }
        else -> run {
            val acc = p1 as CoroutineContext
            val plusElement = p2 as CoroutineContext.Element
            // An element with the same key is removed first, so the new element replaces it. For
            // example, Job+Dispatcher plus a named element gives Job, the named element, then the
            // dispatcher, which keeps the interceptor last.
            val removed = acc.minusKey(plusElement.key)
            if (removed === EmptyCoroutineContext) plusElement else {
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) removed + plusElement else {
                    val remaining = removed.minusKey(ContinuationInterceptor)
                    if (remaining === EmptyCoroutineContext) { plusElement + interceptor } else remaining + plusElement + interceptor
                }
            }
        }
    }
}

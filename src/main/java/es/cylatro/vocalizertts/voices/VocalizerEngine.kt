/*
 * Drives a native speech engine: construction loads and initialises the library, loadVoices
 * registers header files from voicePath, selectVoice picks a voice and speak sends text.
 * audioSamplesReceived hands sample buffers to an optional AudioListener. A synchronized ready
 * flag gates most calls. After release, released keeps loadVoices from making the engine ready
 * again.
 */
package es.cylatro.vocalizertts.voices

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale

class VocalizerEngine(private val voicePath:String, private val audioListener:AudioListener?) {

	/**
	 * The library must be loaded before g, the first native call, can bind.
	 */
	init {
		System.loadLibrary("NuanceVocalizer")
		g()
	}

	// Native bindings; their names are fixed by the NuanceVocalizer library.
	private external fun g()
	external fun a():Array<VocalizerVoice>?
	private external fun d():Int
	private external fun w():Int
	private external fun q():String
	private external fun x():Int
	private external fun y():Int
	private external fun j(voice:VocalizerVoice):Boolean
	external fun r(voices:String):Boolean
	private external fun z():Int
	external fun destroyNativeEngine()
	private external fun t(text:String)
	private external fun b()
	private external fun n()
	private external fun f(pitch:Int)
	private external fun h(rate:Int)
	private external fun l(volume:Int)
	private external fun s(readMode:Int)
	private external fun c(textMode:Int)
	private external fun pr(gain:Int)
	private external fun o(flags:Int):Boolean
	fun setVolume(volume:Int)=setSpeechVolume(volume)
	fun setRate(rate:Int)=setSpeechRate(rate)

	/**
	 * With no listener every buffer is accepted by returning true; otherwise the listener's answer
	 * is returned.
	 */
	private fun audioSamplesReceived(samples:ShortArray):Boolean {
		if(audioListener!=null) return audioListener.onAudioSamples(samples)
		return true
	}

	interface AudioListener {
		fun onAudioSamples(samples:ShortArray):Boolean
	}

	var voices:Array<VocalizerVoice>?=null
	var currentVoice:VocalizerVoice?=null
	@JvmField var ready=false
	@JvmField var released=false

	fun speak(text:String) {
		if(!isReady()) return
		if(currentVoice==null) return
		if(!o(4096)) return
		t(text)
	}

	fun stopSpeaking() {
		if(isReady()==false) return
		if(currentVoice==null) return
		b()
	}

	fun selectVoice(voice:VocalizerVoice):Boolean {
		if(!isReady()) return false
		// The voice list is fetched from the native side on first use and cached; a null or empty
		// list rejects the selection.
		var currentVoices=this.voices
		if(currentVoices==null) {
			currentVoices=this.a()
			this.voices = currentVoices
			if(currentVoices==null) return false
		}
		if(currentVoices.size==0) return false
		val currentVoice=this.currentVoice
		// Reselecting the current voice returns true at once. Otherwise speech stops, and
		// currentVoice changes only if j accepts the voice, so a failure keeps the old one.
		if(currentVoice!=null&&currentVoice==voice) return true
		stopSpeaking()
		val useVoice=j(voice)
		if(useVoice) this.currentVoice=voice
		return useVoice
	}

	/** @throws IOException */
	@Throws(IOException::class)
	fun loadVoices() {
		// A released engine stays not ready, so setters and speak remain no-ops.
		if(released) {
			setReady(false)
			return
		}
		val voicePath=File(this.voicePath)
		if(!voicePath.isDirectory) {
			setReady(false)
			return
		}
		val nuanceVoices=voicePath.listFiles()?: emptyArray()
		// Only regular files whose names end in .hdr, ignoring case, are candidates; they are
		// sorted by name so the registration order is stable.
		val main=nuanceVoices.asSequence().filter {it.isFile&&it.getName().lowercase(Locale.ROOT).endsWith(".hdr")}
		val sorted=main.sortedBy {it.getName()}
		val listing=sorted.mapNotNull {it.readHdr()}.filter {it.isNotBlank()}
		val buffer=StringBuilder()
		buffer.append("")
		var count=0
		// For example, headers A, B and C become A, CRLF, B, CRLF, C with no trailing separator;
		// an empty listing passes an empty string to r.
		for(entry in listing) {
			count++
			if(count>1) buffer.append("\r\n")
			buffer.append(entry)
		}
		buffer.append("")
		val result=this.r(buffer.toString())
		this.voices=this.a()
		this.setReady(result)
	}

	@Synchronized
	fun release() {
		released=true
		// Native shutdown runs only if the engine was ready. Exceptions from stopping or from n
		// are swallowed, so the fields below are still cleared.
		if(isReady()) {
			runCatching {
				stopSpeaking()
				n()
			}
			currentVoice=null
			voices=null
			setReady(false)
		}
	}

	@Synchronized
	fun setReady(ready:Boolean) {this.ready=ready}

	@Synchronized
	fun isReady() = ready

	fun getEngineInfo():String = q()

	fun setSpeechVolume(volume:Int) {
		if(isReady()) l(volume)
	}

	fun setSpeechRate(rate:Int) {
		if(isReady()) h(rate)
	}

	fun setSpeechPitch(pitch:Int) {
		if(isReady()) f(pitch)
	}

	fun resetVolumeGain() {setVolumeGain(0)}

	fun setVolumeGain(gain:Int) {
		if(isReady()) pr(gain)
	}

	fun setSpeechReadMode(readMode:Int) {
		if(isReady()) s(readMode)
	}

	fun setSpeechTextMode(textMode:Int) {
		if(isReady()) c(textMode)
	}

	fun resetReadMode() {setSpeechReadMode(0)}
	fun resetTextMode() {setSpeechTextMode(1)}
	fun resetSpeechPitch() {setSpeechPitch(100)}

	/**
	 * Reads the whole file as UTF-8 and keeps it only if it contains the marker tag in any letter
	 * case; read errors become null.
	 */
	private fun File.readHdr():String? =runCatching {
		val hdrText=String(readBytes(), charset=StandardCharsets.UTF_8)
		if("<nuance>" in hdrText.lowercase(Locale.ROOT)) hdrText else null}.getOrNull()

	companion object {
		/** [file]'s header as [engine] reads it (the listing's mapping, as a merged lambda calls it). */
		@JvmStatic fun readHdrOf(engine: VocalizerEngine, file: File): String? = engine.run { file.readHdr() }
	}

}

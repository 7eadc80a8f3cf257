package synthesis

/** The service whose idle stop a SynthesisSession keeps (TtsService). */
interface SynthesisEngine

package app.langid

/** Single language prediction result. */
data class Prediction(val label: String, val probability: Float)

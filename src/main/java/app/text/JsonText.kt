package app.text

/** The four whitespace characters JSON allows between tokens. */
fun isJsonWhitespace(c: Char): Boolean = c == ' ' || c == '\t' || c == '\n' || c == '\r'

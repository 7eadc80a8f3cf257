package app.tts.service

/** A table of strings looked up by row and column name (ActionLambda branch 2). */
class LookupTable(val rowKeys: Map<String, Int>, val columnKeys: Map<String, Int>, val cells: Array<Array<String?>>)

// Adapter: kotlin.text.Regex under the name app.regex's merged lambda (DeferredTask kind 0) uses.
package app.regex

typealias RegexPattern = Regex

/*
 * Applies a regex replace-all to strings. Jackson reads the pattern and replacement as required
 * constructor properties. The pattern is compiled once per instance. Each thread gets its own
 * Matcher, which apply resets onto the input before replacing.
 */
package com.aerospike.connect.outbound.router.transforms

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.regex.Matcher
import java.util.regex.Pattern

class RegexTransform
@JsonCreator
constructor(
    @param:JsonProperty(required = true)
    private val pattern: String,
    @param:JsonProperty(required = true)
    private val replacement: String
) : StringTransform {
    // Compiled at construction, so an invalid pattern makes the constructor throw
    // PatternSyntaxException.
    @JsonIgnore
    private val compiledPattern: Pattern = Pattern.compile(pattern)

    // Matchers are not thread-safe, so each thread reuses its own.
    @JsonIgnore
    private val matcherProvider: ThreadLocal<Matcher> =
        ThreadLocal.withInitial { compiledPattern.matcher("") }

    override fun apply(input: String): String {
        val matcher: Matcher = matcherProvider.get()
        matcher.reset(input)
        // The replacement string treats $ group references and backslashes specially, as
        // Matcher.replaceAll defines.
        return matcher.replaceAll(replacement)
    }

    override fun equals(other: Any?): Boolean {
        when {
            other == null -> return false
            this === other -> return true
            other !is RegexTransform -> return false
            pattern != other.pattern -> return false
            replacement != other.replacement -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        var result = pattern.hashCode()
        result = 31 * result + replacement.hashCode()
        return result
    }
}

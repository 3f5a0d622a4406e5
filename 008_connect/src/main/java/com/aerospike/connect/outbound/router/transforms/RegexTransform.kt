/*
 * Replaces every match of a regular expression with a replacement string. Both the pattern and the
 * replacement are required JSON properties. The pattern is compiled once per instance, and each
 * thread reuses its own Matcher.
 */
package com.aerospike.connect.outbound.router.transforms

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.regex.Matcher
import java.util.regex.Pattern

class RegexTransform @JsonCreator constructor(
    @JsonProperty(required = true) private val pattern: String,
    @JsonProperty(required = true) private val replacement: String
) : StringTransform {
    /**
     * Compiling here means an invalid pattern throws PatternSyntaxException as soon as the
     * transform is constructed.
     */
    @JsonIgnore
    private val compiledPattern = Pattern.compile(pattern)

    // NOTE: Reuse the matcher for performance. Use a ThreadLocal to ensure thread-safety.
    @JsonIgnore
    private val matcherProvider: ThreadLocal<Matcher> = ThreadLocal.withInitial { compiledPattern.matcher("") }

    override fun apply(input: String): String {
        val matcher = matcherProvider.get()
        // Resetting rebinds the thread's reused matcher to the new input and clears state left
        // from the previous call.
        matcher.reset(input)
        // Replacement references groups with a dollar sign: pattern (a)(b) with replacement $2$1
        // turns "ab" into "ba".
        return matcher.replaceAll(replacement)
    }

    /**
     * Equality compares only the source strings, never the compiled pattern or the matchers.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RegexTransform) return false

        if (pattern != other.pattern) return false
        if (replacement != other.replacement) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pattern.hashCode()
        result = 31 * result + replacement.hashCode()
        return result
    }

}

/*
 * Resolves a user-supplied timezone name to a Java timezone id. The name is compared
 * case-insensitively with each available zone's id and its short and long, standard and daylight
 * display names. A null or unmatched name gives null.
 */
package com.aerospike.connect.logging

import java.util.Locale
import java.util.TimeZone

fun matchingTimezoneId(timezoneName: String?): String? {
    if (timezoneName == null) {
        return null
    }
    TimeZone.getAvailableIDs().forEach { timezoneId ->
        val timezone = TimeZone.getTimeZone(timezoneId)
        val timezoneNames = timezoneDisplayNames(timezone).map { it.lowercase(Locale.getDefault()) }
        if (timezoneNames.contains(timezoneName.lowercase(Locale.getDefault()))) {
            // The first match in getAvailableIDs order wins, so an abbreviation shared by several
            // zones resolves to whichever id comes first.
            return timezoneId
        }
    }
    return null
}

fun timezoneDisplayNames(timezone: TimeZone): Set<String> {
    return setOf(
        timezone.id,
        timezone.displayName,
        timezone.getDisplayName(false, TimeZone.SHORT),
        timezone.getDisplayName(true, TimeZone.SHORT),
        timezone.getDisplayName(false, TimeZone.LONG),
        timezone.getDisplayName(true, TimeZone.LONG)
    )
}

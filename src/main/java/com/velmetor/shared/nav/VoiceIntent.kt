package com.velmetor.shared.nav

/**
 * Lightweight client-side intent parsing for voice commands.
 */
sealed class VoiceIntent {
    data class NavigateTo(val query: String) : VoiceIntent()
    data object GoThere : VoiceIntent()
    data object Stop : VoiceIntent()
    data object Demo : VoiceIntent()
    data object WhereAmI : VoiceIntent()
    data class Unknown(val text: String) : VoiceIntent()

    companion object {
        /**
         * Order matters: "navigate to" is tried before bare "navigate", so "navigate to park"
         * yields "park" rather than "to park".
         */
        private val navPrefixes = listOf(
            "navigate to", "take me to", "directions to", "get me to",
            "route to", "go to", "walk to", "head to", "find",
            "navigate",
        )

        fun parse(raw: String): VoiceIntent {
            // Normalizes the input: lowercases it, drops trailing punctuation, then strips a
            // leading wake phrase such as "hey glasses, ".
            val t = raw.trim().lowercase()
                .replace(Regex("[.!?]+$"), "")
                .replace(Regex("^(hey )?(glance|glasses)[, ]+"), "")
                .trim()
            if (t.isEmpty()) return Unknown(raw)

            // Only exact phrases count, so "go there now" falls through to the later checks.
            if (t in setOf("go there", "take me there", "go", "navigate there",
                           "let's go there", "lets go there", "there")) {
                return GoThere
            }
            if (t.startsWith("stop") || t.startsWith("cancel") ||
                t == "end navigation" || t == "end route") {
                return Stop
            }
            // Word-boundary match, so "start the demo" triggers it anywhere in the phrase.
            if (Regex("\\bdemo\\b").containsMatchIn(t)) return Demo
            if (t.startsWith("where am i") || t == "where is this") {
                return WhereAmI
            }
            for (prefix in navPrefixes) {
                if (t.startsWith("$prefix ")) {
                    // For "take me to the station", removing the prefix and a leading "the "
                    // leaves "station".
                    val q = t.removePrefix(prefix).trim().removePrefix("the ").trim()
                    if (q.isNotEmpty()) return NavigateTo(q)
                }
            }
            // Keeps the original raw text, not the normalized form.
            return Unknown(raw)
        }
    }
}

package com.altatix.stresstest

import com.altatix.client.Json
import com.altatix.client.stresstest.StressLive
import com.altatix.client.stresstest.StressResult
import tools.jackson.databind.JsonNode

/**
 * Turns what wrk writes to its output back into what the step produced.
 *
 * The [WrkScript] is built to answer on a line of its own; the important
 * line is the last one that starts with the result mark.
 */
object WrkOutput {
    /** The result mark wrk was told to write; a line starting with it is the result. */
    private const val MARK = WrkScript.MARK

    /** The mark a traffic tick line starts with. */
    private const val LIVE = WrkScript.LIVE

    /** The error wrk writes when it could not reach the target. */
    private val UNREACHABLE = Regex("unable to connect to (\\S+)\\s*(.*)")

    /** Words in that error when the target's name could not be found. */
    private val NOT_FOUND = listOf("nodename nor servname", "not known", "name resolution", "no address")

    /** All the times in a report are microseconds; this changes them to milliseconds. */
    private fun ms(us: Double): Double = us / 1000.0

    /** The step's result found among [lines] — the last result line wins — or null. */
    fun result(lines: List<String>): StressResult? {
        // The report is written after a line break, so the mark starts a line of its own. A line
        // that only contains the mark further in is not taken.
        val text = lines.lastOrNull { it.startsWith(MARK) }?.removePrefix(MARK) ?: return null
        // Text after the mark that is not a JSON object gives null, the same as no result at all,
        // rather than an error.
        val json = runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
        val durationUs = json.long("durationUs")
        // The duration is in microseconds. For example, 10_500_000 gives 10.5 seconds, and 21_000
        // requests over that time give 2000 per second.
        val seconds = durationUs / 1_000_000.0
        val requests = json.long("requests")
        val bytes = json.long("bytes")
        val percentiles = linkedMapOf<String, Double>()
        // Keys stay as the script wrote them, in its order from 50 to 99.9. Values that are not
        // numbers are dropped.
        json.get("percentiles")?.takeIf { it.isObject }?.properties()?.forEach { (key, value) ->
            if (value.isNumber) percentiles[key] = ms(value.asDouble())
        }
        // Integer division cuts the remainder, so 10_500_999 microseconds become 10_500
        // milliseconds. A zero duration gives zero rates instead of dividing by zero.
        return StressResult(
            durationMs = durationUs / 1_000L,
            requests = requests,
            bytes = bytes,
            rps = if (seconds > 0) requests / seconds else 0.0,
            bps = if (seconds > 0) bytes / seconds else 0.0,
            latencyMinMs = ms(json.number("min")),
            latencyMeanMs = ms(json.number("mean")),
            latencyStdevMs = ms(json.number("stdev")),
            latencyMaxMs = ms(json.number("max")),
            latencyPercentilesMs = percentiles,
            errorsConnect = json.long("connect"),
            errorsRead = json.long("read"),
            errorsWrite = json.long("write"),
            errorsTimeout = json.long("timeout"),
            errorsStatus = json.long("status"),
        )
    }

    /** The traffic tick [line] carries, or null if it is not one. */
    fun live(line: String): StressLive? {
        if (!line.startsWith(LIVE)) return null
        val json = runCatching { Json.mapper.readTree(line.removePrefix(LIVE)) }
            .getOrNull()?.takeIf { it.isObject } ?: return null
        val statuses = linkedMapOf<String, Long>()
        json.get("statuses")?.takeIf { it.isObject }?.properties()?.forEach { (code, count) ->
            if (count.isNumber) statuses[code] = count.asLong()
        }
        return StressLive(
            thread = json.number("thread").toInt(),
            requests = json.long("requests"),
            statuses = statuses,
            status = json.number("status").toInt(),
            bytes = json.long("bytes"),
        )
    }

    /**
     * A run that produced no result, as words for the person who ran it.
     * The detail goes to the error stream; the returned words say what happened.
     */
    fun failure(lines: List<String>, exit: Int): String {
        // This is wrk's own last message. Result and tick lines come from the script, not from an
        // error, so they are skipped.
        val said = lines.lastOrNull { it.isNotBlank() && !it.startsWith(MARK) && !it.startsWith(LIVE) }?.trim()
        System.err.println("Stress step ended with no result (exit $exit)${said?.let { ": $it" } ?: ""}")
        // Only the unable-to-connect error gets specific advice. Any other last line, or none at
        // all, gets the general words.
        val groups = said?.let { UNREACHABLE.find(it)?.groupValues } ?: return NO_RESULT
        val target = groups[1]
        val detail = groups[2]
        return when {
            // The phrases are checked in this order, so a detail that matches several of them gets
            // the first advice.
            detail.contains("refused", ignoreCase = true) ->
                "Nothing is answering at $target. Start it, then run again."
            NOT_FOUND.any { detail.contains(it, ignoreCase = true) } ->
                "$target could not be found. Check the address, then run again."
            detail.contains("timed out", ignoreCase = true) ->
                "$target did not answer in time. Check that it is up, then run again."
            else -> "Could not reach $target. Check that it is up, then run again."
        }
    }

    private const val NO_RESULT =
        "The step ended without a result. Run it again; if it keeps happening, check that the address answers."

    /** The number at [name], or zero when the report does not have one. */
    private fun JsonNode.number(name: String): Double {
        val node = get(name)
        return if (node != null && node.isNumber) node.asDouble() else 0.0
    }

    /**
     * The value is read through a double, so a fraction is cut toward zero, and a missing or
     * non-number field gives zero.
     */
    private fun JsonNode.long(name: String): Long = number(name).toLong()
}

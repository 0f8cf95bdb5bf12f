package com.altatix.stresstest

/**
 * The little piece of wrk's own language this app writes for itself.
 *
 * The request (method, headers, body) and how wrk reports are the two
 * things a script sets: `wrk` is a global table there, and `setup()`,
 * `response()` and `done()` are called by name.
 */
object WrkScript {
    /** The mark the script puts before wrk's report line. */
    const val MARK = "@@wtfcode-result "

    /** The mark a live-traffic tick line starts with. */
    const val LIVE = "@@wtfcode-live "

    /**
     * Writes the script for one step: the request wrk repeats, and how it
     * reports. Header values and the body are exact (see [exact]).
     */
    fun run(method: String, headers: List<Pair<String, String>>, body: ByteArray?): String =
        write(method, headers.map { (name, value) -> name to exact(value.toByteArray()) }, body?.let(::exact))

    /**
     * Refuses a header no request line can carry: one with a blank name, or
     * with a line break or NUL in its name or value. The step stops here,
     * with the reason.
     */
    fun requireSendable(headers: List<Pair<String, String>>) {
        val broken = headers.firstOrNull { (name, value) ->
            name.isBlank() || BREAK.containsMatchIn(name) || BREAK.containsMatchIn(value)
        } ?: return
        val named = broken.first.ifBlank { "with no name" }
        throw StressTestException(422, "The header $named has a line break in it and cannot be sent.")
    }

    private val BREAK = Regex("[\\r\\n\\u0000]")

    /**
     * A Lua string carrying [bytes] exactly: printable ASCII stays as it is,
     * every other byte, and the quote and backslash, is written as a
     * three-digit decimal escape, so it is safe whatever stands next to it.
     */
    private fun exact(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size + 2)
        out.append('"')
        for (b in bytes) {
            // Kotlin bytes are signed. Masking brings them to 0 to 255, so byte -61 is written as
            // \195.
            val c = b.toInt() and 0xFF
            // 34 is the quote and 92 the backslash. Escapes always have three digits because Lua
            // reads up to three: byte 10 followed by "1" becomes \0101, which Lua reads as \010
            // and then 1.
            if (c in 32..126 && c != 34 && c != 92) out.append(c.toChar()) else out.append('\\').append(c.toString().padStart(3, '0'))
        }
        out.append('"')
        return out.toString()
    }

    private fun write(method: String, headers: List<Pair<String, String>>, body: String?): String {
        val out = StringBuilder()
        out.appendLine("-- One step of a stress test, written by the app: the request wrk repeats, and how it reports.")
        // The method and header names are text and take readable's escapes. Header values and the
        // body are already exact literals.
        out.appendLine("wrk.method = ${readable(method)}")
        // A header named more than once is sent once, its values joined by commas as HTTP allows;
        // cookies are joined by semicolons, as one Cookie line holds them.
        headers.groupBy({ it.first }, { it.second }).forEach { (name, values) ->
            val one = values.singleOrNull() ?: values.joinToString(if (name.equals("Cookie", true)) " .. \"; \" .. " else " .. \", \" .. ")
            out.appendLine("wrk.headers[${readable(name)}] = $one")
        }
        // A null body writes no body line. An empty body is still set, as "".
        if (body != null) out.appendLine("wrk.body = $body")
        out.appendLine()
        // The tick code sets stdout to line buffering, so each tick reaches the app as soon as it
        // is written. A tick is written only when a response arrives in a new second, so a thread
        // that gets no responses writes none. Its status and bytes come from that one response.
        out.append(WATCH)
        out.appendLine()
        out.append(REPORT)
        return out.toString()
    }

    /** A quoted Lua string for [text], with quotes, backslashes and control characters escaped. */
    private fun readable(text: String): String {
        val out = StringBuilder(text.length + 2)
        out.append('"')
        for (ch in text) when {
            ch == '"' -> out.append("\\\"")
            ch == '\\' -> out.append("\\\\")
            ch == '\n' -> out.append("\\n")
            ch == '\r' -> out.append("\\r")
            ch == '\t' -> out.append("\\t")
            // Only 0x7F and the codes below 0x20 not handled above are escaped here. Every other
            // character, non-ASCII included, goes in as it is.
            ch.code < 0x20 || ch.code == 0x7F -> // escapes run to three digits, so a run of numbers cannot merge
                out.append('\\').append(ch.code.toString().padStart(3, '0'))
            else -> out.append(ch)
        }
        out.append('"')
        return out.toString()
    }

    /**
     * Every response lands here as it comes back; when the wall-clock second
     * changes, the statuses this thread saw since its last tick go out as one line.
     */
    private val WATCH = "io.stdout:setvbuf(\"line\")\n"
        .plus("threads = 0\n")
        .plus("function setup(thread)\n  threads = threads + 1\n  thread:set(\"tid\", threads)\nend\n")
        .plus("local second, seen, by = os.time(), 0, {}\n")
        .plus("function response(status, headers, body)\n")
        .plus("  seen = seen + 1\n  by[status] = (by[status] or 0) + 1\n")
        .plus("  local now = os.time()\n  if now ~= second then\n")
        .plus("    local parts = {}\n")
        .plus("    for code, n in pairs(by) do parts[#parts + 1] = string.format('\"%d\":%d', code, n) end\n")
        .plus("    io.write(string.format('$LIVE{\"thread\":%d,\"requests\":%d,\"statuses\":{%s},\"status\":%d,\"bytes\":%d}\\n', tid or 0, seen, table.concat(parts, \",\"), status, #body))\n")
        .plus("    second, seen, by = now, 0, {}\n")
        .plus("  end\n")
        .plus("end\n")
        .toString()

    /**
     * Counts are formatted with %.0f, while mean and stdev keep three places. All times are in
     * microseconds and are turned into milliseconds when read back. The leading line break makes
     * the mark start a line even if wrk left one unfinished.
     */
    private val REPORT = "-- Runs once when the test ends: what wrk measured, as one line of JSON for the app.\n"
        .plus("function done(summary, latency, requests)\n")
        .plus("  local marks = {50, 75, 90, 95, 99, 99.9}\n")
        .plus("  local at = {}\n")
        .plus("  for _, p in ipairs(marks) do\n")
        .plus("    at[#at + 1] = string.format('\"%s\":%.0f', tostring(p), latency:percentile(p))\n")
        .plus("  end\n")
        .plus("  io.write(string.format(\n")
        .plus("    '\\n$MARK{\"durationUs\":%.0f,\"requests\":%.0f,\"bytes\":%.0f,\"connect\":%.0f,\"read\":%.0f,\"write\":%.0f,\"status\":%.0f,\"timeout\":%.0f,\"min\":%.0f,\"max\":%.0f,\"mean\":%.3f,\"stdev\":%.3f,\"percentiles\":{%s}}\\n',\n")
        .plus("    summary.duration, summary.requests, summary.bytes,\n")
        .plus("    summary.errors.connect, summary.errors.read, summary.errors.write, summary.errors.status, summary.errors.timeout,\n")
        .plus("    latency.min, latency.max, latency.mean, latency.stdev, table.concat(at, \",\")))\n")
        .plus("end\n")
        .toString()
}

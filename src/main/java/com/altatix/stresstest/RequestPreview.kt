/*
 * Renders a request as display text, one line per header, in the given order.
 */
package com.altatix.stresstest

/**
 * The request as text: request line, headers, then the body.
 */
public object RequestPreview {
    public fun of(
        method: String,
        url: String,
        headers: List<Pair<String, String>>,
        body: String?,
        bodyBytes: Int,
    ): String =
        buildString {
            append(method).append(' ').append(url)
            for ((name, value) in headers) append('\n').append(name).append(": ").append(value)
            if (bodyBytes > 0) {
                // Zero bytes omit the body; a null body with bytes gets a placeholder.
                append("\n\n").append(body ?: "($bodyBytes bytes that are not text)")
            }
        }
}

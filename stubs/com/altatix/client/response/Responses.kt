// Stand-in for the app's client module, which is not part of this project: what a chat tool hands
// back to be shown.
package com.altatix.client.response

/** A widget the chat shows in place of text: its kind, title and data. */
data class WidgetResponse(val id: String, val type: String, val title: String, val data: Any?)

/** Lines of a file a tool's answer rests on. */
data class CodeLocation(val file: String, val startLine: Int, val endLine: Int, val label: String)

// Stand-in for the app's chat agent module, which is not part of this project: what a tool is to
// the agent, what it is called with and what it answers.
package com.altatix.chatagent

import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool the model may call by [name] with arguments that fit [parameters]. */
interface AiTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** The one call of a tool: [callId] is the id the model gave it. */
class ToolContext(val callId: String)

/** A call the tool refuses: what is wrong, and what the model should do instead. */
class ToolFailure(message: String, val hint: String) : RuntimeException(message)

/** What the model reads back, and what the person sees. */
data class ToolResult(
    val output: String? = null,
    val status: String? = null,
    val summary: String,
    val nextStep: String? = null,
    val widget: WidgetResponse? = null,
    val inject: String? = null,
    val sources: List<CodeLocation> = emptyList(),
)

object Widgets {
    /** The id of the widget a call shows, one per call. */
    fun id(context: ToolContext): String = "widget-${context.callId}"
}

/** The text argument [name], or null when it is missing or not text. */
fun string(args: JsonNode, name: String): String? = args.get(name)?.takeIf { it.isString }?.asString()

/** The whole-number argument [name], or null when it is missing or not a number that fits. */
fun int(args: JsonNode, name: String): Int? = args.get(name)?.takeIf { it.isNumber && it.canConvertToInt() }?.asInt()

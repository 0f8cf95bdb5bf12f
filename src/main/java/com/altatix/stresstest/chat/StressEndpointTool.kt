/*
 * Looks up one operation of the API held by the current desk by its `METHOD /path` text and
 * renders it as text for the chat agent: its parameters, an example body printed as indented JSON,
 * and the file and line that handle it. The lookup tries an exact match first, then a
 * case-insensitive one, and otherwise fails with a ToolFailure that suggests operations whose
 * paths overlap the one asked. When the endpoint names a file, the result also carries a
 * CodeLocation source pointing at it.
 */
package com.altatix.stresstest.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reading one endpoint of the open API, every parameter and the code that handles it.
 */
class StressEndpointTool(private val desks: StressDesks) : AiTool {

  override val name = NAME

  override val title = "Reading an endpoint"

  override val description =
    "Read one operation of the API whole: every parameter (where it goes, its type, whether it is " +
      "required), an example of the body it takes, and the file and line that handle it, to read " +
      "with the file tools."

  override val parameters: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty("operation", "The operation as listed: `GET /orders/{id}`.")
      .required("operation")
      .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // Runs of whitespace collapse to one space, so `GET   /orders` is compared as `GET /orders`.
    val asked =
      string(args, "operation")
        ?.replace(Regex("\\s+"), " ")
        ?: throw ToolFailure("operation is required.", "give it as stress_endpoints lists it: METHOD /path.")
    val endpoints = desks.here().endpoints
    // An exact match is preferred, so the case-insensitive pass only decides when no operation is
    // spelled exactly as asked.
    val endpoint =
      endpoints.firstOrNull { it.operation == asked }
        ?: endpoints.firstOrNull { it.operation.equals(asked, ignoreCase = true) }
        ?: run {
          // Offers the operations whose path is close to the one asked.
          val path = asked.substringAfter(' ', asked)
          // Overlap counts in either direction: asked `GET /order` finds `GET /orders/{id}`
          // because the operation contains `/order`, and asked `POST /orders/5/items` finds any
          // operation whose path is `/orders`.
          val near = endpoints
            .filter { it.operation.contains(path) || path.contains(it.operation.substringAfter(' ')) }
            .map { it.operation }
          throw ToolFailure(
            "The API has no operation `$asked`.",
            if (near.isEmpty()) "list them with stress_endpoints." else "did you mean ${near.joinToString { "`$it`" }}?",
          )
        }
    val output =
      buildString {
        append(endpoint.operation)
        if (endpoint.summary.isNotBlank()) append(": ").append(endpoint.summary)
        append('\n')
        if (endpoint.parameters.isEmpty()) {
          append("Parameters: none\n")
        } else {
          append("Parameters:\n")
          endpoint.parameters.forEach { parameter ->
            append("- ").append(parameter.name)
              .append(" (").append(parameter.place)
              .append(if (parameter.type.isBlank()) "" else ", " + parameter.type)
              .append(if (parameter.required) ", required" else "")
              .append(")\n")
          }
        }
        val body = endpoint.body
        if (body == null) {
          append("Body: none\n")
        } else {
          append("Example body:\n```json\n")
            .append(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body))
            .append("\n```\n")
        }
        // A line number is only shown after a file, so an endpoint with a line but no file gets
        // the fallback sentence.
        append(
          endpoint.file?.let { "Handled at $it" + (endpoint.line?.let { line -> ":$line" } ?: "") }
            ?: "The document does not say where the code handles it."
        )
      }
    return ToolResult(
      output = output,
      summary = endpoint.operation,
      sources = listOfNotNull(
        endpoint.file?.let { CodeLocation(it, endpoint.line ?: 1, endpoint.line ?: 1, endpoint.operation) }
      ),
    )
  }

  companion object {
    const val NAME = "stress_endpoint"
  }
}

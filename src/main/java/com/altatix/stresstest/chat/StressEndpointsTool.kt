/*
 * Lists the operations of the API held by the current desk, filtered by search words and paged
 * PAGE at a time, and ends every answer with the variables that have a value. The variables
 * sentence is built first so that each of the three returns can append it: no operations at all,
 * nothing matching the search, or a page of matches. Each listed operation is one line from
 * `line`, which also states what the operation must be given.
 */
package com.altatix.stresstest.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.stresstest.StressEndpoint
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The operations of the API open on the Stress test tab, each with what it must be given, paged and
 * searchable.
 */
class StressEndpointsTool(private val desks: StressDesks) : AiTool {

  override val name = NAME

  override val title = "Listing the API's endpoints"

  override val description =
    "List the operations of the API open on the Stress test tab, one per line as `METHOD /path: " +
      "summary`, with what each must be given (path parameters, required query and headers, a body). " +
      "`search` keeps those whose name or summary has every word. 40 a page. Also names the variables " +
      "that have a value, to write as {{name}}."

  override val parameters: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty(
        "search",
        "Optional words every listed operation must have in its method, path or summary: `orders`, `get order`.",
      )
      .addIntegerProperty("page", "Optional page of the list, from 1.")
      .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val desk = desks.here()
    val variables =
      when {
        desk.variables.isEmpty() -> "No variable has a value."
        else -> "Variables with a value: " +
          desk.variables.joinToString { "{{" + it + "}}" } +
          "."
      }
    // This returns before any search is applied, so an empty API is reported as having no document
    // rather than as nothing found.
    if (desk.endpoints.isEmpty()) {
      return ToolResult(
        output = "The API has no document open on the Stress test tab, so there are no operations to " +
          "list. Plan with a method and a path the person names, such as GET /health.\n$variables",
        summary = "no document",
      )
    }
    val words = string(args, "search")
      ?.lowercase()
      ?.split(Regex("\\s+"))
      .orEmpty()
    val found = desk.endpoints.filter { endpoint ->
      val text = "${endpoint.operation} ${endpoint.summary}".lowercase()
      // Each word is tested as a substring of the lowercased operation and summary, so `order`
      // matches `/orders`, and with no search words every operation is kept.
      words.all { it in text }
    }
    if (found.isEmpty()) {
      return ToolResult(
        output = "No operation of the ${desk.endpoints.size} has ${words.joinToString(" and ")}." +
          "\n$variables",
        summary = "none found",
        nextStep = "list them all, without search.",
      )
    }
    // Ceiling division: 81 found gives (81 + 39) / 40 = 3 pages, and found is non-empty here, so
    // pages is at least 1 and the range in coerceIn is valid.
    val pages = (found.size + PAGE - 1) / PAGE
    // An out-of-range page is clamped: 0 becomes 1, and 9 of 3 pages becomes 3.
    val page = (int(args, "page") ?: 1).coerceIn(1, pages)
    // Page 3 of 81 drops 80 and shows the last 1.
    val shown = found.drop((page - 1) * PAGE).take(PAGE)
    val output = buildString {
      append("${found.size} ${if (found.size == 1) "operation" else "operations"}")
      if (words.isNotEmpty()) append(" with ").append(words.joinToString(" and "))
      if (pages > 1) append(", page $page of $pages")
      append(":\n")
      shown.forEach { appendLine(line(it)) }
      append(variables)
    }
    return ToolResult(
      output = output,
      summary = "${found.size} found",
      nextStep = if (page < pages) {
        "call stress_endpoints with page ${page + 1} for the next ${minOf(PAGE, found.size - page * PAGE)}, " +
          "or with search words."
      } else {
        null
      },
    )
  }

  companion object {
    const val NAME = "stress_endpoints"

    const val PAGE = 40

    /**
     * Path parameters are listed even when they are not marked required, and required ones of any
     * place are listed too, so `GET /orders/{id}` with a required header `auth` and a body prints
     * as `- GET /orders/{id}: summary (needs path id, header auth, a body)`.
     */
    fun line(endpoint: StressEndpoint): String {
      val needs = buildList {
        endpoint.parameters
          .filter { it.required || it.place == "path" }
          .forEach { add("${it.place} ${it.name}") }
        if (endpoint.body != null) add("a body")
      }
      return "- ${endpoint.operation}" +
        (if (endpoint.summary.isBlank()) "" else ": ${endpoint.summary}") +
        (if (needs.isEmpty()) "" else " (needs ${needs.joinToString()})")
    }
  }
}

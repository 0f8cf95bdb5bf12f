package com.altatix.stresstest.chat

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.chatagent.int
import com.altatix.chatagent.string
import com.altatix.client.response.WidgetResponse
import com.altatix.client.stresstest.PlannedStep
import com.altatix.stresstest.StressLimits
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Writes a stress plan down on the Stress test tab, in the order it runs.
 *
 * Nothing in here runs: the plan lands on the desk and runs only when the person presses Run plan.
 * A step names an operation instead of writing a request, and every step is fitted to the run's limits.
 */
class ShowStressPlanTool(
    private val desks: StressDesks,
) : AiTool {

    override val name = NAME

    override val title = "Writing the plan"

    override val description =
        "Put the stress test's plan on the Stress test tab: its steps in the order they run. Give the whole " +
            "plan every time (the steps kept, the changed ones and the new ones). It runs only when the person " +
            "presses Run plan. At most 12 steps, 2000 connections, " +
            "32 threads and 300 seconds a step, 30 minutes in all."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "steps",
            JsonArraySchema.builder().description("The steps, in the order they run.").items(
                JsonObjectSchema.builder()
                    .addStringProperty("name", "What the step is, in 2 to 5 words: `Warm up`.")
                    .addStringProperty("why", "Why it is in the plan, in one sentence.")
                    .addStringProperty(
                        "operation",
                        "The operation to send load at, exactly as listed: `GET /orders/{id}`.",
                    )
                    .addProperty(
                        "path",
                        JsonObjectSchema.builder().description("Values of its path parameters, by name.").build(),
                    )
                    .addProperty(
                        "query",
                        JsonObjectSchema.builder().description("Query parameters to send, by name.").build(),
                    )
                    .addProperty(
                        "headers",
                        JsonObjectSchema.builder().description("Headers to send, by name. A secret only as {{variable}}.").build(),
                    )
                    .addProperty(
                        "body",
                        JsonObjectSchema.builder()
                            .description(
                                "The JSON body: the operation's example with the fields that matter " +
                                    "changed. Leave out to keep the example, or when it takes none.",
                            )
                            .build(),
                    )
                    .addIntegerProperty("threads", "Threads that drive the connections. Never more than the connections.")
                    .addIntegerProperty("connections", "Connections kept open. More connections is more load.")
                    .addIntegerProperty("durationSeconds", "How long the step runs.")
                    .addIntegerProperty("timeoutSeconds", "A response slower than this is counted as timed out.")
                    .required("name", "operation", "threads", "connections", "durationSeconds")
                    .build(),
            ).build(),
        )
        .required("steps")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing or non-array `steps` gives an empty list, and elements that are not objects
        // are dropped, so an array holding only strings fails the same way as no steps at all.
        val raw = args.get("steps")?.takeIf { it.isArray }
            ?.filter { it.isObject } ?: emptyList()
        if (raw.isEmpty()) {
            throw ToolFailure(
                "A plan needs at least one step.",
                "give `steps`, each with a name, an operation, threads, connections and durationSeconds.",
            )
        }

        // The operations the desk lists. With none listed, an operation only has to look like a method
        // and a path.
        val listed = desks.here().endpoints.map { it.operation }.toSet()

        // Collects every adjustment note, first from fitting each step and then from trimming the
        // plan; the same list goes into the status text and the widget's notes.
        val changed = mutableListOf<String>()
        val steps = raw.map { node ->
            val operation = string(node, "operation")?.replace(SPACES, " ") ?: ""
            // An empty operation cannot be in a non-empty listing, and the message shows it as
            // `none`.
            if (listed.isNotEmpty() && operation !in listed) {
                throw ToolFailure(
                    "The API has no operation `${operation.ifBlank { "none" }}`.",
                    "use one exactly as stress_endpoints lists it.",
                )
            }
            // `matches` needs the whole string to fit: `GET /x` passes, while `get /x`, `GET`
            // alone or `GET x` fail.
            if (listed.isEmpty() && !FREE.matches(operation)) {
                throw ToolFailure("`$operation` is not a method and a path.", "write it as `GET /path`.")
            }
            // Any missing number falls back to 2 threads, 10 connections, 10 seconds and a
            // 2-second timeout before the step is fitted. The fitted step is the pair's first
            // value, and its notes are added to `changed`.
            StressLimits.fit(
                PlannedStep(
                    name = string(node, "name") ?: operation,
                    why = string(node, "why") ?: "",
                    operation = operation,
                    path = values(node.get("path")),
                    query = values(node.get("query")),
                    headers = values(node.get("headers")),
                    body = node.get("body")?.takeUnless { it.isNull || it.isMissingNode },
                    threads = int(node, "threads") ?: 2,
                    connections = int(node, "connections") ?: 10,
                    durationSeconds = int(node, "durationSeconds") ?: 10,
                    timeoutSeconds = int(node, "timeoutSeconds") ?: 2,
                ),
            ).also { (_, notes) -> changed += notes }.first
        }.let { clamped -> fit(clamped, changed) }

        // Summed after trimming, so left-out steps don't count; three kept steps of 30, 60 and 5
        // seconds give 95.
        val total = steps.sumOf { it.durationSeconds }
        val answer = buildString {
            append(
                "The person now sees this plan on the Stress test tab: ${steps.size} " +
                    "${if (steps.size == 1) "step" else "steps"}, $total seconds in all. Nothing is " +
                    "running: it runs when they press Run plan.",
            )
            // The notes come after the confirmation, one per line with a dash.
            if (changed.isNotEmpty()) {
                append("\nChanged to fit a run:\n").append(changed.joinToString("\n") { "- $it" })
            }
        }

        // The widget gets the kept steps and the notes, and `inject` tells the model how to follow
        // up without saying the plan is running.
        return ToolResult(
            status = answer,
            summary = "${steps.size} ${if (steps.size == 1) "step" else "steps"}, $total s",
            widget = WidgetResponse(
                Widgets.id(context),
                "stress_plan",
                "Stress test plan",
                mapOf("steps" to steps, "notes" to changed),
            ),
            inject = "say in two to four sentences what the plan does and what to watch for in its " +
                "numbers, then stop. Do not say it is running.",
        )
    }

    /**
     * Keeps the first steps that fit in 12 steps and 30 minutes, and notes the names of those left out.
     */
    private fun fit(steps: List<PlannedStep>, changed: MutableList<String>): List<PlannedStep> {
        // The running total only grows for steps that are kept, because the predicate adds a
        // step's duration only when it returns true.
        var total = 0
        // The step cap comes first, then the first step that would push the total past the limit
        // ends the plan, even if later shorter steps would fit. With a 1800-second limit, steps of
        // 1000, 900 and 100 seconds keep only the first, since 1000 + 900 = 1900.
        val kept = steps.take(StressLimits.MAX_STEPS).takeWhile { step ->
            (total + step.durationSeconds <= StressLimits.MAX_RUN_SECONDS).also { if (it) total += step.durationSeconds }
        }
        // Everything after the kept prefix is named, both steps past the cap and steps past the
        // time limit.
        if (kept.size < steps.size) {
            changed += "A run takes 12 steps and 30 minutes at most, so these " +
                "were left out: ${steps.drop(kept.size).joinToString { it.name }}."
        }
        return kept
    }

    /** String, number and boolean values by name; anything else is left out. */
    private fun values(node: JsonNode?): Map<String, String> {
        // A missing, null or non-object value, such as an array, yields no parameters.
        if (node == null || !node.isObject) return emptyMap()
        return node.properties().mapNotNull { (key, value) ->
            when {
                // String values keep their text as it is.
                value.isString -> key to value.asString()
                // Numbers and booleans use their JSON text, so 5 becomes "5" and true becomes
                // "true"; nested objects, arrays and nulls fall to the `else` branch and are
                // dropped.
                value.isNumber || value.isBoolean -> key to value.toString()
                else -> null
            }
        }.toMap()
    }

    companion object {
        const val NAME = "show_stress_plan"

        /**
         * Any whitespace run, including tabs and newlines, counts as one separator.
         */
        private val SPACES = Regex("\\s+")
        /**
         * Used only when the desk lists no operations: an uppercase method from this set, one
         * space, then a path that starts with a slash and has no whitespace.
         */
        private val FREE = Regex("(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS) /\\S*")
    }
}

/*
 * Tests the three chat tools, stress_endpoints, stress_endpoint and show_stress_plan, against a
 * StressDesks whose folder is the test's root field. Each test puts a desk of endpoints with two
 * variables for that root, then calls a tool with JSON arguments as the model would. It checks the
 * output, summary, next step, sources or widget. Refusals are ToolFailure exceptions, read here as
 * message and hint.
 */
package com.altatix.stresstest.chat

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.client.response.CodeLocation
import com.altatix.client.stresstest.PlannedStep
import com.altatix.client.stresstest.StressDesk
import com.altatix.client.stresstest.StressEndpoint
import com.altatix.client.stresstest.StressParameter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StressToolsTest {
    /**
     * StressDesks reads this every time, so assigning to it switches which folder's desk the tools
     * see.
     */
    private var root: String? = "/project"
    private val desks = StressDesks { root }
    private val context = ToolContext("call-1")

    private val orders =
        StressEndpoint(
            "GET /orders/{id}",
            "Get an order",
            listOf(StressParameter("id", "path", "integer", true), StressParameter("expand", "query", "string")),
            file = "src/orders.ts",
            line = 12,
        )
    private val create = StressEndpoint("POST /orders", "Create an order", body = Json.mapper.readTree("""{"item":"tea","count":2}"""))

    /**
     * Every desk here has the variables baseUrl and token, which the listings end with.
     */
    private fun put(vararg endpoints: StressEndpoint) = desks.put(StressDesk(endpoints.toList(), listOf("baseUrl", "token")))

    private fun endpoints(args: String) = runBlocking { StressEndpointsTool(desks).call(Json.mapper.readTree(args), context) }

    private fun endpoint(args: String) = runBlocking { StressEndpointTool(desks).call(Json.mapper.readTree(args), context) }

    private fun plan(args: String) = runBlocking { ShowStressPlanTool(desks).call(Json.mapper.readTree(args), context) }

    private fun refused(call: () -> Unit) = assertThrows<ToolFailure>(call).let { it.message + " / " + it.hint }

    @Test
    fun `stress_endpoints lists the open folder's operations with what they need, and its variables`() {
        // Only required parameters and a body show as needs, so the optional expand query does
        // not; GET /health, with no summary, shows just its operation.
        put(orders, create, StressEndpoint("GET /health"))
        assertEquals(
            "3 operations:\n- GET /orders/{id}: Get an order (needs path id)\n- POST /orders: Create an order (needs a body)\n" +
                "- GET /health\nVariables with a value: {{baseUrl}}, {{token}}.",
            endpoints("{}").output,
        )
        root = "/elsewhere"
        // Another folder has no desk, so the call still succeeds, with the summary no document.
        assertEquals("no document", endpoints("{}").summary)
    }

    @Test
    fun `stress_endpoints searches by every word and pages by 40`() {
        put(orders, create)
        // Every search word must appear, compared without case, and the words are echoed
        // lowercased in the heading.
        assertEquals("1 operation with order and get:\n- GET /orders/{id}: Get an order (needs path id)\nVariables with a value: {{baseUrl}}, {{token}}.", endpoints("""{"search":"Order GET"}""").output)
        // orders matches but refund does not, so nothing is found.
        assertEquals("none found", endpoints("""{"search":"orders refund"}""").summary)
        put(*Array(81) { StressEndpoint("GET /items/$it") })
        // 81 operations make three pages of 40. Page 0 is shown as page 1, and page 2's hint
        // counts the 1 left after 80.
        val first = endpoints("""{"page":0}""")
        assertTrue(first.output!!.startsWith("81 operations, page 1 of 3:\n- GET /items/0\n"))
        assertEquals("call stress_endpoints with page 2 for the next 40, or with search words.", first.nextStep)
        assertEquals("call stress_endpoints with page 3 for the next 1, or with search words.", endpoints("""{"page":2}""").nextStep)
        // A page past the end is held to the last page, which has no next step.
        val last = endpoints("""{"page":9}""")
        assertTrue(last.output!!.startsWith("81 operations, page 3 of 3:\n- GET /items/80\nVariables"))
        assertNull(last.nextStep)
    }

    @Test
    fun `stress_endpoint reads one operation whole`() {
        put(orders, create)
        // The double space in the operation still matches.
        val read = endpoint("""{"operation":"GET  /orders/{id}"}""")
        assertEquals(
            "GET /orders/{id}: Get an order\nParameters:\n- id (path, integer, required)\n- expand (query, string)\nBody: none\nHandled at src/orders.ts:12",
            read.output,
        )
        // The handling line becomes a CodeLocation with 12 as both start and end.
        assertEquals(listOf(CodeLocation("src/orders.ts", 12, 12, "GET /orders/{id}")), read.sources)
        // An example body is printed as indented JSON; with no file, a fixed sentence takes the
        // place of the location and sources stay empty.
        val body = endpoint("""{"operation":"POST /orders"}""")
        assertEquals(
            "POST /orders: Create an order\nParameters: none\nExample body:\n```json\n{\n  \"item\" : \"tea\",\n  \"count\" : 2\n}\n```\n" +
                "The document does not say where the code handles it.",
            body.output,
        )
        assertEquals(emptyList<CodeLocation>(), body.sources)
    }

    @Test
    fun `stress_endpoint matches exactly before ignoring case, and offers the near ones on a miss`() {
        put(StressEndpoint("GET /Orders", "upper"), StressEndpoint("GET /orders", "lower"), create)
        // An exact match wins over one in another case; case is ignored only when there is no
        // exact match, which picks GET /Orders.
        assertEquals("GET /orders: lower", endpoint("""{"operation":"GET /orders"}""").output!!.lines().first())
        assertEquals("GET /Orders: upper", endpoint("""{"operation":"get /ORDERS"}""").output!!.lines().first())
        // A miss on DELETE /orders offers GET /orders and POST /orders, but not GET /Orders.
        assertEquals(
            "The API has no operation `DELETE /orders`. / did you mean `GET /orders`, `POST /orders`?",
            refused { endpoint("""{"operation":"DELETE /orders"}""") },
        )
        // With nothing near, the hint points back to the listing.
        assertEquals("The API has no operation `GET /users`. / list them with stress_endpoints.", refused { endpoint("""{"operation":"GET /users"}""") })
        assertEquals("operation is required. / give it as stress_endpoints lists it: METHOD /path.", refused { endpoint("{}") })
    }

    @Test
    fun `show_stress_plan fits each step to the limits and shows the plan`() {
        put(orders, create)
        // The numeric path value 7 comes back as the string 7, the missing timeout as 2, and 40
        // threads as 32, while the 100 connections stay.
        val shown =
            plan(
                """{"steps":[{"name":"Read","why":"Hot path","operation":"GET /orders/{id}","path":{"id":7},"threads":40,"connections":100,"durationSeconds":60},
                   {"name":"Write","operation":"POST  /orders","body":{"item":"tea"},"connections":5,"durationSeconds":30}]}""",
            )
        val widget = shown.widget!!
        // The widget id is the call id from the ToolContext, with widget- in front.
        assertEquals("widget-call-1", widget.id)
        assertEquals("stress_plan", widget.type)
        val notes = listOf("Read: 40 threads is outside 1 to 32, so it runs with 32.")
        val data = widget.data as Map<*, *>
        val steps = data["steps"] as List<*>
        assertEquals(
            PlannedStep("Read", "Hot path", "GET /orders/{id}", mapOf("id" to "7"), emptyMap(), emptyMap(), null, 32, 100, 60, 2),
            steps[0],
        )
        assertEquals(Json.mapper.readTree("""{"item":"tea"}"""), (steps[1] as PlannedStep).body)
        assertEquals(notes, data["notes"])
        // 60 + 30 seconds make the 90 in the status, and each fitting note is listed below it.
        assertEquals(
            "The person now sees this plan on the Stress test tab: 2 steps, 90 seconds in all. Nothing is running: " +
                "it runs when they press Run plan.\nChanged to fit a run:\n- ${notes[0]}",
            shown.status,
        )
    }

    @Test
    fun `show_stress_plan keeps what fits a run and refuses an operation it cannot send`() {
        fun steps(count: Int, seconds: Int) = (1..count).joinToString { """{"name":"S$it","operation":"GET /health","durationSeconds":$seconds}""" }
        // No desk has been put yet, so GET /health is not checked against any operations here.
        val kept = plan("""{"steps":[${steps(7, 300)}]}""")
        // Of seven 300-second steps, six fill the 1800-second total, and S7 is left out with a
        // note instead of being refused.
        assertEquals("6 steps, 1800 s", kept.summary)
        assertTrue(kept.status!!.endsWith("- A run takes 12 steps and 30 minutes at most, so these were left out: S7."))
        // Thirteen 1-second steps are cut to 12 by count.
        assertEquals("12 steps, 12 s", plan("""{"steps":[${steps(13, 1)}]}""").summary)
        // An operation that is not a method and a path is refused, even with no desk.
        assertEquals("`fetch orders` is not a method and a path. / write it as `GET /path`.", refused { plan("""{"steps":[{"operation":"fetch orders"}]}""") })
        put(orders)
        // Once the desk holds only orders, an operation missing from it is refused.
        assertEquals(
            "The API has no operation `GET /health`. / use one exactly as stress_endpoints lists it.",
            refused { plan("""{"steps":[{"operation":"GET /health"}]}""") },
        )
        // A step given as a bare string is not a step, so the plan counts as having none.
        assertEquals(
            "A plan needs at least one step. / give `steps`, each with a name, an operation, threads, connections and durationSeconds.",
            refused { plan("""{"steps":["GET /health"]}""") },
        )
    }
}

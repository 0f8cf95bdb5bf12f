package com.altatix.stresstest.example

import com.altatix.apiclient.PreparedRequest
import com.altatix.chatagent.ToolContext
import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.stresstest.StressDesk
import com.altatix.client.stresstest.StressEndpoint
import com.altatix.client.stresstest.StressPlanDocument
import com.altatix.client.stresstest.StressRun
import com.altatix.client.stresstest.StressStep
import com.altatix.stresstest.RequestSource
import com.altatix.stresstest.SqliteStressHistory
import com.altatix.stresstest.StressTestException
import com.altatix.stresstest.StressTestManager
import com.altatix.stresstest.chat.ShowStressPlanTool
import com.altatix.stresstest.chat.StressDesks
import com.altatix.stresstest.chat.StressEndpointTool
import com.altatix.stresstest.chat.StressEndpointsTool
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Does the app's part and the chat agent's: stress tests [args]'s URL, keeps the run and the plan, and calls the tools. */
fun main(args: Array<String>) = runBlocking {
    val url = args.firstOrNull() ?: "http://127.0.0.1:8000/"
    val folder = Path.of("").toAbsolutePath().toString()
    // The app's part: its history in a data folder, the open folder as root, and its requests built as they are sent.
    val requests = RequestSource { send ->
        val request = send.request
        PreparedRequest(PreparedRequest.Outgoing(request.method, URI(request.url), request.headers.toList(), request.body?.toByteArray()))
    }
    SqliteStressHistory.open(Path.of("target", "example-data")).use { history ->
        val manager = StressTestManager(requests, { null }, root = { folder }, history = history, plans = history)
        println("engine: ${manager.engine()}")
        val operation = "GET " + URI(url).path.ifEmpty { "/" }
        val request = ApiClientRequest("GET", url, operation)
        val steps = listOf(StressStep("warm", "Warm up", request, 1, 2, 1, 2), StressStep("load", "Load", request, 2, 20, 2, 2))
        manager.targets(StressRun(steps)).forEach { println("target: $it") }
        try {
            manager.run(StressRun(steps, planId = "example")).collect { println("event: $it") }
        } catch (refused: StressTestException) {
            println("refused (${refused.status}): ${refused.message}")
        }
        println("newest run: ${manager.runs(1).firstOrNull()}")
        manager.savePlan(StressPlanDocument("example", "Example", steps))
        println("plans: ${manager.plans()}")

        // The chat agent's part: the desk names the URL's operation, and the model calls each tool.
        val desks = StressDesks { folder }
        desks.put(StressDesk(listOf(StressEndpoint(operation, "The URL given"))))
        val plan = """{"steps":[{"name":"Smoke","operation":"$operation","threads":40,"connections":20,"durationSeconds":5}]}"""
        for ((tool, call) in listOf(StressEndpointsTool(desks) to "{}", StressEndpointTool(desks) to """{"operation":"$operation"}""", ShowStressPlanTool(desks) to plan)) {
            println("${tool.name}: ${tool.call(Json.mapper.readTree(call), ToolContext(tool.name))}")
        }
    }
}

/*
 * Helpers shared by the stress test tests. REQUESTS builds each request by filling in variables
 * and adding auth headers, and step makes a one-request GET step with small defaults. serve starts
 * a local HTTP server to send load to.
 */
package com.altatix.stresstest

import com.altatix.apiclient.ApiClientException
import com.altatix.apiclient.PreparedRequest
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.stresstest.StressStep
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI

/** Builds the request as the app's client would: variables filled in, the auth's headers added, their values secret. */
val REQUESTS = RequestSource { send ->
    if (send.request.url.isBlank()) return@RequestSource null
    // Replaces each {{name}} with its value, one variable at a time. It is applied to the URL, to
    // every header value including the auth ones, and to the body.
    val fill = { text: String -> send.variables.entries.fold(text) { out, (name, value) -> out.replace("{{$name}}", value) } }
    val url = fill(send.request.url)
    // A {{ left over means a variable has no value, and the manager reports this message as the
    // step's problem.
    if ("{{" in url) throw ApiClientException("A variable in $url has no value.")
    PreparedRequest(
        PreparedRequest.Outgoing(
            send.request.method,
            URI(url),
            (send.request.headers + send.auth).map { (name, value) -> name to fill(value) },
            send.request.body?.let { fill(it).toByteArray() },
        ),
        send.auth.values,
    )
}

/**
 * The defaults are 1 second, 1 thread, 2 connections and a 2-second timeout, all within the limits
 * checked elsewhere.
 */
fun step(id: String, url: String, seconds: Int = 1, threads: Int = 1, connections: Int = 2) =
    StressStep(id, "Step $id", ApiClientRequest("GET", url), threads, connections, seconds, 2)

/** An HTTP server on 127.0.0.1 that answers every request with `ok`. */
fun serve(): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The length of 2 matches the two bytes written.
        createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("ok".toByteArray()) } }
        start()
    }

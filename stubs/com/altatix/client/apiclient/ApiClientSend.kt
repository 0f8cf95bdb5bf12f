// Stand-in for the app's client module, which is not part of this project: a request as the API
// client keeps it, and what sending it takes.
package com.altatix.client.apiclient

/** A request as written; `{{name}}` in its URL, headers or body is a variable. */
data class ApiClientRequest(
    val method: String,
    val url: String,
    val operation: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)

/** One send of [request]: the environment and variables it is filled from, and the headers its auth adds. */
data class ApiClientSend(
    val request: ApiClientRequest,
    val environment: String?,
    val variables: Map<String, String>,
    val auth: Map<String, String>,
)

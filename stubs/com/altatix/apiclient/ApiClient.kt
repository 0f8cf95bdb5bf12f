// Stand-in for the app's API client module, which is not part of this project: a request ready to
// send, and the rules on secrets and hosts that the client applies.
package com.altatix.apiclient

import java.net.URI

/** A request built as sending it would be; [hide] masks the secret values it was built with. */
class PreparedRequest(val outgoing: Outgoing, private val secrets: Collection<String> = emptyList()) {
    class Outgoing(val method: String, val uri: URI, val headers: List<Pair<String, String>>, val body: ByteArray?)

    fun hide(text: String): String =
        secrets.filter { it.isNotEmpty() }.sortedByDescending { it.length }.fold(text) { out, secret -> out.replace(secret, "•••") }
}

/** A request that cannot be built or sent. */
class ApiClientException(message: String) : RuntimeException(message)

object Secrets {
    private val WORDS = listOf("auth", "cookie", "token", "secret", "password", "key")

    /** Whether a header or variable of this name carries a secret. */
    fun isSecretName(name: String): Boolean = name.lowercase().let { lower -> WORDS.any { it in lower } }
}

object Targets {
    private val LOOPBACK_V4 = Regex("127(\\.\\d{1,3}){3}")

    /** Whether [host] is this machine by its name or address alone; nothing is looked up. */
    fun isLoopback(host: String): Boolean {
        val bare = host.removeSurrounding("[", "]").lowercase()
        return bare == "localhost" || bare.endsWith(".localhost") || bare == "::1" || LOOPBACK_V4.matches(bare)
    }
}

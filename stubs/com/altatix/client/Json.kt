// Stand-in for the app's client module, which is not part of this project: its shared JSON mapper.
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

object Json {
    /** Jackson 3 with the Kotlin module, so data classes read back with their defaults. */
    val mapper: JsonMapper = jacksonMapperBuilder().build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}

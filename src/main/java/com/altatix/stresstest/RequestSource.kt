package com.altatix.stresstest

import com.altatix.apiclient.PreparedRequest
import com.altatix.client.apiclient.ApiClientSend

/**
 * Supplies the request a stress step sends.
 */
public fun interface RequestSource {
    /**
     * May return null, so callers must handle a step that has no request.
     */
    public suspend fun prepare(send: ApiClientSend): PreparedRequest?
}

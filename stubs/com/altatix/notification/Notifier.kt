// Stand-in for the app's notification module, which is not part of this project.
package com.altatix.notification

/** Where the app's notices go; nothing here sends one. */
interface Notifier {
    companion object {
        val NONE: Notifier = object : Notifier {}
    }
}

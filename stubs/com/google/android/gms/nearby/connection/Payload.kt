/*
 * Stand-in for the Google Nearby Connections Payload type (outside code, not available here).
 * Only the members the app calls: a file payload that hands back its java.io.File.
 */
package com.google.android.gms.nearby.connection

class Payload private constructor() {
    class File(private val file: java.io.File?) {
        fun asJavaFile(): java.io.File? = file
    }
}

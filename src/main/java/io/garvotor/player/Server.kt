/*
 * Value type that pairs a name and a URL with a key that may be omitted.
 */
package io.garvotor.player

data class Server(val name: String, val url: String, val key: String = "")

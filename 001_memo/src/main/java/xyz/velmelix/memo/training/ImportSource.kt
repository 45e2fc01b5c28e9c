/*
 * Where an import file's text comes from: read(path) returns the whole file as text.
 */
package xyz.velmelix.memo.training

interface ImportSource {
    fun read(path: String): String
}

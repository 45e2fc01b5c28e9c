/*
 * Where an import file's text comes from; the desktop reads it from a file path.
 */
package xyz.velmelix.memo.training

interface ImportSource {
    fun read(path: String): String
}

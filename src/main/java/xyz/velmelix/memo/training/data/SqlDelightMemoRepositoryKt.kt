/*
 * Maps a name to its enum constant, or returns the fallback when none matches.
 */
@file:JvmName("SqlDelightMemoRepositoryKt")

package xyz.velmelix.memo.training.data

private inline fun <reified T : Enum<T>> enumValueOrDefault(name: String, fallback: T): T =
  enumValues<T>().firstOrNull { it.name == name } ?: fallback

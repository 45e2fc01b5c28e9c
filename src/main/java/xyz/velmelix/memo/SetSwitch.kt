package xyz.velmelix.memo

/**
 * The previously picked set and its display name, kept to undo a set switch.
 */
internal data class SetSwitch(val previousSetId: String, val title: String?)

/*
 * Maps a stored inbox row to the domain entry.
 */
@file:JvmName("SqlDelightInboxRepositoryKt")

package xyz.velmelix.memo.feature.adding.data

import xyz.velmelix.memo.feature.adding.domain.InboxEntry
import xyz.velmelix.memo.training.db.InboxEntity

/**
 * Blank example or source text becomes null, so a stored "" compares equal to an entry holding
 * null.
 */
fun InboxEntity.toEntry(): InboxEntry = InboxEntry(
    id = id,
    setId = setId,
    front = front,
    example = example?.takeIf(String::isNotBlank),
    source = source?.takeIf(String::isNotBlank),
    createdAtMillis = createdAt,
)

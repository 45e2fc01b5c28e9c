package xyz.velmelix.memo.sync

/** A file declared a format newer than this build understands. */
class UnsupportedSyncFormatException(version: Int) :
    Exception("Sync file format $version is newer than 1")

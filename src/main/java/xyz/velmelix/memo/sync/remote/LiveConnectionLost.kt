package xyz.velmelix.memo.sync.remote

/** The live connection was lost. */
class LiveConnectionLost : Exception("Live connection lost")

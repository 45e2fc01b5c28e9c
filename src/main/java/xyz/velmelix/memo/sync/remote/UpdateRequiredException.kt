package xyz.velmelix.memo.sync.remote

/** This build is too old to sync. [minBuild] is the minimum build to show the user, or null
 *  if unknown. */
class UpdateRequiredException(val minBuild: Int?) :
    Exception("Update required to sync (min build ${minBuild ?: "?"})")

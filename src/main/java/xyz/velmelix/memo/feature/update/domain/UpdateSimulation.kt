package xyz.velmelix.memo.feature.update.domain

/** 调试覆盖，用于走完各个分支。NONE = 使用真实 [decideUpdate]。 */
enum class UpdateSimulation { NONE, SOFT, HARD }

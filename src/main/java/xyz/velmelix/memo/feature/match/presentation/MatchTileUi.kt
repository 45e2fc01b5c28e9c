package xyz.velmelix.memo.feature.match.presentation

/** Плитка в момент рендера. */
data class MatchTileUi(
    val itemId: String,
    val text: String,
    val state: MatchTileState,
    /** Текст для озвучки; пусто — плитка не озвучивается. */
    val speech: String = "",
)

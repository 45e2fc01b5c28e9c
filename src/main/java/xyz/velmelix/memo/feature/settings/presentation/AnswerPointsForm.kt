package xyz.velmelix.memo.feature.settings.presentation

/** Очки, выдаваемые за ответ, в полях формы. */
data class AnswerPointsForm(
    val correct: String,
    val withMistakes: String,
    val wrong: String,
)

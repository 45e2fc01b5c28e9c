package xyz.velmelix.memo.feature.adding.presentation

/** The two paste-list steps: the text box, then the editable preview. */
enum class PasteStep { TEXT, PREVIEW }

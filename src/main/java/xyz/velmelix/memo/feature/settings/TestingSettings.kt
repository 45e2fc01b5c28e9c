/*
 * Bundles the current testing toggles with the callbacks that change them, each value next to its
 * handler; only the return flag, its handler and the due-review action are required, while the
 * rest default to off, NONE or a no-op.
 */
package xyz.velmelix.memo.feature.settings

import xyz.velmelix.memo.feature.update.domain.UpdateSimulation
import xyz.velmelix.memo.training.learning.pacing.PaceReason

class TestingSettings(
    val returnSimulated: Boolean,
    val onReturnSimulatedChange: (Boolean) -> Unit,
    val onMakeReviewsDue: () -> Unit,
    /** The pace-state simulation in effect, or null when off. */
    val paceSimulation: PaceReason? = null,
    val onPaceSimulationChange: (PaceReason?) -> Unit = {},
    val onSendTestError: (() -> Unit)? = null,
    /** The update-flow simulation in effect. */
    val updateSimulation: UpdateSimulation = UpdateSimulation.NONE,
    val onUpdateSimulationChange: (UpdateSimulation) -> Unit = {},
)

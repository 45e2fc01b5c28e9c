/*
 * Exposes MemoStorage's training and learning repositories as plain functions typed by their
 * interfaces.
 */
package xyz.velmelix.memo.training

import xyz.velmelix.memo.training.data.MemoStorage
import xyz.velmelix.memo.training.learning.LearningRepository

/** Default repositories backed by [MemoStorage]. */
fun defaultTrainingRepository(): TrainingRepository = MemoStorage.training

/**
 * The learning counterpart of the function above.
 */
fun defaultLearningRepository(): LearningRepository = MemoStorage.learning

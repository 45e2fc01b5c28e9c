package xyz.velmelix.memo.training.data

import xyz.velmelix.memo.training.TrainingRepository
import xyz.velmelix.memo.training.learning.LearningRepository

/** App-level repository combining training and learning storage. */
interface MemoRepository : TrainingRepository, LearningRepository

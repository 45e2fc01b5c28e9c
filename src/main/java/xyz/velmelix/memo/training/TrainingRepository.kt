/*
 * A storage contract that loads and saves the whole card list at once.
 */
package xyz.velmelix.memo.training

interface TrainingRepository {
    fun loadItems(): List<LearningItem>
    fun saveItems(items: List<LearningItem>)
}

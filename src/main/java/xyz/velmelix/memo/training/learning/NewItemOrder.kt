/*
 * Lists the orders in which new items can be introduced.
 */
package xyz.velmelix.memo.training.learning

/** Order in which new items are introduced. */
enum class NewItemOrder {
    SMART,
    IN_SET_ORDER,
    RANDOM,
}

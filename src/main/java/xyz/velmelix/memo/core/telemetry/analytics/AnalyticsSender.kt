/*
 * Suspending contract that posts one batch and returns a SendResult.
 */
package xyz.velmelix.memo.core.telemetry.analytics

/** Posts one batch of analytics events. */
public interface AnalyticsSender {
    public suspend fun send(batch: AnalyticsBatch): SendResult
}

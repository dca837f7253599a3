/*
 * Reports finished charges to the app's callback and keeps telling the server about each order
 * until the server acknowledges it. onChargeResult checks the notify_record table on the
 * scheduler's main queue and passes an order with no record there to recordAndNotify.
 * recordAndNotify keeps the transaction and fires the charge callback on a pool thread.
 * removeTransaction executes that transaction and hands the order to RetryNotifier, which stores
 * it with status 0 and posts it to the server. A repeating task resends every status-0 order until
 * a successful reply sets it to 1.
 */
package com.ads

import kotlinx.atomicfu.atomic
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 *  用于监听支付结果变化，重试通知到服务器
 */
class ChargeNotifyManager(
    private val manager: ChargeManager,
) {
    /**
     * Transactions whose result reached the callback, keyed by order number, are held here until
     * removeTransaction executes and drops them.
     */
    private val transactions = mutableMapOf<String, Transaction>()
    private val retryNotifier = RetryNotifier(manager.chargeScheduler, manager.database)

    fun start() {
        logger.debug { "startNotifyServer" }
        retryNotifier.start()
    }

    /**
     * SDK内部支付完成事件
     */
    fun onChargeResult(
        tran: Transaction,
        result: ChargeTransactionsDispatcherHolder.ChargeResult,
    ) {
        val scheduler = manager.chargeScheduler
        val db = manager.database
        // The handler acts only when the dispatch below passes a non-null record, so an order
        // already in notify_record never reaches the app callback again.
        val eventId = EventDispatcher2.register { _: Int, record: Int?, _: EventHandlerContext ->
            if (record != null) {
                recordAndNotify(tran, result, true)
            }
        }

        // The lookup runs on the same queue that RetryNotifier uses to write notify_record.
        scheduler.runOnMain {
            val records = db.queryOne("select order_sn from notify_record where order_sn = ?", result.orderSn)
            if (records != null && records.isNotEmpty()) {
                logger.debug { "ChargeNotifyManager, already notified in client,order=${result.orderSn}" }
                //skip通知到订单，但标记已缓存
                if (tran.isLinked()) {
                    // For a linked transaction, the cache flag under its key is still set,
                    // although no callback fires.
                    MmkvStore.getInstance()!!.putBoolean(CacheKeys.tranKey(tran), true)
                }
                EventDispatcher2.dispatch(eventId, null, true)
            } else {
                EventDispatcher2.dispatch(eventId, 1, true)
            }
        }
    }

    fun recordAndNotify(tran: Transaction, result: ChargeTransactionsDispatcherHolder.ChargeResult, shouldRecord: Boolean) {
        if (shouldRecord) {
            // With shouldRecord false the callback still fires, but removeTransaction will find no
            // transaction for this order.
            transactions[result.orderSn] = tran
        }
        // A missing ext gives an empty product id, and a missing amount gives 0.
        val notifyInfo = ResultType(
            orderId = result.orderSn,
            productId = result.ext ?: "",
            userId = tran.userId,
            productType = result.productType,
            amount = result.amount?.toLong() ?: 0L,
            price = result.price
        )
        logger.debug { "directNotify - $notifyInfo" }
        // The callback is read when the pooled task runs, and if none is set then, nothing is
        // reported.
        Delayer.postToPool {
            SdkState.chargeCallback.value?.invoke(1, ErrorReporter.formatMessage(ResultText.Success.ordinal), notifyInfo)
        }
    }

    /**
     * 移除事务，并将订单加入通知重试
     */
    fun removeTransaction(orderSn: String): Transaction? {
        val t = transactions[orderSn]
        if (t != null) {
            t.execute()
            transactions.remove(orderSn)
        }
        // The order joins the retry queue even when no transaction was held for it, and null is
        // then returned.
        retryNotifier.addOrder(orderSn)
        return t
    }

    companion object {
        private val logger = Logger(ChargeNotifyManager::class)
    }

    /**
     * 用于重试通知到服务器，直到通知成功
     */
    class RetryNotifier(
        private val workQueue: Scheduler,
        private val db: Database,
    ) {
        /**
         * Every 10 seconds the task calls retry, whose SuspendAction decides how the cycle
         * continues.
         */
        private val retryCycle =
            RepeatingTask(10.0.toDuration(DurationUnit.SECONDS), workQueue, ::retry)

        fun start() {
            retryCycle.start()
        }

        fun addOrder(orderSn: String) {
            workQueue.runOnMain {
                db.execute("insert into notify_record(order_sn, status) values(?, 0)", orderSn)
                notifyOrders(listOf(orderSn), false)
            }
        }

        private fun retry(): SuspendAction {
            val records = db.query("select order_sn from notify_record where status = 0")
            // A failed query delays the next try, while an empty result means every order is
            // acknowledged, so the cycle stops.
            if (records == null) {
                return SuspendAction.DELAY
            } else if (records.isEmpty()) {
                return SuspendAction.STOP
            }
            val orderSns = mutableListOf<String>()
            records.forEach { record ->
                val orderSn = record["order_sn"]
                if (orderSn != null) {
                    orderSns.add(orderSn.toString())
                }
            }
            logger.debug { "retry,orderSns=${orderSns.size}" }
            return if (orderSns.isNotEmpty()) {
                notifyOrders(orderSns, true)
                // SUSPEND leaves rescheduling to notifyOrders, which schedules the next round once
                // the last reply is in.
                SuspendAction.SUSPEND
            } else {
                SuspendAction.STOP
            }
        }

        private fun notifyOrders(orderSns: List<String>, isRetry: Boolean) {
            // This counts outstanding replies: with three orders it falls 3, 2, 1, 0, and only the
            // last reply to arrive sees 0. Both callers pass a non-empty list; an empty one would
            // send nothing and schedule nothing.
            val remaining = atomic(orderSns.size)
            val repeatingTask = retryCycle
            orderSns.forEach { orderSn ->
                SignedRequest.send(
                    HttpRequest("POST", SdkState.buildOrderUrl(orderSn, "/sdk/api/modNotify")),
                    mapOf("order_sn" to orderSn),
                    4
                ) { e, _, map ->
                    // 最后一个请求返回时，安排下一轮重试
                    val isTail = remaining.decrementAndGet() == 0
                    if (e == null) {
                        // A failed request leaves status 0, so the order is resent next round.
                        // Replies come on the main thread; the database is written on the work queue.
                        workQueue.runOnMain { db.execute("replace into notify_record(order_sn, status) values(?, 1)", map["order_sn"]) }
                    }
                    if (isTail) {
                        // A retry round schedules its successor, while the first send of a new
                        // order calls start with the same delay.
                        if (isRetry) {
                            repeatingTask.scheduleNext(repeatingTask.duration)
                        } else {
                            repeatingTask.start(repeatingTask.duration)
                        }
                    }
                }
            }
        }
    }
}

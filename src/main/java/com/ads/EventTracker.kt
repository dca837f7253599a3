package com.ads

import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject

class EventTracker {
  private val sequence = atomic(0)
  private val taskRunner: Scheduler = Delayer.instance.getOrCreate()
  private val primaryWriter = SessionManager2(StringDecoder.decode(byteArrayOf(), byteArrayOf()), taskRunner)
  private val secondaryWriter = SessionManager2(StringDecoder.decode(byteArrayOf(), byteArrayOf()), taskRunner)

  fun logBasic(eventType: String, params: Map<String, Any?>, includeStats: Boolean = true, mode: Int = MODE_BASIC) {
    taskRunner.runOnMain {
      val enriched = params.toMutableMap()
      enriched[StringDecoder.decode(byteArrayOf(110, 115), byteArrayOf(10))] = buildPayload(mode)
      enriched[StringDecoder.decode(byteArrayOf(), byteArrayOf(10))] = AppGraph.settings.name
      if (includeStats && AppGraph.prefs.isSignedIn()) {
        enriched[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.prefs.getDisplayName()
      }
      val payload = enriched.toJsonElement().toString()
      primaryWriter.reportEvent(eventType, payload)
    }
  }

  fun logDetailed(eventType: String, params: Map<String, Any?>, includeStats: Boolean = false, mode: Int = MODE_BASIC) {
    taskRunner.runOnMain {
      val stats = params
        .filterValues { it != null }
        .mapValues { it.value.toString() }.toMutableMap()
      val eid = sequence.getAndIncrement()
      val ts = AppGraph.startTimeMillis
      // Event id: "<start time>_<sequence number>"
      stats[StringDecoder.decode(byteArrayOf(), byteArrayOf(10))] = "${ts}_$eid"
      if (includeStats) {
        stats[StringDecoder.decode(byteArrayOf(), byteArrayOf(10))] = SessionCounters.instance.eventCounter.value.toString()
        stats[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = SessionCounters.instance.screenCounter.value.toString()
        stats[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = System.currentTimeMillis().toString()
      }
      val enriched = mutableMapOf(
          StringDecoder.decode(byteArrayOf(110, 115), byteArrayOf(10)) to buildPayload(mode),
          StringDecoder.decode(byteArrayOf(), byteArrayOf()) to AppGraph.settings.name,
          StringDecoder.decode(byteArrayOf(), byteArrayOf()) to eventType,
          StringDecoder.decode(byteArrayOf(), byteArrayOf()) to stats,
      )
      if (AppGraph.prefs.isSignedIn()) {
        enriched[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppGraph.prefs.getDisplayName() ?: ""
      }
      val payload = enriched.toJsonElement().toString()
      secondaryWriter.reportEvent(StringDecoder.decode(byteArrayOf(), byteArrayOf()), payload)
      EventWorker.reportError(payload)
    }
  }

  // MODE_FULL and the default mode build a JSON object; MODE_SUMMARY returns the logger itself.
  fun buildPayload(mode: Int): Any {
    val logger = AppGraph.logger
    return when (mode) {
      MODE_FULL -> {
        mapOf(
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.sessionId.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to logger.state.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.slot0.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.slot3.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.slot4.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.slot6.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.slot7.toJsonElement(),
        ).let(::JsonObject)
      }
      MODE_SUMMARY -> logger
      else -> {
        mapOf(
            StringDecoder.decode(byteArrayOf(), byteArrayOf()) to logger.sessionId.toJsonElement(),
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10)) to logger.state.toJsonElement(),
        ).let(::JsonObject)
      }
    }
  }

  init {
    primaryWriter.flush()
    secondaryWriter.flush()
  }

  companion object {
    const val MODE_BASIC = 0
    const val MODE_FULL = 1
    const val MODE_SUMMARY = 2
  }
}

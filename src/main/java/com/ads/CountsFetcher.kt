/*
 * Requests counts from the server through ApiClient and turns the returned array of JSON objects
 * into a name-to-count map. The result reaches the caller's callback through Reporter, under the
 * id received when that callback was queued. Errors, a missing array and an empty map all produce
 * null.
 */
package com.ads

import io.github.aakira.napier.Napier
import kotlinx.serialization.json.JsonObject

class CountsFetcher(private val transport: SyncController) {

  fun fetchCounts(retries: Int, callback: (Map<String, Int>?) -> Unit) {
    val callbackId = Reporter.getQueue().post { actionId, extras, ex ->
      callback(extras)
    }
    val request = ApiRequest(
        StringDecoder.decode(byteArrayOf(), byteArrayOf(10)),
        AppGraph.formatPlain(StringDecoder.decode(byteArrayOf(), byteArrayOf())),
        retries = retries
    )
    ApiClient.execute(request, mapOf(), 0) { error, result, headers ->
      if (error != null) {
        // A transport error gives null, just like an empty result.
        Reporter.postWithFlag(callbackId, null)
        return@execute
      }
      val json = result.getJson()
      val countsArray = json.getJsonArray(StringDecoder.decode(byteArrayOf(), byteArrayOf(10)))
      if (countsArray == null) {
        AdLogger.logError(
            ProtocolException(StringDecoder.decode(byteArrayOf(), byteArrayOf()), StringDecoder.decode(byteArrayOf(), byteArrayOf())))
        Reporter.postWithFlag(callbackId, null)
        return@execute
      }
      val countsMap = mutableMapOf<String, Int>()
      // Non-object entries and entries missing either field are skipped; a repeated name keeps its
      // last count, and toInt truncates large longs.
      countsArray.forEach { item ->
        if (item is JsonObject) {
          val name = item.getString(StringDecoder.decode(byteArrayOf(115, 110), byteArrayOf(10)))
          val count = item.getLong(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
          if (name != null && count != null) {
            countsMap[name] = count.toInt()
          }
        }
      }
      Napier.i(tag = CountsFetcher::class.simpleName) { StringDecoder.decode(byteArrayOf(), byteArrayOf()) + countsMap.toString() }
      // An empty map is sent as null.
      Reporter.postWithFlag(callbackId, countsMap.ifEmpty { null })
    }
  }
}

/*
 * Feeds the rewarded-ad loaders from ProviderRegistry into a TaskRunner with no subscribers. A
 * queue keyed by EVENT_START and tagged with EVENT_LINKED calls start, and EVENT_FAIL calls show.
 */
package com.ads

internal class RewardedAdModule : TaskRunner(StringCipher.decode(byteArrayOf(64), byteArrayOf(10)), Action.EVENT_START.ordinal, Action.EVENT_FAIL.ordinal), RequestModule {

    override fun getTasks(): List<BaseAdLoader> = ProviderRegistry.getRewardedLoaders()

    override fun createItems(): List<Subscriber<*>> = emptyList()

    override fun createActions(): List<ListEntry<*, *>> = listOf(
        RequestQueue<EventRequest>(Action.EVENT_START.ordinal, ::start).withActions(Action.EVENT_LINKED.ordinal),
        ActionEntry<EventRequest>(Action.EVENT_FAIL.ordinal, ::show),
    )
}

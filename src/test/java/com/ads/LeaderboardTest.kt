/*
 * Checks leaderboard scoring and paged queries against the test server. score signs a user in,
 * posts a score and waits until the server holds one more scored post. query asks for one page of
 * the global board in one direction. LoggedInUser supplies the sign-in and the (code, data)
 * answers.
 */
package com.ads

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.SdkServer

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val server = SdkServer.get()

    private fun score(uid: String, score: Int) {
        LoggedInUser.signIn(uid)
        // Counting before posting lets the wait tell the new post apart from earlier ones.
        val sent = scores().size
        Sdk.lbScore(score)
        LoggedInUser.await { scores().size > sent }
    }

    // The scores that the user posts carry (the login's user-info posts carry none).
    private fun scores() = server.receivedAt(USER).mapNotNull { it.fields["score"] }

    /**
     * Answers the (code, list) pair of one global query page, upward or downward.
     */
    private fun query(up: Boolean) = LoggedInUser.call<List<LeaderboardEntry>> { Sdk.lbGlobalQuery(up, it) }

    @Test
    fun scoresAreRankedAndPagedFromTheQueryInit() {
        LoggedInUser.signIn("ann")
        // A query before lbQueryInit fails.
        assertEquals(0 to null, query(false))

        score("ann", 120)
        score("bob", 300)
        score("ann", 90) // not her best
        // From here each query answers one entry at a time.
        Sdk.lbQueryInit(LbQueryOptions(1))
        // Each direction keeps its own cursor: down goes from the top page to ann's row (hers: me); up starts at the
        // top page too, and above it there is nothing.
        assertEquals(listOf(300 to false), query(false)!!.second!!.map { it.score to it.me })
        assertEquals(listOf(120 to true), query(false)!!.second!!.map { it.score to it.me })
        assertEquals(listOf(300 to false), query(true)!!.second!!.map { it.score to it.me })
        assertEquals(1 to emptyList<LeaderboardEntry>(), query(true))
        // bob's post is the second scored one: the score, "_^", then his encoded uid.
        assertEquals("300_^${UserSession.encode("bob")}", scores()[1])
    }

    companion object {
        const val USER = "/proxygo/sdk/leaderboard/user"
    }
}

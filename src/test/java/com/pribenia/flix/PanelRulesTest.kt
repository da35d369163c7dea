/*
 * Fixes, with set inputs and a mock HTTP server, four rules. Server addresses are normalized and
 * credentials are taken out of links. MAC addresses become one canonical form. Expiry strings are
 * judged expired or not. Trial replies become Result values. Most tables map a raw input to the
 * exact output, with the input as the assertion message, so a broken rule names the input that
 * exposed it.
 */
package com.pribenia.flix

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the login and the pulse rest on: server addresses, the device MAC, expiry dates, the trial answer. */
@RunWith(RobolectricTestRunner::class)
class PanelRulesTest {

    @Test
    fun xtreamAddresses_areNormalized_andAccountsComeOutOfLinks() {
        // Default ports are dropped (80 for http, 443 for https) and other ports stay. Scheme and
        // host go to lower case, any path or query is cut, and a bare host gets http. Bracketed
        // IPv6 is kept. Blank, JSON-looking, non-HTTP and space-containing input gives an empty
        // string.
        val bases = mapOf(
            "tv.example.com:8080" to "http://tv.example.com:8080",
            " HTTP://TV.Example.com:80/player_api.php?username=a " to "http://tv.example.com",
            "https://tv.example.com:443/" to "https://tv.example.com",
            "https://tv.example.com:8443/c/" to "https://tv.example.com:8443",
            "http://[::1]:8000" to "http://[::1]:8000",
            "" to "", "   " to "", "{\"dns\":\"x\"}" to "", "[\"x\"]" to "", "ftp://tv.example.com" to "", "tv example.com" to ""
        )
        bases.forEach { (raw, base) -> assertEquals(raw, base, XtreamEndpoint.normalizeBase(raw)) }
        assertEquals("", XtreamEndpoint.normalizeBase(null))

        // Username and password come from the get.php query, and the base is everything before the
        // path.
        val link = XtreamEndpoint.resolve("tv.example.com:8080/get.php?username=ana&password=s3&type=m3u", "", "")
        assertEquals(XtreamEndpoint.Connection("http://tv.example.com:8080", "ana", "s3"), link)
        assertTrue(link.isComplete)
        // The same account is also read from a /movie/user/password/ path.
        assertEquals(XtreamEndpoint.Connection("http://tv.example.com", "ana", "s3"),
            XtreamEndpoint.resolve("http://tv.example.com/movie/ana/s3/10.mp4", "", ""))
        // A typed username wins over the link's once trimmed, while the password still comes from
        // the link because the typed one is empty.
        assertEquals(XtreamEndpoint.Connection("http://tv.example.com", "typed", "s3"),
            XtreamEndpoint.resolve("http://tv.example.com/get.php?username=ana&password=s3", " typed ", ""))
        // Without a password the connection is not complete.
        assertFalse(XtreamEndpoint.resolve("http://tv.example.com", "ana", "").isComplete)

        // Entries are normalized, invalid ones dropped and duplicates removed after normalization,
        // in first-seen order: the third entry equals the first once its upper case and port 80
        // are gone.
        assertEquals(listOf("http://a.example", "https://b.example"),
            XtreamEndpoint.normalizeDnsList(listOf("a.example", "", "HTTP://A.example:80/", "https://b.example", "nope nope")))
        // Bases are compared after normalization, so port 8080 differs from no port, and two
        // blanks never count as the same account.
        assertTrue(XtreamEndpoint.sameAccountBase("http://a.example:80/player_api.php", "A.EXAMPLE"))
        assertFalse(XtreamEndpoint.sameAccountBase("http://a.example:8080", "http://a.example"))
        assertFalse(XtreamEndpoint.sameAccountBase("", ""))
    }

    @Test
    fun macs_areNormalized_andPlaceholdersRefused() {
        // Dashed, dotted four-digit groups, spaced colon and bare twelve-digit forms all give the
        // lower-case colon form.
        listOf("AA-BB-CC-DD-EE-0F", "aabb.ccdd.ee0f", " aa:bb:cc:dd:ee:0f ", "AABBCCDDEE0F").forEach {
            assertEquals(it, "aa:bb:cc:dd:ee:0f", DeviceIdentity.normalizeMac(it))
        }
        // These all come out empty: blank input, the listed fixed addresses, five or seven octets,
        // and a non-hex octet.
        listOf("", "00:00:00:00:00:00", "02:00:00:00:00:00", "ff-ff-ff-ff-ff-ff", "aa:bb:cc:dd:ee", "gg:bb:cc:dd:ee:ff", "aa:bb:cc:dd:ee:ff:00")
            .forEach { assertEquals(it, "", DeviceIdentity.normalizeMac(it)) }
    }

    @Test
    fun expiry_readsPanelDates_aBlankDateNeverExpires_andAnUnreadableOneHas() {
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        fun date(pattern: String, at: Long) = SimpleDateFormat(pattern, Locale.US).format(Date(at))
        // All of these count as expired: yesterday's plain date, past dates in several layouts,
        // epoch seconds and epoch milliseconds from a minute ago, the zero forms and an unreadable
        // word.
        val expired = listOf(
            date("yyyy-MM-dd", now - day), "2000-01-01 10:00:00", "2000-01-01T10:00:00Z", "01/01/2000", "01/01/2000 10:00",
            ((now - 60_000) / 1000).toString(), (now - 60_000).toString(), "0", "0000-00-00 00:00:00", "ilimitado"
        )
        // A blank value never expires, and a plain date for today still counts as valid, as do a
        // timestamp and epoch seconds one day ahead.
        val notExpired = listOf(
            "", "  ", date("yyyy-MM-dd", now), date("dd/MM/yyyy", now), date("yyyy-MM-dd HH:mm:ss", now + day),
            ((now + day) / 1000).toString()
        )
        expired.forEach { assertTrue(it, MacPanelSync.isExpirationExpired(it)) }
        notExpired.forEach { assertFalse(it, MacPanelSync.isExpirationExpired(it)) }
    }

    @Test
    fun trialAnswers_areReadLeniently_andFailuresNeverThrow() {
        val server = MockWebServer()
        server.start()
        val client = OkHttpClient()
        fun create(response: MockResponse): TrialApiClient.Result {
            server.enqueue(response)
            return TrialApiClient.create(client, server.url("/teste").toString(), "aa:bb:cc:dd:ee:01", "tv", "Ana", "5511", false)
        }
        // The JSON object is found even after leading text, and a busy status is retryable but not
        // a success.
        val busy = create(MockResponse().setBody("""aviso {"status":"busy","message":"Database is locked, aguarde"}"""))
        assertEquals(listOf("busy", "Database is locked, aguarde"), listOf(busy.status, busy.message))
        assertTrue(busy.retryable && !busy.isSuccess)

        // result 0 becomes status error, with the mens field as the message and no retry.
        val refused = create(MockResponse().setBody("""{"result":0,"mens":"Teste já gerado"}"""))
        assertEquals(listOf("error", "Teste já gerado"), listOf(refused.status, refused.message))
        assertFalse(refused.retryable || refused.isSuccess)

        // An HTML error page is reduced to its text, with runs of spaces collapsed to one.
        val html = create(MockResponse().setResponseCode(502).setBody("<html><body><h1>Bad   gateway</h1></body></html>"))
        assertEquals(listOf("error", "Bad gateway"), listOf(html.status, html.message))

        // An empty body gets a fixed message rather than an empty one.
        val empty = create(MockResponse().setBody(""))
        assertEquals("Resposta vazia do servidor", empty.message)
        server.shutdown()

        // The server is already shut down, so this call cannot connect, yet it returns an error
        // result instead of throwing.
        val unreachable = TrialApiClient.create(client, server.url("/teste").toString(), "m", "tv", "Ana", "5511", false)
        assertEquals("error", unreachable.status)
        assertFalse(unreachable.isSuccess)
    }
}

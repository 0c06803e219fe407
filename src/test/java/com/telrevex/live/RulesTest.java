/*
 * Plain JUnit checks of the pure rule classes, run without Robolectric. The cases cover each edge
 * of AuthRules, ApiErrors, Session.accept, Api.json, Links and AudioSignalMeter. TODAY is passed
 * into the date checks, so the age boundary never depends on the clock.
 */
package com.telrevex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: form checks, error messages, the session, links and the audio meter. */
public class RulesTest {
    /**
     * The fixed reference day for every birthday and register case in this class.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 12, 16);

    @Test public void authRulesCheckEachFieldInOrder() {
        assertTrue(AuthRules.email("fan@moonlight.example"));
        // An address whose host has no dot fails, and so do null and a 102-character address.
        assertFalse(AuthRules.email("fan@localhost"));
        assertFalse(AuthRules.email(null));
        assertFalse(AuthRules.email("a".repeat(90) + "@example.com"));
        // Five characters are too short and 33 are too long. Six emoji pass, and matching lengths
        // with different text give the mismatch message.
        assertEquals("密碼需為 6–32 碼。", AuthRules.password("12345", "12345"));
        assertNull(AuthRules.password("😀😀😀😀😀😀", "😀😀😀😀😀😀"));
        assertEquals("密碼需為 6–32 碼。", AuthRules.password("x".repeat(33), "x".repeat(33)));
        assertEquals("兩次輸入的密碼不一致。", AuthRules.password("secret12", "secret13"));
        // A birthday exactly 18 years before TODAY passes and one day later fails the age rule. A
        // date after TODAY and one before 1900 are invalid, and an empty string asks the user to
        // choose.
        assertNull(AuthRules.birthday("2008-12-16", TODAY));
        assertEquals("必須年滿 18 歲才能註冊。", AuthRules.birthday("2008-12-17", TODAY));
        assertEquals("請選擇有效的出生日期。", AuthRules.birthday("2026-12-17", TODAY));
        assertEquals("請選擇有效的出生日期。", AuthRules.birthday("1899-12-31", TODAY));
        assertEquals("請選擇出生日期。", AuthRules.birthday("", TODAY));
        // Fields are checked in order, so a five-digit code is reported first even though every
        // later field is empty too. In these cases gender 0 means unchosen, and both agreement
        // flags must be true.
        assertEquals("請輸入 6 位數 Email 驗證碼。", AuthRules.register("a@b.tw", "12345", "", "", "", "", 0, false, false, TODAY));
        assertEquals("暱稱需為 2–50 個字。", AuthRules.register("a@b.tw", "123456", "月", "secret12", "secret12", "2000-01-01", 1, true, true, TODAY));
        assertEquals("請選擇性別。", AuthRules.register("a@b.tw", "123456", "小月", "secret12", "secret12", "2000-01-01", 0, true, true, TODAY));
        assertEquals("請閱讀並同意服務條款及隱私政策。", AuthRules.register("a@b.tw", "123456", "小月", "secret12", "secret12", "2000-01-01", 2, true, false, TODAY));
        assertNull(AuthRules.register("a@b.tw", "123456", "小月", "secret12", "secret12", "2000-01-01", 2, true, true, TODAY));
        // Full-width digits are not accepted as the six-digit code.
        assertEquals("請輸入 6 位數 Email 驗證碼。", AuthRules.reset("a@b.tw", "１２３４５６", "secret12", "secret12"));
    }

    @Test public void apiErrorsShowTheServersShortMessageOnly() {
        // A 401 gives the expiry message when the second argument is true, and the server's own
        // text when it is false. A 502 gives the generic service message.
        assertEquals("登入已過期，請重新登入。", ApiErrors.message(401, true, "x"));
        assertEquals("Email 或密碼錯誤。", ApiErrors.message(401, false, "Email 或密碼錯誤。"));
        assertEquals("服務暫時無法使用，請稍後重試。", ApiErrors.message(502, false, "壞了"));
        // The server's text passes unchanged only in the accepted case. ok, a blank string and 201
        // characters all fall back to the generic text, while exactly 200 characters pass.
        assertEquals("操作未完成，請稍後重試。", ApiErrors.message(400, false, "ok"));
        assertEquals("操作未完成，請稍後重試。", ApiErrors.message(400, false, "  "));
        assertEquals("操作未完成，請稍後重試。", ApiErrors.message(400, false, "字".repeat(201)));
        assertEquals("字".repeat(200), ApiErrors.message(400, false, "字".repeat(200)));
    }

    @Test public void sessionAcceptsOnlyACompleteLoginReply() throws Exception {
        Session.clear();
        // A reply is rejected for an empty refresh token or a user id of 0. A rejected reply
        // leaves Session logged out with an empty nickname.
        assertFalse(Session.accept(new JSONObject("{\"access_token\":\"a\",\"refresh_token\":\"\",\"user\":{\"id\":1}}")));
        assertFalse(Session.accept(new JSONObject("{\"access_token\":\"a\",\"refresh_token\":\"r\",\"user\":{\"id\":0,\"nickname\":\"x\"}}")));
        assertFalse(Session.loggedIn());
        assertEquals("", Session.nickname);
        // A complete reply logs in, takes the nickname from username and sets creator from
        // is_creator. Session is static, so it is cleared again at the end.
        assertTrue(Session.accept(new JSONObject("{\"access_token\":\"a\",\"refresh_token\":\"r\",\"user\":{\"id\":7,\"username\":\"月月\",\"email\":\"m@b.tw\",\"is_creator\":true}}")));
        assertTrue(Session.loggedIn() && Session.creator);
        assertEquals("月月", Session.nickname);
        assertEquals("r", Session.refresh);
        Session.clear();
    }

    @Test public void apiJsonPairsKeysWithValues() {
        // Arguments alternate key and value, and an odd count throws IllegalArgumentException.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", Api.json("a", "1", "b", "2").toString());
        assertThrows(IllegalArgumentException.class, () -> Api.json("a"));
    }

    @Test public void linksTrustOnlyTheLiveSitesOverHttps() {
        // Only https to the listed hosts passes, with an explicit port 443 allowed. Another port,
        // plain http, user info in the address, another host and null all fail.
        assertTrue(Links.trustedWeb("https://live.streamhub.example/moon-cafe/embed/video"));
        assertTrue(Links.trustedWeb("https://streamhub.example:443/x"));
        assertFalse(Links.trustedWeb("https://streamhub.example:8443/x"));
        assertFalse(Links.trustedWeb("http://streamhub.example/x"));
        assertFalse(Links.trustedWeb("https://user@streamhub.example/x"));
        assertFalse(Links.trustedWeb("https://evil.example/x"));
        assertFalse(Links.trustedWeb(null));
        // A watch slug must be lowercase, at least 2 characters, at most 64, and must not start
        // with a hyphen. Otherwise the method returns null.
        assertEquals("https://streamhub.example/livestream/ab", Links.watch("ab"));
        assertNull(Links.watch("a"));
        assertNull(Links.watch("-ab"));
        assertNull(Links.watch("Moon"));
        assertNull(Links.watch("a".repeat(65)));
        assertNull(Links.watch(null));
    }

    @Test public void streamLinksNeedTheIngestAndAPlainKey() {
        // Joins the ingest address and the key with a slash. The ingest must be rtmp on the
        // default port or 1935, on the live path, with no query. The key must be non-empty and may
        // hold only letters, digits, underscores and hyphens.
        assertEquals("rtmp://live.streamhub.example/live/k_1-A", Links.stream("rtmp://live.streamhub.example/live", "k_1-A"));
        assertEquals("rtmp://live.streamhub.example:1935/live/k", Links.stream("rtmp://live.streamhub.example:1935/live", "k"));
        assertNull(Links.stream("rtmp://live.streamhub.example:1936/live", "k"));
        assertNull(Links.stream("rtmps://live.streamhub.example/live", "k"));
        assertNull(Links.stream("rtmp://other.example/live", "k"));
        assertNull(Links.stream("rtmp://live.streamhub.example/app", "k"));
        assertNull(Links.stream("rtmp://live.streamhub.example/live?x=1", "k"));
        assertNull(Links.stream("rtmp://live.streamhub.example/live", "k/../x"));
        assertNull(Links.stream("rtmp://live.streamhub.example/live", ""));
        assertNull(Links.stream(null, "k"));
        assertNull(Links.stream("rtmp://live.streamhub.example/live", null));
    }

    @Test public void audioMeterKeepsThePeakOfEveryEighthSampleUntilTaken() {
        AudioSignalMeter meter = new AudioSignalMeter();
        assertFalse(meter.receiving());
        // Only samples 0, 8 and 16 of the little-endian 16-bit data are read. Bytes 2 and 3 belong
        // to skipped sample 1. The 792 peak comes from bytes 16 and 17, and byte 32 has no second
        // byte.
        byte[] pcm = new byte[33];
        pcm[2] = 0x10; pcm[3] = 0x27;
        pcm[16] = (byte) 0xE8; pcm[17] = (byte) 0xFC;
        pcm[32] = 0x7F;
        // process returns the very array it was given. takePeak resets the peak to 0, and reset
        // turns receiving off again.
        assertEquals(pcm, meter.process(pcm));
        assertTrue(meter.receiving());
        meter.process(new byte[16]);
        assertEquals(792, meter.takePeak());
        assertEquals(0, meter.takePeak());
        meter.reset();
        assertFalse(meter.receiving());
    }
}

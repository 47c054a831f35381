/*
 * Robolectric tests for the game's web messages against the test GameServer. logData posts events,
 * and makeWebRequest turns a numbered type into a call to a /bapi endpoint. That call is answered
 * with processWebResponse or processWebFailure, keyed by the request index, and
 * checkStaffingClaims asks for a claim count. Each test reads the requests the server recorded.
 */
package com.torbero.hiddenobjectmysterysociety2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubs.Game;
import stubs.GameRunner;
import stubs.GameServer;

@RunWith(GameRunner.class)
public class WebTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private Game game;

    @Before
    public void start() throws Exception {
        game = new Game();
        // User details are saved first because web requests carry the username and key; the
        // requests made during setup are then cleared.
        game.send("saveUserDetails", "{\"username\":\"player1\",\"secretkey\":\"s3cret\"}");
        game.server.requests.clear();
    }

    @Test
    public void logDataPostsTheEventWithAStableDeviceId() throws Exception {
        game.send("logData", "{\"action\":\"level_start\",\"trackingCode\":\"12\"}");
        game.send("logData", "{\"action\":\"level_end\",\"trackingCode\":\"13\"}");
        game.send("logData", "{\"action\":\"purchase\",\"trackingCode\":\"14\"}");
        List<GameServer.Request> posts = game.server.requests("/log/logpost");
        // Three events give only two posts, so one of them is not sent; only the first body is
        // checked field by field.
        assertEquals(2, posts.size());
        JsonNode first = mapper.readTree(posts.get(0).body);
        JsonNode second = mapper.readTree(posts.get(1).body);
        assertEquals("POST", posts.get(0).method);
        assertEquals("level_start", first.get("action").asText());
        assertEquals("12", first.get("trackingCode").asText());
        assertEquals("hog4-and", first.get("appId").asText());
        // userId equals deviceId, and the id stays the same across posts.
        assertEquals(first.get("deviceId").asText(), first.get("userId").asText());
        assertEquals(first.get("deviceId").asText(), second.get("deviceId").asText());
    }

    @Test
    public void webRequestSendsTheUserAndAnswersTheGame() throws Exception {
        game.send("makeWebRequest", "{\"type\":\"1\",\"index\":\"7\"}");
        GameServer.Request get = game.server.requests("/bapi/get_pending_gifts").get(0);
        assertEquals("GET", get.method);
        // The query is compared as a set, so parameter order is free.
        assertEquals(new HashSet<>(Arrays.asList("userName=player1", "key=s3cret", "appId=roll-hog4", "v=3")),
                new HashSet<>(Arrays.asList(get.query.split("&"))));
        Map<String, String> answer = game.last("processWebResponse");
        // requestId echoes the message's index, and response holds the server's body as text.
        assertEquals("7", answer.get("requestId"));
        assertEquals("get_pending_gifts", mapper.readTree(answer.get("response")).get("endpoint").asText());
    }

    @Test
    public void updateUserV3PostsJsonWithHighScores() throws Exception {
        game.send("makeWebRequest", "{\"type\":\"18\",\"index\":\"8\",\"param1\":\"3\",\"param2\":\"12\","
                + "\"param3\":\"0\",\"highScores\":\"100,200\"}");
        GameServer.Request post = game.server.requests("/bapi/update_user_v3").get(0);
        assertEquals("POST", post.method);
        JsonNode body = mapper.readTree(post.body);
        // The comma string "100,200" is sent as a JSON array of strings, and param2 becomes level.
        assertEquals("[\"100\",\"200\"]", body.get("highScores").toString());
        assertEquals("player1", body.get("userName").asText());
        assertEquals("12", body.get("level").asText());
        assertEquals("8", game.last("processWebResponse").get("requestId"));
    }

    @Test
    public void webRequestFailsWhenTheServerIsDown() throws Exception {
        // The server is started again in finally, so it is running even if send throws.
        game.server.stop();
        try {
            game.send("makeWebRequest", "{\"type\":\"17\",\"index\":\"9\"}");
        } finally {
            game.server.start();
        }
        // With the server down, the game gets processWebFailure with the index and no response.
        assertEquals("9", game.last("processWebFailure").get("requestId"));
        assertNull(game.last("processWebResponse"));
    }

    @Test
    public void unknownRequestTypeSendsNothing() {
        // Type 99 maps to no endpoint, so nothing is requested and no failure is reported.
        game.send("makeWebRequest", "{\"type\":\"99\",\"index\":\"1\"}");
        assertTrue(game.server.requests.isEmpty());
        assertNull(game.last("processWebFailure"));
    }

    @Test
    public void staffingClaimsAnswerOnlyForACountedValue() {
        // Only the value loc-7 has a count on the server.
        game.server.claims("loc-7", 4);
        game.send("checkStaffingClaims", "{\"locationId\":\"7\",\"value\":\"loc-7\"}");
        Map<String, String> claimed = game.last("setClaimedStaffing");
        assertEquals("7", claimed.get("locationId"));
        assertEquals("4", claimed.get("claimCount"));

        game.send("checkStaffingClaims", "{\"locationId\":\"8\",\"value\":\"loc-8\"}");
        assertEquals(2, game.server.requests("/bapi/get_claims_count_by_value").size());
        // loc-8 has no count, so the request is still made but no new setClaimedStaffing is sent,
        // and the last one is still for location 7.
        assertEquals("7", game.last("setClaimedStaffing").get("locationId"));
    }
}

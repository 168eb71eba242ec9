/*
 * Tests the Nitrite store through JSON-RPC at POST /store/v2. Each test opens a database new to
 * this run, which holds three sample documents in "items". Results are reduced to comma-joined
 * document codes, so one string compare checks both membership and order. Every database is closed
 * once the class has run.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.MAPPER;
import static com.milerel.webutils.ServiceTestSupport.send;
import static com.milerel.webutils.ServiceTestSupport.startService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Store V2 (Nitrite) through JSON-RPC at POST /store/v2.
 */
class StoreV2Test {

    /**
     * A base-36 clock suffix keeps database names from one run apart from those left by earlier
     * runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Codes 1, 2 and 3 have prices 3, 1 and 5 and tags red, yellow and red; the queries below are
     * checked against these values.
     */
    private static final String ITEMS = "[{'code':'1','name':'apple','price':3,'tag':'red'},"
            + "{'code':'2','name':'banana','price':1,'tag':'yellow'},{'code':'3','name':'cherry','price':5,'tag':'red'}]";

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @AfterAll
    static void closeAll() throws Exception {
        rpc("closeAll", "{}");
    }

    /**
     * Calls a method with params written in single-quoted JSON.
     */
    private static JsonNode rpc(String method, String params) throws Exception {
        // params is spliced in as raw text, so it must already be a JSON object; the id is always
        // 1.
        String body = "{'jsonrpc':'2.0','id':1,'method':'" + method + "','params':" + params + "}";
        return MAPPER.readTree(send("POST", "store/v2", body.replace('\'', '"')).body());
    }

    /**
     * Opens a new database holding ITEMS in "items"; returns the params naming that collection.
     */
    private static String open(String db) throws Exception {
        // Authenticating with a new name creates the database, and the result is the text "OK".
        assertEquals("OK", rpc("auth", "{'username':'" + db + RUN + "','password':'pw'}").path("result").asText());
        // The fragment has no braces, so callers can add more fields and wrap it in braces
        // themselves.
        String at = "'database':'" + db + RUN + "','collection':'items'";
        rpc("createCollection", "{" + at + ",'content':" + ITEMS + "}");
        return at;
    }

    /**
     * The codes of the documents in a method's result, in order.
     */
    private static String codes(String method, String params) throws Exception {
        List<String> codes = new ArrayList<>();
        // A missing result gives a node with no elements, so an empty or deleted collection yields
        // an empty string.
        rpc(method, params).path("result").forEach(document -> codes.add(document.path("code").asText()));
        return String.join(",", codes);
    }

    private static String query(String at, String queryAndSort) throws Exception {
        // queryAndSort is spliced in raw, so it may be a query object followed by ",'sort':{...}".
        return codes("queryCollection", "{" + at + ",'query':" + queryAndSort + "}");
    }

    @Test
    void everyMethodOfTheSwitch() throws Exception {
        String at = open("v2methods");
        assertTrue(rpc("listDatabases", "{}").path("result").toString().contains("\"v2methods" + RUN + "\""));
        // Code 3 gets price 6 and code 4 is added at price 2, which gives four documents for the
        // queries below.
        rpc("updateCollection", "{" + at + ",'content':[{'code':'3','name':'cherry','price':6,'tag':'red'},"
                + "{'code':'4','name':'date','price':2,'tag':'brown'}]}");
        assertEquals("4,3,2,1", codes("readCollection", "{" + at + "}"));
        // The full order is 4,3,2,1, so page 1 of size 2 is the second pair, and pages start at 0.
        assertEquals("2,1", codes("readCollectionPage", "{" + at + ",'pageNumber':1,'pageSize':2}"));
        rpc("createDocument", "{" + at + ",'document':{'code':'5','name':'elder','price':4,'tag':'black'}}");
        rpc("updateDocument", "{" + at + ",'code':'5','document':{'code':'5','name':'elderberry','price':4}}");
        assertEquals("elderberry", rpc("readDocument", "{" + at + ",'code':'5'}").path("result").path("name").asText());
        rpc("deleteDocument", "{" + at + ",'code':'5'}");
        // A deleted document reads back as JSON null.
        assertEquals("null", rpc("readDocument", "{" + at + ",'code':'5'}").path("result").toString());
        assertEquals("3,1", query(at, "{'operation':'eq','key':'tag','value':'red'}"));
        assertEquals("4,2", query(at, "{'operation':'eq','key':'tag','value':'red','not':true}"));
        // With prices 1:3, 2:1, 3:6 and 4:2, only codes 3 and 1 are above 2.
        assertEquals("3,1", query(at, "{'operation':'gt','key':'price','value':2}"));
        assertEquals("2", query(at, "{'operation':'lt','key':'price','value':2}"));
        assertEquals("3,1", query(at, "{'operation':'gte','key':'price','value':3}"));
        // Codes 4 and 2, at prices 2 and 1, are at or below 2.
        assertEquals("4,2", query(at, "{'operation':'lte','key':'price','value':2}"));
        assertEquals("4,1", query(at, "{'operation':'in','key':'name','value':['apple','date']}"));
        // Only banana and cherry start with b or c.
        assertEquals("3,2", query(at, "{'operation':'regex','key':'name','value':'^[bc]'}"));
        // Code 3 is the only red document above price 5, at price 6.
        assertEquals("3", query(at, "{'operation':'and','children':[{'operation':'eq','key':'tag','value':'red'},"
                + "{'operation':'gt','key':'price','value':5}]}"));
        assertEquals("2,4", query(at, "{'operation':'or','children':[{'operation':'eq','key':'tag','value':'yellow'},"
                + "{'operation':'eq','key':'tag','value':'brown'}]}"));
        // Ascending price gives 2(1), 4(2), 1(3), 3(6).
        assertEquals("2,4,1,3", query(at, "{'operation':'gt','key':'price','value':0},'sort':{'field':'price','sortOrder':'asc'}"));
        rpc("deleteDocuments", "{" + at + ",'query':{'key':'price','value':2}}");
        assertEquals("4,3,1", codes("readCollection", "{" + at + "}"));
        // An eq on tag brown removes code 4, which leaves 3 and 1.
        rpc("deleteDocuments", "{" + at + ",'query':{'operation':'eq','key':'tag','value':'brown'}}");
        assertEquals("3,1", codes("readCollection", "{" + at + "}"));
        rpc("deleteCollection", "{" + at + "}");
        assertEquals("", codes("readCollection", "{" + at + "}"));
        rpc("closeDb", "{'database':'v2methods" + RUN + "'}");
        // After closeDb the database must be authenticated again, so reads are refused with 403.
        assertEquals(403, rpc("readCollection", "{" + at + "}").path("error").path("code").asInt());
    }

    @Test
    void listCollectionsGivesTheNamesAsCreated() throws Exception {
        open("v2list");
        assertEquals("[\"items\"]", rpc("listCollections", "{'database':'v2list" + RUN + "'}").path("result").toString());
    }

    @Test
    void deleteCollectionsRemovesEveryCollection() throws Exception {
        String at = open("v2drop");
        rpc("deleteCollections", "{'database':'v2drop" + RUN + "'}");
        // With every collection dropped, items reads back empty.
        assertEquals("", codes("readCollection", "{" + at + "}"));
    }

    @Test
    void sortedAndOrQueriesComeBackSorted() throws Exception {
        String at = open("v2sort");
        // Red and yellow together cover all three documents. Sorted by ascending price, they are
        // 2(1), 1(3), 3(5).
        assertEquals("2,1,3", query(at, "{'operation':'or','children':[{'operation':'eq','key':'tag','value':'red'},"
                + "{'operation':'eq','key':'tag','value':'yellow'}]},'sort':{'field':'price','sortOrder':'asc'}"));
        // All three prices lie between 0 and 9, so descending price gives 3(5), 1(3), 2(1).
        assertEquals("3,1,2", query(at, "{'operation':'and','children':[{'operation':'gt','key':'price','value':0},"
                + "{'operation':'lt','key':'price','value':9}]},'sort':{'field':'price','sortOrder':'desc'}"));
    }

    @Test
    void wrongPasswordOnAStoredDatabaseIs403() throws Exception {
        open("v2pw");
        // Closing the database makes the next auth check the password against the stored database,
        // not an open one.
        rpc("closeDb", "{'database':'v2pw" + RUN + "'}");
        assertEquals(403, rpc("auth", "{'username':'v2pw" + RUN + "','password':'wrong'}").path("error").path("code").asInt());
        assertEquals("OK", rpc("auth", "{'username':'v2pw" + RUN + "','password':'pw'}").path("result").asText());
    }
}

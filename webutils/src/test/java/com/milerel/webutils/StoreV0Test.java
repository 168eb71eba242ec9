/*
 * Tests the Derby store through the /store HTTP paths and answers in the shape the page expects.
 * It also drives the connection pool directly, and checks that both stores answer 409 once
 * disabled. Each test opens its own store with POST auth under a name unique to the run and closes
 * it with DELETE auth/<name>. The tests touch the shared DerbyStoreService and NitriteStoreService
 * singletons, and a file folder beside the working directory.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.send;
import static com.milerel.webutils.ServiceTestSupport.startService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.milerel.webutils.services.software.store.DerbyConnectionPool;
import com.milerel.webutils.services.software.store.DerbyStoreService;
import com.milerel.webutils.services.software.store.DerbyStoreServiceDatabaseAccess;
import com.milerel.webutils.services.software.store.NitriteStoreService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Store V0 (Derby) under /store, as the POS page calls it; and the 409 both stores answer in
 * standalone mode.
 */
class StoreV0Test {

    /**
     * A base-36 millisecond clock makes each run's store name new, so stores left on disk by
     * earlier runs are never reused.
     */
    private static final String DB = "v0" + Long.toString(System.currentTimeMillis(), 36);

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    /**
     * Sends a request (JSON in single quotes) and checks its status; returns the body.
     */
    private static String call(int status, String method, String path, String json) throws Exception {
        // Single quotes become double quotes, so JSON can be written in Java strings without
        // escapes. A null body is passed on as null for GET and DELETE.
        HttpResponse<String> response = send(method, "store/" + path, json == null ? null : json.replace('\'', '"'));
        // The failure message carries the method, the path and the body.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // Double quotes are swapped back to single quotes, so expected values stay readable. This
        // swap also changes any double quote inside a value.
        return response.body().replace('"', '\'');
    }

    @Test
    void everyOperationOfTheStore() throws Exception {
        String auth = "{'userName':'" + DB + "','password':'pw','key':'boot-key-1234'}";
        call(200, "POST", "auth", auth);
        // GET auth lists the stores now open, which is just this one.
        assertEquals("['" + DB + "']", call(200, "GET", "auth", null));
        call(200, "POST", DB + "/items", "{'code':'A1','name':'Apple'}");
        call(200, "POST", DB + "/items", "{'code':'B2','name':'Banana'}");
        assertEquals("['items']", call(200, "GET", DB, null));
        call(200, "PUT", DB + "/items/A1", "{'code':'A1','name':'Apricot'}");
        assertEquals("{'code':'A1','name':'Apricot'}", call(200, "GET", DB + "/items/A1", null));
        assertEquals("[{'code':'A1','name':'Apricot'},{'code':'B2','name':'Banana'}]", call(200, "GET", DB + "/items", null));
        // With A1 and B2 in order, page 1 of size 1 yields B2, so page numbers start at 0.
        assertEquals("[{'code':'B2','name':'Banana'}]", call(200, "GET", DB + "/items?pageNumber=1&pageSize=1", null));
        call(200, "POST", "bulk/" + DB + "/fruit", "[{'code':'C3','name':'Cherry'},{'code':'D4','name':'Date'}]");
        // After the bulk POST makes C3 and D4, the bulk PUT updates C3 and adds E5, which leaves
        // three documents.
        call(200, "PUT", "bulk/" + DB + "/fruit", "[{'code':'C3','name':'Red cherry'},{'code':'E5','name':'Elder'}]");
        // "CHERRY" matches "Red cherry", so the search ignores case, and the earlier name is gone
        // after the update.
        assertEquals("[{'code':'C3','name':'Red cherry'}]", call(200, "POST", "search/" + DB + "/fruit", "{'query':'CHERRY'}"));
        // Three documents give four pieces when the body is split on "code", hence the minus one.
        assertEquals(3, call(200, "GET", DB + "/fruit", null).split("code").length - 1);
        call(200, "DELETE", DB + "/items/B2", null);
        call(404, "GET", DB + "/items/B2", null);
        // Deleting by collection path drops the whole collection, so only items is listed
        // afterwards.
        call(200, "DELETE", DB + "/fruit", null);
        assertEquals("['items']", call(200, "GET", DB, null));
        call(200, "DELETE", DB, null);
        assertEquals("[]", call(200, "GET", DB, null));
        call(200, "DELETE", "auth/" + DB, null);
        // A closed store refuses access with 403 until it is opened again.
        call(403, "GET", DB, null);
        // The store still exists on disk, so a wrong password is refused.
        call(403, "POST", "auth", auth.replace("'pw'", "'wrong'"));
        call(200, "POST", "auth", auth);
        // DELETE auth without a name closes every open store, so the list below is empty.
        call(200, "DELETE", "auth", null);
        assertEquals("[]", call(200, "GET", "auth", null));
    }

    @Test
    void aNewCollectionTakesLongCodesKeepsItsNameAndIsStoredEncrypted() throws Exception {
        String db = DB + "e";
        call(200, "POST", "auth", "{'userName':'" + db + "','password':'pw','key':'boot-key-1234'}");
        // The code is 15 characters long, and the name has an underscore, which the listing must
        // show unchanged.
        call(200, "POST", db + "/cart_items", "{'code':'CODE-0123456789','name':'Plain marker'}");
        assertEquals("['cart_items']", call(200, "GET", db, null));
        call(200, "DELETE", "auth/" + db, null);
        // The store is closed first so its files are complete. They sit under ../bsn_storage
        // relative to the working directory.
        try (Stream<Path> files = Files.walk(Paths.get("../bsn_storage/STORE_" + db))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // ISO-8859-1 maps each byte to one character, so any bytes decode, and stored
                // plaintext would show up as the marker.
                assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Plain marker"), file.toString());
            }
        }
    }

    @Test
    void closingThePoolWaitsForACheckedOutConnection() throws Exception {
        String db = DB + "p";
        call(200, "POST", "auth", "{'userName':'" + db + "','password':'pw','key':'boot-key-1234'}");
        DerbyStoreServiceDatabaseAccess dba = DerbyStoreService.getInstance().getUserStorage(db);
        // A separate pool, so the service's own connections are not involved.
        DerbyConnectionPool pool = new DerbyConnectionPool();
        Connection connection = pool.checkOut(dba);
        // closeAll should block while a connection is checked out. The thread is a daemon, so a
        // hang cannot keep the JVM alive.
        Thread closer = new Thread(() -> pool.closeAll(dba));
        closer.setDaemon(true);
        closer.start();
        // The pause lets the closer start waiting before the connection is returned.
        Thread.sleep(300);
        // Returning the connection must release the closer within five seconds. The preemptive
        // timeout stops the test if the join hangs.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            pool.checkIn(connection);
            closer.join();
        });
        call(200, "DELETE", "auth/" + db, null);
    }

    @Test
    void standaloneModeAnswers409() throws Exception {
        // What Main does when started with -Dmode=standalone
        DerbyStoreService.getInstance().disable();
        NitriteStoreService.getInstance().disable();
        try {
            call(409, "POST", "auth", "{'userName':'" + DB + "','password':'pw','key':'boot-key-1234'}");
            // The JSON-RPC endpoint answers HTTP 200 and puts 409 in its error. The regex takes
            // the digits after 'code':, with quotes already swapped to single ones.
            assertEquals("409", call(200, "POST", "v2", "{'jsonrpc':'2.0','id':1,'method':'listCollections','params':{'database':'x'}}")
                    .replaceAll(".*'code':(\\d+).*", "$1"));
        } finally {
            // Both stores are re-enabled in finally, because the singletons are shared with the
            // other tests in this JVM.
            DerbyStoreService.getInstance().enable();
            NitriteStoreService.getInstance().enable();
        }
    }
}

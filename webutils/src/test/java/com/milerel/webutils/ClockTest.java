/*
 * Exercises clockService against a local clock server that is started once with an admin user and
 * password and seeded with transactions for two employees. Every call goes through clockService,
 * which sends the same type, host, port and user fields, with the password chosen per call. Each
 * test configures the service before querying, so whatever an earlier test saved is replaced. The
 * query test checks both the filtering and the way each row is turned into the service's output
 * fields.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.MAPPER;
import static com.milerel.webutils.ServiceTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ZKTecoClockServer;

/**
 * clockService against the ZKTeco clock stand-in, which serves two transactions a page.
 */
class ClockTest {

    private static ZKTecoClockServer clock;

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
        // The server's port is read back through getPort in every request, so the value passed
        // here is never written into a request.
        clock = ZKTecoClockServer.start(0, "admin", "s3cret", 2);
        // Six rows belong to employee 1001; the row for 1002 and the row of the following day are
        // the ones the query below must leave out.
        clock.addTransaction("1001", "2024-03-05 08:01:10", "0");
        clock.addTransaction("1002", "2024-03-05 08:05:00", "0");
        clock.addTransaction("1001", "2024-03-05 12:00:00", "2");
        clock.addTransaction("1001", "2024-03-05 13:00:00", "3");
        clock.addTransaction("1001", "2024-03-05 17:00:00", "1");
        clock.addTransaction("1001", "2024-03-05 18:30:00", "4");
        clock.addTransaction("1001", "2024-03-06 08:00:00", "0");
    }

    @AfterAll
    static void stop() {
        clock.close();
    }

    private static JsonNode clockService(String action, String type, String password, String extra) throws Exception {
        // Taking the password as a parameter lets wrongPasswordGivesError send a bad one, while
        // the other connection fields stay the same.
        return call("clockService", action, ",\"type\":\"" + type + "\",\"ip\":\"localhost\",\"port\":" + clock.getPort()
                + ",\"userName\":\"admin\",\"password\":\"" + password + "\"" + extra);
    }

    @Test
    void configureAndGetConfiguration() throws Exception {
        assertEquals("successResponse", clockService("configure", "ZKTeco", "s3cret", "").path("responseType").asText());
        JsonNode config = call("clockService", "getConfiguration", "");
        assertEquals("clockConfiguration", config.path("responseType").asText());
        assertEquals("ZKTeco", config.path("type").asText());
        assertEquals("localhost", config.path("ip").asText());
        assertEquals(clock.getPort(), config.path("port").asInt());
        assertEquals("admin", config.path("userName").asText());
    }

    @Test
    void queryMapsTransactionsOfEveryPage() throws Exception {
        clockService("configure", "ZKTeco", "s3cret", "");
        JsonNode response = clockService("query", "ZKTeco", "s3cret",
                ",\"queryParams\":{\"emp_code\":\"1001\",\"end_time\":\"2024-03-05 23:59:59\"}");
        assertEquals("clockResponse", response.path("responseType").asText(), response.toString());
        // Status codes map as traced here: 0 gives action 10, 1 gives 20, 2 gives 30, 3 gives 40
        // and 4 gives 10. The date is rewritten day first with slashes, and the time is kept as it
        // was.
        assertEquals(MAPPER.readTree("["
                + "{\"employeeNumber\":\"1001\",\"date\":\"05/03/2024\",\"time\":\"08:01:10\",\"attendanceAction\":\"10\"},"
                + "{\"employeeNumber\":\"1001\",\"date\":\"05/03/2024\",\"time\":\"12:00:00\",\"attendanceAction\":\"30\"},"
                + "{\"employeeNumber\":\"1001\",\"date\":\"05/03/2024\",\"time\":\"13:00:00\",\"attendanceAction\":\"40\"},"
                + "{\"employeeNumber\":\"1001\",\"date\":\"05/03/2024\",\"time\":\"17:00:00\",\"attendanceAction\":\"20\"},"
                + "{\"employeeNumber\":\"1001\",\"date\":\"05/03/2024\",\"time\":\"18:30:00\",\"attendanceAction\":\"10\"}]"),
                MAPPER.readTree(response.path("data").asText()));
    }

    @Test
    void wrongPasswordGivesError() throws Exception {
        // The configure result is not checked; only the query must fail, with the token error.
        clockService("configure", "ZKTeco", "wrong", "");
        JsonNode response = clockService("query", "ZKTeco", "wrong", "");
        assertEquals("errorResponse", response.path("responseType").asText());
        assertEquals("ZKTeco :Failed to get Clock Token", response.path("failure").asText());
    }

    @Test
    void unsupportedTypeGivesError() throws Exception {
        // Only the query's failure is checked, and it names the unknown type in its text.
        clockService("configure", "Acme", "s3cret", "");
        JsonNode response = clockService("query", "Acme", "s3cret", "");
        assertEquals("errorResponse", response.path("responseType").asText());
        assertEquals("Couldn't find Clock :Acme", response.path("failure").asText());
    }
}

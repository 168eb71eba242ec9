/*
 * Fetches attendance punches from a clock's REST API and converts them to the record format IClock
 * defines. callClockService first POSTs the configured credentials to get a token. addDataPages
 * then sends authorised GET requests for transactions page by page, recursing while the response
 * has a string "next" value and collecting every "data" array into one list. mapDataToActString
 * turns each punch into employee number, date, time and action code and serialises the list as
 * JSON for the ClockResponse. Token failures surface as TOKEN_FAIL, and everything after the
 * token, parse errors included, surfaces as QUERY_FAIL.
 */
package com.milerel.webutils.services.hardware.clock;

import com.milerel.webutils.request.ClockServiceRequest;
import com.milerel.webutils.response.ClockConfiguration;
import com.milerel.webutils.response.ClockResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZKTecoClock implements IClock {

    /**
     * Returned by getClockType and used as the clock name in every ClockException and log line
     * here.
     */
    public static final String ZKTECO = "ZKTeco";
    private static final Logger LOG = Logger.getLogger(ZKTecoClock.class.getName());

    /*------------------------------constants----------------------------------*/

    private static final String DATA = "data";
    /**
     * Also the query parameter name for the page number, while NEXT is the response key whose
     * string value triggers another request.
     */
    private static final String PAGE = "page";
    private static final String NEXT = "next";

    private static final String EMP_CODE = "emp_code";
    private static final String PUNCH_TIME = "punch_time";
    private static final String PUNCH_STATE = "punch_state";

    /**
     * Format of punch_time in the raw records; it is parsed with this pattern and reformatted with
     * IClock's date and time patterns.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final SimpleDateFormat localDateTimeFormatter = new SimpleDateFormat(DATE_FORMAT);



    /*----------------------------getClockType--------------------------------*/

    @Override
    public String getClockType() {
        return ZKTECO;
    }


    /*---------------------callClockService-------------------------------*/

    @Override
    public ClockResponse callClockService(ClockConfiguration config, ClockServiceRequest request) throws Exception {

        String zKTecoToken;
        try {
            // Any failure, including a rejected status, is logged only with the clock type, and
            // the ClockException carries no cause.
            zKTecoToken = getZKTecoToken(config);
        } catch (Exception exc) {
            LOG.severe("Unable to get ZKTeco Token for clock :" + getClockType());
            throw new ClockException(getClockType(), ClockException.ClockExceptionCode.TOKEN_FAIL);
        }
        try {
            // The PARSE_FAIL ClockException raised further down is caught here too, so callers see
            // QUERY_FAIL for it.
            return getZKTecoQueryResult(config, zKTecoToken, request.getQueryParams());
        } catch (Exception exc) {
            LOG.severe("Unable to run ZKTeco Query  for clock :" + getClockType());
            throw new ClockException(getClockType(), ClockException.ClockExceptionCode.QUERY_FAIL);
        }
    }

    /*---------------------getZKTecoToken----------------------*/


    private static String getZKTecoToken(ClockConfiguration config) throws Exception {
        LOG.log(Level.INFO, "creating ZKTeco service URL");
        URL url = new URL("http://" + config.getIp() + ":" + config.getPort() + "/api-token-auth/");
        LOG.log(Level.INFO, "trying to Open connection to url :" + url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");

        // Gson writes this as a JSON object with username and password keys; HashMap does not fix
        // their order.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", config.getUserName());
        parameters.put("password", config.getPassword());

        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "*/*");
        // Must be set before getOutputStream; the try-with-resources closes the stream so the body
        // is complete before getResponseCode.
        con.setDoOutput(true);
        LOG.log(Level.INFO, "trying to get Output stream from ZKTeco service");
        try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            out.writeBytes(new Gson().toJson(parameters));
            out.flush();
        }

        int status = con.getResponseCode();

        Reader streamReader;

        // Statuses above 299, redirects included, are read from the error stream so the body is
        // drained before disconnect, then rejected below.
        if (status > 299) {
            streamReader = new InputStreamReader(con.getErrorStream());
        } else {
            streamReader = new InputStreamReader(con.getInputStream());
        }
        String inputLine;
        StringBuilder content = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                streamReader)) {
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        } finally {
            con.disconnect();
        }
        if (status > 299) {
            throw new IOException("ZKTeco token service answered " + status);
        }
        // The body is read as a flat string-to-string map, and a missing "token" key makes this
        // return null.
        Map<String, String> jsonMap = new Gson().fromJson(content.toString(),
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        LOG.log(Level.INFO, "got response from ZKTeco token service successfully");
        return jsonMap.get("token");
    }


    /*---------------------encode parameters to URL----------------------*/

    private static String getParamsString(Map<String, String> params)
            throws UnsupportedEncodingException {
        // Builds "?k=v&k=v" with keys and values URL-encoded as UTF-8, then drops the last
        // character. {page=2} gives "?page=2&" and then "?page=2", while an empty map turns "?"
        // into "", so no query string is added.
        StringBuilder result = new StringBuilder("?");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }

        String resultString = result.toString();
        return resultString.length() > 0
                ? resultString.substring(0, resultString.length() - 1)
                : resultString;
    }


    /*---------------------getZKTecoQueryResult----------------------*/

    private ClockResponse getZKTecoQueryResult(ClockConfiguration config, String token, HashMap<String, String> queryParams) throws Exception {


        // add data from all pages to dataList
        ArrayList<Object> dataList = new ArrayList<>();
        // Page 1 is requested without a page parameter; later pages are appended to dataList by
        // recursion.
        addDataPages(config, dataList, token, queryParams, 1);

        /*
            map the retrieved list to act required clock format response and convert data to string
         */
        String parsedJson = mapDataToActString(dataList);
        return new ClockResponse(parsedJson);
    }


    /*---------------------addDataPages---------------------*/

    private void addDataPages(ClockConfiguration config, ArrayList dataList, String token, HashMap<String, String> queryParams, int pageNumber) throws Exception {

        LOG.log(Level.INFO, "calling query from ZKTeco service ,  for Page: " + pageNumber);
        // With caller-supplied params, page is written into that same map, so each recursive call
        // overwrites it with its own number and the map keeps the last page number afterwards.
        Map<String, String> parameters = queryParams == null ? new HashMap<>() : queryParams;
        if (pageNumber > 1) {
            parameters.put(PAGE, pageNumber + "");
        }

        String requestParams = getParamsString(parameters);
        URL url = new URL("http://" + config.getIp() + ":" + config.getPort() + "/iclock/api/transactions/" + requestParams);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");

        con.setRequestProperty("Content-Type", "application/json; utf-8");
        con.setRequestProperty("Accept", "*/*");
        // Sends the token from getZKTecoToken in the "Token <value>" form.
        con.setRequestProperty("Authorization", "Token " + token);

        int status = con.getResponseCode();

        Reader streamReader;

        if (status > 299) {
            streamReader = new InputStreamReader(con.getErrorStream());
        } else {
            streamReader = new InputStreamReader(con.getInputStream());
        }
        String inputLine;
        StringBuilder content = new StringBuilder();
        try (BufferedReader in = new BufferedReader(
                streamReader)) {
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        } finally {
            con.disconnect();
        }
        // On page 1 this IOException reaches callClockService directly; on later pages the calling
        // page's catch turns it into PARSE_FAIL first.
        if (status > 299) {
            throw new IOException("ZKTeco query service answered " + status);
        }

        LOG.log(Level.INFO, "got response from ZKTeco query service successfully,  for Page: " + pageNumber);

        try {
            LOG.log(Level.INFO, "getting data list from response if exist,  for Page: " + pageNumber);
            // Untyped parsing makes JSON objects into maps and arrays into ArrayList, which the
            // instanceof test below relies on.
            Map<String, Object> queryJson = new Gson().fromJson(content.toString(),
                    Map.class);

            // Only whether next is a string matters: the URL is just logged, and the next request
            // is built from pageNumber + 1. A JSON null or missing next ends the recursion.
            String nextUrl = queryJson.get(NEXT) instanceof String ? (String) queryJson.get(NEXT) : null;
            LOG.log(Level.INFO, "next page exists and url is :" + nextUrl);

            // A page without a data array adds nothing but still recurses if next is set.
            if (queryJson.containsKey(DATA) && queryJson.get(DATA) instanceof ArrayList) {
                dataList.addAll((ArrayList) queryJson.get(DATA));
            }

            // Recursion depth equals the page count, and all pages are collected before any
            // mapping starts.
            if (nextUrl != null) {
                addDataPages(config, dataList, token, queryParams, pageNumber + 1);
            }

        } catch (Exception exc) {
            // Any failure in this block, including one from a deeper page, becomes PARSE_FAIL, and
            // only its message is logged.
            LOG.severe(exc.getMessage());
            throw new ClockException(getClockType() , ClockException.ClockExceptionCode.PARSE_FAIL);
        }

    }


    /*--------------------mapDataToActString--------------------------*/

    private String mapDataToActString(ArrayList dataList) throws ParseException {

        // Rebuilds each record under IClock's field names; entries that are not maps are skipped
        // without a log line.
        List<Map<String, String>> resultList = new ArrayList<>();
        for (Object dataRecord : dataList) {
            if (dataRecord instanceof Map) {

                /*
                    get the clock data as needed in act standard query result fields
                 */
                Map record = (Map) dataRecord;

                // get data fields from raw clock result

                String employeeNumber = (String) record.get(EMP_CODE);

                /*
                 first parse the punch time , then get the date , time from it
                 */
                String attendanceActionDate = null;
                String attendanceActionTime = null;

                // map the clock punch state to the act attendance action
                String attendanceAction = null;

                String punchTime = (String) record.get(PUNCH_TIME);

                // A punch_time ending in "08:15:00" yields time "08:15:00" and its date in
                // dd/MM/yyyy form. An unparseable value throws ParseException, which aborts the
                // whole conversion.
                if (punchTime != null) {
                    Date parsedDate = localDateTimeFormatter.parse(punchTime);
                    attendanceActionDate = actDateFormatter.format(parsedDate);
                    attendanceActionTime = actTimeFormatter.format(parsedDate);
                }

                String punchState = (String) record.get(PUNCH_STATE);

                // Codes 0 and 4 map to IN ("10"), 1 and 5 to OUT ("20"), 2 to BREAK_START ("30")
                // and 3 to BREAK_END ("40"). Any other value is logged and leaves the action null,
                // so punch_state "7" drops its record below.
                if (punchState != null)
                    switch (punchState) {
                        case "0", "4" ->
                                attendanceAction = AttendanceAction.IN.toString();
                        case "1", "5" ->
                                attendanceAction = AttendanceAction.OUT.toString();
                        case "2" -> {
                            attendanceAction = AttendanceAction.BREAK_START.toString();
                        }
                        case "3" -> {
                            attendanceAction = AttendanceAction.BREAK_END.toString();
                        }
                        default -> {
                            LOG.severe("clock:"
                                    + getClockType()
                                    + " : Unable to parse clock attendance action [" + punchState + "] , to act attendance action , valid values are [0,1,2,3,4,5]");
                        }
                    }


                // All four values must be present; a record missing any of them is logged and left
                // out instead of failing the query.
                if (employeeNumber != null
                        && attendanceActionDate != null
                        && attendanceActionTime != null
                        && attendanceAction != null
                ) {
                    // LinkedHashMap keeps the output key order as employeeNumber, date, time,
                    // attendanceAction.
                    Map<String, String> recordMap = new LinkedHashMap<>();
                    recordMap.put(EMPLOYEE_NUMBER, employeeNumber);
                    recordMap.put(ATTENDANCE_DATE, attendanceActionDate);
                    recordMap.put(ATTENDANCE_TIME, attendanceActionTime);
                    recordMap.put(ATTENDANCE_ACTION, attendanceAction);
                    resultList.add(recordMap);
                } else
                    LOG.log(Level.INFO, "clock:"
                            + getClockType()
                            + "ignored record from clock ,"
                            + " one of the following [employeeNumber , date , time , attendanceAction] in null");
            }
        }

        LOG.log(Level.INFO, "ZKTeco query result parsed successfully to act standard Json");
        // An empty page set, or one where every record was dropped, yields "[]".
        return new Gson().toJson(resultList);
    }


}

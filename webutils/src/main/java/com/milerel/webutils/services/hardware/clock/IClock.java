/*
 * Contract for a time-clock integration: getClockType names the clock, and callClockService
 * queries it using a ClockConfiguration and a request and returns a ClockResponse. The constants
 * fix the field names and the date and time formats each result record must use, and
 * AttendanceAction supplies the codes for the action field.
 */
package com.milerel.webutils.services.hardware.clock;

import com.milerel.webutils.request.ClockServiceRequest;
import com.milerel.webutils.response.ClockConfiguration;
import com.milerel.webutils.response.ClockResponse;

import java.text.SimpleDateFormat;

public interface IClock {

    /*
        required field names in the returned List<Map<String,String>>
            from the clock API methods
     */

    static String EMPLOYEE_NUMBER = "employeeNumber";

    /**
     * Value is an AttendanceAction code such as "10".
     */
    static String ATTENDANCE_ACTION = "attendanceAction";

    static String ATTENDANCE_DATE = "date";

    static String ATTENDANCE_TIME = "time";

    static String ACT_DATE_FORMAT = "dd/MM/yyyy";
    /**
     * 24-hour clock, so half past one in the afternoon is "13:30:00".
     */
    static String ACT_TIME_FORMAT = "HH:mm:ss";


    /**
     * Interface fields are implicitly public static final, so these two formatter instances are
     * shared by every implementation.
     */
    static SimpleDateFormat actDateFormatter = new SimpleDateFormat(ACT_DATE_FORMAT);
    static SimpleDateFormat actTimeFormatter = new SimpleDateFormat(ACT_TIME_FORMAT);

    /*--------------------getClockType------------------------*/

    public String getClockType();


    public ClockResponse callClockService(ClockConfiguration clock, ClockServiceRequest request) throws Exception;

    /**
     * Each constant carries the two-digit code that toString returns, so IN prints as "10" and
     * FROM_DUTY as "60".
     */
    enum AttendanceAction {

        IN("10"),
        OUT("20"),
        BREAK_START("30"),
        BREAK_END("40"),
        TO_DUTY("50"),
        FROM_DUTY("60");

        private final String value;

        AttendanceAction(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}

/*
 * Exception that names the failing clock and carries a ClockExceptionCode; getMessage builds its
 * text from both instead of storing a message.
 */
package com.milerel.webutils.services.hardware.clock;

public class ClockException extends Exception {

    private final String clockName;
    private final ClockExceptionCode code;


    public enum ClockExceptionCode{
        CLOCK_NOT_FOUND,
        READ_CONFIG_FAILED,
        TOKEN_FAIL,
        QUERY_FAIL,
        PARSE_FAIL,
    }

    public ClockException(
            String clockName,
            ClockExceptionCode code
    ) {
        this.clockName = clockName;
        this.code = code;
    }

    /**
     * Every code except CLOCK_NOT_FOUND prefixes the clock name as is, so a null name prints as
     * "null", while CLOCK_NOT_FOUND omits a null name. For example clock "lobby" with TOKEN_FAIL
     * gives "lobby :Failed to get Clock Token", and CLOCK_NOT_FOUND with null gives "Couldn't find
     * Clock".
     */
    @Override
    public String getMessage() {
        switch (code){
            case CLOCK_NOT_FOUND :{
                return "Couldn't find Clock" +
                        (
                                clockName == null ?
                                "" :
                                " :" + clockName
                        );
            }
            case READ_CONFIG_FAILED: {
                return clockName + " :Failed to read Clock Config";
            }
            case TOKEN_FAIL: {
                return clockName + " :Failed to get Clock Token";
            }
            case QUERY_FAIL: {
                return clockName + " :Failed to run Clock Query";
            }
            case PARSE_FAIL: {
                return clockName + " :Failed to run parse clock response";
            }
            // Reached only by a code added to the enum without its own case.
            default: {
                return clockName + " :Unknown Error";
            }
        }
    }
}

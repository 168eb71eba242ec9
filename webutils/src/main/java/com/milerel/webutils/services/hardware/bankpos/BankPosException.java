/*
 * Reports a card terminal failure as a checked exception carrying the terminal name and a code
 * from a fixed enum. No message reaches the superclass; instead getMessage builds the text from
 * the code on each call, so toString and getLocalizedMessage show that same text. Callers such as
 * the stop handling in BOPPos branch on getCode, not on the message.
 */
package com.milerel.webutils.services.hardware.bankpos;

public class BankPosException extends Exception {

    private final String bankPosName;
    private final BankPosExceptionCodes code;

    /**
     * Each constant has its own case in getMessage.
     */
    public enum BankPosExceptionCodes {
        BANKPOS_NOT_FOUND,
        READ_CONFIG_FAILED,
        FAILED_TO_CONFIGURE,
        INVALID_CONFIG,
        INVALID_REQUEST,
        INVALID_SUB_OPERATION,
        OPERATION_FAIL,
        QUERY_FAIL,
        NO_RESPONSE,
        PARSE_FAIL,
        INVALID_CURRENCY_CODE,
        INCORRECT_NUMBER_OF_DECIMALS,
        NOT_IMPLEMENTED,
        CONNECTION_TIMEOUT,
        STOPPED,
        FAILED_TO_CONNECT,
        FAILED_TO_INITIALIZE_BUSY_TERMINAL,
        ALREADY_INITIALIZED,
    }

    /**
     * The name serves only as a message prefix, for example the ARAB_BANK or BOP constants.
     */
    public BankPosException(String bankPosName, BankPosExceptionCodes code) {
        this.bankPosName = bankPosName;
        this.code = code;
    }

    /**
     * Prefixes the name to a fixed phrase, so "BOP" with STOPPED gives "BOP :Stopped".
     * BANKPOS_NOT_FOUND alone omits the name, and a null code makes the switch throw
     * NullPointerException.
     */
    @Override
    public String getMessage() {
        switch (this.code) {
            case BANKPOS_NOT_FOUND -> {
                return "Couldn't find BankPos, It's not Configured";
            }
            case READ_CONFIG_FAILED -> {
                return bankPosName + " :Failed to read BankPos Config";
            }
            case FAILED_TO_CONFIGURE -> {
                return bankPosName + " :Failed to configure BankPos";
            }
            case INVALID_CONFIG -> {
                return bankPosName + " :Invalid BankPos Configuration";
            }
            case INVALID_REQUEST -> {
                return bankPosName + " :Invalid BankPos request";
            }
            case INVALID_SUB_OPERATION -> {
                return bankPosName + " :Invalid BankPos sub operation";
            }
            case OPERATION_FAIL -> {
                return bankPosName + " :BankPos operation fail";
            }
            case QUERY_FAIL -> {
                return bankPosName + " :Failed to run BankPos Query";
            }
            case NO_RESPONSE -> {
                return bankPosName + " :Failed to get response from BankPos";
            }
            case PARSE_FAIL -> {
                return bankPosName + " :Failed to run parse BankPos response";
            }
            case INVALID_CURRENCY_CODE -> {
                return bankPosName + " :Invalid Currency Code";
            }
            case INCORRECT_NUMBER_OF_DECIMALS -> {
                return bankPosName + " :Incorrect number of decimals";
            }
            case NOT_IMPLEMENTED -> {
                return bankPosName + " :This Service Is Not Implemented";
            }
            case CONNECTION_TIMEOUT -> {
                return bankPosName + " :Connection Timeout";
            }
            case STOPPED -> {
                return bankPosName + " :Stopped";
            }
            case FAILED_TO_CONNECT -> {
                return bankPosName + " :Cannot Connect to Card Payment Terminal";
            }
            case ALREADY_INITIALIZED -> {
                return bankPosName + " :Already Initialized";
            }
            case FAILED_TO_INITIALIZE_BUSY_TERMINAL -> {
                return bankPosName + " :Failed to Initialize BankPos. Terminal is Busy or Not on Home Screen";
            }
            // Every current constant has a case above, so only constants added later without a
            // case would reach this branch.
            default -> {
                return bankPosName + " :Unknown Error";
            }
        }
    }

    public BankPosExceptionCodes getCode() {
        return code;
    }
}

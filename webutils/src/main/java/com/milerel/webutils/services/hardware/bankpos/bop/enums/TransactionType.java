/*
 * Transaction kinds; requests send the constant's name as their type.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.enums;

public enum TransactionType {
    INIT, SALE, RETURN, VOID, BATCH, QUERY
}

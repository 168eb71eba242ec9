package com.milerel.webutils.services.software.store;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Database Access Exception
 */
public final class DerbyAccessError extends WebApplicationException {

    private final DerbyErrorType error;

    /**
     * Get error type
     *
     * @return error type
     */
    DerbyErrorType getError() {
        return this.error;
    }

    /**
     * Different errors
     */
    public enum DerbyErrorType {
        OBJECT_NOT_FOUND(404),
        USER_NOT_AUTHORISED(403),
        OPERATION_FAILED(500),
        RESOURCE_CONFLICT(409),
        SQL_EXCEPTION(501);
        private final Integer httpCode;

        DerbyErrorType(Integer httpCode) {
            this.httpCode = httpCode;
        }

        public Integer getStatus() {
            return this.httpCode;
        }
    }

    /**
     * Circumstance default constructor
     *
     * @param errorType type
     */
    public DerbyAccessError(DerbyErrorType errorType) {
        this.error = errorType;
    }

    /**
     * Get appropriate http response code for a given error
     *
     * @return http status code
     */
    public Integer handleError() {
        return this.error.getStatus();
    }

    @Override
    public Response getResponse() {
        return Response.status(this.error.getStatus()).build();
    }

}

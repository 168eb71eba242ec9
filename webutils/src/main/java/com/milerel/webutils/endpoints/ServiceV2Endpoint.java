package com.milerel.webutils.endpoints;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.ServiceRequest;
import com.milerel.webutils.response.JRPCError;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.BankPosService;
import com.milerel.webutils.services.hardware.CashDrawerService;
import com.milerel.webutils.services.hardware.CheckReaderService;
import com.milerel.webutils.services.hardware.ClockService;
import com.milerel.webutils.services.hardware.DeviceService;
import com.milerel.webutils.services.hardware.PrinterService;
import com.milerel.webutils.services.hardware.ScaleService;
import com.milerel.webutils.services.hardware.ScannerService;
import com.milerel.webutils.services.hardware.SerialService;
import com.milerel.webutils.services.hardware.StationService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * A more specific path than the V0 endpoint's "MilerelUtilsWs", so requests under /v2 reach this
 * class.
 */
@Path("MilerelUtilsWs/v2")
public final class ServiceV2Endpoint {

    /**
     * Main method
     *
     * Handles service requests
     *
     * @param request
     * @return generated generic response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JRPCResponse<ServiceResponse> handleRequest(JRPCRequest<ServiceRequest> request) {
        try {
            DeviceService targetService;
            /**
             * At this level we only return reference to the requested services
             * so that we dont have to pass parsed (deserialized) request object
             * back and forth between classes
             *
             * In these following lines we return the requested service reference
             * acquired by calling the static getInstance method :)
             */
            switch (request.getParams().getTargetService()) {
                // Same service names as the V0 endpoint. Both lists must be kept in step.
                case "checkReaderService":
                    targetService = CheckReaderService.getInstance();
                    break;
                case "scannerService":
                    targetService = ScannerService.getInstance();
                    break;
                case "serialService":
                    targetService = SerialService.getInstance();
                    break;
                case "stationService":
                    targetService = StationService.getInstance();
                    break;
                case "printerService":
                    targetService = PrinterService.getInstance();
                    break;
                case "scaleService":
                    targetService = ScaleService.getInstance();
                    break;
                case "cashDrawerService":
                    targetService = CashDrawerService.getInstance();
                    break;
                case "clockService":
                    targetService = ClockService.getInstance();
                    break;
                case "bankPosService":
                    targetService = BankPosService.getInstance();
                    break;
                default:
                    // Caught below and turned into a JSON-RPC error that carries the request id.
                    throw new WebApplicationException("Requested service could not be found, please check your request data", 400);
            }

            // The service builds the whole JSON-RPC response, including its id.
            return targetService.processJrpc(request);

        } catch (Exception ex) {

            // Any failure, including missing params, becomes an error response that keeps the
            // caller's request id.
            return JRPCError.generateResponseFrom(ex, request == null ? null : request.getId());

        }
    }

    /**
     * Polling method returns a service response on an asynchronous http
     * connection Allows for periodical events or responses from the web
     * interface
     *
     * @param asyncResponse
     * @param servletRequest
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public void poll(@Suspended final AsyncResponse asyncResponse, @Context HttpServletRequest servletRequest) {
        // Uses the same shared MessageExchange as the V0 endpoint, and completes the suspended
        // response later.
        MessageExchange.getInstance().subscribePoll(asyncResponse, servletRequest);
    }

    /**
     * Server stream method
     *
     * Allows for long lasting continuous connections Allows for service
     * responses to be asynchronously pushed by the local service
     *
     * @param asyncResponse
     * @param servletRequest
     */
    @GET
    @Path("stream")
    public void stream(@Suspended final AsyncResponse asyncResponse, @Context HttpServletRequest servletRequest) {
        // Same stream subscription as the V0 endpoint. There is no @Produces here either.
        MessageExchange.getInstance().subscribeStream(asyncResponse, servletRequest);
    }
}

package com.milerel.webutils.endpoints;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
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

import java.util.logging.Logger;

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

/** Main endpoint of MilerelUtils 
 * 
 * Returned values are of wrapper type, serializable by JAX-RS
 */
@Path("MilerelUtilsWs")
public final class ServiceV0Endpoint {
    
        private final static Logger LOG = Logger.getLogger(ServiceV0Endpoint.class.getName());
        
            /** Main method
         * 
         * Handles service requests
         * @param request
         * @return generated generic response
         */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public ServiceResponse handleRequest(ServiceRequest request) {
            // Default response, replaced by the handler's result or by an error response.
            ServiceResponse response = new GenericSuccessResponse();
            try {
                DeviceService targetService;
                /** At this level we only return  reference to the requested services
                 * so that we dont have to pass parsed (deserialized) request object back
                 * and forth between classes
                 * 
                 * In these following lines we return the requested service 
                 * reference acquired by calling the static getInstance method :) */
                switch (request.getTargetService()) {
                    // Names are matched exactly and case-sensitively. A null target service makes
                    // the switch throw, and that ends as an error response below. This list
                    // matches the V2 endpoint and should be kept in step with it.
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
                        // Caught below and wrapped in GenericErrorResponse, so the 400 status is
                        // not what reaches the client on this path.
                        throw new WebApplicationException("Requested service could not be found, please check your request data", 400);
                }
                response = targetService.handle(request);
            } catch (Exception ex) {
                response = new GenericErrorResponse(ex);
                // The finally still runs before this return, so error responses also get the peer.
                return response;
            } finally {
                // Every returned response, success or error, carries the request's peer.
                response.setPeer(request == null ? null : request.getPeer());
            }
            return response;
        }
        
         /** Polling method
     * returns a service response on an asynchronous http connection
     * Allows for periodical events or responses from the web interface
     * 
     * @param asyncResponse
     * @param servletRequest
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public void poll(@Suspended final AsyncResponse asyncResponse, @Context HttpServletRequest servletRequest) {
        // Returns nothing here. The suspended response is completed later by MessageExchange.
        MessageExchange.getInstance().subscribePoll(asyncResponse, servletRequest);
    }
    
        /** Server stream method
     * 
     * Allows for long lasting continuous connections 
     * Allows for service responses to be asynchronously pushed by the local service
     * 
     * @param asyncResponse
     * @param servletRequest
     */
    @GET
    @Path("stream")
    public void stream(@Suspended final AsyncResponse asyncResponse, @Context HttpServletRequest servletRequest) {
        // No @Produces here. The response format is left to MessageExchange.
        MessageExchange.getInstance().subscribeStream(asyncResponse, servletRequest);
    }
}

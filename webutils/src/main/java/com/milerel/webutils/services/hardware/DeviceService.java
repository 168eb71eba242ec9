/*
 * Declares the contract of the hardware services: handle serves a typed request, configure applies
 * its settings, and processJrpc wraps handling for JSON-RPC callers.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.ServiceRequest;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;

public interface DeviceService<T extends ServiceRequest> {

	public ServiceResponse handle(T request);

	public void configure(T request) throws Exception;

	public JRPCResponse<ServiceResponse> processJrpc(JRPCRequest<T> request);

}

package com.milerel.webutils.endpoints;

import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.NitriteStoreRequest;
import com.milerel.webutils.response.JRPCError;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.services.software.store.NitriteStoreService;

import java.net.HttpURLConnection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.dizitart.no2.Document;

/**
 * @apiDefine JRPC JSON RPC 2
 */
@Path("store/v2")
public final class StoreV2Endpoint {

    /**
     * All storage state is reached through NitriteStoreService.getInstance(). The endpoint itself
     * is stateless apart from this reference.
     */
    private final NitriteStoreService service = NitriteStoreService.getInstance();

    /**
     * @api {post} /store/v2 JRPC methods
     * @apiGroup Store
     * @apiName postStoreV2
     *
     * @apiHeader {String} Content-Type==application/json
     *
     * @apiParam {String} jsonrpc=2.0 JSON RPC protocol version
     * @apiParam {Integer} id=1 JSON RPC id
     * @apiParam {String} method The RPC method name being called
     * @apiParam {Object} params Additional parameters for the RPC API response
     * @apiParam {String} [params.username] Mandatory for `auth` method
     * @apiParam {String} [params.password] Mandatory for `auth` method
     * @apiParam {String} [params.database] Mandatory except for RPC `listDatabases`, `auth`, `closeAll`
     * @apiParam {String} [params.collection] Mandatory except for RPC `listCollections`, `listDatabases`, `auth`, `closeAll`, `closeDb`, `deleteCollections`
     * @apiParam {Array of Objects} [params.content] Mandatory for RPC `createCollection`, `updateCollection`
     * @apiParam {Object} [params.document] Mandatory for RPC `createDocument`, `updateDocument`
     * @apiParam {String} [params.code] Mandatory for RPC `readDocument`, `deleteDocument`, `updateDocument`
     * @apiParam {Object} [params.query] Mandatory for RPC `deleteDocuments`
     * @apiParam {String} [params.sort] Used along with RPC `queryCollection`
     * @apiParamExample {json} Login to an online database
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "method": "auth",
     *      "params": {
     *          "username":"demo_user",
     *          "password":"test"
     *      }
     * }
     *
     *
     * @apiSuccessExample {json} LoggedIn Response
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "result": "OK"
     * }
     *
     * @apiSuccessExample {json} List database names
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "result": ["demo_user_coll1","demo_user_test1","demo_user_test2","demo_user_test3"]
     * }
     *
     * @apiSuccessExample {json} List collection names
     * {
     *      "jsonrpc": "2.0",
     *      "id": "18",
     *      "result": ["items","invoice"]
     * }
     *
     * @apiSuccessExample {json} Query a collection
     * {
     *      "jsonrpc": "2.0",
     *      "id": "18",
     *      "result": [{"b-id":"b7f867f7-8a11-4d1d-9997-67fe9333c3d6","c-name":"sample","i-age":"17"}]
     * }
     *
     * @apiSuccessExample {json} New document insertion response
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "result": "OK"
     * }
     *
     * @apiSuccessExample {json} List documents in a collection
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "result": [{"objectId":"6db1ab93-7812-43b1-a283-a7410eb46f14",
     *      "Seq":"23",
     *      "Memo":"",
     *      "fsrNo":"1",
     *      "fsrdNo":"6",
     *      "PartCode":""},
     *      {"objectId":"cb723d51-eba7-4857-b40f-2c0634f36184",
     *      "Seq":"22",
     *      "Memo":"VALIDATION",
     *      "fsrNo":null,
     *      "fsrdNo":null,
     *      "PartCode":""},
     *      {"objectId":"f99fa7fb-f213-4fb3-8abc-3c3299e428df",
     *      "Seq":"3",
     *      "Memo":"Doing",
     *      "fsrNo":"2",
     *      "fsrdNo":"31340",
     *      "PartCode":"BDWO"}]
     * }
     *
     * @apiSuccessExample {json} Error responses
     * {
     *      "jsonrpc": "2.0",
     *      "id": "1",
     *      "error":{
     *          "message":"Class cast to property failed for:fsrNo to java.lang.Integer",
     *          "code":400,
     *          "data":"/store/v2:com.milerel.webutils.exception:ConfigurationException:10e80ab4"
     *      }
     * }
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JRPCResponse handleRequest(JRPCRequest<NitriteStoreRequest> request) {
        // Every case either assigns response or throws, which keeps response definitely assigned
        // at the final return.
        JRPCResponse response;
        try {
            // A missing "params" object leaves this null. The first getter call on it then throws
            // NullPointerException, which the catch below turns into a JSON-RPC error.
            NitriteStoreRequest params = request.getParams();
            // A missing "method" is a null string, and switching on it throws
            // NullPointerException. That ends in the same error path as an unknown method name.
            switch (request.getMethod()) {
                case "auth":
                    // V2 authentication uses only username and password; the key argument is
                    // always null on this route.
                    service.authenticateUserStorage(request.getParams().getUsername(), request.getParams().getPassword(), null);
                    response = request.success();
                    break;
                case "closeAll":
                    service.closeAllStorages();
                    response = request.success();
                    break;
                case "closeDb":
                    // Only the named database is closed. "closeAll" is the way to close every
                    // storage.
                    service.closeUserStorage(request.getParams().getDatabase());
                    response = request.success();
                    break;
                case "createCollection":
                    service.getUserStorage(request.getParams().getDatabase()).createCollection(request.getParams().getCollection(), request.getParams().getContent());
                    response = request.success();
                    break;
                case "updateCollection":
                    service.getUserStorage(request.getParams().getDatabase()).updateCollection(request.getParams().getCollection(), request.getParams().getContent());
                    response = request.success();
                    break;
                case "listDatabases":
                    // The result is typed as List. The service result must be a List or the
                    // builder cannot hold it.
                    response = request.responseBuilder(List.class)
                            .result(service.getOpenStorages())
                            .build();
                    break;
                case "listCollections":
                    response = request.responseBuilder(List.class)
                            .result(service.getUserStorage(params.getDatabase()).listCollectionNames())
                            .build();
                    break;
                // "deleteCollections" clears the whole database named in params, whereas
                // "deleteCollection" drops only params.collection.
                case "deleteCollections":
                    service.getUserStorage(request.getParams().getDatabase()).clearStorage();
                    response = request.success();
                    break;
                case "readCollection":
                    response = request.responseBuilder(List.class)
                            .result(service.getUserStorage(request.getParams().getDatabase()).readCollection(request.getParams().getCollection()))
                            .build();
                    break;
                case "deleteCollection":
                    service.getUserStorage(request.getParams().getDatabase()).deleteCollection(request.getParams().getCollection());
                    response = request.success();
                    break;
                // The single document is returned as a Nitrite Document, so the builder is typed
                // to Document rather than List.
                case "readDocument":
                    response = request.responseBuilder(Document.class)
                            .result(service.getUserStorage(request.getParams().getDatabase()).readDocument(request.getParams().getCollection(), request.getParams().getCode()))
                            .build();
                    break;
                case "createDocument":
                    service.getUserStorage(request.getParams().getDatabase()).createDocument(request.getParams().getCollection(), request.getParams().getDocument());
                    response = request.success();
                    break;
                case "updateDocument":
                    service.getUserStorage(request.getParams().getDatabase()).updateDocument(request.getParams().getCollection(), request.getParams().getDocument(), request.getParams().getCode());
                    response = request.success();
                    break;
                case "deleteDocument":
                    service.getUserStorage(request.getParams().getDatabase()).deleteDocument(request.getParams().getCollection(), request.getParams().getCode());
                    response = request.success();
                    break;
                case "deleteDocuments":
                    // params.query selects which documents are removed. Its shape is interpreted
                    // by the storage, not checked here.
                    service.getUserStorage(request.getParams().getDatabase()).deleteDocuments(request.getParams().getCollection(), request.getParams().getQuery());
                    response = request.success();
                    break;
                case "queryCollection":
                    // params.sort is passed through as given and may be absent; the storage
                    // decides the ordering in that case.
                    response = request.responseBuilder(List.class)
                            .result(service.getUserStorage(request.getParams().getDatabase()).queryCollection(request.getParams().getCollection(), request.getParams().getQuery(), request.getParams().getSort()))
                            .build();
                    break;
                case "readCollectionPage":
                    response = request.responseBuilder(List.class)
                            .result(service.getUserStorage(request.getParams().getDatabase()).readCollectionPage(request.getParams().getCollection(), request.getParams().getPageNumber(), request.getParams().getPageSize()))
                            .build();
                    break;
                default:
                    // An unrecognised method name becomes a 400 WebApplicationException. The catch
                    // below then converts it into an error response carrying the request id.
                    throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
            }
        } catch (Exception ex) {
            // No exception leaves this method. Any failure, including casts, nulls and service
            // errors, is returned as a JSON-RPC error object tied to the caller's id.
            return JRPCError.generateResponseFrom(ex, request == null ? null : request.getId());
        }
        return response;
    }

    /**
     * @return the service
     */
    public NitriteStoreService getService() {
        return service;
    }

}

/*
 * Exposes a DerbyStoreService over JAX-RS under the "store" path, turning HTTP verbs and path
 * segments into calls on per-database storage objects. Most handlers look up a storage by the
 * database_name path segment through getUserStorage. They then invoke one operation with the table
 * name, entity code or JSON body, and return GenericSuccessResponse, the operation's own result as
 * the JSON body, or a GenericErrorResponse. Errors follow one scheme: a WebApplicationException
 * keeps its own HTTP status, and a caught IOException becomes 400. The service reference is taken
 * once per endpoint instance and is the state the handlers work through.
 */
package com.milerel.webutils.endpoints;

import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.services.software.store.DerbyStoreService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Literal segments such as "auth", "bulk" and "search" share this root with the "{database_name}"
 * template. JAX-RS matching ranks templates with more literal characters first, so GET or DELETE
 * on store/auth reaches the auth handlers rather than treating "auth" as a database name.
 */
@Path("store")
public final class StoreV0Endpoint {

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Fetched when the endpoint instance is constructed, so every handler of one instance talks to
     * the same object returned by getInstance.
     */
    private final DerbyStoreService service = DerbyStoreService.getInstance();

    @POST
    @Path("bulk/{database_name}/{table_name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response doBulkInsert(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            ArrayList<HashMap> request
    ) {
        // The JSON array body arrives as a list of maps, one per row, and is handed whole to
        // createCollection for the named table.
        try {
            service.getUserStorage(dbName).createCollection(tableName, request);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            // Response.ok sets 200 first and status() then overrides it with the code carried by
            // the exception, so a failure raised with 404 reaches the client as 404 with an error
            // body.
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            // An IOException from the storage call is reported as 400 Bad Request rather than as a
            // server error.
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @DELETE
    @Path("bulk/{database_name}/{table_name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doBulkDelete(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName
    ) {
        // Removes the table through deleteCollection, the same call that DELETE on
        // store/{database_name}/{table_name} makes. No IOException catch is needed, because this
        // call throws no checked IOException.
        try {
            service.getUserStorage(dbName).deleteCollection(tableName);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @PUT
    @Path("bulk/{database_name}/{table_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response doBulkUpdate(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            ArrayList<HashMap> request
    ) {
        try {
            // Takes the same list-of-maps body as the bulk insert, passed to updateCollection
            // instead.
            service.getUserStorage(dbName).updateCollection(tableName, request);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @POST
    @Path("auth")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response doAuth(HashMap request) {
        // Missing keys in the body yield null from HashMap.get and are passed on as null. A value
        // that is not a JSON string makes the cast throw ClassCastException, which this handler
        // does not catch.
        try {
            String userName = (String) request.get("userName");
            String password = (String) request.get("password");
            String key = (String) request.get("key");
            // The handler reports success whenever this call returns without a
            // WebApplicationException.
            service.authenticateUserStorage(userName, password, key);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @POST
    @Path("auth/{database_name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response doAuth(HashMap request, @PathParam("database_name") String dbName) {
        try {
            String userName = (String) request.get("userName");
            String password = (String) request.get("password");
            String key = (String) request.get("key");
            // Runs the same key extraction and authentication call as the body-only auth handler.
            service.authenticateUserStorage(userName, password, key);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @DELETE
    @Path("auth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doCloseAllDB() {
        try {
            // Closes every storage the service has open, in contrast to the per-name close below.
            service.closeAllStorages();
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @DELETE
    @Path("auth/{database_name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response doCloseDB(@PathParam("database_name") String dbName) {
        try {
            // Closes only the storage named in the path.
            service.closeUserStorage(dbName);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @GET
    @Path("auth")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listOpenDB() {
        try {
            // The service's list is returned directly as the JSON body, not wrapped in
            // GenericSuccessResponse.
            return Response.ok(service.getOpenStorages()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}")
    public Response listTableNames(@PathParam("database_name") String dbName) {
        try {
            // Returns the collection names of the named storage as the body.
            return Response.ok(service.getUserStorage(dbName).listCollectionNames()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}")
    public Response clearAllTables(@PathParam("database_name") String dbName) {
        try {
            // Acts on the storage as a whole; no table name is involved.
            service.getUserStorage(dbName).clearStorage();
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}")
    public Response listTable(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            @DefaultValue("-1") @QueryParam("pageNumber") int pageNumber,
            @DefaultValue("-1") @QueryParam("pageSize") int pageSize
    ) {
        try {
            // Both query parameters default to -1, and a full read happens when either one is
            // still -1. For example, pageNumber=2 alone reads the entire table, while
            // pageNumber=0&pageSize=20 calls readCollectionPage(table, 0, 20). Other values,
            // including negative ones other than -1, go straight to the paged read.
            if (pageNumber == -1 || pageSize == -1) {
                return Response.ok(service.getUserStorage(dbName).readCollection(tableName)).build();
            } else {
                return Response.ok(service.getUserStorage(dbName).readCollectionPage(tableName, pageNumber, pageSize)).build();
            }
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}")
    public Response clearTable(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName
    ) {
        try {
            // Calls deleteCollection, not a content-clearing method, so this handler does exactly
            // what the bulk DELETE does.
            service.getUserStorage(dbName).deleteCollection(tableName);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}/{entity_code}")
    public Response readEntity(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            @PathParam("entity_code") String code
    ) {
        try {
            // The entity_code path segment is the key used to find the single document in the
            // table.
            return Response.ok(service.getUserStorage(dbName).readDocument(tableName, code)).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}")
    public Response createEntity(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            HashMap request
    ) {
        try {
            // The body is one JSON object, unlike the array taken by the bulk insert.
            service.getUserStorage(dbName).createDocument(tableName, request);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}/{entity_code}")
    public Response updateEntity(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            @PathParam("entity_code") String code,
            HashMap request
    ) {
        try {
            // The storage method takes the body before the code, the reverse of their order in the
            // path.
            service.getUserStorage(dbName).updateDocument(tableName, request, code);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (IOException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{database_name}/{table_name}/{entity_code}")
    public Response deleteEntity(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            @PathParam("entity_code") String code
    ) {
        try {
            // deleteDocument throws no checked IOException, so only WebApplicationException needs
            // handling here.
            service.getUserStorage(dbName).deleteDocument(tableName, code);
            return Response.ok(new GenericSuccessResponse()).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("search/{database_name}/{table_name}")
    public Response searchTable(
            @PathParam("database_name") String dbName,
            @PathParam("table_name") String tableName,
            HashMap request
    ) {
        try {
            // The request map is the query passed to queryCollection, and its result becomes the
            // response body.
            return Response.ok(service.getUserStorage(dbName).queryCollection(tableName, request)).build();
        } catch (WebApplicationException ex) {
            return Response.ok(new GenericErrorResponse(ex)).status(ex.getResponse().getStatus()).build();
        } catch (Exception ex) {
            // This broad catch must follow the WebApplicationException one, since Java rejects a
            // subclass catch placed after its superclass. In this order, web exceptions keep their
            // status and every other exception, runtime ones included, becomes 400.
            return Response.ok(new GenericErrorResponse(ex)).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
        }
    }

    /**
     * @return the mapper
     */
    public ObjectMapper getMapper() {
        // Returns the mapper created with this endpoint instance.
        return mapper;
    }

    /**
     * @return the service
     */
    public DerbyStoreService getService() {
        // Returns the same service object the handlers use.
        return service;
    }
}

/*
 * Stores Nitrite documents in object repositories, one per collection name, by wrapping each
 * document in a NitriteObject whose unique id is the document's "code" value. Writes wrap
 * documents through NitriteObject.fromDocument and reads unwrap them with getDocument, so callers
 * get plain documents back. Plain reads sort by code descending. queryCollection turns a
 * NitriteQuery tree into filters on "document.<key>" fields, resolving and, or and negation by
 * recursion and by set operations over the children's results. Every method works through the one
 * Nitrite handle held in db, which must be set before any call.
 */
package com.milerel.webutils.services.software.store;

import com.milerel.webutils.request.NitriteQuery;
import com.milerel.webutils.request.NitriteQuerySort;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.Id;

import static org.dizitart.no2.Constants.KEY_OBJ_SEPARATOR;
import static org.dizitart.no2.objects.filters.ObjectFilters.eq;
import static org.dizitart.no2.objects.filters.ObjectFilters.gt;
import static org.dizitart.no2.objects.filters.ObjectFilters.gte;
import static org.dizitart.no2.objects.filters.ObjectFilters.in;
import static org.dizitart.no2.objects.filters.ObjectFilters.lt;
import static org.dizitart.no2.objects.filters.ObjectFilters.lte;
import static org.dizitart.no2.objects.filters.ObjectFilters.not;
import static org.dizitart.no2.objects.filters.ObjectFilters.regex;

/**
 * Implements the generic storage contract with strings for collection names and ids, Nitrite
 * documents for entries and NitriteQuery trees for queries; the field-defaults annotation makes
 * db, declared without a modifier, private.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class NitriteStoreServiceDatabaseAccess implements StoreServiceDatabaseAccess<String, Document, List<Document>, NitriteQuery> {
    
    private static final Logger LOG = Logger.getLogger(NitriteStoreServiceDatabaseAccess.class.getName());
    
    /**
     * Replacing the handle through the setter sends every later call to the other database.
     */
    @Getter
    @Setter
    Nitrite db;
    
    @Override
    public void createCollection(String collectionName, List<Document> data) throws Exception {
        // All documents go in with one insert call; since code is the repository's unique id, a
        // code already stored or repeated in the list makes the insert fail.
        NitriteObject[] documentArray = new NitriteObject[data.size()];
        for (int i = 0; i < data.size(); i++) {
            documentArray[i] = NitriteObject.fromDocument(data.get(i));
        }
        db.getRepository(collectionName, NitriteObject.class).insert(documentArray);
    }
    
    @Override
    public List<Document> readCollection(String collectionName) throws Exception {
        // Codes are strings, so the descending order is by text, not number: "9" comes before
        // "10".
        List<NitriteObject> objects = db.getRepository(collectionName, NitriteObject.class).find(FindOptions.sort("code", SortOrder.Descending)).toList();
        
        ArrayList<Document> documents = new ArrayList<>();
        objects.forEach(obj -> {
            documents.add(obj.getDocument());
        });
        return documents;
    }
    
    /**
     * Uses the same order as readCollection, cut to one page; for example, page 2 with size 10
     * skips 20 entries and returns up to 10.
     */
    @Override
    public List<Document> readCollectionPage(String collectionName, int pageNumber, int pageSize) throws Exception {
        // thenLimit takes an offset and a size; pages count from 0, so page n starts after n full
        // pages.
        List<NitriteObject> objects = db.getRepository(collectionName, NitriteObject.class).find(FindOptions.sort("code", SortOrder.Descending).thenLimit(pageNumber * pageSize, pageSize)).toList();
        
        ArrayList<Document> documents = new ArrayList<>();
        objects.forEach(obj -> {
            documents.add(obj.getDocument());
        });
        return documents;
    }
    
    @Override
    public void updateCollection(String collectionName, List<Document> data) throws Exception {
        data.forEach((d) -> {
            // An upsert per document: the filter matches the wrapper's own code field, and when
            // nothing was replaced the document is inserted; documents are handled one at a time,
            // so an exception leaves the earlier ones already applied.
            if (db.getRepository(collectionName, NitriteObject.class).update(eq("code", d.get("code")), NitriteObject.fromDocument(d)).getAffectedCount() < 1) {
                db.getRepository(collectionName, NitriteObject.class).insert(NitriteObject.fromDocument(d));
            }
        });
    }
    
    @Override
    public void deleteCollection(String collectionName) throws Exception {
        // drop removes the repository itself, not just its entries, so its name is no longer among
        // those that listCollectionNames reports.
        db.getRepository(collectionName, NitriteObject.class).drop();
    }
    
    @Override
    public void createDocument(String collectionName, Document data) throws Exception {
        // Fails when an entry with the same code is already stored.
        db.getRepository(collectionName, NitriteObject.class).insert(NitriteObject.fromDocument(data));
    }
    
    @Override
    public Document readDocument(String collectionName, String objectId) throws Exception {
        // Looks the entry up by the wrapper's code field; firstOrDefault gives null when nothing
        // matches, and that null is passed on to the caller.
        final NitriteObject first = db.getRepository(collectionName, NitriteObject.class).find(eq("code", objectId)).firstOrDefault();
        if (first == null) {
            return null;
        }
        return first.getDocument();
    }
    
    @Override
    public void updateDocument(String collectionName, Document data, String objectId) throws Exception {
        // Replaces the entry whose code is objectId; when none matched, data is inserted as a new
        // entry under its own code.
        if (db.getRepository(collectionName, NitriteObject.class).update(eq("code", objectId), NitriteObject.fromDocument(data)).getAffectedCount() < 1) {
            db.getRepository(collectionName, NitriteObject.class).insert(NitriteObject.fromDocument(data));
        }
    }
    
    @Override
    public void deleteDocument(String collectionName, String objectId) throws Exception {
        // The key goes through toDocumentField, so this filter targets "document.code" inside the
        // wrapped document.
        db.getRepository(collectionName, NitriteObject.class).remove(eq(toDocumentField("code"), objectId));
    }
    
    @Override
    public void deleteDocuments(String collectionName, NitriteQuery query) throws Exception {
        // The documents that queryCollection selects are removed by their code; a query without
        // an operation removes the entries whose field is below the given value.
        if (query.getOperation() == null) {
            query.setOperation(NitriteQuery.NitriteOperation.lt);
        }
        // queryCollection rewrites the query's key and may rewrite its operation, so the caller's
        // query object comes back altered.
        for (Document doc : queryCollection(collectionName, query)) {
            // Each match is removed through the wrapper's code field, one remove call per
            // document.
            db.getRepository(collectionName, NitriteObject.class).remove(eq("code", doc.get("code")));
        }
    }
    
    @Override
    public void clearStorage() throws Exception {
        // The raw list is cast to strings; each name goes through deleteCollection, which drops
        // that repository.
        for (String collection : (List<String>) listCollectionNames()) {
            deleteCollection(collection);
        }
    }
    
    @Override
    public List listCollectionNames() throws Exception {
        ArrayList<String> collectionNames = new ArrayList<>();
        for (String repo : db.listRepositories()) {
            // Repository names are the NitriteObject class name, "+" and the key; removing the
            // first two leaves the collection name the caller used.
            collectionNames.add(repo.replace(NitriteObject.class.getName() + KEY_OBJ_SEPARATOR, ""));
        }
        return collectionNames;
    }
    
    /**
     * Evaluates one node of the query tree, recursing into children for and/or, while leaf nodes
     * run a single filtered find. The query is changed in place: its key gets the document prefix,
     * and negated and/or nodes have their flags and operation rewritten. Results are deduplicated
     * by document equality.
     */
    public List<Document> queryCollection(String collectionName, NitriteQuery query, NitriteQuerySort sort) throws Exception {
        // The prefix points the filter inside the wrapped document; for example, key "first name"
        // becomes "document.firstname". Each child gets its own prefix when its recursive call
        // reaches this line.
        query.setKey(toDocumentField(query.getKey()));
        ArrayList<Document> result = new ArrayList<>();
        ArrayList<NitriteObject> resultTransient = new ArrayList<>();
        FindOptions findOptions;
        // A given sort field gets the same prefix, so sorting is on the wrapped document's field;
        // without one, the default is the wrapper's code, descending.
        if (sort != null) {
            findOptions = FindOptions.sort(toDocumentField(sort.getField()), sort.getSortOrder() == NitriteQuerySort.NitriteSort.asc ? SortOrder.Ascending : SortOrder.Descending);
        } else {
            findOptions = FindOptions.sort("code", SortOrder.Descending);
        }
        // A null operation makes this switch throw a NullPointerException; deleteDocuments fills
        // one in before calling.
        switch (query.getOperation()) {
            case and:
                // De Morgan's law: not(A and B) equals (not A) or (not B), so each child's
                // negation is flipped and the node is rerun as an or; clearing its own not flag
                // keeps the rerun from coming back to this branch.
                if (query.isNot()) {
                    query.getChildren().forEach((child) -> {
                        child.setNot(!child.isNot());
                    });
                    query.setNot(false);
                    query.setOperation(NitriteQuery.NitriteOperation.or);
                    result.addAll(queryCollection(collectionName, query,sort));
                } else {
                    // Intersection: start from the first child's matches and keep only those also
                    // found by each later child, in the first child's order; at least one child is
                    // needed, since get(0) throws on an empty list.
                    NitriteQuery firstAndQuery = query.getChildren().get(0);
                    List<Document> andResult = queryCollection(collectionName, firstAndQuery,sort);
                    for (int i = 1; i < query.getChildren().size(); i++) {
                        // The bound method reference evaluates the child's query once, before
                        // filtering, so each later child is queried a single time; contains
                        // compares documents with equals.
                        andResult = andResult.stream().filter(queryCollection(collectionName, query.getChildren().get(i),sort)::contains).collect(Collectors.toList());
                    }
                    result.addAll(andResult);
                }
                break;
            case or:
                // not(A or B) equals (not A) and (not B), handled like the negated and case with
                // the roles swapped.
                if (query.isNot()) {
                    query.getChildren().forEach((child) -> {
                        child.setNot(!child.isNot());
                    });
                    query.setNot(false);
                    query.setOperation(NitriteQuery.NitriteOperation.and);
                    result.addAll(queryCollection(collectionName, query,sort));
                } else {
                    // The children's results are joined in child order, and overlaps are dropped
                    // by the final LinkedHashSet. With a sort, the joined results are then put in
                    // the repository's sorted order.
                    for (NitriteQuery child : query.getChildren()) {
                        result.addAll(queryCollection(collectionName, child,sort));
                    }
                    if (sort != null) {
                        result = db.getRepository(collectionName, NitriteObject.class).find(findOptions).toList().stream().map(NitriteObject::getDocument).filter(result::contains).collect(Collectors.toCollection(ArrayList::new));
                    }
                }
                break;
            case eq:
                if (query.isNot()) {
                    // Leaf operations run one filtered find with the chosen order; a set not flag
                    // wraps the same filter in not, giving the entries that filter does not match.
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(eq(query.getKey(), query.getValue())), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(eq(query.getKey(), query.getValue()), findOptions).toList());
                }
                break;
            case gt:
                if (query.isNot()) {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(gt(query.getKey(), query.getValue())), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(gt(query.getKey(), query.getValue()), findOptions).toList());
                }
                break;
            case lt:
                if (query.isNot()) {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(lt(query.getKey(), query.getValue())), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(lt(query.getKey(), query.getValue()), findOptions).toList());
                }
                break;
            case gte:
                if (query.isNot()) {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(gte(query.getKey(), query.getValue())), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(gte(query.getKey(), query.getValue()), findOptions).toList());
                }
                break;
            case lte:
                if (query.isNot()) {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(lte(query.getKey(), query.getValue())), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(lte(query.getKey(), query.getValue()), findOptions).toList());
                }
                break;
            case in:
                // The value must be an ArrayList here, or the cast throws a ClassCastException.
                ArrayList<String> valueList = (ArrayList<String>) query.getValue();
                String[] values = valueList.toArray(new String[valueList.size()]);
                if (query.isNot()) {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(in(query.getKey(), values)), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(in(query.getKey(), values), findOptions).toList());
                }
                break;
            case regex:
                if (query.isNot()) {
                    // String.valueOf turns the value into the pattern text, so a null value
                    // becomes the pattern "null".
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(not(regex(query.getKey(), String.valueOf(query.getValue()))), findOptions).toList());
                } else {
                    resultTransient.addAll(db.getRepository(collectionName, NitriteObject.class).find(regex(query.getKey(), String.valueOf(query.getValue())), findOptions).toList());
                }
                break;
            default:
                // Any other operation is rejected as a bad request with HTTP status 400.
                throw new WebApplicationException(400);
        }
        // Only leaf branches fill resultTransient; and/or branches have already added their
        // documents to result directly.
        for (final NitriteObject obj : resultTransient) {
            result.add(obj.getDocument());
        }
        // The LinkedHashSet drops repeats by document equality and keeps first-seen order, so a
        // sorted or child-ordered result keeps that order.
        return new LinkedHashSet<>(result).stream().collect(Collectors.toList());
    }
    
    @Override
    public List<Document> queryCollection(String collectionName, NitriteQuery query) throws Exception {
        return queryCollection(collectionName, query, null);
    }
    
    /**
     * Strips all whitespace before adding the prefix; a null value still yields "document.null",
     * because String.format prints null as text.
     */
    private String toDocumentField(String value) {
        if (value != null) {
            value = value.replaceAll("\\s", "");
        }
        return String.format("document.%s", value);
    }
    
    @Data
    private static final class NitriteObject {
        
        @Id
        private String code;
        private Document document;
        
        protected static NitriteObject fromDocument(Document doc) {
            final NitriteObject object = new NitriteObject();
            // Reads "code" as a String and keeps the document as it is, so the code is held both
            // here and inside the document.
            object.setCode(doc.get("code", String.class));
            object.setDocument(doc);
            return object;
        }
    }
    
    public NitriteStoreServiceDatabaseAccess(Nitrite db) {
        this.db = db;
    }
}

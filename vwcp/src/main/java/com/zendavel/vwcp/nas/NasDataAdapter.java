/*
 * Answers data-service queries for objects of STORAGE_TYPE by turning each query's constraint into
 * result items built from NAS models in the store. getData runs each QuerySpec through
 * validateQuerySpec and then processQuery, and processConstraint dispatches on the constraint's
 * class. Composite constraints recurse and combine child results by intersection for AND or
 * concatenation for OR. Leaf constraints either look up one model by uid or pass the store's
 * uid-to-model map to ThreadUtil with a matching callback. createNasResultItem clears each model's
 * cache and refreshes its status before copying the requested properties into the item.
 */
package com.zendavel.vwcp.nas;

import com.zendavel.vwcp.util.ThreadUtil;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds the adapter to the type in STORAGE_TYPE; validateConstraint checks targets and target
 * types against the same constant.
 */
@type(NasDataAdapter.STORAGE_TYPE)
public class NasDataAdapter implements DataProviderAdapter {
    public static final String STORAGE_TYPE = "Qnap:Nas";

    /**
     * Turns resource objects into uids and type names; used for validation, single lookups and AND
     * intersection.
     */
    private final VimObjectReferenceService _vimObjRefService;
    /**
     * Source of NAS models, read either by uid or as a whole uid-to-model map.
     */
    private final NasStore _nasStore;

    public NasDataAdapter(VimObjectReferenceService vimObjRefService,
            NasStore nasStore)
    {
        this._vimObjRefService = vimObjRefService;
        this._nasStore = nasStore;

    }

    /*
     * (non-Javadoc)
     * @see
     * com.vmware.vise.data.query.DataProviderAdapter#getData(com.vmware.vise
     * .data.query.RequestSpec)
     */
    @Override
    public Response getData(RequestSpec request)
    {
        // A null request throws, whereas a null QuerySpec inside it only yields an empty
        // ResultSet.
        if (request == null) {
            throw new IllegalArgumentException("request must be non-null.");
        }

        final QuerySpec[] querySpecs = request.querySpec;
        // Holds one ResultSet per QuerySpec in request order, so callers can pair results with
        // queries by position.
        final List<ResultSet> results = new ArrayList<ResultSet>(
                querySpecs.length);
        for (final QuerySpec qs : querySpecs) {
            final ResultSet rs = processQuery(qs);
            results.add(rs);
        }
        final Response response = new Response();
        response.resultSet = results.toArray(new ResultSet[0]);

        return response;
    }

    private ResultSet processQuery(QuerySpec qs)
    {
        final ResultSet rs = new ResultSet();
        // A spec that fails validation gets a ResultSet with no items, count or query name set.
        if (!validateQuerySpec(qs)) {
            return rs;
        }
        final List<ResultItem> items = processConstraint(
                qs.resourceSpec.constraint, qs.resourceSpec.propertySpecs);
        // The count is the number of items built, since no paging is applied.
        rs.totalMatchedObjectCount = items != null ? items.size() : 0;
        rs.items = items.toArray(new ResultItem[0]);
        rs.queryName = qs.name;
        return rs;
    }

    /**
     * Subclasses are tested before isSimpleConstraint, which only accepts the exact Constraint
     * class; other types leave items null, but validateConstraint rejects them before processQuery
     * calls this.
     */
    private List<ResultItem> processConstraint(Constraint constraint,
            PropertySpec[] propertySpecs)
    {
        List<ResultItem> items = null;
        if (constraint instanceof ObjectIdentityConstraint) {
            final ObjectIdentityConstraint oic =
                    (ObjectIdentityConstraint) constraint;
            items = processObjectIdentityConstraint(oic, propertySpecs);
        } else if (constraint instanceof CompositeConstraint) {
            final CompositeConstraint cc = (CompositeConstraint) constraint;
            items = processCompositeConstraint(cc, propertySpecs);
        } else if (constraint instanceof PropertyConstraint) {
            final PropertyConstraint pc = (PropertyConstraint) constraint;
            items = processPropertyConstraint(pc, propertySpecs);
        } else if (isSimpleConstraint(constraint)) {
            items = processSimpleConstraint(constraint, propertySpecs);
        }
        return items;
    }

    /**
     * For AND, the first child list becomes the running result and later lists are intersected
     * into it, so children yielding {A,B} and {B,C} give {B}; an empty child list or empty
     * intersection returns at once. For OR, child lists are appended without removing duplicates,
     * so {A} OR {A,B} gives [A,A,B]. Any other conjoiner returns an empty list.
     */
    private List<ResultItem> processCompositeConstraint(CompositeConstraint cc,
            PropertySpec[] propertySpecs)
    {
        List<ResultItem> resultItems = new ArrayList<ResultItem>();
        // Intersect
        if (cc.conjoiner == Conjoiner.AND) {
            for (Constraint constraint : cc.nestedConstraints) {
                List<ResultItem> items =
                        processConstraint(constraint, propertySpecs);
                if (items.size() == 0) {
                    return items;
                } else {
                    if (resultItems.size() == 0) {
                        resultItems = items;
                    } else {
                        resultItems = intersect(resultItems, items);
                        if (resultItems.size() == 0) {
                            return resultItems;
                        }
                    }
                }
            }

        }
        // Union
        else if (cc.conjoiner == Conjoiner.OR) {
            for (Constraint constraint : cc.nestedConstraints) {
                List<ResultItem> individualItems =
                        processConstraint(constraint, propertySpecs);
                resultItems.addAll(individualItems);
            }
        }
        return resultItems;
    }

    /*
     * Intersect two arrays based on the vim object refs
     */
    private List<ResultItem> intersect(List<ResultItem> list1,
            List<ResultItem> list2)
    {
        // Keeps list1's items in list1's order, matching by uid against list2; list1 items with a
        // null uid are dropped, and a list1 duplicate stays duplicated.
        List<ResultItem> list3 = new ArrayList<ResultItem>();
        for (ResultItem item1 : list1) {
            String uid1 = _vimObjRefService.getUid(item1.resourceObject);
            if (uid1 == null) {
                continue;
            }
            for (ResultItem item2 : list2) {
                String uid2 = _vimObjRefService.getUid(item2.resourceObject);
                if (uid1.equals(uid2)) {
                    list3.add(item1);
                    break;
                }
            }
        }
        return list3;
    }

    /**
     * Yields zero or one item: the model stored under the target's uid, if any.
     */
    private List<ResultItem> processObjectIdentityConstraint(
            ObjectIdentityConstraint constraint, PropertySpec[] propertySpecs)
    {
        List<ResultItem> items = new ArrayList<ResultItem>();
        final String[] requestedProperties = convertPropertySpec(propertySpecs);
        String uid = this._vimObjRefService.getUid(constraint.target);
        final NasModel nas = this._nasStore.getNas(uid);
        if (nas != null) {
            final ResultItem ri =
                    createNasResultItem(uid, nas, requestedProperties);
            if (ri != null) {
                items.add(ri);
            }
        }
        return items;
    }

    /**
     * A null spec, resource spec or constraint makes the query invalid before its constraint is
     * inspected.
     */
    private boolean validateQuerySpec(QuerySpec qs)
    {
        if (qs == null) {
            return false;
        }
        final ResourceSpec resourceSpec = qs.resourceSpec;

        if ((resourceSpec == null) || (resourceSpec.constraint == null)) {
            return false;
        }

        return validateConstraint(resourceSpec.constraint);
    }

    private boolean validateConstraint(Constraint constraint)
    {

        // An identity constraint is valid only when its target's resource type equals
        // STORAGE_TYPE.
        if (constraint instanceof ObjectIdentityConstraint) {
            Object source = ((ObjectIdentityConstraint) constraint).target;
            return (source != null) && STORAGE_TYPE
                    .equals(_vimObjRefService.getResourceObjectType(source));

        } else if (constraint instanceof CompositeConstraint) {
            CompositeConstraint cc = (CompositeConstraint) constraint;
            // A composite is valid only if every nested constraint is, checked recursively; an
            // empty nested array counts as valid.
            for (Constraint c : cc.nestedConstraints) {
                if (!validateConstraint(c)) {
                    return false;
                }
            }

            return true;
        } else if (constraint instanceof PropertyConstraint) {
            // Only EQUALS and TEXTUALLY_MATCHES on STORAGE_TYPE are accepted, so
            // processPropertyConstraint never sees other comparators, as its assert expects.
            return (STORAGE_TYPE.equals(constraint.targetType)
                    && (((PropertyConstraint) constraint).comparator == Comparator.EQUALS))
                    ||
                    (STORAGE_TYPE.equals(constraint.targetType)
                            && (((PropertyConstraint) constraint).comparator == Comparator.TEXTUALLY_MATCHES));
        } else if (isSimpleConstraint(constraint)) {
            // A plain Constraint is valid when it targets STORAGE_TYPE and then matches every
            // stored model.
            return STORAGE_TYPE.equals(constraint.targetType);
        }

        // Any other constraint class fails validation, so processQuery returns an empty ResultSet
        // for it.
        return false;
    }

    private List<ResultItem> processPropertyConstraint(PropertyConstraint pc,
            PropertySpec[] propertySpecs)
    {
        assert pc.comparator == Comparator.EQUALS || pc.comparator == Comparator.TEXTUALLY_MATCHES;

        // The comparable value is turned into a String, so for EQUALS a non-String property never
        // matches: "5" against an Integer 5 is false under String.equals.
        final String comparableValue = pc.comparableValue.toString();
        // Synchronized so that adds made from the ThreadUtil callbacks are guarded.
        List<ResultItem> items = Collections.synchronizedList(new ArrayList<ResultItem>());
        final String[] requestedProperties =
                convertPropertySpec(propertySpecs);


        if (pc.comparator == Comparator.EQUALS) {
            final String propertyName = pc.propertyName;

            Map<String, NasModel> currentNasMap = this._nasStore.getNasMap(); 
            // The callback gets each uid and model from the map snapshot and returns false whether
            // or not it matched.
            new ThreadUtil<String, NasModel>().WaitForProcesses(currentNasMap,
                    new ThreadUtil.ProcessStartWithTwoParams<String, NasModel>()
                    {
                        @Override
                        public boolean run(String uid, NasModel nas) 
                        {
                            // Calling equals on comparableValue means a null property value is
                            // simply no match.
                            if (comparableValue.equals(nas.getProperty(propertyName))){
                                ResultItem ri = createNasResultItem(uid, nas, 
                                        requestedProperties);
                                if (ri != null) {
                                    items.add(ri);
                                }
                            }
                           return false;
                        }

                    });
        }
        else if (pc.comparator == Comparator.TEXTUALLY_MATCHES) {
            final String propertyName = pc.propertyName;

            Map<String, NasModel> currentNasMap = this._nasStore.getNasMap(); 
            
            new ThreadUtil<String, NasModel>().WaitForProcesses(currentNasMap,
                    new ThreadUtil.ProcessStartWithTwoParams<String, NasModel>() 
                    {
                        @Override
                        public boolean run(String uid, NasModel nas) 
                        {
                            Object propertyValue = nas.getProperty(propertyName); 
                            // Null and non-String property values are skipped rather than
                            // converted.
                            if (!(propertyValue instanceof String))
                            {
                                return false; 
                            }

                            String lowerCaseVal = 
                                    ((String)propertyValue).toLowerCase();

                            // Case-insensitive substring test: comparable "nas" matches "MyNAS-01"
                            // because "mynas-01" contains "nas"; an empty comparable matches every
                            // String property.
                            if (lowerCaseVal.indexOf(comparableValue.toLowerCase()) >= 0 ){
                                ResultItem ri = createNasResultItem(uid, nas, 
                                        requestedProperties);
                                if (ri != null) {
                                    items.add(ri);
                                }
                            }
                            return false;
                        }

                    });
            
        }
        return items;
    }

    private List<ResultItem> processSimpleConstraint(Constraint constraint,
            PropertySpec[] propertySpecs)
    {
        // Builds an item for every model in the store, with no filtering.
        List<ResultItem> items = Collections.synchronizedList(new ArrayList<ResultItem>());
        final String[] requestedProperties =
                convertPropertySpec(propertySpecs);

        Map<String, NasModel> currentNasMap = this._nasStore.getNasMap(); 
        new ThreadUtil<String, NasModel>().WaitForProcesses(currentNasMap,
                new ThreadUtil.ProcessStartWithTwoParams<String, NasModel>() 
                {
                    @Override
                    public boolean run(String uid, NasModel nas) 
                    {

                        ResultItem ri = createNasResultItem(uid, nas, 
                                requestedProperties);
                        if (ri != null) {
                            items.add(ri);
                            // Unlike the property-constraint callbacks, this one returns true
                            // after adding an item.
                            return true;
                        }

                       return false; 
                    }

                });

        // Order by the "server" property
        Collections.sort(items, new java.util.Comparator<ResultItem>()
        {
            @Override
            public int compare(ResultItem riNas1, ResultItem riNas2)
            {
                String nasServer = null;
                for (PropertyValue value : riNas1.properties) {
                    if (value.propertyName.equals("server")) {
                        nasServer = (String) value.value;
                        break;
                    }
                }
                if (nasServer == null) {
                    return 0;
                }

                for (PropertyValue value : riNas2.properties) {
                    if (value.propertyName.equals("server")) {
                        return nasServer.compareTo((String) value.value);
                    }
                }
                return 0;
            }
        });
        return items;

    }

    private boolean isSimpleConstraint(Object constraint)
    {
        // Compares simple names, so only a class named exactly Constraint qualifies.
        return constraint.getClass().getSimpleName()
                .equals(Constraint.class.getSimpleName());
    }

    /*
     * Given array of propertySpecs return array of distinct string properties
     */
    private String[] convertPropertySpec(PropertySpec[] pSpecs)
    {
        final Set<String> properties = new HashSet<String>();
        if (pSpecs != null) {
            for (PropertySpec pSpec : pSpecs) {
                for (String property : pSpec.propertyNames) {
                    properties.add(property);
                }
            }
        }
        return properties.toArray(new String[0]);
    }

    private ResultItem createNasResultItem(String uid, 
            NasModel nas, String[] requestedProperties)
    {

        final ResultItem ri = new ResultItem();
        Object nasRef = nas.getNasReference();
        // The same reference is stored on the item and on each of its values, and intersect
        // derives uids from it.
        ri.resourceObject = nasRef;


        // Clearing the cache and calling isOnline before reading means every item built, including
        // each match in a store scan, costs a status refresh.
        nas.clearCache();
        // Refresh the status
        nas.isOnline(); 

        final List<PropertyValue> propValArr =
                new ArrayList<PropertyValue>(requestedProperties.length);

        for (int i = 0; i < requestedProperties.length; i++) {
            final String requestedProperty = requestedProperties[i];
            Object value = null;
            // A property whose getter throws is left out, as is any null value, so an item can
            // hold fewer properties than were requested.
            try{
                value = nas.getProperty(requestedProperty);
            }catch(Exception e){
            }
            if (value != null) {
                PropertyValue pv = new PropertyValue();
                pv.resourceObject = nasRef;
                pv.propertyName = requestedProperty;
                pv.value = value;
                propValArr.add(pv);
            }
        }
        ri.properties = propValArr.toArray(new PropertyValue[0]);
        return ri;

    }

}

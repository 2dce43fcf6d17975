/*
 * Serves data-service queries for the Qnap:Vvol object type by matching query constraints against
 * the vvols held in a VvolStore. getData passes each QuerySpec to processQuery, which first checks
 * through validateConstraint that every constraint targets this type, then dispatches through
 * processConstraint to the identity, composite, property or plain-constraint handler. Composite
 * constraints recurse back into processConstraint and combine their children's lists by
 * intersection or concatenation. Every handler builds its items with createVvolResultItem, which
 * reads only the requested property names from the model.
 */
package com.zendavel.vwcp.vvol;

import com.zendavel.vwcp.nas.NasModel;
import com.zendavel.vwcp.nas.NasStore;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The annotation binds this adapter to the STORAGE_TYPE value; the constructor only stores its
 * three collaborators and registers nothing itself.
 */
@type(VvolDataAdapter.STORAGE_TYPE)
public class VvolDataAdapter implements DataProviderAdapter {
    
    static final String STORAGE_TYPE = "Qnap:Vvol";

    
    private final VimObjectReferenceService _vimObjRefService;
    private final VvolStore _vvolStore;
    private final NasStore _nasStore;

    public VvolDataAdapter( 
            VimObjectReferenceService vimObjRefService,
            VvolStore vvolStore, 
            NasStore nasStore) {
        _vimObjRefService = vimObjRefService;
        _vvolStore = vvolStore;
        _nasStore = nasStore;
    }
    
    @Override
    public Response getData(RequestSpec request) {
        // A null request is rejected with an exception rather than answered with an empty
        // response.
        if (request == null) {
            throw new IllegalArgumentException("request must be non-null.");
        }
        
        QuerySpec[] querySpecs = request.querySpec;
        // Results keep the order of querySpecs, one ResultSet per spec, so a caller can pair them
        // by index.
        List<ResultSet> results = new ArrayList<ResultSet>(querySpecs.length);

        for (QuerySpec qs : querySpecs) {
            ResultSet rs = processQuery(qs);
            results.add(rs);
        }
        Response response = new Response();
        response.resultSet = results.toArray(new ResultSet[0]);
        return response;
    }
    
    private ResultSet processQuery(QuerySpec qs) {
        ResultSet rs = new ResultSet();
        // A spec that fails validation gets an empty ResultSet with no items, count or queryName,
        // rather than an error.
        if (!validateQuerySpec(qs)) {
            return rs;
        }
        List<ResultItem> items = processConstraint(
                qs.resourceSpec.constraint, 
                qs.resourceSpec.propertySpecs);
        
        
        // The count is the number of items returned, so with an OR composite a vvol matched twice
        // is counted twice.
        rs.totalMatchedObjectCount = (items != null ? items.size() : 0);
        rs.items = items.toArray(new ResultItem[0]);
        rs.queryName = qs.name;
        return rs;
    }
    
    /**
     * Dispatches on the constraint's runtime class; the three subclass checks come first, and
     * isSimpleConstraint accepts only the plain base class.
     */
    private List<ResultItem> processConstraint(
            Constraint constraint, 
            PropertySpec[] propertySpecs) {
        List<ResultItem> items = null;
        if (constraint instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) constraint;
            items = processObjectIdentityConstraint (oic, propertySpecs);
        } else if (constraint instanceof CompositeConstraint) {
            CompositeConstraint cc = (CompositeConstraint) constraint;
            items = processCompositeConstraint(cc, propertySpecs);
        } else if (constraint instanceof PropertyConstraint) {
            PropertyConstraint pc = (PropertyConstraint) constraint;
            items = processPropertyConstraint(pc, propertySpecs);
        } else if (isSimpleConstraint(constraint)) {
            items = processSimpleConstraint(constraint, propertySpecs);
        }
        
        return items;
    }

    private List<ResultItem> processCompositeConstraint(
            CompositeConstraint cc,
            PropertySpec[] propertySpecs) {
        List<ResultItem> resultItems = new ArrayList<ResultItem>();
        // For AND, the first nested list becomes the base and each later one is intersected with
        // it; any empty step ends the loop with an empty list. E.g. children giving {A,B,C}, {B,C}
        // and {C,D} yield {B,C} and then {C}.
        if (cc.conjoiner == Conjoiner.AND) {
            for (Constraint constraint  : cc.nestedConstraints) {
                List<ResultItem> items = processConstraint(constraint, propertySpecs);
                if (items.size() == 0) {
                    return items;
                }
                if (resultItems.size() == 0) {
                    resultItems = items;
                } else {
                    resultItems = intersect(resultItems, items);
                    if (resultItems.size() == 0) {
                        return resultItems;
                    }
                }
            }
        } else if (cc.conjoiner == Conjoiner.OR) {
            // For OR, the nested lists are concatenated without removing duplicates, so a vvol
            // matched by two children appears twice.
            for (Constraint constraint : cc.nestedConstraints) {
                List<ResultItem> individualItems = processConstraint(constraint, propertySpecs);
                resultItems.addAll(individualItems);
            }
        }
        return resultItems;
    }

    /**
     * Keeps the items of list1 whose uid from the reference service also occurs in list2, in
     * list1's order; items whose uid is null are dropped. The nested scan costs the product of the
     * two list sizes.
     */
    private List<ResultItem> intersect(
            List<ResultItem> list1, 
            List<ResultItem> list2) {
        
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
    
    private List<ResultItem> processObjectIdentityConstraint(
            ObjectIdentityConstraint constraint, 
            PropertySpec[] propertySpecs) {
        
        List<ResultItem> items = new ArrayList<ResultItem>();
        String[] requestedProperties = convertPropertySpec(propertySpecs);
        // The target is resolved to a uid, which is the key for the store lookup; an unknown uid
        // gives an empty list.
        String uid = _vimObjRefService.getUid(constraint.target);
        VvolModel vvol = _vvolStore.getVvol(uid);
        if (vvol != null) {
            ResultItem ri = createVvolResultItem(uid, vvol, requestedProperties);
            if (ri != null) {
                items.add(ri);
            }
        }
        
        return items;
    }

    private boolean validateQuerySpec(QuerySpec qs) {
        if (qs == null) {
            return false;
        }
        ResourceSpec resourceSpec = qs.resourceSpec;
        if (resourceSpec == null || resourceSpec.constraint == null) {
            return false;
        }
        return validateConstraint(resourceSpec.constraint);
    }
    
    /**
     * Mirrors the dispatch in processConstraint, so only constraint kinds accepted here reach a
     * handler; a composite is valid only if every nested constraint is, checked recursively.
     */
    private boolean validateConstraint(Constraint constraint) {
        
        if (constraint instanceof ObjectIdentityConstraint) {
            Object source = ((ObjectIdentityConstraint) constraint).target;
            // An identity constraint is valid when its target is non-null and the reference
            // service reports its type as Qnap:Vvol.
            return
                source != null &&
                STORAGE_TYPE.equals(_vimObjRefService.getResourceObjectType(source));
            
        }
        if (constraint instanceof CompositeConstraint) {
            CompositeConstraint cc = (CompositeConstraint) constraint;
            for (Constraint c : cc.nestedConstraints) {
                if (!validateConstraint(c)) {
                    return false;
                }
            }
            return true;
        }
        if (constraint instanceof PropertyConstraint) {
            // A property constraint needs the vvol target type and one of the two comparators the
            // handler implements, EQUALS or TEXTUALLY_MATCHES.
            return ((STORAGE_TYPE.equals(constraint.targetType) &&
                ((PropertyConstraint) constraint).comparator == Comparator.EQUALS)) ||
                (STORAGE_TYPE.equals(constraint.targetType) &&
                ((PropertyConstraint) constraint).comparator == Comparator.TEXTUALLY_MATCHES);
        }
        if (isSimpleConstraint(constraint)) {
            return STORAGE_TYPE.equals(constraint.targetType);
        }
        return false;
    }
    
    private List<ResultItem> processPropertyConstraint(PropertyConstraint pc,
            PropertySpec[] propertySpecs) {
        assert pc.comparator == Comparator.EQUALS || pc.comparator == Comparator.TEXTUALLY_MATCHES;
        // The comparison value is turned into a string once; under EQUALS a property matches only
        // if its value equals that string, so a non-string value never matches.
        final String comparableValue = pc.comparableValue.toString();
        // A synchronized list, because the callbacks add to it from inside
        // ThreadUtil.WaitForProcesses.
        List<ResultItem> items = Collections.synchronizedList(new ArrayList<ResultItem>());
        final String[] requestedProperties = convertPropertySpec(propertySpecs);
        if (pc.comparator == Comparator.EQUALS) {
            final String propertyName = pc.propertyName;
            Map<String, VvolModel> currentVvolMap = _vvolStore.getVvolMap();
            new ThreadUtil<String, VvolModel>().WaitForProcesses(
                    currentVvolMap,
                    new ThreadUtil.ProcessStartWithTwoParams<String, VvolModel>() {
                        @Override
                        public boolean run(String uid, VvolModel vvol) {
                                if (comparableValue.equals(vvol.getProperty(propertyName))) {
                                    ResultItem ri = createVvolResultItem(uid, vvol, requestedProperties);
                                    if (ri != null) {
                                        items.add(ri);
                                    }
                                }
                            return false;
                        }
                    }
                    );
        } else if (pc.comparator == Comparator.TEXTUALLY_MATCHES) {
            final String propertyName = pc.propertyName;
            Map<String, VvolModel> currentVvolMap = _vvolStore.getVvolMap();
            new ThreadUtil<String, VvolModel>().WaitForProcesses(
                    currentVvolMap,
                    new ThreadUtil.ProcessStartWithTwoParams<String, VvolModel>() {
                        @Override
                        public boolean run(String uid, VvolModel vvol) {
                            // Non-string property values cannot match textually and are skipped.
                            Object propertyValue = vvol.getProperty(propertyName);
                            if(!(propertyValue instanceof String)){
                                return false;
                            }
                            String lowerCaseVal = ((String)propertyValue).toLowerCase();
                            // Case-insensitive substring test: a comparable value of "Vol" matches
                            // "myvolume" because the lowered text contains "vol".
                            if (lowerCaseVal.indexOf(comparableValue.toLowerCase())>=0) {
                                ResultItem ri = createVvolResultItem(uid, vvol, requestedProperties);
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
            PropertySpec[] propertySpecs) {
        List<ResultItem> items = Collections.synchronizedList(new ArrayList<ResultItem>());
        final String[] requestedProperties = convertPropertySpec(propertySpecs); 
        Map<String, NasModel> nasMap = _nasStore.getNasMap();
        _vvolStore.clearVvolMap();
        Map<String, VvolModel> vvolMap = new HashMap<String, VvolModel>();
        for (Iterator<String> i = nasMap.keySet().iterator(); i.hasNext();) {
            String uid = i.next();
            NasModel nas = nasMap.get(uid);
            if(!nas.getVVolSupport())
                continue;
        }
        // Each entry of vvolMap is turned into a ResultItem by createVvolResultItem and collected
        // into the synchronized list.
        new ThreadUtil<String, VvolModel>().WaitForProcesses(
                vvolMap,
                new ThreadUtil.ProcessStartWithTwoParams<String, VvolModel>() {
                    @Override
                    public boolean run(String uid, VvolModel vvol) {
                            ResultItem ri = createVvolResultItem(uid, vvol, requestedProperties);
                            if (ri != null) {
                                items.add(ri);
                                return true;
                            }
                        return false;
                    }
                }
        );

        // Sorts by a key taken from each item's first property named name or vvolId, whichever
        // comes first in its properties array, and compares the keys as strings. If the first item
        // has neither property, or the second has neither, the pair counts as equal; e.g. keys
        // "a1" and "b2" give a negative result, so a1 sorts first.
        Collections.sort(items, new java.util.Comparator<ResultItem>() {
            @Override
            public int compare(ResultItem riVvol1, ResultItem riVvol2) {
                String vvolServer = null;
                for (PropertyValue value : riVvol1.properties) {
                    if (value.propertyName.equals("name")) {
                        vvolServer = (String) value.value;
                        break;
                    }else if (value.propertyName.equals("vvolId")) {
                        vvolServer = (String) value.value;
                        break;
                    }
                }
                if (vvolServer == null) {
                    return 0;
                }
                for (PropertyValue value : riVvol2.properties) {
                    if (value.propertyName.equals("name")) {
                        return vvolServer.compareTo((String)value.value);
                    }else if (value.propertyName.equals("vvolId")) {
                        return vvolServer.compareTo((String)value.value);
                    }
                }
                return 0;
            }
        });
        return items;
    }
    
    /**
     * True only when the runtime class's simple name is Constraint, so subclasses such as
     * PropertyConstraint never count as simple.
     */
    private boolean isSimpleConstraint(Object constraint) {
        return constraint.getClass().getSimpleName().equals(Constraint.class.getSimpleName());
    }
    
    /**
     * Flattens all PropertySpecs into one set of names, dropping duplicates and the specs' order;
     * e.g. [name, vvolId] and [name] give {name, vvolId}. A null array gives an empty array.
     */
    private String[] convertPropertySpec(PropertySpec[] pSpecs) {
        Set<String> properties = new HashSet<String>();
        if (pSpecs != null) {
            for (PropertySpec pSpec : pSpecs) {
                for (String property : pSpec.propertyNames) {
                    properties.add(property);
                }
            }
        }
        return properties.toArray(new String[0]);
    }
    
    /**
     * Builds one item for the vvol's reference that holds only requested properties with non-null
     * values. clearCache is called before any property is read. A property whose read throws is
     * left out like a null one, so the item can carry fewer properties than requested, even none.
     */
    private ResultItem createVvolResultItem(String uid, VvolModel vvol, String[] requestedProperties) {
        ResultItem ri = new ResultItem();
        Object vvolRef = vvol.getVvolReference();
        ri.resourceObject = vvolRef;
        vvol.clearCache();

        List<PropertyValue> propValArr = new ArrayList<PropertyValue>(requestedProperties.length); 
        for (int i = 0; i < requestedProperties.length; i ++) {
            String requestedProperty = requestedProperties[i];
            Object value = null;
            try {
                value = vvol.getProperty(requestedProperty);
            } catch (Exception e) {
                
            }
            if (value != null) {
                PropertyValue pv = new PropertyValue();
                pv.resourceObject = vvolRef;
                pv.propertyName = requestedProperty;
                pv.value = value;
                propValArr.add(pv);
            }
        }
        ri.properties = propValArr.toArray(new PropertyValue[0]);
        return ri;
    }
}

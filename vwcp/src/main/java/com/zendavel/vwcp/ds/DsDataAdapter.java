package com.zendavel.vwcp.ds;

import com.zendavel.vwcp.nas.NasStore;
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
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every branch of validateConstraint checks the target type against DATASTORE_TYPE, so changing
 * this value changes which queries are answered at all.
 */
@type(DsDataAdapter.DATASTORE_TYPE)
public class DsDataAdapter implements DataProviderAdapter {

   static final String DATASTORE_TYPE = "Qnap:Ds";
   private final VimObjectReferenceService _vimObjReferenceService;
   private final DsStore _dsStore;
   private final NasStore _nasStore;

   public DsDataAdapter(VimObjectReferenceService vimObjReferenceService, DsStore dsStore, NasStore nasStore){
      _vimObjReferenceService = vimObjReferenceService;
      _dsStore = dsStore;
      _nasStore = nasStore;
   }

   /**
    * Processes each QuerySpec of the request and collects the resulting
    * ResultSets into one Response.
    * @param request The request holding the QuerySpecs to process.
    * @return The Response holding one ResultSet per QuerySpec.
    * @throws Exception
    */
   public Response getData(RequestSpec request)
      throws Exception{
      if (request == null) {
         throw new IllegalArgumentException("request must be non-null.");
      }

      QuerySpec[] querySpecs = request.querySpec;

      List<ResultSet> results = new ArrayList<ResultSet>(querySpecs.length);
      //Loop through the QuerySpec[], get the ResultingSet list for QuerySpec.
      for (QuerySpec qs : querySpecs) {
         ResultSet rs = processQuery(qs);
         results.add(rs);
      }

      //Creates a valid response object, call setResultSet to set the results back
      Response response = new Response();
      response.resultSet = results.toArray(new ResultSet[0]);
      return response;
   }

   private static final ResultItem[] EMPTY_RESULT_ITEMS = new ResultItem[0];

   private ResultSet processQuery(QuerySpec qs)
      throws Exception{
      ResultSet rs = new ResultSet();

      // validate the query spec
      if (!validateQuerySpec(qs)) {
         // If the query spec is not correct, return empty result.
         return rs;
      }

      List<ResultItem> items = processConstraint(qs.resourceSpec.constraint,
            qs.resourceSpec.propertySpecs,
            qs.resultSpec);
      // The total is counted before paging, so a client can see how many objects matched even when
      // only one page is returned. Validation guarantees a handled constraint type, so items is
      // not null here.
      rs.totalMatchedObjectCount = (items != null) ? items.size() : 0;
      // Only a plain Constraint is paged. Composite, property and identity constraints return
      // every match regardless of offset and maxResultCount.
      if (isSimpleConstraint(qs.resourceSpec.constraint)) {
         // page the simple constraint's whole list, connected datastores first
         ResultSpec pageSpec = new ResultSpec();
         pageSpec.offset = qs.resultSpec.offset;
         pageSpec.maxResultCount = qs.resultSpec.maxResultCount;
         items = Arrays.asList(adjustResultItems(items, pageSpec));
      }
      rs.items = items.toArray(new ResultItem[0]);

      // IMPORTANT: to fill in the query name with the name in QuerySpec to
      // make sure the response can be matched with request.
      rs.queryName = qs.name;
      return rs;
   }

   private ResultItem[] adjustResultItems(List<ResultItem> itemsList, ResultSpec resultSpec) {
      //Convert the ListArray Resultlist into a result array
       ResultItem[] items = itemsList.toArray(new ResultItem[itemsList.size()]);
      //Set the start index based on the offset in ResultSpec
      final int offset = (resultSpec.offset != null) ? resultSpec.offset.intValue() : 0;
      // An empty list always yields an empty page, because offset 0 is not less than length 0.
      int startIndex = offset;
      //Check if the value of startindex is greater or less than the length of
      //the array to be returned
      if (startIndex < 0 || startIndex >= items.length) {
         //If the subset is out of range return an empty array.
         return EMPTY_RESULT_ITEMS;
      }
      //Set the end index based on values of maxResultCount and offset
       final int maxResultCount = (resultSpec.maxResultCount != null) ?
             resultSpec.maxResultCount.intValue() : -1;
       if (maxResultCount == 0) {
          //As max results to be returned is zero, returned empty items
          return EMPTY_RESULT_ITEMS;
       }
       //Set the startIndex and endIndex to the given input argument values. If
       //the end index is greater than the result set, end index is set to the
       //total no of objects in the result list.
       int endIndex = startIndex + maxResultCount;
       if (endIndex >= items.length || maxResultCount < 0) {
          endIndex = items.length;
       }
       //Sort the items based on the order property of resultSpec
       if (resultSpec.order != null) {
           // Sorting happens on the array copy after the window is computed, so the page is taken
           // from the sorted order. An out-of-range offset returns before any sorting.
           Arrays.sort(items, new ResultItemComparator(resultSpec.order));
       }
       //Create a sub-list of items containing those that match the conditions of
       //resultSpec type specified
       ResultItem[] adjustedItems = items;
       // A window that covers the whole array returns the sorted array itself without copying.
       if (startIndex > 0 || endIndex < items.length) {
           adjustedItems = Arrays.copyOfRange(items, startIndex, endIndex);
       }
       //Return the list of resultset items (all that match, or a subset).
       return adjustedItems;
    }

   /**
    * Process the constraint part in ResourceSpec to produce the result items for the query
    * @param constraint The Constraint part of ResourceSpec
    * @param propertySpecs The list of PropertySpec
    * @param resultSpec The ResultSpec used for paging and sorting
    * @return The list of result items, or null if the constraint type is not handled
    * @throws Exception
    */
   private List<ResultItem> processConstraint(Constraint constraint,
      PropertySpec[] propertySpecs,
      ResultSpec resultSpec)
         throws Exception{
      // Only simple constraints apply sorting (processSimpleConstraint) and
      // paging (processQuery); the other constraint types return all
      // matching results.
      List<ResultItem> items = null;
      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint)constraint;
         items = processObjectIdentityConstraint(oic, propertySpecs);
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint)constraint;
         items = processCompositeConstraint(cc, propertySpecs, resultSpec);
      } else if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint)constraint;
         items = processPropertyConstraint(pc, propertySpecs);
      } else if (isSimpleConstraint(constraint)) {
         items = processSimpleConstraint(constraint, propertySpecs,resultSpec);
      }
      return items;
   }

   /**
    * Process the ResourceSpec constraint part of CompositeConstraint type.
    * @param cc the CompositeConstraint object
    * @param propertySpecs The list of required properties specfied in the PropertySpec.
    * @param resultSpec The ResultSpec passed on to the nested constraints.
    * @return The processed result list.
    * @throws Exception
    */
   private List<ResultItem> processCompositeConstraint(CompositeConstraint cc,
         PropertySpec[] propertySpecs,
         ResultSpec resultSpec)
               throws Exception{
      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      // The first non-empty nested result is the starting set. Any empty nested result ends the
      // loop, so an empty resultItems can only mean no constraint has been processed yet.
      if (cc.conjoiner == Conjoiner.AND) { // Constraint1 AND Constraint2
         // calculate the intersection of two result lists
         for (Constraint constraint : cc.nestedConstraints) {
            List<ResultItem> items = processConstraint(constraint, propertySpecs, resultSpec);
            if (items.size() == 0) {
               // Can not find result for one constraint means no result at all
               // return empty result
               return items;
            } else {
               if (resultItems.size() == 0) {
                  // The first constraint, no need to do intersect.
                  resultItems = items;
               } else {
                  // Not the first constraint, calculate intersection
                  resultItems = intersect(resultItems, items);
                  if (resultItems.size() == 0) {
                     // Because doing intersection, now end result is empty.
                     return resultItems;
                  }
               }
            }
         }
      } else if (cc.conjoiner == Conjoiner.OR) { // Constraint1 OR Constraint2 OR Constraint3 ....
         // calculate the union of all result lists
         for (Constraint constraint : cc.nestedConstraints) {
            List<ResultItem> individualItems = processConstraint(constraint, propertySpecs, resultSpec);
            resultItems.addAll(individualItems);
         }
      }
      return resultItems;
   }

   /**
    * Calculate the intersection of two list of ResultItem object.
    * @param list1 the first result list
    * @param list2 the second result list
    * @return The intersection result list
    */
   private List<ResultItem> intersect(List<ResultItem> list1, List<ResultItem> list2) {
      // Keeps list1's items and order. Two items are the same object when their UIDs are equal.
      // Items in list1 whose UID is null are never kept. Cost is list1 size times list2 size UID
      // lookups.
      List<ResultItem> list3 = new ArrayList<ResultItem>();
      for (ResultItem item1 : list1) {
         String uid1 = _vimObjReferenceService.getUid(item1.resourceObject);
         if(uid1 == null) {
            continue;
         }
         for (ResultItem item2 : list2) {
            String uid2 = _vimObjReferenceService.getUid(item2.resourceObject);
            if (uid1.equals(uid2)) {
               // The UIDs are equal, which means it is the same object. Then
               // this is the object we are looking for. Add it to the list3.
               list3.add(item1);
               break;
            }
         }
      }
      return list3;
   }

   /**
    * Process the ResourceSpec constraint part of ObjectIdentityConstraint type.
    * @param oic the ObjectIdentityConstraint object
    * @param propertySpecs The list of required properties specfied in the PropertySpec.
    * @return The processed result list.
    * @throws Exception
    */
   private List<ResultItem> processObjectIdentityConstraint(ObjectIdentityConstraint oic, PropertySpec[] propertySpecs)
      throws Exception{
      // All the returned items will be in this list
      List<ResultItem> items = new ArrayList<ResultItem>();
      // Normalize the array of property names
      String[] requestedProperties = convertPropertySpec(propertySpecs);
      // There is only one target
      String uid = _vimObjReferenceService.getUid(oic.target);
      // there should be only one object
      DsModel ds = _dsStore.getDs(uid);
      // An unknown UID gives an empty list, not an error.
      if (ds != null) { // make sure the object exists
         // Create the result item based on the requested properties
         ResultItem ri = createDsResultItem(uid, ds, requestedProperties);
         if (ri != null) {
            items.add(ri);
         }
      }
      return items;
   }

   /**
    * Validate if the query is what we support: the QuerySpec must have a
    * ResourceSpec with a constraint that passes validateConstraint().
    * @param qs the QuerySpec to be validated
    */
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

   //"Validates the constraint specification"
   private boolean validateConstraint(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         Object source = ((ObjectIdentityConstraint)constraint).target;
         return (source != null) && DATASTORE_TYPE.equals(_vimObjReferenceService.getResourceObjectType(source));
      } else if (constraint instanceof CompositeConstraint) {
         // A composite constraint is valid when all nested constraints are valid.
         CompositeConstraint cc = (CompositeConstraint)constraint;
         // An empty nestedConstraints array passes validation and later produces an empty result.
         for (Constraint c : cc.nestedConstraints) {
            if (!validateConstraint(c)) {
               return false;
            }
         }
         return true;
      } else if (constraint instanceof PropertyConstraint) {
         // Only EQUALS and TEXTUALLY_MATCHES are accepted. The assert in processPropertyConstraint
         // relies on this check having run first.
         return (DATASTORE_TYPE.equals(constraint.targetType) && (((PropertyConstraint)constraint).comparator == Comparator.EQUALS))
               || (DATASTORE_TYPE.equals(constraint.targetType) && (((PropertyConstraint)constraint).comparator == Comparator.TEXTUALLY_MATCHES));
      } else if (isSimpleConstraint(constraint)) {
         return DATASTORE_TYPE.equals(constraint.targetType);
      }
      return false;
   }


   private List<ResultItem> processPropertyConstraint(PropertyConstraint pc,
         PropertySpec[] propertySpecs)
            throws Exception{
      assert (pc.comparator == Comparator.EQUALS || pc.comparator == Comparator.TEXTUALLY_MATCHES);
      // Process PropertyContraint

      String comparableValue = pc.comparableValue.toString();
      // All the returned items will be in this list
      List<ResultItem> items = new ArrayList<ResultItem>();
      // Normalize the array of property names
      String[] requestedProperties = convertPropertySpec(propertySpecs);
      if(pc.comparator == Comparator.EQUALS) {
         // Loop through the current datastore list
         Map<String, DsModel> currentDsMap = _dsStore.getDsMap(false);
         for (Iterator<String> i = currentDsMap.keySet().iterator(); i.hasNext();) {
            String uid = i.next();
            DsModel ds = currentDsMap.get(uid);
            // The property value is compared with String.equals, so only a String property value
            // can match.
            if (comparableValue.equals(ds.getProperty(pc.propertyName)))
               {
               // Create the result item based on the requested properties
               ResultItem ri = createDsResultItem(uid, ds, requestedProperties);
               if (ri != null) {
                  items.add(ri);
               }
            }
         }
      } else if (pc.comparator == Comparator.TEXTUALLY_MATCHES) {
         String propertyName = pc.propertyName;
         Map<String, DsModel> currentDsMap = _dsStore.getDsMap(false);
         Iterator <Map.Entry<String, DsModel>> i = currentDsMap.entrySet().iterator();
         while(i.hasNext()) {
            final Map.Entry<String, DsModel> entry = i.next();
            final DsModel ds = entry.getValue();
            final Object propertyValue = ds.getProperty(propertyName);
            if (!(propertyValue instanceof String)) {
               //Currently we only support textual comparison of string
               //property values, so return the items collected so far.
               return items;
            }
            String lowerCaseVal = ((String)propertyValue).toLowerCase();
            // This is a case-insensitive substring match, so an empty comparable value matches
            // every String property.
            if (lowerCaseVal.indexOf(comparableValue.toLowerCase()) >= 0) {
               ResultItem ri = createDsResultItem(entry.getKey(), ds, requestedProperties);
               if (ri != null) {
                  items.add(ri);
               }
            }
         }
      }
      return items;
   }

   private List<ResultItem> processSimpleConstraint(Constraint constraint,
         PropertySpec[] propertySpecs,
         ResultSpec resultSpec)
            throws Exception{
      // All the returned items will in this list
      List<ResultItem> items = new ArrayList<ResultItem>();
      // Normalize the array of properties
      String[] requestedProperties = convertPropertySpec(propertySpecs);
      // Loop through the current datastore list
      Map<String, DsModel> currentDsMap = _dsStore.getDsMap(false);
      List<ResultItem> connected = new ArrayList<ResultItem>();
       List<ResultItem> disconnected = new ArrayList<ResultItem>();
       
       for (Iterator<String> i = currentDsMap.keySet().iterator(); i.hasNext();) {
          String uid = i.next();
          DsModel ds = currentDsMap.get(uid);
          
          // Only the exact, case-sensitive status "Disconnected" goes to the disconnected list.
          // Every other status counts as connected.
          if (ds.getConnectedStatus().equals("Disconnected")) {
             System.out.println("put in disconnected list");
             System.out.println(ds.getDsName());
             ResultItem ri = createDsResultItem(uid, ds, requestedProperties);
             if (ri != null) {
                disconnected.add(ri);
             }
          }
          else {
             System.out.println("put in connected list");
             System.out.println(ds.getDsName());
             ResultItem ri = createDsResultItem(uid, ds, requestedProperties);
             if (ri != null) {
                connected.add(ri);
             }
          }
          
       }
      //Sorting is applied to the already created result items, connected
      //datastores first, then disconnected ones; processQuery pages the list.
      if (resultSpec.maxResultCount == null || resultSpec.maxResultCount.intValue() != 0) {
         // This spec carries only the order, so each group is sorted in full and not paged. Paging
         // is applied once to the combined list in processQuery.
         ResultSpec orderSpec = new ResultSpec();
         orderSpec.order = resultSpec.order;
         // Each group is sorted separately, so after concatenation connected datastores always
         // come before disconnected ones, whatever the sort order.
         ResultItem[] connectedArray = adjustResultItems(connected, orderSpec);
         ResultItem[] disconnectedArray = adjustResultItems(disconnected, orderSpec);
         System.out.println("sort mount list");
		 int j;
         for (j = 0; j < connectedArray.length; j++) {
            String uid = _vimObjReferenceService.getUid(connectedArray[j].resourceObject);
            DsModel ds = _dsStore.getDs(uid);
            System.out.println(ds.getDsName());
             items.add(connectedArray[j]);
         }
         System.out.println("sort unmount list");
		 int k;
         for (k = 0; k < disconnectedArray.length; k++) {
             String uid = _vimObjReferenceService.getUid(disconnectedArray[k].resourceObject);
             DsModel ds = _dsStore.getDs(uid);
             System.out.println(ds.getDsName());
             items.add(disconnectedArray[k]);
         }
      } else {
         // When maxResultCount is 0, processQuery returns an empty page anyway, so sorting is
         // skipped.
         items.addAll(connected);
         items.addAll(disconnected);
      }

      return items;
   }

   private boolean isSimpleConstraint(Object constraint) {
      // Matches by simple class name, so only an object whose class is named exactly Constraint
      // qualifies. Subclasses such as PropertyConstraint do not, which keeps this from overlapping
      // with the instanceof branches.
      return constraint.getClass().getSimpleName().equals(Constraint.class.getSimpleName());
   }

   /**
    * Convert PropertySpec array to string array.
    * @param pSpecs PropertySpec array
    * @return String array
    */
   private String[] convertPropertySpec(PropertySpec[] pSpecs) {
      // convert the propertySpecs into a list
      Set<String> properties = new HashSet<String>();
      // A null spec array gives no property names, and each result item then carries an empty
      // property array. The set removes duplicate names across specs, and its order is
      // unspecified.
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
    * Create the Datastore ResultItem based on the requested properties.
    */
   private ResultItem createDsResultItem(String uid, DsModel ds, String[] requestedProperties) {
      ResultItem ri = new ResultItem();
      Object dsRef = ds.getDsReference();
      ri.resourceObject = dsRef;
      // The cache is cleared before any property of this item is read.
      ds.clearCache();

      List<PropertyValue>propValArr = new ArrayList<PropertyValue>(requestedProperties.length);
      for (int i = 0; i < requestedProperties.length; ++i) {
         String requestedProperty = requestedProperties[i];

         Object value = null;
         // A property that throws or is null is left out of the item instead of failing the whole
         // query. This method never returns null.
         try {
            value = ds.getProperty(requestedProperty);
         } catch(Exception e){

         }

         if(value != null){
            PropertyValue pv = new PropertyValue();
            pv.resourceObject = dsRef;
            pv.propertyName = requestedProperty;
            pv.value = value;
            propValArr.add(pv);
         }
      }
      ri.properties = propValArr.toArray(new PropertyValue[0]);
      return ri;
   }
}

/*
 * Sorts Data Service result items by a query's ordering criteria. compare walks each ordering spec
 * and each of its property names in turn and looks the property up in both items by linear search.
 * It returns the first nonzero comparison, negated for any sort type other than ascending, and
 * returns 0 only when every listed property ties.
 */
package com.zendavel.vwcp.ds;

import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.SortType;

import java.util.Comparator;

/**
 * Orders Data Service result items by the request's ordering criteria: the properties in turn, each ascending or
 * descending.
 */
public class ResultItemComparator implements Comparator<ResultItem> {

    private final OrderingCriteria _order;

    public ResultItemComparator(OrderingCriteria order) {
        _order = order;
    }

    @Override
    public int compare(ResultItem item1, ResultItem item2) {
        for (OrderingPropertySpec spec : _order.orderingProperties) {
            for (String propertyName : spec.propertyNames) {
                int result = compareValues(getValue(item1, propertyName), getValue(item2, propertyName));
                if (result != 0) {
                    // Example: in descending order with values 3 and 5, compareValues gives a
                    // negative number, and the sign flip puts the item holding 5 first.
                    return spec.orderingType == SortType.ASCENDING ? result : -result;
                }
            }
        }
        return 0;
    }

    private static Object getValue(ResultItem item, String propertyName) {
        for (PropertyValue value : item.properties) {
            if (propertyName.equals(value.propertyName)) {
                return value.value;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static int compareValues(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            // Missing values sort before present ones: null against a value gives 0 - 1 = -1, and
            // two nulls give 0, so the next property decides.
            return (value1 == null ? 0 : 1) - (value2 == null ? 0 : 1);
        }
        // Only Comparables of the same class use compareTo; mixed types compare by their toString
        // text, so Integer 10 against String "9" compares "10" with "9" and sorts first.
        if (value1 instanceof Comparable && value1.getClass() == value2.getClass()) {
            return ((Comparable<Object>) value1).compareTo(value2);
        }
        return value1.toString().compareTo(value2.toString());
    }
}

// Stand-in for VMware's Web Client SDK API (com.vmware.vise): only the members this project calls.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class PropertyConstraint extends Constraint {
    public String propertyName;
    public Object comparableValue;
    public Comparator comparator;
}

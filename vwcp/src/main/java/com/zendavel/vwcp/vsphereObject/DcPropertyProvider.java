/*
 * Registers itself as a property provider for Datacenter objects, advertising the single property
 * VmEventCollectorTrigger, and answers property queries for one datacenter at a time. The
 * constructor assigns its fields and then registers, so no separate setup call is needed.
 * Answering a query starts the VM event collector once for each requested property name. The reply
 * marks the trigger property true and any other name false.
 */
package com.zendavel.vwcp.vsphereObject;

import com.zendavel.vwcp.nas.NasStore;
import com.zendavel.vwcp.util.VSphereUtil;
import com.zendavel.vwcp.vm.VmEventCollector;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

public class DcPropertyProvider implements PropertyProviderAdapter {
    private static final String DATACENTER_TYPE = "Datacenter";
    private final VSphereUtil _vsUtil;
    private final NasStore _nasStore;
    private final VmEventCollector _vmEventCollector;
    private VimObjectReferenceService _vimObjReferenceService;
    
    /**
     * Name of the one advertised property; getProperties compares requested names with it by
     * exact, case-sensitive equality.
     */
    private static final String vmEventCollectorTrigger = "VmEventCollectorTrigger";
    public DcPropertyProvider(
            VimObjectReferenceService vimObjReferenceService,
            VSphereUtil vsUtil,
            NasStore nasStore,
            VmEventCollector vmEventCollector,
            DataServiceExtensionRegistry registry) {
        
        _vimObjReferenceService = vimObjReferenceService;
        _vsUtil = vsUtil;
        _nasStore = nasStore;
        _vmEventCollector = vmEventCollector;
        
        registry.registerDataAdapter(
                this,
                getProvidedTypeInfos()
            );
    }
    
    private TypeInfo[] getProvidedTypeInfos() {
        TypeInfo datacenterTypeInfo = new TypeInfo();
        datacenterTypeInfo.type = DATACENTER_TYPE;
        datacenterTypeInfo.properties = new String[] {vmEventCollectorTrigger};
        return new TypeInfo[] {datacenterTypeInfo};
    }
    
    @Override
    public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
        // Anything but exactly one object returns null, not an empty ResultSet; a null request or
        // null object array also returns null.
        if (propertyRequest == null || propertyRequest.objects == null
                || propertyRequest.objects.length != 1) {
            return null;
        }
        List<ResultItem> riList = new ArrayList<ResultItem>();
        // One ResultItem is built per PropertySpec, each for the same objects[0].
        for (int i = 0; i < propertyRequest.properties.length; i ++) {
            PropertySpec propertySpec = propertyRequest.properties[i];
            Object datacenterRef = propertyRequest.objects[0];
            List<PropertyValue> pvList = new ArrayList<PropertyValue>();
            for (String propertyName : propertySpec.propertyNames) {
                PropertyValue pv = new PropertyValue();
                pv.resourceObject = datacenterRef;
                pv.propertyName = propertyName;
                
                pvList.add(pv);
                // start runs for every requested name, not only for the trigger; e.g. names
                // [VmEventCollectorTrigger, name] call it twice and yield the values true and
                // false.
                _vmEventCollector.start();
                if(propertyName.equals(vmEventCollectorTrigger))
                	pv.value = true;
                else{
                	pv.value = false;
                }
            }
            ResultItem ri = new ResultItem();
            ri.resourceObject = datacenterRef;
            ri.properties = pvList.toArray(new PropertyValue[pvList.size()]);
            riList.add(ri);
        }
        ResultSet result = new ResultSet();
        result.items = riList.toArray(new ResultItem[riList.size()]);
        return result;
    }

}

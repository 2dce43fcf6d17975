/*
 * Answers data service queries for extra properties of vSphere Datastore objects. The constructor
 * registers the instance with the registry for the one type and four property names built by
 * getProvidedTypeInfos. getProperties looks each datastore up through VSphereUtil. It checks the
 * first remote NAS against NasStore for isQnapDatastore and reads mount and VMFS state for the
 * other names. It also starts the VM event collector for each requested property name.
 */
package com.zendavel.vwcp.ds;

import com.zendavel.vsclient.util.vsphere.VsDatastore;
import com.zendavel.vsclient.util.vsphere.VsRemoteNas;
import com.zendavel.vwcp.nas.NasModel;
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

/**
* <p> DsPropertyProvider is the basic class for dataService Property Provider, which provide 
* specific information related with datastore.
*/
public class DsPropertyProvider implements PropertyProviderAdapter
{
    private static final String DATASTORE_TYPE = "Datastore";
    
    private static final String Qnap_isQnapDatastore = "isQnapDatastore";
    private static final String Qnap_status = "status";
	private static final String Qnap_isISCSI = "isISCSI";
	private static final String vmEventCollectorTrigger = "VmEventCollectorTrigger";

    private final VSphereUtil _vsUtil;
    private final NasStore _nasStore;
    private final VmEventCollector _vmEventCollector;
    private VimObjectReferenceService _vimObjReferenceService;
    

    public DsPropertyProvider( VimObjectReferenceService vimObjReferenceService,
                                VSphereUtil vsUtil, 
                                NasStore nasStore,
                                VmEventCollector vmEventCollector,
                                DataServiceExtensionRegistry registry )
    {
    	_vimObjReferenceService = vimObjReferenceService;
        _vsUtil = vsUtil;
        _nasStore = nasStore;
        _vmEventCollector = vmEventCollector;
        // Runs after the fields are assigned, so the instance handed to the registry is fully
        // initialised.
        registry.registerDataAdapter( this, getProvidedTypeInfos() );
    }
    
    
    private TypeInfo[] getProvidedTypeInfos()
    {
        TypeInfo datastoreTypeInfo = new TypeInfo();
        datastoreTypeInfo.type = DATASTORE_TYPE;
        datastoreTypeInfo.properties = new String[] {Qnap_isQnapDatastore, Qnap_status, Qnap_isISCSI, vmEventCollectorTrigger};
        
        return new TypeInfo[] { datastoreTypeInfo };
    }

    
    @Override
    public ResultSet getProperties(PropertyRequestSpec propertyRequest) 
    {
        // Only requests for exactly one object are answered; a null request, a null object array
        // or several objects yield null rather than an empty ResultSet.
        if(propertyRequest == null || propertyRequest.objects == null || propertyRequest.objects.length != 1){
            return null;
        }

        List<ResultItem> riList = new ArrayList<ResultItem>();
        // One ResultItem is built per PropertySpec, each for the same single object, and the
        // datastore is looked up again for every spec.
        for(int i = 0; i < propertyRequest.properties.length; i ++){
        	PropertySpec propertySpec = propertyRequest.properties[i];
            Object datastoreRef = propertyRequest.objects[0];                      
            List<PropertyValue> pvList = new ArrayList<PropertyValue>();
            VsDatastore ds = _vsUtil.getDatastoreByRef(datastoreRef);

            for (String propertyName : propertySpec.propertyNames)
            {
            	PropertyValue pv = new PropertyValue();
            	pv.resourceObject = datastoreRef;
            	pv.propertyName = propertyName;
            	// pv is added before its value is set; the list holds the same object, so the
            	// later assignment still reaches the result.
            	pvList.add(pv);      
            	// Called once per requested property name, before the name is examined.
            	_vmEventCollector.start();
                // True unless the datastore has no remote NAS, its first remote NAS is not found
                // in NasStore, or it is NFS and not accessible; only the first entry is checked.
                if (propertyName.equals(Qnap_isQnapDatastore))
                {
                    List<VsRemoteNas> remoteNasList = ds.getRemoteNasList();
                    pv.value = true;
                    	if (remoteNasList.size() == 0) {
                    		pv.value = false;
                    	}
                    	else {
	                		VsRemoteNas remoteNas = remoteNasList.get(0);
	                		NasModel nas = _nasStore.getNasByRemoteNas(remoteNas);
	                		if (nas == null) {
	                			pv.value = false;
	                		}
	                		else if (ds.getType().toString().equals("NFS") && !ds.isAccessible()) {
	                			pv.value = false;
	                		}
                    	}
                    
                } else if (propertyName.equals(Qnap_status)) {
                	pv.value = ds.isMounted();
                } else if (propertyName.equals(Qnap_isISCSI)) {
                	// Reports ds.isVmfs() directly and makes no FC versus iSCSI split, unlike
                	// DsModel.setDsType.
                	pv.value = ds.isVmfs();
                } else if (propertyName.equals(vmEventCollectorTrigger)) {
                	pv.value = true;
                } else {
                    // Names outside the four registered properties still get an entry, with the
                    // value false.
                    pv.value = false;
                }
                	
            }
            
            ResultItem ri = new ResultItem();
            ri.resourceObject = datastoreRef;
            ri.properties = pvList.toArray(new PropertyValue[pvList.size()]);            
            riList.add(ri);
        }
        
        ResultSet result = new ResultSet();
        result.items = riList.toArray(new ResultItem[riList.size()]);
        
        return result;
    }
        
}

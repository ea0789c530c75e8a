/*
 * Turns DIS model objects, a management software system description, relationships and GUID arrays
 * into HashMap and array forms that hold only attributes, GUIDs and indices, and normalizes
 * attribute names. Object graphs are flattened into a list of attribute maps, with each object
 * placed once. Links between objects become list indices in a "NamingContext" map, and links given
 * only as ids become Guids. A visited map, shared through the recursion, tracks what is already
 * placed.
 */
package com.ibm.dis.api;

import com.ibm.dis.model.IModelObjectRef;
import com.ibm.dis.model.ModelObject;
import com.ibm.dis.model.ObjectId;
import com.ibm.dis.model.Relationship;
import com.ibm.dis.model.process.ManagementSoftwareSystem;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DataTypeConverter
{

	static HashMap<String, Object> mssToMap(ManagementSoftwareSystem mss)
	{
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		// add required MSS attributes
		attributes.put("CDMVersion", Integer.valueOf(mss.getVersion()).toString());
    	attributes.put("CDMRelease", Integer.valueOf(mss.getRelease()).toString());
    	attributes.put("CDMModifier",Integer.valueOf(mss.getModifier()).toString());
    	// A set MSS name is the only identity sent; otherwise host, manufacturer and product are
    	// sent, and the subcomponent pair is added only when both parts are non-null.
    	if(null != mss.getMssName()) {
    		attributes.put("MSSName", mss.getMssName());
    	} 
    	else {
	    	attributes.put("Hostname", mss.getHostName());
	    	attributes.put("ManufacturerName", mss.getManufacturerName());
	    	attributes.put("ProductName", mss.getProductName());
	    	if(null != mss.getSubcomponent() && ( null != mss.getSubcomponentInstanceName()))	{
	    		attributes.put("Subcomponent", mss.getSubcomponent());
	    		attributes.put("SubcomponentInstanceName", mss.getSubcomponentInstanceName());
	    	}
    	}
    	return attributes;
	}
	static HashMap modelObjectToMap(ModelObject instance) {
		// The map from getAttributes is cast to HashMap and written to directly, so it must be a
		// HashMap or the cast throws ClassCastException.
		HashMap map = (HashMap) instance.getAttributes();
		
		map.put("ClassType", instance.getClassName());
		String sourceToken = instance.getSourceToken();
		if(null != sourceToken) 
			map.put("SourceToken", sourceToken);
		
		return map;
	}
	
	
	static HashMap[] modelObjectToMapArray(ModelObject instance)
	{
		ArrayList<HashMap> array = new ArrayList<HashMap>();
		
		// Flattening starts at index 0, so the root object's map is always result[0].
		modelObjectToMapArray(array, instance);
		
		int size = array.size();
		HashMap[] result = new HashMap[size];
		for(int i=0; i < size; i++)
			result[i] = array.get(i);
		
		return result;
	}
	static int modelObjectToMapArray(List<HashMap> existing, ModelObject instance) 
	{
		HashMap<ModelObject, Integer> visited = new HashMap<ModelObject, Integer>();

		// Visited starts empty, so duplicate detection covers only objects reached in this call,
		// not maps already in the list.
		return modelObjectToMapArray(existing, visited, instance);
	}

	static int modelObjectToMapArray(List<HashMap> existing, HashMap<ModelObject, Integer> visited, ModelObject instance)
	{
		// An object already mapped returns its stored index, which breaks cycles and shares
		// entries: for A -> B -> A the list is [A, B] and B's context points back to index 0.
		if(visited.containsKey(instance))
			return visited.get(instance);
		
		HashMap map = (HashMap) instance.getAttributes();
		
		// add object to list
		existing.add(map);
		// get index of added object
		int ref = existing.size() - 1;
		// Recording the index before recursing into relationships is what lets a cycle back to
		// this object stop here.
		visited.put(instance, ref);
				
		map.put("ClassType", instance.getClassName());
		String sourceToken = instance.getSourceToken();
		if(null != sourceToken) 
			map.put("SourceToken", sourceToken);
	
		
		// iterate over relationships
		Map<String, List<IModelObjectRef>> rels = instance.getRelationshipAttributes();
		
		// add relationships if any exists.
		if(rels.size() > 0) {
			// The context is attached before it is filled, so entries added in the loop below
			// still appear in the map.
			HashMap context = new HashMap();
			map.put("NamingContext", context);
						
			for(Map.Entry<String, List<IModelObjectRef>> rel : rels.entrySet()) {
				// Only the first reference of each role is mapped.
				String role = rel.getKey();
				// use first - secondary will be ignored as nested model
				IModelObjectRef reference = rel.getValue().get(0);
				
				// ModelObjectRef is an ObjectId instance
				if(reference instanceof ObjectId ) {
					Guid guid = ((ObjectId)reference).getDisGuid();
					context.put(role, guid);
				}
				
				// ModelObjectRef is a ModelObject instance
				if(reference instanceof ModelObject) { 
					// A nested object is appended after the current one, and the role maps to its
					// Integer index rather than to a Guid.
					int sub =  modelObjectToMapArray(existing, visited, (ModelObject)reference);
					context.put(role, sub);
				}
			}
		}
		// full instance (ModelObject) mapped, return index
		return ref;
		
	}
	
	static HashMap[] modelObjectListToMap(List<ModelObject> instances)
	{
		// Each object is mapped alone, without relationships, and the output keeps the input
		// order.
		int i=0; // index
		int length = instances.size();
		HashMap[] map = new HashMap[length];
		for(ModelObject instance : instances) {
			HashMap attributeMap = modelObjectToMap(instance);
			map[i++] = attributeMap;
		}
		return map;
	}
	
	static List<ObjectId> guidArrayToObjectIdList(Guid[] guids) {
		List<ObjectId> oids = new ArrayList<ObjectId>(guids.length);
		
		for(Guid guid : guids) {
			// A null guid stays as a null entry, so output positions match the input array.
			if (guid != null) {
				ObjectId oid = new ObjectId(guid);
				oids.add(oid);
			}
			else {
			    oids.add(null);
			}
		}
		return oids;
	}
	
	static HashMap[] relationshipListToMap(List<Relationship> relationshipList) {
		HashMap<String, Object>[] relationArray = new HashMap[relationshipList.size()];
		int index = 0;

		for (Relationship currentRelation : relationshipList) {
			// Fetch the source instance, target instance Pair of the current Relationship
			ObjectId source = currentRelation.getSourceInstance();
			ObjectId target = currentRelation.getTargetInstance();
			String relationshipType = currentRelation.getRelationshipType();
			HashMap<String, Object> currentHash = new HashMap<String, Object>();
			currentHash.put("RelationshipType", relationshipType);
			// Source and target must be non-null, or reading their GUIDs throws.
			currentHash.put("Source", source.getDisGuid());
			currentHash.put("Target", target.getDisGuid());
			relationArray[index] = currentHash;
			index = index +1;
		}
		return relationArray;
	}
	
	static Guid[] extractGuidsFromHashMaps(HashMap[] maps) {
        Guid[] guids = new Guid[maps.length];
        int i = 0;
        for(HashMap result : maps) {
            // Each map must hold a Guid under the "Guid" key; a missing key leaves null at that
            // position.
            guids[i++] = (Guid) result.get("Guid"); 
        }
        return guids;
    }
	
	/**
     *  Supports namespace:attrname or attrname.
     *  Only the ibm-cdm namespace is accepted; it is used when no namespace is given.
     */
	public static String normalizeAttribute(String attributeName) 
	{
		String attrNamespace = null;
		String attrName = null;

		// split into namespace and attribute name, expected format is namespace:attrname or simply attrname
		String[] attrParts = attributeName.split(":");

		// attrname only, use ibm-cdm namespace
		if (attrParts.length == 1) {
			attrNamespace = IDisRegistrationClient.IBM_CDM_NAMESPACE;
			attrName = attrParts[0];
		}
		// anything other than one or two parts is invalid
		else if(attrParts.length != 2) {
			throw new IllegalArgumentException("Invalid attribute name format.");
		}
		// namespace:attrname
		else {
			attrNamespace = attrParts[0];
			if(!(IDisRegistrationClient.IBM_CDM_NAMESPACE.equals(attrNamespace))) {
				throw new IllegalArgumentException("Only the 'ibm-cdm' namespace is supported in DIS 1.1.0.2");
			}
			attrName = attrParts[1];
		}
		
		// Both branches that reach here have set the ibm-cdm namespace, so the result is always in
		// namespace:attrname form.
		return attrNamespace + ":" + attrName;
	}
}

package com.ibm.dis.model;

import com.ibm.dis.api.exception.DisRuntimeException;
import com.ibm.tivoli.namereconciliation.guid.Guid;
import com.ibm.tivoli.namereconciliation.guid.GuidFormatException;

/**
 * An identifier for an object in the model. Only the DIS context with a
 * DIS GUID identifier is supported.
 * 
 * 
 */
public class ObjectId implements IModelObjectRef {
	
	/** The identifying context for the object */
	private String context;
	
	/** The identifier for the object */
	private String identifier;

	/** The DIS GUID of the object */
	private Guid disGuid;
	/**
	 * Creates the object with the supplied names.
	 * 
	 * @param context
	 *            The context of the object, must be "DIS"
	 * @param identifier
	 *            The identifier of the object, must be a DIS GUID
	 */
	public ObjectId(String context, String identifier) {
		// The comparison is case-sensitive. A null context throws NullPointerException before the
		// check can report it.
		if(context.equals("DIS") == false) {
			throw new IllegalArgumentException("Only DIS context is supported");
		}
		else {
			this.context = context;
			this.identifier = identifier;
			
			try {
				// The identifier must parse as a Guid. A parse failure is rethrown as
				// IllegalArgumentException.
				this.disGuid = new Guid(identifier);
			}
			catch(GuidFormatException gfe) {
				throw new IllegalArgumentException("Only DIS Guid identifier is supported");
			}
		}
	}
	public ObjectId(Guid guid) {
		this.context = "DIS";
		// With this constructor the identifier stays null; use the two-argument form to set it.
		this.initGuid(guid);
	}
	
	private void initGuid(Guid inputGuid) {
		String guidString = inputGuid.toString();
		try {
			// The Guid is re-parsed from its string form. A format failure surfaces as
			// DisRuntimeException.
			this.disGuid = Guid.valueOf(guidString);
		} catch (GuidFormatException e) {
			throw new DisRuntimeException("Invalid GUID format", e);
		}
	}
	
	public ObjectId(Guid guid, String identifier) {
		this(guid);
		this.identifier = identifier;
	}
	public String getContextString() {
		return context;
	}
	
	public String getIdentifierString() {
		return identifier;
	}
	
	public Guid getDisGuid() {
		return this.disGuid;
	}
}

package com.ibm.dis.model.meta;

import com.ibm.tivoli.namereconciliation.guid.Guid;

/**
 * An attribute of an object class in the DIS model: its name, namespace and GUID.
 */
public class ObjectAttribute {

	private String name;

	private String namespace;

	private Guid guid;

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public Guid getGuid() {
		return guid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public void setGuid(Guid guid) {
		this.guid = guid;
	}
}

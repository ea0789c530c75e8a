package com.ibm.dis.api;

import com.ibm.tivoli.dataintegration.DataIntegrationServices;

/**
 * Interface for a component that can get/set a Data Integrator instance
 */
public interface IDisWrapper {
    /**
     * Gets the DisInstance attached to this component
     * @return the DisInstance
     */
    public DataIntegrationServices getDisInstance();
    /**
     * Sets the DisInstance attached to this component
     * @param disInstance the DisInstance
     */
    public void setDisInstance(DataIntegrationServices disInstance);
}

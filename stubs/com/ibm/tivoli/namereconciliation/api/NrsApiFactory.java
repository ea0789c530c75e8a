package com.ibm.tivoli.namereconciliation.api;

/**
 * Stand-in for the name reconciliation service's factory: a new {@link NrsApiImpl} per call.
 */
public class NrsApiFactory {

    public static INrsApi getApi() {
        return new NrsApiImpl();
    }
}

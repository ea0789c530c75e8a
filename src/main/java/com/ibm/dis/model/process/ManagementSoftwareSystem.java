package com.ibm.dis.model.process;

/**
 * An immutable object representing the name and properties that
 * a Management Software System (MSS) uses. An MSS is identified
 * either by its name or by the combination of hostName,
 * manufacturerName and productName.
 *
 */
public class ManagementSoftwareSystem {

    private int version;

    private int release;

    private int modifier;

    private String mssName;

    private String hostName;

    private String manufacturerName;

    private String productName;

    private String subcomponent;

    private String subcomponentInstanceName;

    /**
     * Identifies the MSS by its name.
     *
     * The hybrid is not possible.
     * 
     * @param mssName The name of the MSS
     */
    public ManagementSoftwareSystem(String mssName, int cdmVersion, int cdmRelease, int cdmModifier) {
        // The name is stored trimmed. The host, manufacturer and product fields stay null in this
        // form.
        this.mssName = requiredArgument("mssName", mssName);
        // CDM numbers are stored as given, with no range check; negative values pass.
        storeCdm(cdmVersion, cdmRelease, cdmModifier);
    }

    /**
     * The arguments represent three properties that together identify
     * the MSS.
     *
     * @param hostName The hostName of the MSS.
     * @param manufacturerName "Vendor name"
     * @param productName The "softwareInstanceName"
     */
    public ManagementSoftwareSystem(String hostName,
            String manufacturerName, String productName,
            int cdmVersion, int cdmRelease, int cdmModifier) {
        // The checks run in this order, so the first null or blank argument is the one named in
        // the exception.
        this.hostName = requiredArgument("hostName", hostName);
        this.manufacturerName = requiredArgument("manufacturerName", manufacturerName);
        this.productName = requiredArgument("productName", productName);
        storeCdm(cdmVersion, cdmRelease, cdmModifier);
    }

    public ManagementSoftwareSystem(String hostName,
            String manufacturerName, String productName,
            String subcomponent, String subcomponentInstanceName,
            int cdmVersion, int cdmRelease, int cdmModifier) {
        // The six-argument constructor runs first, so its arguments are validated before the
        // subcomponent pair.
        this(hostName, manufacturerName, productName, cdmVersion, cdmRelease, cdmModifier);
        this.subcomponent = requiredArgument("subcomponent", subcomponent);
        this.subcomponentInstanceName = requiredArgument("subcomponentInstanceName", subcomponentInstanceName);
    }

    /**
     * This returns the trimmed value, so " host1 " is stored as "host1". Null throws "cannot be
     * null" and whitespace-only throws "cannot be empty".
     */
    private String requiredArgument(String label, String required) {
        if (null == required) {
            throw new IllegalArgumentException("Argument " + label + " cannot be null.");
        }
        String value = required.trim();
        if (value.length() <= 0) {
            throw new IllegalArgumentException("Argument " + label + " cannot be empty.");
        }
        return value;
    }

    /**
     * Stores the CDM version, release and modifier.
     */
    private void storeCdm(int cdmVersion, int cdmRelease, int cdmModifier) {
        this.version = cdmVersion;
        this.release = cdmRelease;
        this.modifier = cdmModifier;
    }

    public int getVersion() {
        return version;
    }

    public int getRelease() {
        return release;
    }

    public int getModifier() {
        return modifier;
    }

    public String getMssName() {
        // This is null when the object was built from host, manufacturer and product. Those three
        // getters return null when it was built from the name.
        return mssName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getProductName() {
        return productName;
    }

    public String getSubcomponent() {
        // This is null unless the eight-argument constructor was used.
        return subcomponent;
    }

    public String getSubcomponentInstanceName() {
        return subcomponentInstanceName;
    }

    
}

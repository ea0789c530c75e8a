/*
 * Builds an in-memory H2 database from three SQL scripts on the classpath, then drives a
 * DisRegistrationClient against it. The client registers a management software system, class
 * support, an operating system nested in a computer system, a relationship and a task, then
 * updates the operating system and commits. The committed data is then read back through the
 * DataIntegrationServices instance the client exposes and printed. The scripts must run before the
 * client connects, and commit must come before the reads.
 */
package com.ibm.dis.example;

import com.ibm.dis.api.DisRegistrationClient;
import com.ibm.dis.api.JdbcConnectionInfo;
import com.ibm.dis.model.ModelObject;
import com.ibm.dis.model.ObjectId;
import com.ibm.dis.model.Relationship;
import com.ibm.dis.model.Task;
import com.ibm.dis.model.meta.ClassOperation;
import com.ibm.dis.model.process.ManagementSoftwareSystem;
import com.ibm.tivoli.dataintegration.DataIntegrationServices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Registers a management software system, its class support, two instances, a relationship and a
 * task in an in-memory H2 database created from the shipped SQL, then prints what was stored.
 */
public class RegistrationExample {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the script connection closes, so
     * the client's own connection to the same URL still finds the tables.
     */
    private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        // The database: the name reconciliation and metadata stand-ins' tables, then the client's.
        try (Connection conn = DriverManager.getConnection(URL, "sa", "sa"); Statement stmt = conn.createStatement()) {
            for (String script : new String[] {"com/ibm/tivoli/namereconciliation/api/nrs.sql",
                    "com/ibm/tivoli/dataintegration/metadata/metadata.sql", "dis.sql"}) {
                // H2's RUNSCRIPT with a classpath: prefix reads each script from the classpath
                // root and runs it on this connection.
                stmt.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
            }
        }

        // With driver, URL and credentials, the client opens and owns its own connection, so
        // nothing is visible to other connections until commit.
        DisRegistrationClient client = new DisRegistrationClient(new JdbcConnectionInfo("org.h2.Driver", URL, "PUBLIC", "sa", "sa"));
        // The returned id identifies this system and is the first argument of every later
        // registration call.
        ObjectId mss = client.registerMss(new ManagementSoftwareSystem("host1.example.org", "Example Corp", "Inventory", 2, 1, 0));

        // A namespace-prefixed class name is accepted, and the attribute names may be given with
        // or without the prefix.
        client.registerClassSupport(mss, "ibm-cdm:ComputerSystem", new HashSet<String>(Arrays.asList("Name", "ibm-cdm:Fqdn")),
                EnumSet.of(ClassOperation.CREATE, ClassOperation.READ));

        // The operating system names itself in the context of the computer system nested in it.
        Map<String, Object> computerAttributes = new HashMap<String, Object>();
        computerAttributes.put("Fqdn", "host1.example.org");
        ModelObject computer = new ModelObject("ComputerSystem", "cs-1", computerAttributes);
        Map<String, Object> osAttributes = new HashMap<String, Object>();
        osAttributes.put("Name", "Linux");
        ModelObject os = new ModelObject("OperatingSystem", "os-1", osAttributes);
        // The computer is never registered on its own: it travels inside the operating system
        // object, so the list holds one element and ids holds one id, for the operating system.
        os.addRelationshipAttributeValue("installedOn", computer);
        List<ObjectId> ids = client.registerInstances(mss, Collections.singletonList(os));
        ObjectId osId = ids.get(0);

        // Both ends are named by the source tokens given to the two objects above rather than by
        // ObjectIds.
        client.registerRelationship(mss, "installedOn", "os-1", "cs-1");

        Task reboot = new Task("reboot");
        reboot.setParameter("delay", "60");
        client.registerTask(mss, "ComputerSystem", reboot);

        client.updateInstance(mss, osId, Collections.<String, Object>singletonMap("Version", "6.1"));
        // Commit is needed here because everything registered above stays uncommitted on the
        // client's connection until now.
        client.commit();

        DataIntegrationServices dis = client.getDisInstance();
        // A null argument leaves that filter off, so every managed element is returned, including
        // the nested computer.
        for (HashMap element : dis.getManagedElements(null, null)) {
            System.out.println("managed element: " + element);
        }
        for (HashMap relationship : dis.getRelationships(null, null, null, null)) {
            System.out.println("relationship: " + relationship);
        }
        // getSourceTokens takes the raw DIS guid, so the ObjectId is unwrapped first.
        for (HashMap token : dis.getSourceTokens(mss.getDisGuid(), null)) {
            System.out.println("source token: " + token);
        }
        client.close();
    }
}

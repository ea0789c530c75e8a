/*
 * Tests DataIntegrationServices' metadata calls, checking each answer against fixed data from
 * TestDatabase. Before each test, setUp opens a connection and passes it to init, and tearDown
 * closes it. Two helpers reduce the returned maps to names and build class GUIDs, so the
 * assertions can compare order and identity. One test reads the class hierarchy, attributes,
 * enumerations, relationships and change time. One checks rejections, and the last two write
 * federations and priorities and read them back.
 */
package com.ibm.tivoli.dataintegration;

import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dis.TestDatabase;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.common.NrsUtilities;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The metadata calls of DataIntegrationServices, against the metadata stand-in and its seed.
 */
class MetadataServicesTest {

    /**
     * Each test opens this connection in setUp and closes it in tearDown. It is the only database
     * handle the service gets.
     */
    private Connection conn;
    private DataIntegrationServices dis;

    @BeforeEach
    void setUp() throws Exception {
        conn = new TestDatabase().open();
        dis = new DataIntegrationServices();
        // Only the connection is passed. The driver, URL, user and password arguments are all
        // null.
        dis.init(conn, null, null, null, null);
    }

    @AfterEach
    void tearDown() throws Exception {
        conn.close();
    }

    @Test
    void answersMetadataQueriesFromTheModel() throws Exception {
        assertEquals("2.10.0", dis.getModelLevel());

        // The class first, then the classes below it, two levels down.
        List<Object> all = names(dis.getClassTypes("ManagedElement"));
        assertEquals("ManagedElement", all.get(0));
        assertTrue(all.contains("WindowsOperatingSystem"));
        // The "ibm-cdm:" prefix is accepted. The first map is the class itself, carrying the same
        // GUID that guid() derives from its bare name.
        HashMap[] os = dis.getClassTypes("ibm-cdm:OperatingSystem");
        assertEquals(Arrays.asList("OperatingSystem", "WindowsOperatingSystem"), names(os));
        assertEquals(guid("OperatingSystem"), os[0].get("Guid"));
        // The list is the same whether the class is given with the prefix, without it, or by its
        // GUID.
        assertEquals(names(os), names(dis.getClassTypes("OperatingSystem")));
        assertEquals(names(os), names(dis.getClassTypes(guid("OperatingSystem"))));

        // The subclass has its own attributes and the inherited ones, with the defining class's GUID.
        HashMap[] attrTypes = dis.getAttributeTypes(3, "OperatingSystem");
        assertEquals(2, attrTypes.length);
        Map<Object, Object> windows = new HashMap<>();
        for (HashMap attr : (HashMap[]) attrTypes[1].get("WindowsOperatingSystem")) {
            assertEquals("ibm-cdm", attr.get("Namespace"));
            windows.put(attr.get("Name"), attr.get("Guid"));
        }
        assertEquals(new HashSet<>(Arrays.asList("ServicePack", "Name", "Version", "OsType", "Label")), windows.keySet());
        // Label is inherited from ManagedElement. Its GUID is therefore built from
        // "ManagedElement:Label" with type 4, not from the subclass's name.
        assertEquals(NrsUtilities.getGuid(4, "ManagedElement:Label"), windows.get("Label"));

        // Process:Name has no values, so it is left out of the map rather than mapped to an empty
        // list.
        assertEquals(singletonMap("Process:State", Arrays.asList("Running", "Sleeping", "Stopped")),
                dis.getEnumerations(new String[] { "Process:State", "Process:Name" }));

        // With all three arguments null, every relationship type matches, and the data holds four.
        assertEquals(4, dis.getValidRelationships(null, null, null).length);
        HashMap[] installed = dis.getValidRelationships("installedOn", null, "ComputerSystem");
        assertEquals(1, installed.length);
        assertEquals("OperatingSystem", installed[0].get("SourceClass"));

        // Ancestors come parent first, up to the root.
        assertArrayEquals(new String[] { "OperatingSystem", "ManagedElement" }, dis.getParentClasses("WindowsOperatingSystem"));
        // The root is its own parent, so it answers itself.
        assertArrayEquals(new Guid[] { guid("ManagedElement") }, dis.getParentClasses(guid("ManagedElement")));

        // A null date always counts as changed. A date one minute ahead lies after any recorded
        // change.
        assertTrue(dis.hasMetadataChanged(null));
        assertFalse(dis.hasMetadataChanged(new Date(System.currentTimeMillis() + 60000)));
    }

    @Test
    void rejectsUnknownClassAndOtherAttributeType() {
        assertThrows(NrsApiException.class, () -> dis.getClassTypes("NoSuchClass"));
        // Type 4 is rejected here, even though the class exists.
        assertThrows(NrsApiException.class, () -> dis.getAttributeTypes(4, "ComputerSystem"));
    }

    @Test
    void storesFederationsPerSource() throws Exception {
        Guid src = NrsUtilities.getGuid(1, "src");
        Guid other = NrsUtilities.getGuid(1, "other");
        // The first assertion needs the data's change time to lie before this moment. The later
        // true result then shows that the registrations recorded a new time.
        Date before = new Date(System.currentTimeMillis() - 1);
        assertFalse(dis.hasMetadataChanged(before));

        dis.registerFederatedAttributes(src, new String[] { "ComputerSystem:Fqdn" }, "ext");
        // Fqdn is registered a second time. The read-back holds it once, with namespace "ext".
        dis.registerFederatedAttributes(src, new String[] { "ComputerSystem:Fqdn", "Process:State" }, "ext");
        dis.registerFederatedClasses(src, new String[] { "Process" });
        // This source's classes appear only in the null query, which groups results by source
        // GUID.
        dis.registerFederatedClasses(other, new String[] { "ComputerSystem" });
        dis.registerFederatedRelationships(src, new String[] { "runsOn" });

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("ComputerSystem:Fqdn", "ext");
        attrs.put("Process:State", "ext");
        // For attributes, the map values are the namespace. For classes and relationships, they
        // are Boolean.TRUE.
        assertEquals(singletonMap(src, attrs), dis.getFederatedAttributes(src));
        assertEquals(singletonMap(src, singletonMap("Process", Boolean.TRUE)), dis.getFederatedClasses(src));
        Map<Guid, Object> classes = new HashMap<>();
        classes.put(src, singletonMap("Process", Boolean.TRUE));
        classes.put(other, singletonMap("ComputerSystem", Boolean.TRUE));
        assertEquals(classes, dis.getFederatedClasses(null));
        assertEquals(singletonMap(src, singletonMap("runsOn", Boolean.TRUE)), dis.getFederatedRelationships(null));
        assertTrue(dis.hasMetadataChanged(before));
    }

    @Test
    void storesAttributePrioritiesAndMasterSources() throws Exception {
        Guid first = NrsUtilities.getGuid(1, "first");
        Guid second = NrsUtilities.getGuid(1, "second");
        HashMap<String, Object> priorities = new HashMap<>();
        priorities.put("ComputerSystem:Fqdn", singletonMap("Owner", "ops"));
        dis.setAttributePriorities(priorities, new Guid[] { first });

        // A second call replaces the name's properties and the master list.
        HashMap<String, Object> fqdn = new HashMap<>();
        fqdn.put("Priority", 2);
        fqdn.put("Multivalued", Boolean.FALSE);
        fqdn.put("Collation", "cs");
        priorities.put("ComputerSystem:Fqdn", fqdn);
        // The second call replaces the name's properties, so the Owner key is gone. It also
        // replaces the master list, with second before first.
        dis.setAttributePriorities(priorities, new Guid[] { second, first });

        // Process:Name has no stored properties, so it is absent. MasterSources is always added,
        // as a Guid[] in the order it was set.
        HashMap read = dis.getAttributePriorities(new String[] { "ComputerSystem:Fqdn", "Process:Name" });
        assertEquals(fqdn, read.get("ComputerSystem:Fqdn"));
        assertFalse(read.containsKey("Process:Name"));
        assertArrayEquals(new Guid[] { second, first }, (Guid[]) read.get("MasterSources"));
    }

    /**
     * Builds a class GUID from type 3 and the bare class name, as the service does.
     */
    private static Guid guid(String className) throws NrsApiException {
        return NrsUtilities.getGuid(3, className);
    }

    /**
     * Keeps the order of the maps, so tests can check that a class comes before the classes below
     * it.
     */
    private static List<Object> names(HashMap[] types) {
        List<Object> names = new ArrayList<>();
        for (HashMap type : types) {
            names.add(type.get("Name"));
        }
        return names;
    }
}

/*
 * Tests DataIntegrationServices with JUnit 5 on a fresh TestDatabase per test. Most tests init the
 * service without a caller connection, so it opens its own and commits each write at once.
 * Resources, systems and relationships are passed as maps built by the map helper, with keys such
 * as ClassType, SourceToken and Name. Together the tests cover start and shutdown, registering and
 * looking up resources, reconciling aliases under a shared master, duplicates, MSS records,
 * relationships, and deletion with stale-data removal.
 */
package com.ibm.tivoli.dataintegration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dis.TestDatabase;
import com.ibm.tivoli.namereconciliation.api.NrsDuplicateInfo;
import com.ibm.tivoli.namereconciliation.api.NrsMasterAliasInfo;
import com.ibm.tivoli.namereconciliation.common.NrsApiException;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataIntegrationServicesTest {

    /**
     * One hour ahead. As a "since" filter it matches nothing registered during the test.
     */
    private static final Date FUTURE = new Date(System.currentTimeMillis() + 3600000L);

    private TestDatabase db;
    private DataIntegrationServices dis;

    @BeforeEach
    void init() throws Exception {
        db = new TestDatabase();
        dis = new DataIntegrationServices();
        // A null connection makes the service open one of its own from the other four arguments.
        dis.init(null, TestDatabase.DRIVER, db.url, TestDatabase.USER, TestDatabase.PASSWORD);
    }

    private Guid source(String name) throws Exception {
        // Registered by MSSName alone. Registering the same name again returns the same guid.
        return dis.registerMSS(map("MSSName", name, "CDMVersion", "2"));
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Reads the arguments in key-value pairs. Keys must be Strings, and an odd count throws on
        // the missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static HashMap<String, Object> computer(String token, String name) {
        return map("ClassType", "ComputerSystem", "SourceToken", token, "Name", name);
    }

    private static Set<Guid> set(Guid... guids) {
        return new HashSet<Guid>(Arrays.asList(guids));
    }

    /**
     * A second connection, so only committed MSS rows are counted.
     */
    private int committedMssRows() throws Exception {
        try (Connection other = db.open(); ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM MSS")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void startAndStop() throws Exception {
        // its own connection: every write committed at once, shutdown commits and closes
        source("own");
        // Visible at once with no explicit commit, because the service commits each write on its
        // own connection.
        assertEquals(1, committedMssRows());
        dis.shutdown();

        DataIntegrationServices withSchema = new DataIntegrationServices();
        // initConnection also takes a schema, and the row committed above is visible through it.
        withSchema.initConnection(TestDatabase.DRIVER, db.url, "PUBLIC", TestDatabase.USER, TestDatabase.PASSWORD);
        assertEquals(1, withSchema.getMSS(null).length);
        withSchema.shutdown();

        // the caller's connection: nothing committed, left open by shutdown
        try (Connection conn = db.open()) {
            DataIntegrationServices provided = new DataIntegrationServices();
            // With a caller connection, the driver, URL and credentials may be null.
            provided.init(conn, null, null, null, null);
            provided.registerMSS(map("MSSName", "provided"));
            // Still 1: the service leaves the caller's connection uncommitted, and shutdown
            // neither commits nor closes it.
            assertEquals(1, committedMssRows());
            provided.shutdown();
            assertFalse(conn.isClosed());
            assertEquals(1, committedMssRows());
            conn.commit();
            assertEquals(2, committedMssRows());
        }

        // Each row leaves exactly one of driver, URL, user or password null. Every case is
        // expected to fail with the same error code.
        String[][] missing = {{null, db.url, "sa", "sa"}, {TestDatabase.DRIVER, null, "sa", "sa"},
                {TestDatabase.DRIVER, db.url, null, "sa"}, {TestDatabase.DRIVER, db.url, "sa", null}};
        for (String[] args : missing) {
            NrsApiException e = assertThrows(NrsApiException.class,
                    () -> new DataIntegrationServices().init(null, args[0], args[1], args[2], args[3]));
            assertEquals(1006, e.getCode());
        }
    }

    @Test
    void resources() throws Exception {
        Guid src = source("src");
        // One second back, so resources registered just after count as newer than this date.
        Date before = new Date(System.currentTimeMillis() - 1000);
        Guid[] guids = dis.register(src, new HashMap[] {computer("cs-1", "alpha"), computer("cs-2", "beta")});
        assertEquals(2, guids.length);
        // The same token under the same source returns the existing guid.
        assertEquals(guids[0], dis.register(src, new HashMap[] {computer("cs-1", "alpha")})[0]);

        Map<String, Object>[] references = new Map[] {map("ClassType", "Location", "Name", "lab"), map("ClassType", "Location")};
        // The source may be given by name or by guid. The second reference has no Name, so its
        // slot is null.
        Guid[] byName = dis.registerAbstractResources("src", references);
        assertNull(byName[1]);
        assertEquals(byName[0], dis.registerAbstractResources(src, references)[0]);
        // An unknown source name raises NrsApiException.
        assertThrows(NrsApiException.class, () -> dis.registerAbstractResources("nobody", references));

        dis.update(src, new HashMap[] {map("Guid", guids[1], "ClassType", "ComputerSystem", "Name", "gamma")});
        // A record whose Guid is the MSS's rather than a resource's is rejected.
        assertThrows(NrsApiException.class, () -> dis.update(src, new HashMap[] {map("Guid", src, "Name", "x")}));

        HashMap[] found = dis.get(src, map("ClassType", "ComputerSystem", "Name", "gamma"), 0);
        assertEquals(1, found.length);
        assertEquals(guids[1], found[0].get("Guid"));
        assertEquals("cs-2", found[0].get("SourceToken"));
        assertEquals(1, dis.get("src", map("Name", "alpha"), 0).length);
        // beta was renamed to gamma above, so the first template finds 0. Matching by class alone
        // finds both computers.
        HashMap[][] lists = dis.get("src", new HashMap[] {map("Name", "beta"), map("ClassType", "ComputerSystem")}, 0);
        assertEquals(0, lists[0].length);
        assertEquals(2, lists[1].length);
        assertEquals(2, dis.get(src, new HashMap[] {map("ClassType", "ComputerSystem")}, 0)[0].length);

        assertEquals(guids[1], dis.getGuid(src, "cs-2"));
        // An unknown token yields null rather than an exception.
        assertNull(dis.getGuid(src, "cs-9"));
        assertEquals(2, dis.getManagedElements("ComputerSystem", before).length);
        assertEquals(0, dis.getManagedElements("ComputerSystem", FUTURE).length);
        assertEquals(2, dis.getSourceTokens(src, null).length);
        assertEquals("cs-1", dis.getSourceToken(src, guids[0]));
        // Looking up by the master guid returns the same token as looking up by the alias.
        assertEquals("cs-1", dis.getSourceToken(src, dis.getMaster(guids[0])));
    }

    @Test
    void reconciliation() throws Exception {
        Guid first = source("first");
        Guid second = source("second");
        Guid a = dis.register(first, new HashMap[] {computer("a", "alpha")})[0];
        // Same class and name under a different source, so b is expected to reconcile with a. c
        // has another name and stays apart.
        Guid b = dis.register(second, new HashMap[] {computer("b", "alpha")})[0];
        Guid c = dis.register(second, new HashMap[] {computer("c", "other")})[0];

        Guid master = dis.getMaster(a);
        assertEquals(master, dis.getMaster(b));
        assertNotEquals(master, dis.getMaster(c));
        // An MSS guid is not a resource, so it has no master.
        assertNull(dis.getMaster(first));
        assertTrue(dis.isMatch(a, b));
        assertFalse(dis.isMatch(a, c));
        // The string form is the source name, a colon and the token, as the universal source ID
        // checked below shows. "first:b" names a token never registered under first.
        assertTrue(dis.isMatch("first:a"));
        assertFalse(dis.isMatch("first:b"));
        assertEquals(master, dis.getMaster("second:b"));
        Set<Guid> both = set(a, b);
        assertEquals(both, set(dis.getAliases(master)));
        assertEquals(both, set(dis.getAliases("first:a")));
        assertEquals(both, new HashSet<Guid>(dis.getAliases(new Guid[] {master}).get(master)));
        for (Guid[] masterAndAliases : new Guid[][] {dis.getMasterAndAliases(b), dis.getMasterAndAliases("second:b")}) {
            assertEquals(master, masterAndAliases[0]);
            // Element 0 is the master. Elements 1 and 2 are the two aliases, in either order.
            assertEquals(both, set(Arrays.copyOfRange(masterAndAliases, 1, 3)));
        }

        NrsMasterAliasInfo names = dis.getNames(new Guid[] {a})[0];
        assertEquals(master, names.getMasterGuid());
        // The aliases come back in no fixed order, so the entry for b is picked by its Guid.
        HashMap ofB = names.getAliases()[b.equals(names.getAliases()[0].get("Guid")) ? 0 : 1];
        assertEquals("second:b", ofB.get("UniversalSourceID"));
        assertEquals(second, ofB.get("MSSGuid"));
        assertEquals("first:a", dis.getAllNames(new Guid[] {b}).get(b).get(a));
        assertEquals(2, dis.getAllGuids(new Guid[] {a}).get(a).size());

        // the nested context takes part in the naming key: the same name in another context is another resource
        HashMap<String, Object> nested = map("ClassType", "OperatingSystem", "SourceToken", "os", "Name", "linux");
        // Here the context is given as a number, while below it is given as a resource guid.
        nested.put("NamingContext", Collections.singletonMap("installedOn", 1));
        Guid[] os = dis.register(first, new HashMap[] {nested, computer("a", "alpha")});
        assertEquals(a, os[1]);
        for (Guid context : new Guid[] {b, c}) {
            HashMap<String, Object> other = map("ClassType", "OperatingSystem", "SourceToken", "os-" + context, "Name", "linux");
            other.put("NamingContext", Collections.singletonMap("installedOn", context));
            // In b's context the OS matches os[0], because b shares a's master. In c's context it
            // does not.
            assertEquals(context == b, dis.isMatch(os[0], dis.register(second, new HashMap[] {other})[0]));
        }

        // Converging puts c under a's master, so the master now has three aliases.
        dis.convergeMasters(a, c);
        assertTrue(dis.isMatch(a, c));
        assertEquals(set(a, b, c), set(dis.getAliases(master)));
    }

    @Test
    void duplicates() throws Exception {
        Guid src = source("src");
        Date before = new Date(System.currentTimeMillis() - 1000);
        // Two tokens with the same name under one source are reported as duplicates: the second is
        // the alias, and the first's master is the master.
        Guid[] guids = dis.register(src, new HashMap[] {computer("one", "alpha"), computer("two", "alpha")});
        NrsDuplicateInfo[] duplicates = dis.getDuplicates("ComputerSystem", before);
        assertEquals(1, duplicates.length);
        assertEquals(guids[1], duplicates[0].getAliasGuid());
        assertEquals(dis.getMaster(guids[0]), duplicates[0].getMasterGuid());
        assertEquals(0, dis.getDuplicates("ComputerSystem", FUTURE).length);
        assertEquals(0, dis.getDuplicates("Location", null).length);

        // A date before the registration leaves the duplicate in place. The future date removes
        // it.
        dis.deleteDuplicates("ComputerSystem", before);
        assertEquals(1, dis.getDuplicates("ComputerSystem", null).length);
        dis.deleteDuplicates("ComputerSystem", FUTURE);
        assertEquals(0, dis.getDuplicates("ComputerSystem", null).length);
    }

    @Test
    void sources() throws Exception {
        Guid byName = source("src");
        HashMap<String, Object> byHost = map("Hostname", "h", "ManufacturerName", "m", "ProductName", "p");
        // Identified by host, manufacturer and product instead of by name, this system gets its
        // own guid.
        Guid host = dis.registerMSS(byHost);
        assertEquals(byName, source("src"));
        assertNotEquals(host, byName);

        // The record to update is found by MSSName. Only that system gets CDMVersion "3", and the
        // host-identified one has none.
        dis.updateMSS(map("MSSName", "src", "CDMVersion", "3"));
        assertEquals(2, dis.getMSS(null).length);
        assertEquals(0, dis.getMSS(FUTURE).length);
        for (HashMap mss : dis.getMSS(null)) {
            assertEquals(mss.get("Guid").equals(byName) ? "3" : null, mss.get("CDMVersion"));
        }
        // Updating an unknown name raises NrsApiException.
        assertThrows(NrsApiException.class, () -> dis.updateMSS(map("MSSName", "nobody")));

        Guid alias = dis.register(host, new HashMap[] {computer("cs", "alpha")})[0];
        dis.deleteMSS(host);
        assertEquals(1, dis.getMSS(null).length);
        // Deleting the MSS also removes its resources, so the alias has no master.
        assertNull(dis.getMaster(alias));
    }

    @Test
    void relationships() throws Exception {
        Guid src = source("src");
        Guid[] ends = dis.register(src, new HashMap[] {computer("cs", "alpha"),
                map("ClassType", "OperatingSystem", "SourceToken", "os", "Name", "linux")});
        HashMap<String, Object> installedOn = map("RelationshipType", "installedOn", "Source", ends[1], "Target", ends[0]);
        HashMap<String, Object> dangling = map("RelationshipType", "runsOn", "Source", ends[1], "Target", src);
        // Expects one int per relationship: 0 for the valid one and 2 for the one whose target is
        // the MSS guid, which is not a resource.
        assertArrayEquals(new int[] {0, 2}, dis.addRelationships(src, new HashMap[] {installedOn, dangling}));
        // The same dangling relationship makes registerRelationships throw instead.
        assertThrows(NrsApiException.class, () -> dis.registerRelationships(src, new HashMap[] {dangling}));

        Guid contains = dis.registerRelationships(src, new HashMap[] {map("RelationshipType", "contains", "Source", ends[0], "Target", ends[1])})[0];
        Guid installed = dis.registerRelationships(src, new HashMap[] {installedOn})[0];
        // 2, not 3: registering installedOn again after addRelationships adds no second row.
        assertEquals(2, dis.getRelationships(null, null, null, null).length);
        // Filters by source and target class, so only installedOn is returned.
        HashMap[] fromOs = dis.getRelationships(null, "OperatingSystem", "ComputerSystem", null);
        assertEquals(1, fromOs.length);
        assertEquals(installed, fromOs[0].get("RelationshipGuid"));
        assertEquals(ends[0], fromOs[0].get("TargetGuid"));
        assertEquals(0, dis.getRelationships("installedOn", null, null, FUTURE).length);

        // Deleting through a different source removes none of src's relationships, even with a
        // null type.
        dis.deleteRelationships(source("other"), map("RelationshipType", null));
        assertEquals(2, dis.getRelationships(null, null, null, null).length);
        // ends[1] is not the source of contains, so nothing is removed. ends[0] is, so the next
        // call removes it.
        dis.deleteRelationships(src, map("RelationshipType", "contains", "SourceGuid", ends[1]));
        assertEquals(2, dis.getRelationships(null, null, null, null).length);
        dis.deleteRelationships(src, map("RelationshipType", "contains", "SourceGuid", ends[0]));
        assertEquals(installed, dis.getRelationships(null, null, null, null)[0].get("RelationshipGuid"));
        // Records returned by getRelationships can be passed back directly for deletion.
        dis.deleteRelationships(src, dis.getRelationships("installedOn", null, null, null));
        assertEquals(0, dis.getRelationships(null, null, null, null).length);
        assertNotEquals(contains, installed);
    }

    @Test
    void deletion() throws Exception {
        Guid src = source("src");
        Guid[] guids = dis.register(src, new HashMap[] {computer("one", "alpha"), computer("two", "beta")});
        Guid master = dis.getMaster(guids[0]);
        dis.addRelationships(src, new HashMap[] {map("RelationshipType", "contains", "Source", guids[0], "Target", guids[1])});

        dis.delete(src, new Guid[] {guids[0]});
        assertNull(dis.getMaster(guids[0]));
        // Deleting one end also removes the relationship that used it.
        assertEquals(0, dis.getRelationships(null, null, null, null).length);
        // The deleted alias and its master, which had no other alias, are both reported as
        // deleted.
        assertEquals(set(guids[0], master), set(dis.getDeleted("ComputerSystem", null)));
        assertEquals(0, dis.getDeleted("Location", null).length);

        // A date an hour back leaves the remaining computer in place. The future date removes it.
        dis.removeStale(src, new Date(System.currentTimeMillis() - 3600000L));
        assertEquals(1, dis.getManagedElements(null, null).length);
        dis.removeStale(src, FUTURE);
        assertEquals(0, dis.getManagedElements(null, null).length);
        // Both aliases and both masters make 4 deleted guids.
        assertEquals(4, dis.getDeleted(null, null).length);
    }
}

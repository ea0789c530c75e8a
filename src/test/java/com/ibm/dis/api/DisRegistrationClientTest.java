/*
 * Tests DisRegistrationClient with JUnit 5. Each test gets a fresh TestDatabase and a client that
 * owns its connection, and one MSS is registered before the test body runs. Row counts are read
 * through a second connection, so they only see committed work and show when commit, rollback and
 * close take effect. The client is closed after each test, even when the test has already closed
 * it.
 */
package com.ibm.dis.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dis.TestDatabase;
import com.ibm.dis.api.exception.DisException;
import com.ibm.dis.api.exception.DisInitializationException;
import com.ibm.dis.api.exception.DisRegistrationException;
import com.ibm.dis.api.exception.DuplicateTaskException;
import com.ibm.dis.model.ModelObject;
import com.ibm.dis.model.ObjectId;
import com.ibm.dis.model.Relationship;
import com.ibm.dis.model.Task;
import com.ibm.dis.model.meta.ClassOperation;
import com.ibm.dis.model.process.ManagementSoftwareSystem;
import com.ibm.tivoli.namereconciliation.guid.Guid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DisRegistrationClientTest {

    private TestDatabase db;
    private DisRegistrationClient client;
    private ObjectId mss;

    @BeforeEach
    void open() throws Exception {
        // A new database per test with its own URL, so no test sees rows left by another.
        db = new TestDatabase();
        client = new DisRegistrationClient(new JdbcConnectionInfo(TestDatabase.DRIVER, db.url, "PUBLIC", TestDatabase.USER, TestDatabase.PASSWORD));
        // Several tests depend on this MSS: registering the same name and versions again must
        // return the same guid.
        mss = client.registerMss(new ManagementSoftwareSystem("inventory", 2, 1, 0));
    }

    @AfterEach
    void close() {
        // openCommitRollbackClose has already closed the client by this point, so the test expects
        // a second close not to throw.
        client.close();
    }

    /** Counts the committed rows that a second connection sees. */
    private int count(String sql, Object... guids) throws Exception {
        // The argument is appended after FROM, so callers pass a table name, optionally followed
        // by a WHERE clause whose ? placeholders are bound below in order.
        try (Connection other = db.open(); PreparedStatement stmt = other.prepareStatement("SELECT COUNT(*) FROM " + sql)) {
            for (int i = 0; i < guids.length; i++) {
                // An ObjectId is unwrapped to its DIS guid. Any other argument must already be a
                // Guid, or the cast fails.
                Object guid = guids[i] instanceof ObjectId ? ((ObjectId) guids[i]).getDisGuid() : guids[i];
                stmt.setBytes(i + 1, ((Guid) guid).getBytes());
            }
            ResultSet rs = stmt.executeQuery();
            // COUNT(*) always yields exactly one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static ModelObject computer(String token, String name) {
        return new ModelObject("ComputerSystem", token, Collections.<String, Object>singletonMap("Name", name));
    }

    private static Set<String> names(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    void openCommitRollbackClose() throws Exception {
        // its own connection: committed on commit, closed on close
        client.commit();
        client.registerInstance(mss, computer("cs", "alpha"));
        // Zero although an instance was registered: the write is not yet committed, so the second
        // connection cannot see it.
        assertEquals(0, count("ALIASES"));
        // Rolls back the instance, so registering the same token again starts clean.
        client.rollback();
        client.registerInstance(mss, computer("cs", "alpha"));
        client.commit();
        // 1 MSS row from setup plus 1 alias for the second registration gives 2. The rolled-back
        // first registration adds nothing.
        assertEquals(2, count("MSS") + count("ALIASES"));
        client.close();
        // Once the client is closed, further calls raise DisException.
        assertThrows(DisException.class, client::commit);

        // the caller's connection: left open
        try (Connection conn = db.open()) {
            // With a caller-supplied connection, the client's close must leave that connection
            // open.
            DisRegistrationClient provided = new DisRegistrationClient(new JdbcConnectionInfo(conn));
            provided.registerMss(new ManagementSoftwareSystem("other", 2, 1, 0));
            provided.close();
            assertFalse(conn.isClosed());
            conn.commit();
            // The MSS from setup plus "other" gives 2, counted only after the caller commits its
            // own connection.
            assertEquals(2, count("MSS"));
        }

        // An unknown driver class fails at construction with DisInitializationException.
        assertThrows(DisInitializationException.class,
                () -> new DisRegistrationClient(new JdbcConnectionInfo("no.such.Driver", db.url, null, "sa", "sa")));
    }

    @Test
    void clientFromWrapperWorksOnItsConnection() throws Exception {
        // The wrapping client shares the first client's connection: its commit makes its writes
        // visible, and its close must leave the first client usable.
        DisRegistrationClient shared = new DisRegistrationClient(client);
        shared.registerTask(mss, "ComputerSystem", new Task("reboot"));
        shared.registerInstance(mss, computer("cs", "alpha"));
        shared.commit();
        shared.close();
        assertEquals(1, count("TASKS"));
        assertEquals(1, count("ALIASES"));
        client.registerInstance(mss, computer("cs2", "beta"));
        client.commit();
        // The first client still commits after the wrapper closed, so the aliases count grows from
        // 1 to 2.
        assertEquals(2, count("ALIASES"));
    }

    @Test
    void registerMss() throws Exception {
        assertEquals(mss.getDisGuid(), client.registerMss(new ManagementSoftwareSystem("inventory", 2, 1, 0)).getDisGuid());
        // Identified by host, maker, product and the two agent fields instead of by name, this
        // system gets a guid of its own.
        ObjectId byHost = client.registerMss(new ManagementSoftwareSystem("host", "maker", "product", "agent", "a1", 2, 1, 0));
        assertNotEquals(mss.getDisGuid(), byHost.getDisGuid());
        assertEquals(byHost.getDisGuid(), client.registerMss(new ManagementSoftwareSystem("host", "maker", "product", "agent", "a1", 2, 1, 0)).getDisGuid());
        // Without the two agent fields the identity differs, so a third guid is expected.
        assertNotEquals(byHost.getDisGuid(), client.registerMss(new ManagementSoftwareSystem("host", "maker", "product", 2, 1, 0)).getDisGuid());
    }

    @Test
    void classSupport() throws Exception {
        client.registerClassSupport(mss, "ComputerSystem", names("Name"), EnumSet.of(ClassOperation.CREATE));
        // The CREATE operation sets the create flag on the supported-class row, and the single
        // attribute gives one attribute row.
        assertEquals(1, count("MSS_SUPPORTED_CLASSES WHERE MSS_GUID = ? AND MSC_SUPPORTS_CREATE", mss));
        assertEquals(1, count("MSS_SUPPORTED_ATTRIBUTES WHERE MSS_GUID = ?", mss));

        // Two attribute rows in all are expected after this call, so the prefixed and plain forms
        // of Name never make separate rows beside Fqdn. The class row now supports READ but not
        // CREATE.
        client.registerClassSupport(mss, "ibm-cdm:ComputerSystem", names("ibm-cdm:Name", "Fqdn"), EnumSet.of(ClassOperation.READ));
        assertEquals(1, count("MSS_SUPPORTED_CLASSES WHERE MSC_SUPPORTS_READ AND NOT MSC_SUPPORTS_CREATE"));
        assertEquals(2, count("MSS_SUPPORTED_ATTRIBUTES"));

        // an attribute that the class and its subclasses all list is stored once
        client.registerClassSupport(mss, "ManagedElement", names("Label"), EnumSet.noneOf(ClassOperation.class));
        // Name, Fqdn and Label make three.
        assertEquals(3, count("MSS_SUPPORTED_ATTRIBUTES"));

        // The plain and the prefixed forms of a class name are both accepted when unregistering.
        // Removing both classes clears every class and attribute row.
        client.unregisterClassSupport(mss, names("ComputerSystem", "ibm-cdm:ManagedElement"));
        assertEquals(0, count("MSS_SUPPORTED_CLASSES"));
        assertEquals(0, count("MSS_SUPPORTED_ATTRIBUTES"));

        EnumSet<ClassOperation> all = EnumSet.allOf(ClassOperation.class);
        // An unknown class raises DisRegistrationException. An unknown namespace prefix or an
        // empty attribute set raises IllegalArgumentException, and so does unregistering an
        // unknown class, which raises DisRegistrationException instead.
        assertThrows(DisRegistrationException.class, () -> client.registerClassSupport(mss, "NoSuchClass", names("Name"), all));
        assertThrows(IllegalArgumentException.class, () -> client.registerClassSupport(mss, "other:ComputerSystem", names("Name"), all));
        assertThrows(IllegalArgumentException.class, () -> client.registerClassSupport(mss, "ComputerSystem", names(), all));
        assertThrows(DisRegistrationException.class, () -> client.unregisterClassSupport(mss, names("NoSuchClass")));
    }

    @Test
    void registerInstances() throws Exception {
        ModelObject os = new ModelObject("OperatingSystem", "os", Collections.<String, Object>singletonMap("Name", "linux"));
        // The operating system refers to a computer object that is not yet registered. The
        // application below refers to an id that already is.
        os.addRelationshipAttributeValue("installedOn", computer("cs", "alpha"));
        ObjectId single = client.registerInstance(mss, computer("other", "beta"));
        ModelObject app = new ModelObject("SoftwareInstallation", "app", Collections.<String, Object>singletonMap("Name", "db"));
        app.addRelationshipAttributeValue("installedOn", single);

        List<ObjectId> ids = client.registerInstances(mss, Arrays.asList(os, app));
        assertEquals(2, ids.size());
        assertEquals("OperatingSystem", client.fetchInstanceType(ids.get(0)));
        assertEquals("SoftwareInstallation", client.fetchInstanceType(ids.get(1)));
        // single, the operating system, its nested computer and the application make 4 managed
        // elements. The nested computer is registered along with the object that holds it.
        assertEquals(4, client.getDisInstance().getManagedElements(null, null).length);
        // An empty batch is rejected rather than returning an empty list.
        assertThrows(IllegalArgumentException.class, () -> client.registerInstances(mss, Collections.<ModelObject>emptyList()));
    }

    @Test
    void registerAbstractResources() throws Exception {
        ModelObject location = new ModelObject("Location", null, Collections.<String, Object>singletonMap("Name", "lab"));
        ModelObject empty = new ModelObject("Location", null, Collections.<String, Object>emptyMap());
        List<ObjectId> ids = client.registerAbstractResources(mss, Arrays.asList(location, empty));
        assertEquals("Location", client.fetchInstanceType(ids.get(0)));
        // A resource with no attributes yields a null slot instead of failing the whole batch.
        assertNull(ids.get(1));
    }

    @Test
    void updateInstance() throws Exception {
        ObjectId id = client.registerInstance(mss, computer("cs", "alpha"));
        client.updateInstance(mss, id, Collections.<String, Object>singletonMap("Name", "gamma"));
        // The updated name is found through the lower-level get, scoped to this MSS's guid.
        HashMap[] found = client.getDisInstance().get(mss.getDisGuid(), new HashMap<String, Object>(Collections.singletonMap("Name", "gamma")), 0);
        assertEquals(id.getDisGuid(), found[0].get("Guid"));
        // Passing the MSS's own id as the instance to update is rejected.
        assertThrows(DisRegistrationException.class,
                () -> client.updateInstance(mss, mss, Collections.<String, Object>singletonMap("Name", "x")));
    }

    @Test
    void unregisterInstances() throws Exception {
        List<ObjectId> ids = client.registerInstances(mss, Arrays.asList(computer("a", "alpha"), computer("b", "beta"), computer("c", "beta")));
        client.unregisterInstances(mss, Collections.singletonList(ids.get(0)));
        // A template with a null token matches by attributes, removing both "beta" instances at
        // once.
        client.unregisterInstances(mss, new ModelObject("ComputerSystem", null, Collections.<String, Object>singletonMap("Name", "beta")));
        // A template that matches nothing is accepted without error.
        client.unregisterInstances(mss, computer("z", "none"));
        client.commit();
        // One removed by id and two by template leave no aliases.
        assertEquals(0, count("ALIASES"));
    }

    @Test
    void relationships() throws Exception {
        List<ObjectId> ids = client.registerInstances(mss, Arrays.asList(computer("a", "alpha"), computer("b", "beta"), computer("c", "gamma")));
        ObjectId ab = client.registerRelationship(mss, new Relationship("contains", ids.get(0), ids.get(1)));
        List<ObjectId> more = client.registerRelationships(mss, Arrays.asList(
                new Relationship("contains", ids.get(0), ids.get(2)), new Relationship("runsOn", ids.get(1), ids.get(2))));
        // Naming the same relationship by source tokens returns the existing guid, so three rows
        // are expected, not four.
        assertEquals(ab.getDisGuid(), client.registerRelationship(mss, "contains", "a", "b").getDisGuid());
        client.commit();
        assertEquals(3, count("RELATIONSHIPS"));

        client.unregisterRelationship(mss, ab);
        // A template with only a type and null ends removes every runsOn relationship, leaving
        // only a-to-c.
        client.unregisterRelationship(mss, new Relationship("runsOn", null, null));
        client.commit();
        assertEquals(1, count("RELATIONSHIPS WHERE REL_GUID = ?", more.get(0)));
        assertEquals(1, count("RELATIONSHIPS"));
        // A template with only a source end removes the remaining relationship from a.
        client.unregisterRelationship(mss, new Relationship(null, ids.get(0), null));
        client.commit();
        assertEquals(0, count("RELATIONSHIPS"));
    }

    @Test
    void tasks() throws Exception {
        Task task = new Task("reboot");
        task.setParameter("delay", "60");
        task.setProperty("confirm", "yes");
        client.registerTask(mss, "ComputerSystem", task);
        client.commit();
        assertEquals(1, count("TASKS WHERE MSS_GUID = ?", mss));
        // One parameter and one property give two attribute rows.
        assertEquals(2, count("TASK_ATTRIBUTES"));
        assertThrows(DuplicateTaskException.class, () -> client.registerTask(mss, "ComputerSystem", task));
        // Names are trimmed: the padded name equals the registered task, and the HashSet lookup
        // also needs matching hash codes.
        Task same = new Task(" reboot ");
        same.setParameters(task.getParameters());
        same.setProperties(task.getProperties());
        assertTrue(new HashSet<Task>(Collections.singleton(task)).contains(same));

        client.unregisterTask(mss, "ComputerSystem", "reboot");
        client.registerTask(mss, "ComputerSystem", task);
        // Unregistering by the padded name also removes the task, leaving no task or attribute
        // rows.
        client.unregisterTask(mss, "ComputerSystem", " reboot ");
        client.commit();
        assertEquals(0, count("TASKS") + count("TASK_ATTRIBUTES"));

        ObjectId unknown = new ObjectId(new Guid(new byte[16]));
        // An unknown class, the id built above, and a task that is no longer registered each raise
        // DisRegistrationException. Blank task names raise IllegalArgumentException.
        assertThrows(DisRegistrationException.class, () -> client.registerTask(mss, "NoSuchClass", task));
        assertThrows(DisRegistrationException.class, () -> client.registerTask(unknown, "ComputerSystem", task));
        assertThrows(DisRegistrationException.class, () -> client.unregisterTask(mss, "ComputerSystem", "reboot"));
        assertThrows(DisRegistrationException.class, () -> client.unregisterTask(unknown, "ComputerSystem", "reboot"));
        assertThrows(IllegalArgumentException.class, () -> client.unregisterTask(mss, "ComputerSystem", " "));
        assertThrows(IllegalArgumentException.class, () -> new Task(" "));
    }
}

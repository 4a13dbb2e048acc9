package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.RdmColumnPermissionsEnum;
import com.garnolor.rdm.manager.data.RdmRowEditState;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.persistence.RdmRoleType;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles, entity, column and row permissions of users from the user-directory stand-in, as the
 * operation contexts of those users see them; the permission sync scheduled by its cron setting.
 */
class RdmSecurityTest {

    /**
     * Shared by all test methods and closed once in stop; every context a test uses comes from
     * server.open with a username.
     */
    static RdmTestServer server;

    @BeforeAll
    static void start() throws Exception {
        // The map sets up the directory. East has roles rdm and rdm_east, and viewer has rdm,
        // rdm_view and rdm_sync. The user synchronization uses a six-field cron with seconds first
        // that fires every two seconds, which scheduledSyncRestoresTheProvidersRoles relies on.
        server = new RdmTestServer(Map.of("users", "admin,east,viewer",
                "user.east.roles", "rdm,rdm_east", "user.viewer.roles", "rdm,rdm_view,rdm_sync",
                "garnolor.one.rdm.user-synchronization-schedule", "*/2 * * * * *"));
        // Deployment must report SUCCESS before any table is opened; both files come from the
        // /security resource folder through read.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(Map.of("config.xml", read("config.xml"), "model.xml", read("model.xml"))));
        // The rows are inserted through the admin's context, because no grants exist yet for the
        // other users.
        RdmTableProxy country = server.open(RdmTestServer.ADMIN).getTable("country");
        // Each entry is split on the colon, so CZ:east gives code CZ and region east. The secret
        // column gets s in all three rows, so later checks can tell from the rendered strings
        // whether secret is visible.
        for (String code : new String[] {"CZ:east", "PL:east", "FR:west"}) {
            RdmRowToSaveDataProxy row = country.createToSaveData();
            row.add("code", new RdmSaveField(code.split(":")[0]));
            row.add("region", new RdmSaveField(code.split(":")[1]));
            row.add("secret", new RdmSaveField("s"));
            // A null error on the returned messenger means the insert was accepted into the
            // admin's edit.
            assertNull(country.newRow(row).getError());
        }
        // Published, the rows are no longer held by the admin's edit.
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // With no row list and an unrestricted filter, the move covers the admin's edited country
        // rows. confirmRows with range ALL then publishes them; the first test expects CZ, FR and
        // PL with secret s in CONFIRMED mode.
        admin.moveToConfirmation(country, null, country.createFilter(), false, edit());
        admin.confirmRows(RdmServerRangeType.ALL, null, null, false);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Grants east edit on country restricted to region east, and viewer view on code and region
     * without a restriction. It then checks the tables and rows each user sees, which edits and
     * inserts are refused, how a publish restriction narrows a confirm, and how removing a column
     * and then the entity shrinks what viewer sees.
     */
    @Test
    void usersSeeAndEditWhatTheirPermissionsAllow() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        RdmOperationContext east = server.open("east");
        RdmOperationContext viewer = server.open("viewer");
        // Before any grant east sees no entity at all, so names returns an empty list.
        assertEquals(List.of(), names(east));

        // Type E on country for rdm_east and type V for rdm_view are granted first; the column
        // lists and row conditions below refine those grants.
        admin.assignToEntityRoles("country", Set.of("rdm_east"), RdmRoleType.E);
        admin.assignEntitiesToRoles(Set.of("rdm_view"), Set.of("country"), RdmRoleType.V, true, null, null);
        admin.assignToEntityToRoleColumns("country", "rdm_east", Set.of("code", "region", "secret"), RdmRoleType.E);
        admin.assignToEntityToRoleColumns("country", "rdm_view", Set.of("code", "region"), RdmRoleType.V);
        // View and edit restrictions are set separately with the same condition, so FR is both
        // hidden from east and refused for editing by east.
        admin.getSecurityUser().setViewRowRestrictions("country", "rdm_east", "region = 'east'");
        admin.getSecurityUser().setEditRowRestrictions("country", "rdm_east", "region = 'east'");

        assertEquals(List.of("country"), names(east));
        // East gets the two east rows with secret, since rdm_east holds all three columns. The
        // strings are sorted, so CZ comes before PL.
        assertEquals(List.of("code=CZ,region=east,secret=s", "code=PL,region=east,secret=s"), rows(east));
        // Viewer has no row restriction and sees all three rows, but not secret, because rdm_view
        // holds only code and region.
        assertEquals(List.of("code=CZ,region=east", "code=FR,region=west", "code=PL,region=east"), rows(viewer));

        // Edit within the restriction; a row outside it and an insert without the edit right are refused.
        RdmTableProxy country = east.getTable("country");
        // id looks rows up through an admin context, so it also finds FR, which east cannot see;
        // editing CZ passes because its current region is east.
        assertNull(country.editRow(id("CZ"), save(country, "secret", "t"), false).getError());
        // The refusal for FR comes back as the messenger's error text rather than as an exception.
        assertEquals("Can't edit row because of row permissions on current values.",
                country.editRow(id("FR"), save(country, "secret", "t"), false).getError());
        RdmTableProxy viewed = viewer.getTable("country");
        // An insert without the edit right throws an RdmException instead of returning an error;
        // message strips the version part so the text compares exactly.
        assertEquals("You cannot insert into table country.", message(assertThrows(RdmException.class,
                () -> viewed.newRow(save(viewed, "code", "DE")))));

        // Publishing keeps to the publish restriction: of the two edited rows only CZ is published.
        admin.assignToEntityRoles("country", Set.of("rdm_east"), RdmRoleType.C);
        // Type C is added to rdm_east so east can confirm; the publish restriction then limits
        // what east's confirm takes to code CZ.
        admin.getSecurityUser().setPublishRowRestrictions("country", "rdm_east", "code = 'CZ'");
        // PL is edited now, so two of east's rows wait to be published while only one matches the
        // publish restriction.
        assertNull(country.editRow(id("PL"), save(country, "secret", "t"), false).getError());
        east.moveToConfirmation(country, null, country.createFilter(), false, edit());
        east.confirmRows(RdmServerRangeType.ALL, null, null, false);
        // Read through the admin in CONFIRMED mode: CZ carries the new secret t, PL keeps s
        // because the restriction left its edit unpublished, and FR was never touched.
        assertEquals(List.of("code=CZ,region=east,secret=t", "code=FR,region=west,secret=s", "code=PL,region=east,secret=s"),
                rows(admin, RdmRowSelectionInfo.CONFIRMED));

        // Removing region from rdm_view takes effect for the viewer context opened earlier, whose
        // rows now render with code alone.
        admin.removeColumnsFromRole("country", "rdm_view", Set.of("region"), RdmRoleType.V);
        assertEquals(List.of("code=CZ", "code=FR", "code=PL"), rows(viewer));
        // Unassigning type V on country leaves viewer with no entity, so names is empty again.
        admin.unassignFromEntityRoles("country", Set.of("rdm_view"), RdmRoleType.V);
        assertEquals(List.of(), names(viewer));
    }

    /**
     * Lists the directory users and the roles, creates and deletes a role as admin, and checks the
     * permissions right. East, without that right, cannot create roles. Even the admin cannot
     * assign users to a role.
     */
    @Test
    void editsRolesOnlyWithThePermissionsRight() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        RdmOperationContext east = server.open("east");
        // The users are compared by their toString forms, in the same order as the users property.
        assertEquals(List.of(RdmTestServer.ADMIN, "east", "viewer"),
                admin.getAllUsers().stream().map(Object::toString).collect(Collectors.toList()));
        // containsAll allows further roles, such as rdm_sync, which another test deletes and the
        // sync restores; the full role list is the failure message.
        assertTrue(admin.getRoles().containsAll(Set.of("rdm", "rdm_admin", "rdm_east", "rdm_view")), admin.getRoles().toString());

        admin.createRole("rdm_tmp");
        assertTrue(admin.getRoles().contains("rdm_tmp"));
        // Deleting the role that was just created returns the role list to its earlier content.
        admin.deleteRoles(Set.of("rdm_tmp"));
        assertFalse(admin.getRoles().contains("rdm_tmp"));

        assertTrue(admin.canEditPermissions());
        assertFalse(east.canEditPermissions());
        // East lacks the permissions right, so createRole throws; message removes the version
        // suffix before the comparison.
        assertEquals("You cannot edit.", message(assertThrows(RdmException.class, () -> east.createRole("rdm_tmp"))));
        // The users provider owns the user-to-role assignment.
        assertEquals("You cannot edit the roles assignment.", message(assertThrows(RdmException.class,
                () -> admin.assignUsersToRole("rdm_east", Set.of(server.getEnvironment().getUsernameValuesProvider().createUsername("viewer"))))));
    }

    /**
     * Deletes rdm_sync, a role the directory gives to viewer, and waits until the scheduled
     * synchronization has created it again with viewer assigned.
     */
    @Test
    void scheduledSyncRestoresTheProvidersRoles() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        admin.deleteRoles(Set.of("rdm_sync"));
        assertFalse(admin.getRoles().contains("rdm_sync"));
        // At most 50 checks, 100 ms apart, which is about five seconds and covers more than one
        // run of the two-second schedule. The loop ends early once the role is back.
        for (int i = 0; i < 50 && !admin.getRoles().contains("rdm_sync"); i++) {
            Thread.sleep(100);
        }
        // If the role had not come back in time, this check fails. The string is [viewer] only
        // when viewer is the sole assigned user.
        assertEquals("[viewer]", admin.getAssignedUsers("rdm_sync").toString());
    }

    /**
     * Publishes area N with districts A and B, then adds district C as a new edit row held by
     * east. It restricts the admin's district edits to code A and deletes N recursively: only A is
     * deleted, B stays unchanged and C stays new.
     */
    @Test
    void deletingRecursivelyKeepsChildRowsOutsideTheEditRestriction() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        RdmTableProxy area = admin.getTable("area");
        RdmTableProxy district = admin.getTable("district");
        // The returned messenger identifies N; child takes its getGgid so that the districts'
        // area_code points at this area.
        RdmNewEditRowMessengerProxy north = area.newRow(save(area, "code", "N"));
        assertNull(district.newRow(child(district, "A", north)).getError());
        assertNull(district.newRow(child(district, "B", north)).getError());
        // Area and district are moved to confirmation separately, then one confirmRows with range
        // ALL publishes both. await fails the test if an operation runs past 60 seconds or throws.
        RdmWorkflowTest.await(admin.moveToConfirmation(area, null, area.createFilter(), false, edit()));
        RdmWorkflowTest.await(admin.moveToConfirmation(district, null, district.createFilter(), false, edit()));
        RdmWorkflowTest.await(admin.confirmRows(RdmServerRangeType.ALL, null, null, false));
        // C is an edit row held by east, who holds the right on district only while inserting it.
        admin.assignEntitiesToRoles(Set.of("rdm_east"), Set.of("district"), RdmRoleType.E, true, true, null);
        admin.assignToEntityToRoleColumns("district", "rdm_east", Set.of("code", "area_code"), RdmRoleType.E);
        RdmTableProxy eastDistrict = server.open("east").getTable("district");
        assertNull(eastDistrict.newRow(child(eastDistrict, "C", north)).getError());
        // With the grant removed, C remains east's new edit row.
        admin.unassignFromEntityRoles("district", Set.of("rdm_east"), RdmRoleType.E);

        // The admin sees every district but may edit only A.
        admin.assignToEntityRoles("district", Set.of("rdm_admin"), RdmRoleType.V);
        // Only A matches the admin's edit restriction, so of the three districts the recursive
        // delete can mark only A.
        admin.getSecurityUser().setEditRowRestrictions("district", "rdm_admin", "code = 'A'");
        // The true argument asks for a recursive delete; states then reads district in EDIT mode
        // keyed by code.
        RdmWorkflowTest.await(area.deleteRows(List.of(north.getGpk()), area.createFilter(), true, edit()));
        assertEquals(Map.of("A", RdmRowEditState.DELETED, "B", RdmRowEditState.UNCHANGED, "C", RdmRowEditState.NEW),
                RdmWorkflowTest.states(district, RdmRowSelectionInfo.EDIT));
    }

    /**
     * Column code of tax_rate and column rate_code of tax are different columns, though entity and
     * column name joined with "_" read alike: the right given on the one is not seen on the other.
     */
    @Test
    void columnPermissionsKeepEntityAndColumnNamesApart() throws Exception {
        RdmOperationContext admin = server.open(RdmTestServer.ADMIN);
        // Both entities get type V for rdm_view, but only tax_rate gets a column, code.
        admin.assignEntitiesToRoles(Set.of("rdm_view"), Set.of("tax", "tax_rate"), RdmRoleType.V, true, null, null);
        admin.assignToEntityToRoleColumns("tax_rate", "rdm_view", Set.of("code"), RdmRoleType.V);

        try {
            RdmOperationContext viewer = server.open("viewer");
            // A view grant on a column yields READONLY; rate_code of tax stays NONE although tax
            // itself carries type V.
            assertEquals(RdmColumnPermissionsEnum.READONLY, viewer.getTable("tax_rate").getColumnPermissions("code"));
            assertEquals(RdmColumnPermissionsEnum.NONE, viewer.getTable("tax").getColumnPermissions("rate_code"));
        } finally {
            // The viewer's tables are counted by another case.
            admin.unassignFromEntityRoles("tax", Set.of("rdm_view"), RdmRoleType.V);
            admin.unassignFromEntityRoles("tax_rate", Set.of("rdm_view"), RdmRoleType.V);
        }
    }

    /**
     * Builds a district row with the given code whose area_code holds the value N together with
     * the area messenger's getGgid; the third argument is null.
     */
    private static RdmRowToSaveDataProxy child(RdmTableProxy district, String code, RdmNewEditRowMessengerProxy area) throws RdmException {
        RdmRowToSaveDataProxy row = save(district, "code", code);
        row.add("area_code", new RdmSaveField("N", area.getGgid(), null));
        return row;
    }

    private static String read(String name) throws Exception {
        // Resources come from the /security classpath folder as UTF-8. A missing file makes
        // getResourceAsStream return null, and readAllBytes then throws a NullPointerException.
        try (InputStream in = RdmSecurityTest.class.getResourceAsStream("/security/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String message(Exception e) {
        // The regex removes " Version " and everything after it up to the end of the message, so
        // "You cannot edit. Version 'x'" becomes "You cannot edit.".
        return e.getMessage().replaceAll(" Version '.*'$", "");
    }

    /**
     * Creates save data with a single column set, which is all the inserts and edits in this class
     * need.
     */
    private static RdmRowToSaveDataProxy save(RdmTableProxy table, String column, String value) throws RdmException {
        RdmRowToSaveDataProxy row = table.createToSaveData();
        row.add(column, new RdmSaveField(value));
        return row;
    }

    private static List<String> names(RdmOperationContext c) {
        // Entity names of the context's tables, in the order getTables returns them; an empty
        // array gives an empty list.
        return Arrays.stream(c.getTables()).map(RdmEntityProxy::getEntityName).collect(Collectors.toList());
    }

    /**
     * Searches only the first ten country rows in EDIT mode of a fresh admin context. get() throws
     * NoSuchElementException when no row has the code.
     */
    private static long id(String code) throws Exception {
        RdmTableProxy t = server.open(RdmTestServer.ADMIN).getTable("country");
        return t.findRows(0, 10, t.createFilter(), edit(), new long[1], null).getRows().stream()
                .filter(r -> code.equals(r.getField("code").getValue())).findFirst().get().getId();
    }

    private static RdmRowSelectionInfo edit() {
        // A new selection set to EDIT on each call, so no caller changes another's instance.
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(RdmRowSelectionInfo.EDIT);
        return rsi;
    }

    /** The rows of country as the user sees them, "column=value,..." sorted. */
    private static List<String> rows(RdmOperationContext c) throws RdmException {
        // Defaults to EDIT mode, which all the visibility checks use.
        return rows(c, RdmRowSelectionInfo.EDIT);
    }

    /**
     * Reads the first ten country rows in the given mode and renders each row's fields as
     * name=value joined by commas. A column the user may not see is absent from the string, for
     * example code=CZ,region=east for viewer. The list is sorted, so assertions do not depend on
     * database order.
     */
    private static List<String> rows(RdmOperationContext c, RdmRowSelectionInfo.RdmViewMode mode) throws RdmException {
        RdmTableProxy t = c.getTable("country");
        RdmRowSelectionInfo rsi = new RdmRowSelectionInfo();
        rsi.setState(mode);
        return t.findRows(0, 10, t.createFilter(), rsi, new long[1], null).getRows().stream()
                .map(r -> r.getFields().stream().map(f -> f.getColumn().getName() + "=" + f.getValue()).collect(Collectors.joining(",")))
                .sorted().collect(Collectors.toList());
    }
}

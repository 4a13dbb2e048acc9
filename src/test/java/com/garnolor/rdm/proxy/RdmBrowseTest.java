/*
 * Starts one RdmTestServer for the whole class from four XML files under /browse, then publishes
 * three countries and four cities through the edit, confirmation and confirm steps. Read-side
 * queries are then checked through the shared operation context. COUNTRY_GIDS is filled between
 * the two publish calls because each city's country_code field needs its parent row's gid. All
 * tests share the server's data, so a test that adds a row undoes it, keeping the four published
 * cities that later counts depend on.
 */
package com.garnolor.rdm.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.manager.data.RdmConfirmResult;
import com.garnolor.rdm.manager.data.RdmHierarchy;
import com.garnolor.rdm.manager.data.RdmRowSelectionInfo;
import com.garnolor.rdm.manager.data.RdmSaveField;
import com.garnolor.rdm.manager.data.RdmServerRangeType;
import com.garnolor.rdm.manager.data.RdmStorageExpressionOperator;
import com.garnolor.rdm.manager.data.RdmTableFilter;
import com.garnolor.rdm.manager.data.link.RdmHierarchyViewLink;
import com.garnolor.rdm.manager.model.view.RdmViewModel;
import com.garnolor.rdm.manager.startup.RdmStartupState;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Browsing published rows of two related entities, a view over both, an SQL data set, a
 * hierarchy, configured search filters and categories, through the operation context.
 */
class RdmBrowseTest {

    static RdmTestServer server;
    static RdmOperationContext ctx;
    /**
     * Maps a country code such as "CZ" to the gid of its published row, which city rows and
     * relationship lookups use.
     */
    static final Map<Object, Long> COUNTRY_GIDS = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
        Map<String, String> files = new HashMap<>();
        for (String name : new String[] {"config.xml", "model.xml", "hierarchies.xml", "filters.xml"}) {
            // Each file is read from the classpath under /browse and deployed under its own name.
            // Deployment must report SUCCESS before anything is published.
            files.put(name, read(name));
        }
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(files));
        ctx = server.open(RdmTestServer.ADMIN);
        publish("country", new String[] {"code", "name"}, new Object[][] {{"CZ", "Czechia"}, {"DE", "Germany"}, {"AT", "Austria"}});
        // The findRows arguments are start, page size, filter, selection mode, a one-element array
        // that receives the total, and a final null. Only confirmed rows are read, so the gids are
        // those of the published countries.
        for (IRdmRowProxy r : ctx.getTable("country").findRows(0, 10, ctx.getTable("country").createFilter(), mode(RdmRowSelectionInfo.CONFIRMED), new long[1], null).getRows()) {
            COUNTRY_GIDS.put(r.getField("code").getValue(), r.getGId());
        }
        // The child's reference carries the parent's gid, as the client sends it after a lookup.
        publish("city", new String[] {"name", "country_code", "population"},
                new Object[][] {{"Prague", "CZ", 1300000}, {"Brno", "CZ", 380000}, {"Tabor", "CZ", 34000}, {"Berlin", "DE", 3600000}});
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Inserts the rows into the edit copy, moves them to confirmation and publishes them.
     */
    static void publish(String entity, String[] columns, Object[][] rows) throws Exception {
        RdmTableProxy table = ctx.getTable(entity);
        for (Object[] row : rows) {
            RdmRowToSaveDataProxy data = table.createToSaveData();
            for (int i = 0; i < columns.length; i++) {
                // For country_code, the second RdmSaveField argument is the gid found by the code;
                // every other column gets null. Countries have no such column, so publishing them
                // needs no gids.
                data.add(columns[i], new RdmSaveField(row[i], columns[i].equals("country_code") ? COUNTRY_GIDS.get(row[i]) : null, null));
            }
            assertNull(table.newRow(data).getError());
        }
        // Every edit row matched by an empty filter moves to confirmation, and confirmRows with
        // ALL then publishes them. Any error stops setup.
        assertNull(ctx.moveToConfirmation(table, null, table.createFilter(), false, mode(RdmRowSelectionInfo.EDIT)).getExceptionMessage());
        RdmConfirmResult result = ctx.confirmRows(RdmServerRangeType.ALL, null, null, false);
        assertFalse(result.isError(), result.toString());
    }

    /**
     * Builds a selection that sets only the view mode, such as CONFIRMED, EDIT or ALL_HISTORY.
     */
    static RdmRowSelectionInfo mode(RdmRowSelectionInfo.RdmViewMode state) {
        RdmRowSelectionInfo si = new RdmRowSelectionInfo();
        si.setState(state);
        return si;
    }

    static List<Object> values(RdmResultSetProxy rows, String column) {
        return values(rows.getRows(), column);
    }

    /**
     * Returns the column's values in the rows' own order, so assertions also check ordering.
     */
    static List<Object> values(List<IRdmRowProxy> rows, String column) {
        return rows.stream().map(r -> r.getField(column).getValue()).collect(Collectors.toList());
    }

    @Test
    void listsEntitiesAndCategories() throws Exception {
        // The data set big_cities shows up among all entities and data sets, but not among tables
        // and views or entity names.
        assertEquals(List.of("country", "city", "city_view"), names(ctx.getTablesAndViews()));
        assertEquals(List.of("country", "city", "city_view", "big_cities"), names(ctx.getAllEntities(null, false)));
        assertEquals(List.of("big_cities"), names(ctx.getDataSets(null, false)));
        assertEquals(List.of("country", "city", "city_view"), Arrays.asList(ctx.getEntityNames()));

        RdmDataSetDescription country = ctx.getEntityDescription("country");
        assertEquals("Countries of the world", country.getDescription());
        assertEquals(List.of("code", "name"), country.getColumns().stream().map(IRdmColumnProxy::getName).collect(Collectors.toList()));
        long[] total = new long[1];
        // A page of size 2 from start 0 returns two descriptions, while total still counts all
        // four.
        assertEquals(2, ctx.getEntityDescriptions(null, 0, 2, null, false, total).size());
        assertEquals(4, total[0]);

        // In category geo, the text "cit" yields city_view and then big_cities. An unknown
        // category yields nothing.
        assertEquals(List.of("city_view", "big_cities"),
                ctx.getCategoryItems(new String[] {"geo"}, "cit").stream().map(RdmCategoryItemProxy::getName).collect(Collectors.toList()));
        assertEquals(1, ctx.getCategoryItems(new String[0], null).size());
        assertTrue(ctx.getCategoryItems(new String[] {"nowhere"}, null).isEmpty());

        RdmException e = assertThrows(RdmException.class, () -> ctx.getEntity("nowhere"));
        assertTrue(e.getMessage().startsWith("Unknown entity nowhere"), e.getMessage());
    }

    @Test
    void pagesEntityDescriptionsFromALaterStart() throws Exception {
        // With four descriptions, start 3 and size 3 give only the fourth, and start 1 and size 2
        // give the second and third.
        List<String> all = descriptions(0, 10);
        assertEquals(4, all.size());
        assertEquals(all.subList(3, 4), descriptions(3, 3));
        assertEquals(all.subList(1, 3), descriptions(1, 2));
    }

    static List<String> descriptions(int start, int size) {
        long[] total = new long[1];
        // The total is checked on every page and stays 4 whatever the start and size.
        List<String> names = ctx.getEntityDescriptions(null, start, size, null, false, total).stream()
                .map(RdmDataSetDescription::getEntityName).collect(Collectors.toList());
        assertEquals(4, total[0]);
        return names;
    }

    @Test
    void opensTablesAndViews() throws Exception {
        // The city table has a fourth column, partners, which publish never fills.
        assertEquals(List.of("name", "country_code", "population", "partners"),
                ctx.getTable("city").getColumns().stream().map(c -> c.getName()).collect(Collectors.toList()));
        RdmViewProxy view = ctx.getView("city_view");
        assertEquals("Cities with countries", view.getEntityLabel());
        RdmViewModel.RdmViewLevel root = ctx.getViewStructure("city_view");
        // The view's root level is the city table, and its first parent level is country.
        assertEquals("city", root.getTable().getName());
        assertEquals("country", root.getParentData().get(0).getTable().getName());
    }

    @Test
    void browsesRowsInEachMode() throws Exception {
        RdmTableProxy city = ctx.getTable("city");
        // The filter keeps population above 100000, so Tabor (34000) drops out. Order false gives
        // names ascending: page 0 has Berlin and Brno, and page start 2 has Prague, with a total
        // of 3.
        RdmTableFilter big = city.createFilter();
        big.addCondition("population", RdmStorageExpressionOperator.GT, Value.of((Object) 100000));
        big.addOrder("name", false);
        long[] total = new long[1];
        assertEquals(List.of("Berlin", "Brno"), values(city.findRows(0, 2, big, mode(RdmRowSelectionInfo.CONFIRMED), total, null), "name"));
        assertEquals(3, total[0]);
        assertEquals(List.of("Prague"), values(city.findRows(2, 2, big, mode(RdmRowSelectionInfo.CONFIRMED), total, null), "name"));
        assertEquals(3L, city.countRows(mode(RdmRowSelectionInfo.CONFIRMED), big, null));
        assertEquals(4L, city.countRows(mode(RdmRowSelectionInfo.CONFIRMED), city.createFilter(), null));

        // A row saved but not published shows in the edit mode only.
        RdmRowToSaveDataProxy linz = city.createToSaveData();
        linz.add("name", new RdmSaveField("Linz"));
        Long linzId = city.newRow(linz).getGpk();
        assertEquals(5L, city.countRows(mode(RdmRowSelectionInfo.EDIT), city.createFilter(), null));
        assertEquals(4L, city.countRows(mode(RdmRowSelectionInfo.CONFIRMED), city.createFilter(), null));
        assertEquals("Linz", city.getRowByGeneratedPk(linzId, mode(RdmRowSelectionInfo.EDIT)).getField("name").getValue());
        ctx.undo(city, List.of(linzId), city.createFilter(), false, mode(RdmRowSelectionInfo.EDIT));

        RdmViewProxy view = ctx.getView("city_view");
        RdmTableFilter byName = view.createFilter();
        byName.addOrder("name", true);
        // Order true on name gives Tabor, Prague, Brno as the first three, and the view fills
        // country_name from each row's parent. The total counts all four cities.
        RdmResultSetProxy rows = view.findRows(0, 3, byName, mode(RdmRowSelectionInfo.CONFIRMED), total, null);
        assertEquals(List.of("Tabor", "Prague", "Brno"), values(rows, "name"));
        assertEquals(List.of("Czechia", "Czechia", "Czechia"), values(rows, "country_name"));
        assertEquals(4, total[0]);
        RdmTableFilter german = view.createFilter();
        german.addCondition("country_name", RdmStorageExpressionOperator.EQ, Value.of((Object) "Germany"));
        assertEquals(1L, view.countRows(mode(RdmRowSelectionInfo.CONFIRMED), german, null));
    }

    @Test
    void takesSearchFiltersFromConfiguration() throws Exception {
        // Only filter large, with operator ">" and value 100000, is kept for city. by_area was
        // refused at load time, and its message stays in the application's messages.
        List<RdmFilterSearchProxy> filters = ctx.getConfiguredFilters("city").getFilters();
        assertEquals(List.of("large"), filters.stream().map(RdmFilterSearchProxy::getFilterName).collect(Collectors.toList()));
        RdmFilterSearchColumnProxy column = filters.get(0).getColumns().get(0);
        assertEquals(">", column.getOperator());
        assertEquals(100000, column.getValue());
        // The filter on a column that the entity lacks is refused when the configuration loads.
        assertTrue(server.getEnvironment().getBootManager().getApplication().getMessagesAsString()
                .contains("Ignoring filter configuration 'by_area', missing column 'area' in entity 'city'."));
        assertTrue(ctx.getConfiguredFilters("country").getFilters().isEmpty());
    }

    @Test
    void followsRelationships() throws Exception {
        Rdm1NRelationshipProxy rel = ctx.getRelationship("city_country");
        long[] total = new long[1];
        // Children of CZ ordered by name: the page of two holds Brno and Prague, and the total of
        // 3 counts Tabor too.
        RdmTableFilter byName = rel.createChildFilter();
        byName.addOrder("name", false);
        assertEquals(List.of("Brno", "Prague"), values(rel.findChildRows(mode(RdmRowSelectionInfo.CONFIRMED), byName, COUNTRY_GIDS.get("CZ"), 0, 2, total), "name"));
        assertEquals(3, total[0]);
        RdmRowToSaveDataProxy child = ctx.getTable("city").createToSaveData();
        // An empty city save data serves as the child context for the parent lookups: all three
        // countries are offered, and the text "czech" finds the CZ row.
        assertEquals(3, rel.findParentRows(0, 10, rel.createParentFilter(), mode(RdmRowSelectionInfo.CONFIRMED), total, child).getRows().size());
        assertEquals(List.of("CZ"), values(rel.getRowLabeled("czech", 10, total, rel.createParentFilter(), child), "code"));

        RdmEntityProxy.Rdm1NRelationshipProxyColumnMessenger byColumn = ctx.getTable("city").getRelationship("country_code");
        assertEquals("city_country", byColumn.getRel().getName());
        assertEquals("code", byColumn.getParentColumn().getName());
        // Asking for the relationship of a column city lacks throws RdmException with "Unknown
        // column area." at the start.
        RdmException e = assertThrows(RdmException.class, () -> ctx.getTable("city").getRelationship("area"));
        assertTrue(e.getMessage().startsWith("Unknown column area."), e.getMessage());

        RdmTableProxy country = ctx.getTable("country");
        // Label rows come back one result set per gid, in the order the gids were given: DE, then
        // CZ.
        List<RdmResultSetProxy> labels = country.findLabelRows(List.of(COUNTRY_GIDS.get("DE"), COUNTRY_GIDS.get("CZ")), country.createSecurityFilter(false),
                "city", 1L, ctx.getTable("city").createSecurityFilter(false), mode(RdmRowSelectionInfo.CONFIRMED));
        assertEquals(List.of(List.of("Germany"), List.of("Czechia")), labels.stream().map(l -> values(l, "name")).collect(Collectors.toList()));

        RdmMNDomainProxy mn = ctx.getMNRelationship("countries");
        assertEquals("country", mn.getParentTable().getEntityName());
        // The M:N relationship countries has country as its parent table and offers all three
        // countries.
        assertEquals(3, mn.findParentRows(0, 10, mn.createParentFilter(), mode(RdmRowSelectionInfo.CONFIRMED), total, ctx.getTable("city"), child).getRows().size());
    }

    @Test
    void readsSqlDataSets() throws Exception {
        RdmDataSetProxy dataSet = ctx.getDataSet("big_cities", true);
        long[] total = new long[1];
        // big_cities holds three cities, and the page of two returns Berlin and Brno. GTE 1000000
        // keeps Berlin and Prague, giving a count of 2.
        RdmResultSetProxy rows = dataSet.findRows(0, 2, dataSet.createFilter(), mode(RdmRowSelectionInfo.CONFIRMED), total, null);
        assertEquals(List.of("Berlin", "Brno"), values(rows, "name"));
        assertEquals(3, total[0]);
        RdmTableFilter millions = dataSet.createFilter();
        millions.addCondition("population", RdmStorageExpressionOperator.GTE, Value.of((Object) 1000000));
        assertEquals(2L, dataSet.countRows(mode(RdmRowSelectionInfo.CONFIRMED), millions, null));
        // The incremental data set keeps an all-history table: one open version per published row.
        rows = dataSet.findRows(0, 10, dataSet.createFilter(), mode(RdmRowSelectionInfo.ALL_HISTORY), total, null);
        assertEquals(Set.of("Berlin", "Brno", "Prague"), Set.copyOf(values(rows, "name")));
        assertEquals(3, total[0]);
    }

    @Test
    void filtersAndOrdersSqlDataSetsByTheirOwnColumnNames() throws Exception {
        RdmDataSetProxy dataSet = ctx.getDataSet("big_cities", true);
        RdmTableFilter filter = dataSet.createFilter();
        // The condition and order use the data set's own column name inhabitants. Below 2000000
        // and ordered with true, Berlin drops out, leaving 1300000 then 380000.
        filter.addCondition("inhabitants", RdmStorageExpressionOperator.LT, Value.of((Object) 2000000));
        filter.addOrder("inhabitants", true);
        long[] total = new long[1];
        assertEquals(List.of(1300000, 380000), values(dataSet.findRows(0, 10, filter, mode(RdmRowSelectionInfo.CONFIRMED), total, null), "inhabitants"));
        assertEquals(2, total[0]);
        RdmTableFilter counted = dataSet.createFilter();
        counted.addCondition("inhabitants", RdmStorageExpressionOperator.LT, Value.of((Object) 2000000));
        assertEquals(2L, dataSet.countRows(mode(RdmRowSelectionInfo.CONFIRMED), counted, null));
    }

    @Test
    void ordersSqlDataSetsByTheConfiguredColumnOfTheOrder() throws Exception {
        // a second server whose data set swaps the sources of its two columns
        try (RdmTestServer second = new RdmTestServer()) {
            // In data set swapped, column name reads source population as INTEGER and column
            // population reads source name as STRING. Ordering by configured column name therefore
            // sorts by the numbers: 380000, 1300000, 3600000, paired with Brno, Prague, Berlin.
            assertEquals(RdmStartupState.SUCCESS, second.deployFiles(Map.of("config.xml",
                    "<rdm-config><model unattended=\"true\" modelConfigFile=\"model.xml\" pkColumnName=\"generatedPk\"/></rdm-config>",
                    "model.xml", "<model><dataSets><dataSet name=\"swapped\" label=\"Swapped\">"
                            + "<source class=\"com.garnolor.rdm.manager.config.datasets.RdmSqlDataSetConfig\" sqlSource=\"select * from "
                            + "(values ('Brno', 380000), ('Berlin', 3600000), ('Prague', 1300000)) v (name, population)\"/>"
                            + "<columns><column name=\"name\" sourceName=\"population\" type=\"INTEGER\"/>"
                            + "<column name=\"population\" sourceName=\"name\" type=\"STRING\"/></columns>"
                            + "<orderColumns><order name=\"name\"/></orderColumns></dataSet></dataSets></model>")));
            RdmDataSetProxy dataSet = second.open(RdmTestServer.ADMIN).getDataSet("swapped", true);
            RdmResultSetProxy rows = dataSet.findRows(0, 10, dataSet.createFilter(), mode(RdmRowSelectionInfo.CONFIRMED), new long[1], null);
            assertEquals(List.of(380000, 1300000, 3600000), values(rows, "name"));
            assertEquals(List.of("Brno", "Prague", "Berlin"), values(rows, "population"));
        }
    }

    @Test
    void walksHierarchies() throws Exception {
        // There is one hierarchy, rooted at country. Looking up its structure node by id returns
        // the same instance.
        List<RdmHierarchy> hierarchies = ctx.getHierarchies();
        assertEquals(1, hierarchies.size());
        assertEquals("country", hierarchies.get(0).getRootTable().getName());
        String rootId = hierarchies.get(0).getStructure().getId();
        assertSame(hierarchies.get(0).getStructure(), ctx.getHierarchyStructureNode(rootId));

        // City in context geo has one link, targeting the view labelled "Cities with countries".
        // An unknown context gives none.
        Collection<RdmHierarchyViewLink> links = ctx.getHierarchyViewLinks("city", "geo");
        assertEquals(1, links.size());
        RdmHierarchyViewLink link = links.iterator().next();
        assertSame(link, ctx.getHierarchyViewLink(link.getLinkId()));
        assertEquals("Cities with countries", link.getTargetLabel());
        assertTrue(ctx.getHierarchyViewLinks("city", "nowhere").isEmpty());

        // Walking from the hierarchy's root, the view is also bound, without a hierarchy, to the
        // first table it has a level for.
        Collection<RdmHierarchyViewLink> generic = ctx.getManager().getConfigurationContainer().getSoftLinksManager()
                .getLinksFrom("country", RdmHierarchyViewLink.class);
        assertEquals(1, generic.size());
        link = generic.iterator().next();
        assertTrue(link.isGeneric());
        assertEquals("city_view", link.getTargetEntity());
        assertEquals(ctx.getViewStructure("city_view").getParentData().get(0).getUniqueName(), link.getBindingLevelName());
        assertSame(link, ctx.getHierarchyViewLink(link.getLinkId()));
    }

    private static List<String> names(RdmEntityBaseProxy<?>[] entities) {
        List<String> names = new ArrayList<>();
        for (RdmEntityBaseProxy<?> e : entities) {
            names.add(e.getEntityName());
        }
        return names;
    }

    private static String read(String name) throws Exception {
        // The resource is read from /browse on the classpath as UTF-8. A missing file makes
        // getResourceAsStream return null, and readAllBytes then throws a NullPointerException.
        try (InputStream in = RdmBrowseTest.class.getResourceAsStream("/browse/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

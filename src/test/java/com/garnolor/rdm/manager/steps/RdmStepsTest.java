/*
 * Tests the RDM steps against one server, booted once and deployed with the in-memory FILES set.
 * start imports three countries that later tests read. The tests share the server and its data in
 * no declared order, so each test that counts rows writes to a table of its own (city, region,
 * currency, district), while the others only read country. Every step gets its url through url(),
 * runs on a new RdmStepHost, and is judged by problems().
 */
package com.garnolor.rdm.manager.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.dqc.model.environment.RuntimeErrors;
import com.garnolor.rdm.RdmTestServer;
import com.garnolor.rdm.commons.types.RdmMoveToEditActionType;
import com.garnolor.rdm.commons.types.RdmStepColumnType;
import com.garnolor.rdm.manager.RdmBootManager;
import com.garnolor.rdm.manager.RdmEnvironment;
import com.garnolor.rdm.manager.startup.RdmStartupState;
import com.garnolor.rdm.proxy.RdmOperationContext;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The nine steps, each run by the stand-in host against the served /steps/*, over a model with a
 * task, a system table and an input.
 */
class RdmStepsTest {

    /**
     * Two domains, text (STRING, size 100) and amount (INTEGER), and five entities. Only
     * country.code is required.
     */
    private static final String MODEL = "<model>"
            + "<domains><domain name=\"text\" type=\"STRING\" size=\"100\"/><domain name=\"amount\" type=\"INTEGER\"/></domains>"
            + "<entities>"
            + entity("country", "<column name=\"code\" domain=\"text\" required=\"true\"/><column name=\"name\" domain=\"text\"/>")
            + entity("city", "<column name=\"name\" domain=\"text\"/><column name=\"population\" domain=\"amount\"/>")
            + entity("region", "<column name=\"code\" domain=\"text\"/><column name=\"name\" domain=\"text\"/>")
            + entity("currency", "<column name=\"code\" domain=\"text\"/><column name=\"name\" domain=\"text\"/>")
            + entity("district", "<column name=\"code\" domain=\"text\"/><column name=\"name\" domain=\"text\"/>")
            + "</entities></model>";

    /**
     * config.xml names the other four items and sets pkColumnName to generatedPk, the column the
     * district merge keys on. Input regionIn maps region's code and name. districtIn has only the
     * column note. System crm has a table countries that depends on country, and task sync uses
     * that table.
     */
    private static final Map<String, String> FILES = Map.of(
            "config.xml", "<rdm-config><model unattended=\"true\" modelConfigFile=\"one-model.xml\" pkColumnName=\"generatedPk\""
                    + " inputsConfigFile=\"inputs.xml\" systemsConfigFile=\"systems.xml\" tasksConfigFile=\"tasks.xml\"/></rdm-config>",
            "one-model.xml", MODEL,
            "inputs.xml", "<inputs><entities><entity name=\"region\"><inputs><input name=\"regionIn\"><columns>"
                    + "<column name=\"code\" mappedName=\"code\" type=\"STRING\" dbTypeSize=\"100\"/>"
                    + "<column name=\"name\" mappedName=\"name\" type=\"STRING\" dbTypeSize=\"100\"/>"
                    + "</columns></input></inputs></entity><entity name=\"district\"><inputs><input name=\"districtIn\"><columns>"
                    + "<column name=\"note\" type=\"STRING\" dbTypeSize=\"100\"/>"
                    + "</columns></input></inputs></entity></entities></inputs>",
            "systems.xml", "<systems><systems><system name=\"crm\"><tables><table name=\"countries\">"
                    + "<depends><depend name=\"country\"/></depends></table></tables></system></systems></systems>",
            "tasks.xml", "<tasks><tasks><task name=\"sync\"><tables><table system=\"crm\" table=\"countries\"/></tables></task></tasks></tasks>");

    private static RdmTestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new RdmTestServer();
        // Deploy must succeed before any step runs.
        assertEquals(RdmStartupState.SUCCESS, server.deployFiles(FILES));
        // Imports CZ, SK and AT into country. The process and synchronize tests read these rows.
        RdmStepHost host = run(importStep("country", mapping("code", RdmStepDataType.STRING), mapping("name", RdmStepDataType.STRING)),
                new Object[][] {{"code", "name"}, {"CZ", "Czechia"}, {"SK", "Slovakia"}, {"AT", "Austria"}});
        assertEquals(List.of(), problems(host.errors));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void processGetsTheTaskDataAndKeepsItsErrors() throws Exception {
        // Starts task sync. atDate and type name the columns of the parameters input that carry
        // the date and the type FULL.
        RdmStartProcessStep start = url(new RdmStartProcessStep());
        start.setName("sync");
        start.setAtDate("atDate");
        start.setType("type");
        RdmStepHost started = host().input("parameters", new Object[] {"atDate", "type"}, new Object[] {new Date(), "FULL"}).run(start);
        assertEquals(List.of(), problems(started.errors));
        // The process id comes back in the first column of the first record of output id. It is
        // fed back as a BigInteger, which typeOf maps to LONG.
        BigInteger id = (BigInteger) started.outputs.get("id").get(0)[0];

        RdmGetDataStep getData = url(new RdmGetDataStep());
        getData.setIdColumn("id");
        RdmGetDataStep.RdmGetDataStepData table = new RdmGetDataStep.RdmGetDataStepData();
        table.setName("country");
        // Output columns are code, name, pk and hcn, so each record has code at index 0, pk at 2
        // and hcn at 3. The last two get their roles through column().
        table.setColumns(new RdmStepColumn[] {new RdmStepColumn("code", RdmStepDataType.STRING),
                new RdmStepColumn("name", RdmStepDataType.STRING), column("pk", RdmStepColumnType.PRIMARY_KEY), column("hcn", RdmStepColumnType.HCN)});
        getData.setData(new RdmGetDataStep.RdmGetDataStepData[] {table});
        RdmStepHost data = host().input("parameters", new Object[] {"id"}, new Object[] {id}).run(getData);
        assertEquals(List.of(), problems(data.errors));
        List<Object[]> rows = data.outputs.get("country");
        // All three imported countries come back, compared as sorted codes.
        assertEquals(List.of("AT", "CZ", "SK"), rows.stream().map(r -> (String) r[0]).sorted().collect(Collectors.toList()));

        RdmWriteErrorsStep writeErrors = url(new RdmWriteErrorsStep());
        writeErrors.setProcessId("id");
        writeErrors.setSystem("crm");
        writeErrors.setSystemTable("countries");
        writeErrors.setHcn("hcn");
        writeErrors.setPk("pk");
        writeErrors.setError("error");
        // One error is reported for the first returned row, identified by its hcn and pk.
        RdmStepHost written = host().input("parameters", new Object[] {"id"}, new Object[] {id})
                .input("in", new Object[] {"hcn", "pk", "error"}, new Object[] {rows.get(0)[3], rows.get(0)[2], "rejected by crm"})
                .run(writeErrors);
        assertEquals(List.of(), problems(written.errors));

        RdmFinishProcessStep finish = url(new RdmFinishProcessStep());
        finish.setProcessId("id");
        finish.setError("error");
        // The error value null gives the error column the STRING type.
        RdmStepHost finished = host().input("parameters", new Object[] {"id", "error"}, new Object[] {id, null}).run(finish);
        assertEquals(List.of(), problems(finished.errors));

        // The single written error shows up as a count of 1 in the error tables of crm.
        assertEquals(1L, operationContext().getTaskInstance(id.longValue()).getErrorTables("crm").get(0).getCount());
    }

    @Test
    void importedRowsAreThere() throws Exception {
        // population is mapped as INTEGER, and the values are Integer, so typeOf gives an INTEGER
        // input column.
        RdmStepHost host = run(importStep("city", mapping("name", RdmStepDataType.STRING), mapping("population", RdmStepDataType.INTEGER)),
                new Object[][] {{"name", "population"}, {"Brno", 380000}, {"Ostrava", 280000}});
        assertEquals(List.of(), problems(host.errors));
        // The err endpoint is drained but receives no records.
        assertEquals(List.of(), host.outputs.get("err"));
        // Counted through the server's getRowCount query.
        assertEquals(2L, rowCount("city"));
    }

    @Test
    void importsDataAndMergesItIntoAnInput() throws Exception {
        RdmImportDataStep importData = url(new RdmImportDataStep());
        RdmImportDataStep.RdmImportDataStepData table = new RdmImportDataStep.RdmImportDataStepData();
        table.setName("region");
        table.setColumns(new RdmStepColumnMapping[] {new RdmStepColumnMapping("code", RdmStepDataType.STRING, "code"),
                new RdmStepColumnMapping("name", RdmStepDataType.STRING, "name")});
        importData.setData(new RdmImportDataStep.RdmImportDataStepData[] {table});
        importData.setMoveToEditAction(RdmMoveToEditActionType.CONFIRM);
        // The same rows are reused as input for the merge into regionIn.
        Object[][] regions = {{"code", "name"}, {"BO", "Bohemia"}, {"MO", "Moravia"}};
        RdmStepHost imported = host().input("region", regions).run(importData);
        assertEquals(List.of(), problems(imported.errors));
        assertEquals(2L, rowCount("region"));

        RdmMergeInputDataStep merge = url(new RdmMergeInputDataStep());
        merge.setTablename("region");
        merge.setInputName("regionIn");
        merge.setColumns(new RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping[] {mergeMapping("code"), mergeMapping("name")});
        RdmStepHost merged = host().input("in", regions).run(merge);
        assertEquals(List.of(), problems(merged.errors));
    }

    @Test
    void importsHistory() throws Exception {
        RdmImportHistoryStep history = url(new RdmImportHistoryStep());
        history.setTablename("currency");
        RdmImportHistoryStep.RdmHistoryImportStepColumnMapping code = historyMapping("code", RdmStepDataType.STRING);
        // code groups the history, and d_from and d_to bound each row's validity. 86,400,000 ms
        // times 365 is one year after the epoch. The second row starts there and has no end.
        code.setGroupingColumn(true);
        RdmImportHistoryStep.RdmHistoryImportStepColumnMapping from = historyMapping("d_from", RdmStepDataType.DATETIME);
        from.setFromColumn(true);
        RdmImportHistoryStep.RdmHistoryImportStepColumnMapping to = historyMapping("d_to", RdmStepDataType.DATETIME);
        to.setToColumn(true);
        history.setColumns(new RdmImportHistoryStep.RdmHistoryImportStepColumnMapping[] {code, historyMapping("name", RdmStepDataType.STRING), from, to});
        RdmStepHost host = host().input("in", new Object[] {"code", "name", "d_from", "d_to"},
                new Object[] {"CZK", "koruna", new Date(0), new Date(86_400_000L * 365)},
                new Object[] {"CZK", "Czech koruna", new Date(86_400_000L * 365), null}).run(history);
        assertEquals(List.of(), problems(host.errors));
        // The import count is an INFO entry, which problems() leaves out, so it is checked here:
        // the first argument must be 2.
        assertTrue(host.errors.getEntries().stream().anyMatch(e -> e.getMessageKey().equals("rdm.import_count_imported")
                && "2".equals(String.valueOf(e.getArgs()[0]))), host.errors.getEntries().toString());
    }

    @Test
    void synchronizesWithAFilterExpression() throws Exception {
        RdmSynchronizeStep synchronize = url(new RdmSynchronizeStep());
        synchronize.setTablename("country");
        synchronize.setAtDate("atDate");
        // filter names the parameters column that carries the SQL expression. Here it keeps SK and
        // Austria's AT.
        synchronize.setSqlFilter("filter");
        synchronize.setColumns(new RdmStepColumn[] {new RdmStepColumn("code", RdmStepDataType.STRING), new RdmStepColumn("name", RdmStepDataType.STRING)});
        RdmStepHost host = host().input("parameters", new Object[] {"atDate", "filter"}, new Object[] {new Date(), "code = 'SK' or name = 'Austria'"})
                .run(synchronize);
        assertEquals(List.of(), problems(host.errors));
        assertEquals(List.of("AT", "SK"), host.outputs.get("out").stream().map(r -> (String) r[0]).sorted().collect(Collectors.toList()));
    }

    @Test
    void aFilterThatDoesNotCompileAbortsTheSynchronization() throws Exception {
        // No input is joined, and only code is read.
        RdmSynchronizeStep synchronize = synchronizeStep("country", null, new RdmStepColumn("code", RdmStepDataType.STRING));
        synchronize.setSqlFilter("filter");
        // The doubled = makes the expression fail to parse.
        RdmStepHost host = host().input("parameters", new Object[] {"atDate", "filter"}, new Object[] {new Date(), "code = = 'SK'"})
                .run(synchronize);
        // The only aborting entry is the parse error, and out receives no rows.
        assertEquals(List.of("rdm.sql.parse.error"), host.errors.getEntries().stream().filter(e -> e.isAbort())
                .map(e -> e.getMessageKey()).collect(Collectors.toList()), host.errors.getEntries().toString());
        assertEquals(List.of(), host.outputs.get("out").stream().map(r -> (String) r[0]).collect(Collectors.toList()));
    }

    @Test
    void synchronizesAnInputAsOfADate() throws Exception {
        // Imports PR and BR into district. There must be no problems.
        assertEquals(List.of(), problems(run(importStep("district", mapping("code", RdmStepDataType.STRING), mapping("name", RdmStepDataType.STRING)),
                new Object[][] {{"code", "name"}, {"PR", "Prague"}, {"BR", "Brno"}}).errors));
        // Taken after the import, so a synchronization as of this date sees both rows.
        Date published = new Date();
        RdmSynchronizeStep rows = synchronizeStep("district", null, new RdmStepColumn("code", RdmStepDataType.STRING),
                column("pk", RdmStepColumnType.PRIMARY_KEY));
        // Maps each district code to its primary key value.
        Map<String, Object> pks = host().input("parameters", new Object[] {"atDate"}, new Object[] {published}).run(rows).outputs.get("out")
                .stream().collect(Collectors.toMap(r -> (String) r[0], r -> r[1]));

        RdmMergeInputDataStep merge = url(new RdmMergeInputDataStep());
        merge.setTablename("district");
        merge.setInputName("districtIn");
        // The merge keys on the generated primary key column as LONG_INTEGER, and fills note from
        // the input column of the same name.
        RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping pk = mergeMapping("generatedPk");
        pk.setType(RdmStepDataType.LONG_INTEGER);
        merge.setColumns(new RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping[] {pk, mergeMapping("note")});
        assertEquals(List.of(), problems(host().input("in", new Object[] {"generatedPk", "note"}, new Object[] {pks.get("PR"), "capital"}).run(merge).errors));

        RdmStepColumn note = new RdmStepColumn("note", RdmStepDataType.STRING);
        // INPUT makes note come from the joined input districtIn instead of the entity.
        note.setColumnType(RdmStepColumnType.INPUT);
        RdmStepHost host = host().input("parameters", new Object[] {"atDate"}, new Object[] {published})
                .run(synchronizeStep("district", "districtIn", new RdmStepColumn("code", RdmStepDataType.STRING), note));
        assertEquals(List.of(), problems(host.errors));
        // Only PR got a note, so BR's note is null.
        assertEquals(List.of("BR:null", "PR:capital"), host.outputs.get("out").stream().map(r -> r[0] + ":" + r[1]).sorted().collect(Collectors.toList()));
        // before the rows were published there is nothing to join the input to
        assertEquals(List.of(), host().input("parameters", new Object[] {"atDate"}, new Object[] {new Date(0)})
                .run(synchronizeStep("district", "districtIn", new RdmStepColumn("code", RdmStepDataType.STRING), note)).outputs.get("out"));
    }

    @Test
    void aWrongTableNameGetsTheServersError() throws Exception {
        // There is no entity named nowhere in MODEL.
        RdmStepHost host = run(importStep("nowhere", mapping("code", RdmStepDataType.STRING)), new Object[][] {{"code"}, {"X"}});
        // the server's exception reaches the step inside the answer, which aborts with it
        assertTrue(host.errors.getEntries().stream().anyMatch(e -> e.isAbort() && e.getMessageKey().equals("rdm.server.error")),
                host.errors.getEntries().toString());
    }

    /**
     * The label is always the same as the name.
     */
    private static String entity(String name, String columns) {
        return "<entity name=\"" + name + "\" label=\"" + name + "\"><columns>" + columns + "</columns></entity>";
    }

    private static RdmStepHost host() {
        // A new host for every run, so inputs, outputs and errors never carry over between runs.
        return new RdmStepHost(server.getUrl());
    }

    /**
     * Returns the same step, with its type kept, for chaining.
     */
    private static <S extends RdmAbstractStep> S url(S step) {
        step.setUrl(RdmStepHost.URL);
        return step;
    }

    private static RdmSynchronizeStep synchronizeStep(String table, String input, RdmStepColumn... columns) {
        RdmSynchronizeStep step = url(new RdmSynchronizeStep());
        step.setTablename(table);
        // A null input means no input is joined.
        step.setInput(input);
        step.setAtDate("atDate");
        step.setColumns(columns);
        return step;
    }

    private static RdmImportStep importStep(String table, RdmImportStep.RdmImportStepColumnMapping... columns) {
        RdmImportStep step = url(new RdmImportStep());
        step.setTablename(table);
        step.setColumns(columns);
        // Every import built here uses the CONFIRM move-to-edit action.
        step.setMoveToEditAction(RdmMoveToEditActionType.CONFIRM);
        return step;
    }

    /**
     * The rows go to the input endpoint in.
     */
    private static RdmStepHost run(RdmImportStep step, Object[][] rows) throws Exception {
        return host().input("in", rows).run(step);
    }

    /**
     * Each mapped column reads the input column of the same name.
     */
    private static RdmImportStep.RdmImportStepColumnMapping mapping(String name, RdmStepDataType type) {
        RdmImportStep.RdmImportStepColumnMapping m = new RdmImportStep.RdmImportStepColumnMapping();
        m.setName(name);
        m.setType(type);
        m.setInColumn(name);
        return m;
    }

    private static RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping mergeMapping(String name) {
        RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping m = new RdmMergeInputDataStep.RdmMergeInputDataStepColumnMapping();
        m.setName(name);
        // Always STRING. Callers change the type where needed, as for generatedPk.
        m.setType(RdmStepDataType.STRING);
        m.setInColumn(name);
        return m;
    }

    private static RdmImportHistoryStep.RdmHistoryImportStepColumnMapping historyMapping(String name, RdmStepDataType type) {
        RdmImportHistoryStep.RdmHistoryImportStepColumnMapping m = new RdmImportHistoryStep.RdmHistoryImportStepColumnMapping();
        m.setName(name);
        m.setType(type);
        m.setInColumn(name);
        return m;
    }

    private static RdmStepColumn column(String name, RdmStepColumnType role) {
        // Role columns such as pk and hcn are always LONG_INTEGER.
        RdmStepColumn c = new RdmStepColumn(name, RdmStepDataType.LONG_INTEGER);
        c.setColumnType(role);
        return c;
    }

    /**
     * The reported errors and warnings (information such as the imported count left out).
     */
    private static List<String> problems(RuntimeErrors errors) {
        // Severity is compared through String.valueOf, and entries are rendered the same way, so a
        // failed assertion lists the entries themselves.
        return errors.getEntries().stream().filter(e -> !"INFO".equals(String.valueOf(e.getSeverity())))
                .map(String::valueOf).collect(Collectors.toList());
    }

    private static long rowCount(String entity) throws Exception {
        return server.graphql(RdmTestServer.ADMIN, "{ getRowCount(name: \"" + entity + "\") }", Map.of())
                .getJSONObject("data").getLong("getRowCount");
    }

    private static RdmOperationContext operationContext() throws Exception {
        RdmEnvironment environment = server.getEnvironment();
        RdmBootManager bootManager = environment.getBootManager();
        // Builds an admin operation context from the boot manager's current application, so it
        // needs a running application.
        return environment.getContextFactory().createOperationContext(bootManager, bootManager.getApplication().getStartupContext(),
                environment.getUsernameValuesProvider().createUsername(RdmTestServer.ADMIN), "test");
    }
}

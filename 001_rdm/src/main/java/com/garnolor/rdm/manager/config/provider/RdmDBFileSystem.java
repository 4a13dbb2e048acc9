/*
 * Stores one configuration version as text rows in a database table, one row per entry, keyed by
 * version id, name and a type code. Reads select the content column filtered on all three keys and
 * hand it back as a UTF-8 byte stream, or null when no row matches; listing and existence checks
 * consider item rows only. DefaultWriter changes entries within the transaction given when it is
 * created, replacing a row by deleting it first and then inserting. RdmFileImpl is a read handle
 * for a single item path. runWithNewContext is the one place where a transaction is opened,
 * directly from the persistence layer.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.mdm.be.shared.FileSystemUtils;
import com.garnolor.mdm.be.shared.filesystem.FilesystemException;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.rdm.dblayer.persistence.IRdmDeleteStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmExecute;
import com.garnolor.rdm.dblayer.persistence.IRdmInsertStmt;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.dblayer.persistence.physical.RdmFilterDefinition;
import com.garnolor.rdm.manager.RdmFsContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Holder of one configuration
 */
public class RdmDBFileSystem implements IRdmFileSystem {


    /**
     * Type codes written to the type column: 0 for items, 1 for tokens, and 2 for binary, which
     * the writer rejects.
     */
    public static final int ITEM_TYPE = 0;
    public static final int TOKEN_TYPE = 1;
    public static final int ITEM_BINARY_TYPE = 2;
    /**
     * Version id that every query and write of this instance filters on.
     */
    final long id;


    /**
     * Supplies the table and the version id, name, type and content columns used in every SQL
     * statement.
     */
    final RdmDBFileSystemProvider.PhysicalTable table;


    /**
     * Used only by runWithNewContext to open a new transaction.
     */
    final IRdmPersistenceLayer layer;

    public RdmDBFileSystem(RdmDBFileSystemProvider.PhysicalTable table, long versionId, IRdmPersistenceLayer layer) {
        this.id = versionId;
        this.layer = layer;
        this.table = table;
    }


    @Override
    public long getId() {
        return id;
    }

    /**
     * Open stored object of given type for reading, null if it does not exist
     */
    InputStream open(long versionId, String path, int type, RdmFsContext context) {
        IRdmTransaction t = context.getTransaction();


        // Paths are canonized by combining them with a null directory; for tokens the first
        // character of the combined name is dropped before matching, unless the path is null.
        String canonizedPath = combinePath(null, path);
        if (type == TOKEN_TYPE && path != null) {
            canonizedPath = canonizedPath.substring(1);
        }


        IRdmSqlBuilder sb = t.createSqlBuilder();
        sb.append("select ").append(table.getColContent()).append(" from ").append(table.getTable());
        // Only the content column is fetched.
        IRdmSelect s = t.createSelect(sb, new IRdmTableNaturalColumn[]{table.getColContent()}, null);


        // The version, name and type conditions below are all attached to this AND node, so a row
        // must match all three.
        RdmFilterDefinition f = s.createDirectSqlFilter();
        RdmFilterDefinition.IRdmMultiOperator op = f.createMultiOperator("and");
        f.setRootExpression(op);
        // fold following conditions with 'and'


        op.addExpression(
                f.createBinaryOperator("=", f.createColumnExpression(table.getColVersionId()), f.createLiteralExpression(versionId, table.getColVersionId().getType()))
        );

        op.addExpression(
                f.createBinaryOperator("=", f.createColumnExpression(table.getColName()), f.createLiteralExpression(canonizedPath, table.getColName().getType()))
        );

        op.addExpression(
                f.createBinaryOperator("=", f.createColumnExpression(table.getColType()), f.createLiteralExpression(type, table.getColType().getType()))
        );


        // If several rows match, only the first one returned is used.
        List<IRdmRow> result = s.select();

        if (result.isEmpty()) {
            return null;
        }
        StringWriter w = new StringWriter();
        w.append(result.get(0).getString(table.getColContent()));
        // The stored string is encoded back to UTF-8, which is the encoding getToken decodes with.
        return new ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8));


    }




    @Override
    public IFile<RdmFsContext> getItem(String path, RdmFsContext context) {
        // Existence is not checked here, so opening the returned handle can yield null.
        return new RdmFileImpl(path, this, id);
    }

    @Override
    public Collection<String> listItems(FilenameFilter filter, RdmFsContext context) throws FilesystemException {
        try {
            IRdmTransaction t = context.getTransaction();


            IRdmSqlBuilder sb = t.createSqlBuilder();
            // Only names are selected, restricted to this version and ITEM_TYPE, so tokens never
            // appear in the listing.
            sb.append("select ").append(table.getColName()).append(" from ").append(table.getTable());
            IRdmSelect s = t.createSelect(sb, new IRdmTableNaturalColumn[]{table.getColName()}, null);


            RdmFilterDefinition f = s.createDirectSqlFilter();
            RdmFilterDefinition.IRdmMultiOperator op = f.createMultiOperator("and");
            f.setRootExpression(op);
            // fold following conditions with 'and'



            op.addExpression(
                    f.createBinaryOperator("=", f.createColumnExpression(table.getColVersionId()), f.createLiteralExpression(id, table.getColVersionId().getType()))
            );

            op.addExpression(
                    f.createBinaryOperator("=", f.createColumnExpression(table.getColType()), f.createLiteralExpression(ITEM_TYPE, table.getColType().getType()))
            );



            List<IRdmRow> result = s.select();

            // The set removes duplicate names that come from several rows.
            Set<String> names = new HashSet<>();
            for (IRdmRow row : result) {
                String filename = row.getString(table.getColName());
                // The filter is called with a null directory, so it may only look at the name.
                if (filter.accept(null, filename)) {
                    names.add(filename);
                }
            }
            return names;

        } catch (RdmSqlException e) {
            // SQL failures are rethrown as the filesystem's checked exception.
            throw new FilesystemException(e);
        }
    }

    @Override
    public boolean hasItem(String path, RdmFsContext context) throws FilesystemException {
        try {
            // The whole content is read just to test existence, then closed right away.
            InputStream is = open(id, path, ITEM_TYPE, context);
            if (is == null) {
                return false;
            }
            StreamUtil.safeClose(is);
            return true;
        } catch (RdmSqlException e) {
            throw new FilesystemException(e);
        }
    }

    @Override
    public IRdmFileSystem.IRdmFileSystemWriter getWriter(IRdmTransaction t) {
        // Each call creates a new writer bound to t; nothing is cached on this instance.
        return new DefaultWriter(this, t);



    }

    @Override
    public String getToken(String name, RdmFsContext context) {
        // An absent token gives null rather than an empty string.
        InputStream is = open(id, name, TOKEN_TYPE, context);
        if (is == null) {
            return null;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            FsUtil.copy(is, os);
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any copy or decoding failure is rethrown unchecked.
            throw new WrappingRuntimeException(e);
        }


    }


    public String combinePath(String directory, String fileName) {
        return FileSystemUtils.combine(directory, fileName);
    }

    /**
     * Every change goes into the transaction captured at creation, and close has no effect.
     */
    private static class DefaultWriter implements IRdmFileSystem.IRdmFileSystemWriter {
        private final IRdmTransaction trans;
        private final RdmDBFileSystem fs;

        private DefaultWriter(RdmDBFileSystem fs, IRdmTransaction t) {
            this.trans = t;
            this.fs = fs;
        }


        @Override
        public void writeToken(String name, String value) {
            // The token name is stored exactly as given, with no canonization, unlike item paths.
            InputStream is = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
            write(is, name, TOKEN_TYPE, trans);
        }

        @Override
        public void writeItem(InputStream is, String path) {
            String canonized = FileSystemUtils.canonalize(path);
            writeItemInternal(is, canonized, trans);
        }

        @Override
        public void delete() {
            // Deletes every row of this version, items and tokens alike, matching only on the
            // version id column.
            IRdmDeleteStmt delete = trans.createDelete(fs.table.getTable(), fs.table.getColVersionId());
            delete.delete(fs.id);
        }

        @Override
        public void close() {
            //do nothing
        }

        /**
         * Replacement by delete then insert; the delete matches on version and name but not type,
         * so it removes every row with that name whatever its type.
         */
        private void write(InputStream is, String path, int type, IRdmTransaction t) {
            {
                IRdmSqlBuilder qry = t.createSqlBuilder();
                qry.append("delete from  ").append(fs.table.getTable())
                        .append(" where ").append(fs.table.getColVersionId()).append("=? and ").append(fs.table.getColName()).append("=?");
                IRdmExecute exec = t.createExecute(qry);

                // Parameter indexes are 1-based and follow the order of the two placeholders.
                exec.setValue(1, fs.id, fs.table.getColVersionId().getType());
                exec.setValue(2, path, fs.table.getColName().getType());


                exec.execute();
            }
            // Items and tokens are stored in the same way and differ only in the type column.
            if (type == ITEM_TYPE || type == TOKEN_TYPE) {
                try {
                    IRdmInsertStmt bi = t.createInsert(fs.table.getTable(), fs.table.getColumns());

                    // The whole stream is read into one UTF-8 string, which becomes the content
                    // column.
                    String serializedSettings = StreamUtil.readToUtfString(is);


                    Map<IRdmTableNaturalColumn, Object> vals = new HashMap<>();
                    vals.put(fs.table.getColVersionId(), fs.id);
                    vals.put(fs.table.getColContent(), serializedSettings);
                    vals.put(fs.table.getColName(), path);
                    vals.put(fs.table.getColType(), type);
                    bi.insert(vals);
                } catch (IOException e) {
                    // Since write declares no checked exceptions, RdmSqlException here is
                    // unchecked and reaches the caller directly.
                    throw new RdmSqlException(e);
                }

            } else if (type == ITEM_BINARY_TYPE) {
                // This is reached only after the delete above has already run, so an existing row
                // with that name is removed before the exception.
                throw new IllegalStateException("Binary types are not yet supported");
            } else {
                throw new IllegalStateException("Unsupported type configuration object type (id:" + type + ")");
            }
        }


        private void writeItemInternal(InputStream is, String path, IRdmTransaction t) {

            write(is, path, ITEM_TYPE, t);

        }
    }

    /**
     * Read handle for one item path of one version; it holds no data until opened.
     */
    private static class RdmFileImpl implements IFile<RdmFsContext> {
        private final String canonizedPath;
        private final RdmDBFileSystem fs;
        private final long id;

        private RdmFileImpl(String path, RdmDBFileSystem fs, long id) {
            this.fs = fs;
            this.id = id;
            // Canonized the same way open canonizes, so getPath and lookups use the same name.
            this.canonizedPath = fs.combinePath(null,path);
        }

        @Override
        public InputStream open(RdmFsContext context) throws FilesystemException {
            try {
                // Returns null when the item has no row, and SQL errors become
                // FilesystemException.
                return fs.open(id, canonizedPath, ITEM_TYPE, context);
            } catch (RdmSqlException e) {
                throw new FilesystemException(e);
            }
        }

        @Override
        public String getPath() {
            return canonizedPath;
        }
    }


    @Override
    public <R> R runWithNewContext(Function<RdmFsContext,R> runner) {
        // The transaction comes from the layer, not from any caller's context, and the runner's
        // result is returned from run.
        return layer.createTransaction().run(transaction -> {
            RdmFsContext context = new RdmFsContext(transaction);
            return runner.apply(context);
        });

    }
}

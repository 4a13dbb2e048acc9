package com.garnolor.rdm.manager.config.provider;

import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmFsContext;

import java.io.InputStream;
import java.util.function.Function;

/**
 * Filesystem based storage for RDM configuration
 */
public interface IRdmFileSystem extends IFilesystem<RdmFsContext> {
    /**
     * Identifier of the configuration version whose items and tokens this filesystem holds.
     */
    long getId();

    /**
     * Return configuration token (no documents etc.)
     * @param tokenName name of token (xml/common string)
     * @return extracted token
     */
    String getToken(String tokenName, RdmFsContext context);

    /**
     * Writes run in the given transaction, not in the context that reads use.
     */
    IRdmFileSystemWriter getWriter(IRdmTransaction t);

    /**
     * Run given component with a new, not nested transaction. USE WITH EXTREME CAUTION! Use only for low-level code
     * in which you are the only runner of code and no other transaction will happen.
     * @param runner code which will be run with RdmFsContext bound to transaction
     * @param <R> return value from prepared runner
     * @return return value
     */
    <R> R runWithNewContext(Function<RdmFsContext,R> runner);


    /**
     * Writer which is used for changing items
     */
    interface  IRdmFileSystemWriter {
        /**
         * Write simple token configuration under given name. Use only for very simple stuff.
         * @param name name of item
         * @param value value of item
         */
        void writeToken(String name, String value);

        /**
         * Write item into filesystem on explicit path
         */
        void writeItem(InputStream is, String path);

        /**
         * The database implementation removes every stored row of this version, items and tokens
         * alike.
         */
        void delete();

        /**
         * The database implementation does nothing here, so skipping close loses no writes.
         */
        void close();
    }
}

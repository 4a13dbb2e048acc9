/*
 * Stores numbered configuration versions on disk under one root directory. Each version is a
 * directory named "config-<id>" that holds item files and a tokens properties file. New ids come
 * from a counter file, and the list of versions with their description, date and state is kept as
 * XML in a metadata file. The provider builds each version view with the shared lock provider.
 * Write access to a version goes through a writer that holds that version's lock until it is
 * closed, and version creation runs under one repository-wide lock.
 */
package com.garnolor.rdm.manager.config.provider;

import com.garnolor.auditing.bus.IEventBus;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.reflect.ReflectionException;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.util.xml.XmlPrinter;
import com.garnolor.mdm.be.shared.FileSystemUtils;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.be.shared.sql.RdmSqlException;
import com.garnolor.mdm.gwt.StreamUtil;
import com.garnolor.rdm.commons.client.messages.IRdmServerMessages;
import com.garnolor.rdm.commons.client.messages.RdmMessageTO;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmFsContext;
import com.garnolor.rdm.manager.data.RdmDynamicLockProvider;
import com.garnolor.rdm.manager.data.RdmLockManager;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provider of filesystem-based version repository.
 */
public class RdmFSFileSystemProviderImpl implements IRdmFileSystemProvider {

  /**
   * Name of each version's token properties file. listItems leaves it out, so tokens never show up
   * as items.
   */
  private static final String FILENAME_TOKENS = "tokens.props";
  /**
   * Lock key for the repository-wide write lock. createVersion holds this lock while it reads and
   * bumps the id counter and appends the metadata entry.
   */
  private static final String WRITE_LOCK_TOKEN = "__cfgrepo_modify_access";

  private final File rootDir;
  /**
   * Stays null when the counter file cannot be created in the constructor; that failure is only
   * reported.
   */
  private final IdGenerator generator;
  private final VersionMetadataStorage versionMetadata;
  private final RdmDynamicLockProvider lockProvider;
  private final RdmLockManager.RdmLocalLockManager<String> cfgWriteAccess;

  /**
   * Create new filesystem provider.
   *
   * @param eventBus event bus
   * @param serverMessages RdmServerMessages
   */
  public RdmFSFileSystemProviderImpl(File rootDir, ISimpleServerMessageReporter reporter, IEventBus eventBus,
                                     IRdmServerMessages<RdmMessageTO> serverMessages) {
    // A null root skips directory creation. A failed mkdirs is reported, not thrown, so
    // construction still goes on.
    if (rootDir != null && !rootDir.exists()) {
      if (!rootDir.mkdirs()) {
        reporter.error("Root configuration does not exist and cannot be created ('" + rootDir.getAbsolutePath() + "').");
      }
    }
    this.rootDir = rootDir;
    this.lockProvider = new RdmDynamicLockProvider(eventBus, serverMessages);
    // The same lockProvider is handed to every RdmFSFileSystem, so per-version locks and this
    // repository lock all come from one provider.
    this.cfgWriteAccess = lockProvider.getLock(WRITE_LOCK_TOKEN);
    IdGenerator t = null;
    try {
      t = new IdGenerator(rootDir);
    } catch (IOException e) {
      reporter.error(createErrorMsg("problem initializing ID generator"), e);
    }
    this.generator = t;
    this.versionMetadata = new VersionMetadataStorage(rootDir, reporter);
  }

  private static String createErrorMsg(String msg) {
    return "FileSystem model repo: " + msg;
  }

  @Override
  public IRdmFileSystem getFileSystem(long id, IRdmTransaction t) {
    // Builds a new view on every call, and its constructor creates the "config-<id>" directory
    // when it is missing. Asking for an id that has no metadata entry therefore still creates a
    // directory. This never returns null.
    return new RdmFSFileSystem(rootDir, id, lockProvider);
  }

  /**
   * Obtain version specification for given ID.
   *
   * @param id   version ID
   * @param t DB transaction
   * @return specified version.
   */
  public RdmFileSystemVersion getFileSystemBy(long id, IRdmTransaction t) {
    // Returns null when no metadata entry has this id.
    return getMetadata().getFsById(id, t);
  }

  @Override
  public RdmFileSystemVersion createVersion(String desc, VersionProcessState state, IRdmTransaction t) {
    try {
      // The whole body runs under the repository lock, so reading the next id and appending
      // metadata cannot interleave between callers. An IOException from the counter is wrapped in
      // WrappingRuntimeException, and an RdmException from the lock becomes RdmSqlException.
      return cfgWriteAccess.run(() -> {
        try {
          // Only metadata is written here. The version's directory appears the first time
          // getFileSystem is called for the new id.
          RdmFileSystemVersion version = new RdmFileSystemVersion(desc, generator.nextId(), new Date(), state);
          versionMetadata.add(version, t);
          return version;
        } catch (IOException e) {
          throw new WrappingRuntimeException(RdmFSFileSystemProviderImpl.createErrorMsg("problem creating repo version"), e);
        }
      });
    } catch (RdmException e) {
      throw new RdmSqlException(e);
    }
  }

  @Override
  public void delete(long id, IRdmTransaction t) {
    IRdmFileSystem system = getFileSystem(id, t);
    if (system != null) {
      // The writer is obtained before the metadata entry is removed. Opening the writer takes the
      // version lock and throws RdmSqlException if another writer holds it.
      IRdmFileSystem.IRdmFileSystemWriter w = system.getWriter(t);
      try {
        // The metadata entry goes first and the files second. The finally block releases the
        // version lock even when either step throws.
        getMetadata().delete(id, t);
        w.delete();
      } finally {
        w.close();
      }
    }
  }

  @Override
  public IVersionMetadataStorage getMetadata() {
    return versionMetadata;
  }

  /**
   * Holds one version's tokens in a Properties object that is loaded once at construction.
   * setToken changes memory only, and store rewrites the whole file from memory.
   */
  private static class TokensFile {
    private final File tokensFileName;
    private final Properties props = new Properties();

    private TokensFile(File file) throws IOException {
      tokensFileName = file;
      init();
    }

    private void init() throws IOException {
      // When the file is missing, the properties stay empty; store creates the file later.
      if (tokensFileName.exists()) {
        try (InputStream is = new FileInputStream(tokensFileName)) {
          props.load(is);
        }
      }
    }

    public void store() throws IOException {
      try (OutputStream os = new FileOutputStream(tokensFileName)) {
        ensureTokensFile();
        // All current tokens are written out again, below a header comment stamped with the
        // current date.
        props.store(os, "RDM token file, created " + DateUtil.formatUsDate(new Date()));
      }
    }

    private void ensureTokensFile() throws IOException {
      if (!tokensFileName.exists()) {
        if (!tokensFileName.createNewFile()) {
          throw new IOException("Could not create file " + tokensFileName.getAbsolutePath());
        }
      }
    }

    public String getToken(String name) {
      return props.getProperty(name);
    }

    public void setToken(String name, String value) {
      props.setProperty(name, value);
    }
  }

  /**
   * Keeps the last issued id as one serialized int in ".idgen". Each call reads it, adds one,
   * writes it back and returns it. Example: with an empty file, readCurrent gives 0, so 1 is
   * written and returned, and the next call gives 2. The class has no locking of its own and
   * relies on createVersion's repository lock.
   */
  private static class IdGenerator {
    private static final String FILE_NAME = ".idgen";

    private final File file;

    private IdGenerator(File root) throws IOException {
      this.file = new File(root, FILE_NAME);
      init();
    }

    private void init() throws IOException {
      if (!file.exists()) {
        if (!file.createNewFile()) {
          throw new IOException("Could not create ID generator file");
        }
      }
    }

    private void write(int number) throws IOException {
      // ObjectOutputStream writes a stream header before the int, so the file must be read back
      // with ObjectInputStream, as readCurrent does.
      try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
        oos.writeInt(number);
      }
    }

    private int readCurrent() throws IOException {
      // A zero-length file is the state right after init created it, meaning no id has been issued
      // yet, so the first id is 1.
      if (file.length() == 0) {
        return 0;
      } else {
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
          return ois.readInt();
        }
      }
    }

    private int generateNext() throws IOException {
      int value = readCurrent();
      value += 1;
      write(value);
      return value;
    }

    public long nextId() throws IOException {
      // The int counter is widened to the long id type.
      return generateNext();
    }
  }

  /**
   * Filesystem-based repo version implementation.
   */
  public static class RdmFSFileSystem implements IRdmFileSystem {

    /**
     * Loaded once per view. Two views of the same id each hold their own copy, so one view's
     * writes are not seen in the other's getToken until a new view is built.
     */
    private final TokensFile tokenFile;
    private final File root;
    private final long id;
    private final RdmLockManager.RdmLocalLockManager<String> lockManager;
    /**
     * Set by lock() and disposed by unlock(). The writer calls lock() when it is built and
     * unlock() when it is closed.
     */
    private IRdmTransaction.IRdmDisposable lock = null;

    /**
     * Create filesystem repository with given {@code rootDir} and {@code id}.
     */
    public RdmFSFileSystem(File rootDir, long id, RdmDynamicLockProvider lockProvider) {
      this.id = id;
      // One name serves both as the directory name and as the lock key.
      String configName = computeName(id);
      this.lockManager = lockProvider.getLock(configName);
      this.root = new File(rootDir, configName);

      // The directory is created eagerly. If it cannot be made, construction throws
      // IllegalStateException.
      if (!root.exists()) {
        if (!root.mkdirs()) {
          throw new IllegalStateException(createErrorMsg("failed to create version '" + root.getAbsolutePath() + "'"));
        }
      }

      try {
        tokenFile = new TokensFile(new File(root, FILENAME_TOKENS));
      } catch (IOException e) {
        throw new WrappingRuntimeException(RdmFSFileSystemProviderImpl.createErrorMsg("problem initializing tokens file"), e);
      }
    }

    /**
     * Lock given filesystem for write access,
     *
     * @throws RdmLockedObjectException in case of other ongoing write access for the same filesystem
     */
    public void lock() throws RdmLockedObjectException {
      this.lock = lockManager.lock();
    }

    /**
     * Unlock given filesystem for write access.
     */
    public void unlock() {
      lock.dispose();
    }

    @Override
    public IRdmFileSystemWriter getWriter(IRdmTransaction t) {
      // The instance initializer takes the version lock, so building a writer fails with
      // RdmSqlException while another writer holds it. Callers must call close to release the
      // lock, as delete does in its finally block.
      return new IRdmFileSystemWriter() {
        {
          try {
            RdmFSFileSystem.this.lock();
          } catch (RdmLockedObjectException e) {
            throw new RdmSqlException(e);
          }
        }

        @Override
        public void writeToken(String name, String value) {
          RdmFSFileSystem.this.writeTokenInternal(name, value, t);
        }

        @Override
        public void writeItem(InputStream is, String path) {
          RdmFSFileSystem.this.writeItemInternal(is, path, t);
        }

        @Override
        public void delete() {
          RdmFSFileSystem.this.deleteInternal(t);
        }

        @Override
        public void close() {
          RdmFSFileSystem.this.unlock();
        }
      };
    }

    private String computeName(long id) {
      // For example, id 7 gives "config-7".
      return "config-" + id;
    }

    @Override
    public long getId() {
      return id;
    }

    /**
     * Get file level, recursevly from {@code rootDir} to {@code path[i]}.
     */
    private File getFileLevel(File rootDir, String[] path, int i) {
      // Walks the path segments, nesting a File at each level. Example: ["a","b","c"] from i=0
      // gives root/a/b/c. A null or empty array gives null.
      if (path != null && path.length != 0) {
        if (i == path.length - 1) {
          return new File(rootDir, path[i]);
        }
        return getFileLevel(new File(rootDir, path[i]), path, i + 1);
      }
      return null;
    }

    private void createFile(String path, File file) {
      // Missing parent directories are created first, because createNewFile does not create them.
      File parent = file.getAbsoluteFile().getParentFile();

      if (!parent.exists()) {
        if (!parent.mkdirs()) {
          throw new IllegalStateException("Could not create folder " + parent.getAbsolutePath());
        }
      }

      try {
        // createNewFile returns false when an entry already exists at the path. locateFile only
        // calls this after checking that the file does not exist.
        if (!file.createNewFile()) {
          throw new WrappingRuntimeException(new IOException("Error creating filesystem entry '" + path + "'"));
        }
      } catch (IOException e) {
        throw new WrappingRuntimeException(e);
      }
    }

    private File locateFile(String path, boolean create) {
      // A leading slash is dropped so the path resolves inside the version root. Segments are then
      // split on either "/" or "\".
      if (path.startsWith("/")) {
        path = path.substring(1);
      }

      String[] pathSplit = StringUtil.splitByAny(path, "/\\");

      File file = getFileLevel(root, pathSplit, 0);

      if (file != null) {
        // Paths that leave the version directory after normalization give null. Example:
        // "../config-8/x" under config-7 normalizes into config-8, so it is rejected.
        if (!isUnderRoot(file)) {
          return null;
        }

        // An existing directory gives null, so a directory can never be read or written as an
        // item.
        if (file.exists() && !file.isFile()) {
          return null;
        }

        if (create && !file.exists()) {
          createFile(path, file);
        }
      }

      return file;
    }

    private boolean isUnderRoot(File file) {
      Path base = root.toPath().toAbsolutePath().normalize();
      // Path.startsWith compares whole name elements, so "config-10" does not count as lying under
      // "config-1".
      return file.toPath().toAbsolutePath().normalize().startsWith(base);
    }

    @Override
    public IFile<RdmFsContext> getItem(String path, RdmFsContext context) {
      // The path is first normalized through FileSystemUtils.combine. The located file may be null
      // or may not exist; RdmFileImpl.open turns both cases into a null stream.
      String canonizedPath = combinePath(null, path);
      File file = locateFile(canonizedPath, false);
      return new RdmFileImpl(file, canonizedPath);
    }

    /**
     * Collect filenames from given directory and all subdirectories.
     *
     * @param filter filter of returned files
     * @param root root directory
     * @param collector set where filenames shall be collected
     */
    private void collectNames(final FilenameFilter filter, File root, Set<String> collector) {
      // directories first
      File[] subdirs = root.listFiles(File::isDirectory);
      // listFiles returns null for an I/O error or a non-directory, and those cases are skipped.
      if (subdirs != null) {
        for (File subdir : subdirs) {
          collectNames(filter, subdir, collector);
        }
      }

      // then files
      File[] files = root.listFiles(filter);
      // Relative paths use the platform separator. Example: root/a/b.xml becomes "a/b.xml" on Unix
      // and "a\b.xml" on Windows.
      if (files != null) {
        for (File f : files) {
          // tokens file is internal and not relevant to the 'public' listing
          if (!FILENAME_TOKENS.equals(f.getName())) {
            // Collects paths relative to the version root.
            collector.add(this.root.toPath().relativize(f.toPath()).toString());
          }
        }
      }
    }

    @Override
    public Collection<String> listItems(FilenameFilter filter, RdmFsContext context) {
      // A HashSet, so the order of names is unspecified.
      Set<String> names = new HashSet<>();
      collectNames(filter, root, names);
      return names;
    }

    @Override
    public boolean hasItem(String path, RdmFsContext context) {
      // Unlike getItem, the path is not run through combinePath first. locateFile still drops a
      // leading slash and rejects paths outside the root.
      File file = locateFile(path, false);
      return (file != null && file.exists());
    }

    private void writeItemInternal(InputStream is, String path, IRdmTransaction t) {
      // With create set, a missing file and its parent directories are created before writing.
      // Null means the path lies outside the root or names a directory.
      File f = locateFile(path, true);
      if (f == null) {
        throw new IllegalStateException("Cannot locate file with path '" + path + "' to write.");
      }
      try {
        // FileOutputStream truncates any existing content, so the item becomes exactly the copied
        // stream. Any failure is rethrown with the path in its message.
        try (OutputStream os = new FileOutputStream(f)) {
          StreamUtil.copy(is, os);
        }
      } catch (Exception e) {
        throw new WrappingRuntimeException("Error writing file '" + path + "'", e);
      }
    }

    @Override
    public String getToken(String name, RdmFsContext context) {
      return tokenFile.getToken(name);
    }

    private void writeTokenInternal(String name, String value, IRdmTransaction t) {
      // Memory is updated before the store. If store fails, the new value stays in memory but the
      // file keeps its old content.
      tokenFile.setToken(name, value);
      try {
        tokenFile.store();
      } catch (IOException e) {
        throw new WrappingRuntimeException(RdmFSFileSystemProviderImpl.createErrorMsg("problem storing token value"), e);
      }
    }

    private void deleteInternal(IRdmTransaction t) {
      // Removes the whole version directory, tokens file included.
      deleteRecursive(root);
    }

    private void deleteRecursive(File root) {
      // Children are removed first because Files.delete fails on a non-empty directory. A file
      // that could not be deleted is only scheduled for deletion on exit, so its parent directory
      // stays non-empty and this delete then throws.
      if (root.isDirectory()) {
        Optional.ofNullable(root.listFiles()).ifPresent(arr -> Arrays.stream(arr).forEach(this::deleteRecursive));
        try {
          Files.delete(Path.of(root.toURI()));
        } catch (IOException e) {
          throw new WrappingRuntimeException(e);
        }
      } else {
        deleteFile(root);
      }
    }

    private void deleteFile(File f) {
      try {
        // If the delete fails, the file is marked for removal when the JVM exits, and no error
        // reaches the caller.
        Files.delete(Path.of(f.toURI()));
      } catch (IOException e) {
        // could not delete, we'll try later
        f.deleteOnExit();
      }
    }

    public String combinePath(String directory, String fileName) {
      return FileSystemUtils.combine(directory, fileName);
    }

    @Override
    public <R> R runWithNewContext(Function<RdmFsContext, R> runner) {
      // Every run gets a fresh context built with null; the methods of this class that take a
      // context do not read it.
      return runner.apply(new RdmFsContext(null));
    }
  }

  /**
   * Handling of metadata for model versions.
   */
  private static class VersionMetadataStorage implements IVersionMetadataStorage {

    /**
     * Name of the XML file that lists all versions, directly under the repository root.
     */
    private static final String VERSION_LIST_NAME = ".metadata";
    private static final String ROOT_ELEMENT = "<rdm-configuration-repository/>";
    private final File storage;
    /**
     * After init, this list is the working copy. Every add, delete or update rewrites the whole
     * file from it.
     */
    private final List<VersionMetaEntry> metaList = new ArrayList<>();

    /**
     * Create handling of version metadata for given {@code rootDir}.
     */
    private VersionMetadataStorage(File root, ISimpleServerMessageReporter reporter) {
      this.storage = new File(root, VERSION_LIST_NAME);
      try {
        ensureMetaFile();
        init();
      } catch (Exception e) {
        // Setup failures are reported, not thrown, so the storage starts with whatever entries
        // were loaded before the error.
        reporter.error(createErrorMsg("Problem setting up version metadata"), e);
      }
    }

    private static void store(Element el, File f) throws IOException {
      try (OutputStream os = new FileOutputStream(f)) {
        XmlPrinter.write(el, "UTF-8", os);
      }
    }

    private void ensureMetaFile() throws IOException {
      if (!storage.exists()) {
        if (!storage.createNewFile()) {
          throw new IOException("Could not create file " + storage.getAbsolutePath());
        }
      }
    }

    private void init() throws IOException, SAXException, ReflectionException {
      // A zero-length file is the one ensureMetaFile just created, and it holds no versions.
      if (storage.length() == 0)
        return;
      InputStream is = new FileInputStream(storage);
      VersionMetaEntries entries = new VersionMetaEntries();
      try {
        // BeanUtil fills the wrapper bean from the XML. A null array means the file held no
        // entries.
        BeanUtil.setUpBean(entries, is);
        if (entries.getEntries() != null) {
          metaList.addAll(Arrays.asList(entries.getEntries()));
        }
      } finally {
        StreamUtil.safeClose(is);
      }
    }

    /**
     * Writing and changes to the list are synchronised. createVersion calls add under the
     * repository write lock.
     */
    private synchronized void write() {
      try {
        VersionMetaEntries entries = new VersionMetaEntries();
        // The list is copied into the wrapper array and written below a fresh root element,
        // replacing the previous file content.
        entries.setEntries(metaList.toArray(new VersionMetaEntry[]{}));
        Element el = XmlDomUtil.createRootElementFromString(ROOT_ELEMENT);
        BeanUtil.writeDown(el, entries);
        store(el, storage);
      } catch (Exception e) {
        throw new WrappingRuntimeException(createErrorMsg("error updating version metadata"), e);
      }
    }

    /**
     * Find metadata with given {@code id}.
     *
     * @return metadata entry for given {@code id}.
     */
    public VersionMetaEntry findById(long id) {
      // A linear scan that returns the first entry with the id, or null when none matches.
      for (VersionMetaEntry entry : metaList) {
        if (entry.getId() == id) {
          return entry;
        }
      }
      return null;
    }

    @Override
    public synchronized void add(RdmFileSystemVersion version, IRdmTransaction t) {
      VersionMetaEntry e = new VersionMetaEntry();
      // The entry takes its creation date from the version, which createVersion sets to the
      // current time.
      metaList.add(new VersionMetaEntry(version.getId(), version.getDescription(), version.getCreated(), version.getState()));
      write();
    }

    @Override
    public synchronized void delete(long id, IRdmTransaction t) {
      VersionMetaEntry entry = findById(id);
      // An unknown id leaves the list unchanged, but the file is still rewritten.
      if (entry != null) {
        metaList.remove(entry);
      }
      write();
    }

    @Override
    public synchronized List<RdmFileSystemVersion> getVersionsByState(IRdmTransaction t, VersionProcessState... states) {
      // No states given means all enum values match. Example: getVersionsByState(t, APPROVED)
      // returns only approved versions. Each result is a new RdmFileSystemVersion, so later update
      // calls are not reflected in versions already returned.
      Predicate<VersionProcessState> filter = state -> Arrays.asList(states.length > 0 ? states : VersionProcessState.values()).contains(state);
      return metaList.stream().filter(entry -> filter.test(entry.state))
          .map(entry -> new RdmFileSystemVersion(entry.getDesc(), entry.getId(), entry.getDate(), entry.getState())).collect(Collectors.toList());
    }

    @Override
    public List<RdmFileSystemVersion> getAllVersions(IRdmTransaction t) {
      return getVersionsByState(t);
    }

    @Override
    public RdmFileSystemVersion getFsById(long id, IRdmTransaction t) {
      // Searches fresh copies of all versions. Null means no entry has this id.
      for (RdmFileSystemVersion ver : getAllVersions(t)) {
        if (ver.getId() == id) {
          return ver;
        }
      }
      return null;
    }

    @Override
    public synchronized void update(long id, VersionProcessState state, IRdmTransaction t) {
      VersionMetaEntry entry = findById(id);
      if (entry != null) {
        // An unknown id is ignored, and the unchanged list is written anyway.
        entry.setState(state);
      }
      write();
    }

  }

  /**
   * Entry for metadata of repo version.
   */
  public static class VersionMetaEntry {

    private String desc;
    private long id;
    private Date date;
    private VersionProcessState state;

    public VersionMetaEntry(){
      // constructor for bean util
    }
    /**
     * Create with given params.
     */
    public VersionMetaEntry(long id, String desc, Date date, VersionProcessState state) {
      this.id = id;
      this.desc = desc;
      this.date = date;
      this.state = state;
    }

    /**
     * @return the desc
     */
    public String getDesc() {
      return desc;
    }

    /**
     * @param desc the desc to set
     */
    public void setDesc(String desc) {
      this.desc = desc;
    }

    /**
     * @return the id
     */
    public long getId() {
      return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
      this.id = id;
    }

    /**
     * @return the date
     */
    public Date getDate() {
      return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
      this.date = date;
    }

    /**
     * @return the state
     */
    public VersionProcessState getState() {
      return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(VersionProcessState state) {
      this.state = state;
    }

  }

  /**
   * Bean wrapper for metadata entries.
   */
  public static class VersionMetaEntries {
    /**
     * The array BeanUtil reads from and writes to the metadata XML. It is null when the file has
     * no entries.
     */
    private VersionMetaEntry[] entries;

    public VersionMetaEntry[] getEntries() {
      return entries;
    }

    public void setEntries(VersionMetaEntry[] entries) {
      this.entries = entries;
    }
  }

  /**
   * File implementation for RDM file system.
   */
  private static class RdmFileImpl implements IFile<RdmFsContext> {

    private final File physFile;
    private final String fsPath;

    private RdmFileImpl(File physicalFile, String fsPath) {
      this.physFile = physicalFile;
      this.fsPath = fsPath;
    }

    @Override
    public InputStream open(RdmFsContext context) {
      try {
        // Returns null, rather than throwing, when the path did not resolve, the file is missing
        // or it is unreadable. The caller owns and must close a returned stream.
        if (physFile == null || !physFile.exists() || !physFile.canRead()) {
          return null;
        }
        return new FileInputStream(physFile);
      } catch (FileNotFoundException e) {
        return null;
      }
    }

    @Override
    public String getPath() {
      // The canonized logical path passed in by getItem, not the physical location.
      return fsPath;
    }
  }
}

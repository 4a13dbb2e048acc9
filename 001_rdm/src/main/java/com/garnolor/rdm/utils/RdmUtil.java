package com.garnolor.rdm.utils;

import com.garnolor.dqc.commons.beanwriter.IPropertySelector;
import com.garnolor.dqc.commons.beanwriter.ReflectionPropertyAccessor;
import com.garnolor.dqc.commons.beanwriter.XmlBeanWriter;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.commons.util.reflect.SimplePropertySelector;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.io.commons.FsUtil;
import com.garnolor.mdm.be.shared.filesystem.IFile;
import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;
import com.garnolor.rdm.manager.IRdmDataSourceProvider;
import com.garnolor.rdm.manager.RdmFsContext;
import com.garnolor.rdm.manager.RdmPersistencyLayerProvider;
import com.garnolor.rdm.manager.data.IRdmNaturalColumnsValuesProvider;
import com.garnolor.rdm.manager.data.RdmLockedObjectException;
import com.garnolor.rdm.manager.data.RdmNaturalColumnsValuesContainer;
import com.garnolor.rdm.manager.data.RdmSecurityException;
import com.garnolor.rdm.manager.startup.context.IRdmApplicationStartupContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import org.stringtemplate.v4.ST;
import org.w3c.dom.Element;

/**
 * Helper methods to serialize Rdm beans to and from XML.
 */
public class RdmUtil {

    /**
     * Returns true when the array contains at least one item which is equal to the <tt>expected</tt> value.
     * The comparation is done on the value given by the item getter, i.e. getter.getProperty(item)
     * @param arr
     * @param expected
     * @param getter
     * @return
     */
    public static <T, S> boolean contains(Collection<S> arr, T expected, IRdmProperytGetter<T, S> getter) {
        // A null collection or a null expected value gives false, so items whose property is null
        // can never be matched.
        if (arr == null || expected == null) {
            return false;
        }
        for (S i : arr) {
            T o = getter.getProperty(i);
            if (ObjectUtils.objectsEqual(o, expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the array contains at least one item which is equal to the <tt>expected</tt> value.
     * The comparation is done on the value given by the item getter, i.e. getter.getProperty(item)
     * @param arr
     * @param expected
     * @param getter
     * @return
     */
    public static <T, S> boolean contains(S[] arr, T expected, IRdmProperytGetter<T, S> getter) {
        if (arr == null || expected == null) {
            return false;
        }
        for (S i : arr) {
            T o = getter.getProperty(i);
            if (ObjectUtils.objectsEqual(o, expected)) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean contains(T[] arr, T expected, Class<T> c) {
        if (arr == null || expected == null) {
            return false;
        }
        // Compares with expected.equals(item), so null items are simply not matched.
        for (T i : arr) {
            if (expected.equals(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulls first, then the other items in natural order with duplicates kept, e.g. [b, null, a,
     * b] gives [null, a, b, b].
     */
    private static <T extends Comparable<T>> T[] sortNotUnique(Collection<T> input, Class<?> c) {
        int nullCount = 0;
        final List<T> notNullInput = new ArrayList<T>();
        for (T r : input) {
            if (r == null) {
                nullCount++;
            } else {
                notNullInput.add(r);
            }
        }
        // c must be the element class; the array holds the whole input, with nulls at indices 0 to
        // nullCount-1.
        final T[] sortedArrayStorage = (T[])newArray(c, input.size());
        int i;
        for (i = 0; i < nullCount; i++) {
            sortedArrayStorage[i] = null;
        }
        // The sort is stable, so items that compare equal keep their input order.
        Collections.sort(notNullInput);
        for (T r : notNullInput) {
            sortedArrayStorage[i] = r;
            i++;
        }
        return sortedArrayStorage;
    }

    /**
     * Pairs an item with its sort key; ordering looks only at the key, which therefore must not be
     * null.
     */
    private static class SortedObjectAndItsComparable<T, C extends Comparable<C>> implements Comparable<SortedObjectAndItsComparable<T, C>> {
        private final T object;
        private final C comparable;

        SortedObjectAndItsComparable(T object, C comparable) {
            this.object = object;
            this.comparable = comparable;
        }

        @Override
        public int compareTo(SortedObjectAndItsComparable<T, C> o) {
            return comparable.compareTo(o.comparable);
        }
    }

    /**
     * Sorts input using the <tt>toComparable</tt> to have input's unique Comparables to be used during the sorting.
     *
     * @param input original collection
     * @param toComparable mehods which returns unique comparable
     * @return sorted input
     */
    @SuppressWarnings("unchecked")
    public static <T, C extends Comparable<C>> T[] sort(
            Collection<T> input,
            IRdmProperytGetter<C, T> toComparable, Class<T> sortedItemClass) {

        Collection<SortedObjectAndItsComparable<T, C>> comparableObjects = new ArrayList<SortedObjectAndItsComparable<T, C>>();
        for (T inputItem : input) {
            SortedObjectAndItsComparable<T, C> sortedObjectAndItsComparable = new SortedObjectAndItsComparable<T, C>(
                    inputItem,
                    toComparable.getProperty(inputItem));
            comparableObjects.add(sortedObjectAndItsComparable);
        }

        // Items whose keys compare equal are duplicates to the TreeSet in sort, so they go through
        // sortNotUnique and are all kept.
        SortedObjectAndItsComparable<T, C>[] comparableSorted = sort(comparableObjects, SortedObjectAndItsComparable.class);
        T[] sorted = (T[])newArray(sortedItemClass, comparableSorted.length);

        int i = 0;
        for (SortedObjectAndItsComparable<T, C> sortedObjectAndItsComparable : comparableSorted) {
            sorted[i] = sortedObjectAndItsComparable.object;
            i++;
        }
        return sorted;
    }

    /**
     * Sorts items in the <tt>input</tt>.
     * This version needs input array whose all elements are unique within collection.
     * It they aren't, <tt>sortNotUnique(input,c)</tt> is called
     *
     * @param input
     * @param c collection item's class
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> T[] sort(Collection<T> input, Class<?> c) {

        /*assumption: elements are unique*/
        int nullCount = 0;
        // The TreeSet both sorts and detects duplicates: add returns false for an item equal to
        // one already present.
        final TreeSet<T> itemsSorted = new TreeSet<T>();
        for (T r : input) {
            if (r == null) {
                nullCount++;
            } else if (!itemsSorted.add(r)) {
                // On the first duplicate the whole input is sorted again, keeping the duplicates.
                return sortNotUnique(input, c);
            }
        }

        // Without nulls the TreeSet order can be copied directly.
        if (nullCount == 0) {
            final T[] sortedArrayStorage = newArray(c, itemsSorted);
            return itemsSorted.toArray(sortedArrayStorage);
        }

        // Nulls go first, matching sortNotUnique.
        final T[] sortedArrayStorage = (T[]) newArray(c, itemsSorted.size() + nullCount);
        for (int i = 0; i < nullCount; i++) {
            sortedArrayStorage[i] = null;
        }
        final Iterator<T> it = itemsSorted.iterator();
        for (int i = nullCount; i < itemsSorted.size() + nullCount; i++) {
            sortedArrayStorage[i] = it.next();
        }
        return sortedArrayStorage;
    }

    private static <T> T[] newArray(Class<?> c, int size) {
        // Storing an item that is not an instance of c throws ArrayStoreException.
        return (T[]) Array.newInstance(c, size);
    }

    private static <T> T[] newArray(Class<?> c, Collection<T> usersSorted) {
        return newArray(c, usersSorted.size());
    }



    /**
     * Collects a stack trace into a string; for security and lock exceptions only the message is returned
     * @param t
     * @return
     */
    public static String collectStackTrace(Throwable t) {
        // These two report only their message, which may be null.
        if (t instanceof RdmSecurityException || t instanceof RdmLockedObjectException) {
            return t.getMessage();
        }
        return ExceptionUtil.collectStackTrace(t);
    }

    public static void debugSleep() {
        try {
            Thread.sleep(20000);
        } catch (InterruptedException e) {
        }
    }

    public static interface IRdmUniqueItem<T> {
        Object getKey(T v);

        String getDescription(T v);
    }

    /**
     * Wraps an object so that it is compared by its key
     */
    public static class Key<T> {
        private final T o;
        private final Object key;
        private final IRdmUniqueItem<T> itemDescriptionProvider;

        public Key(T o, IRdmUniqueItem<T> itemDescriptionProvider) {
            this.o = o;
            // The key is computed once here; a null object gets a null key, and all Keys with null
            // keys are equal.
            this.key = o == null ? null : itemDescriptionProvider.getKey(o);
            this.itemDescriptionProvider = itemDescriptionProvider;
        }

        /**
         * Equality and hashCode use only the key, never the wrapped object.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            final Key<?> o = (Key<?>) obj;
            return Objects.equals(o.key, this.key);
        }

        public int hashCode() {
            return key != null ?key.hashCode() : 0;
        }

        public String getDescription() {
            return itemDescriptionProvider.getDescription(o);
        }
    }

    /**
     * Reports an error for each entity whose key is not unique
     * @param entities
     * @param reporter
     * @param <T>
     */
    public static <T> void validateUniqueness(T[] entities,
                                              IRdmUniqueItem<T> itemDescriptionProvider, ISimpleServerMessageReporter reporter) {
        validateUniqueness(Arrays.asList(entities), itemDescriptionProvider, reporter);
    }

    /**
     * Reports an error for each entity whose key is not unique
     * @param entities
     * @param itemDescriptionProvider
     * @param <T>
     */
    public static <T> void validateUniqueness(Iterable<T> entities, IRdmUniqueItem<T> itemDescriptionProvider, ISimpleServerMessageReporter reporter) {
        final Map<Key<T>, String> keys = new HashMap<Key<T>, String>();
        for (T ent : entities) {
            final Key<T> key = new Key<T>(ent, itemDescriptionProvider);
            // Reports on every later occurrence of a key.
            if (keys.containsKey(key)) {
                reporter.error("The item '"+key.getDescription()+"' is not unique (conflicts with: '"+keys.get(key)+"')");
            }
            // Overwrites the stored description, so with three equal keys the third is reported
            // against the second, not the first.
            keys.put(key, key.getDescription());
        }
    }

    /**
     * @param name
     * @param filterName
     * @return true iff <code>name</code> HAS filterName as ITS SUBSTRING (<code>name</code> contains filterName)
     */
    public static boolean like(String name, String filterName) {
        // A null filter matches everything; an empty filter matches any non-null name.
        if (filterName == null) {
            return true;
        }
        if (name == null) {
            return false;
        }
        // Case-insensitive substring test using the default locale.
        return name.toLowerCase().contains(filterName.toLowerCase());
    }

    public static void setupBean(Object o, IFile<RdmFsContext> f, RdmFsContext context) throws Exception {
        setupBean(o, f, context, null);
    }

    public static void setupBean(Object o, IFile<RdmFsContext> f, RdmFsContext context, IPropertySelector propertySelector) throws Exception {
        InputStream is = f.open(context);
        // A null stream fails through AssertUtil with the item path.
        if (is == null) {
            AssertUtil.assertNotNull(is, "Configuration item '" + f.getPath()+"' cannot be read.");
        }
        try {
            setupBean(o, is, propertySelector);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static void setupBean(Object o, InputStream is) throws Exception {
        setupBean(o, is, null);
    }

    /**
     * The stream is read fully into memory; only the buffered copy is closed here, so the caller
     * still owns and closes the original stream.
     */
    public static void setupBean(Object o, InputStream is, IPropertySelector propertySelector) throws Exception {
        /*buffer the whole input in memory*/
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        FsUtil.copy(is, os);
        is = new ByteArrayInputStream(os.toByteArray());
        try {
            // Without a selector a SimplePropertySelector is used.
            final XmlBeanWriter xmlWriter = new XmlBeanWriter(Optional.ofNullable(propertySelector).orElse(new SimplePropertySelector()), new ReflectionPropertyAccessor());
            xmlWriter.deserializeProperties(o, XmlDomUtil.createRootElementFromStream(is));
        } finally {
            is.close();
        }

    }

    public static Element createRootElement(IFile<RdmFsContext> file, RdmFsContext t) throws Exception {
        final InputStream is = file.open(t);
        if (is == null) {
            AssertUtil.assertNotNull(is, "Configuration item '" + file.getPath()+"' not found.");
        }
        try {
            return XmlDomUtil.createRootElementFromStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Builds a map from alternating key/value pairs
     * @param data
     * @return
     */
    public static Map<String, Object> asMap(Object... data) {
        // Odd lengths are rejected; keys use toString, so a null key throws, and a repeated key
        // keeps its last value.
        if (data.length % 2 != 0) throw new IllegalStateException("Illegal data length");
        final Map<String, Object> out = new HashMap<String, Object>();
        for (int i = 0; i < data.length; i += 2) {
            // For example ("a", 1, "b", 2) gives {a=1, b=2}.
            out.put(data[i].toString(), data[i + 1]);
        }
        return out;
    }

    public static <T> List<T> insertList(List<T> list, T... objects) {
        // Adds to the given list and returns that same list, so it must be modifiable.
        list.addAll(Arrays.asList(objects));
        return list;
    }

    /**
     * Creates an instance of ST using a StringTemplate template
     * @param template
     * @return
     */
    public static ST createST(String template)  {
        // Uses $ as the expression delimiter instead of the StringTemplate default < and >, so
        // templates write $name$.
        return new ST(template, '$', '$');
    }

    public static <T> List<T> collectionToList(Collection<T> coll) {
        // Null stays null; otherwise the result is a new list independent of coll.
        if (coll == null) {
            return null;
        }
        return new ArrayList<T>(coll);
    }

    public interface IRdmProperytGetter<T, S> {
        T getProperty(S item);
    }

    /**
     * Retrieves the data source provider from the context; when there is none, it is logged and null is returned
     * @param ctx context
     * @return
     */
    public static IRdmDataSourceProvider ensureDataSourceProvider(IRdmApplicationStartupContext ctx) {
        final IRdmDataSourceProvider dsp = ctx.getEnvironment().getDataSourceProvider();
        // A missing provider is only logged, so callers must handle null.
        if (dsp == null) ctx.info("Data source provider is not set");
        return dsp;
    }

    /**
     * Like {@link #ensureDataSourceProvider(IRdmApplicationStartupContext)} but provides {@link IRdmPersistenceLayer} for repository
     * @param context
     * @return
     * @throws Exception
     */
    public static IRdmPersistenceLayer ensureRepoPersistenceLayer(IRdmApplicationStartupContext context) throws Exception {
        // The provider may be null here.
        return RdmPersistencyLayerProvider.createRepoLayer(RdmUtil.ensureDataSourceProvider(context), new StdOutLogger());
    }

    /**
     * Converts {@link IRdmNaturalColumnsValuesProvider} to a map of column names to values.
     * @param col2values
     * @return
     */
    public static Map<String, Object> convert(IRdmNaturalColumnsValuesProvider col2values) {
        Map<String, Object> r = new HashMap<>();
        // Columns sharing a name overwrite each other, keeping the last value.
        for (IRdmTableNaturalColumn c : col2values.getColumns()) {
            r.put(c.getName(), col2values.getValue(c));
        }
        return r;
    }

    /**
     * Converts columns map object to {@link IRdmNaturalColumnsValuesProvider}
     * @param col2values
     * @return
     */
    public static IRdmNaturalColumnsValuesProvider convert(Map<IRdmTableNaturalColumn, Object> col2values) {
        Map<String, Object> col2valuesConverted = new HashMap<>();
        for (Map.Entry<IRdmTableNaturalColumn, Object> c2v : col2values.entrySet()) {
            col2valuesConverted.put(c2v.getKey().getName(), c2v.getValue());
        }
        return new RdmNaturalColumnsValuesContainer(col2values);
    }

    /**
     * Returns a date rounded to the last second
     * @param now
     * @return
     */
    public static Date cutToSeconds(Date now) {
        final Calendar c = Calendar.getInstance();
        // Uses the default time zone calendar.
        c.setTime(now);
        // Truncates, not rounds: 12:00:00.999 becomes 12:00:00.000.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static void debug(String msg) {
        // The nanoTime prefix only orders messages relative to each other; it is not wall-clock
        // time.
        System.err.println(System.nanoTime()+":'"+msg+"'");
    }

    public static IRdmNaturalColumnsValuesProvider convertToNaturalColumnValues(Map<IRdmTableNaturalColumn, Object> col2Values) {
        return new RdmNaturalColumnsValuesContainer(col2Values);
    }
}

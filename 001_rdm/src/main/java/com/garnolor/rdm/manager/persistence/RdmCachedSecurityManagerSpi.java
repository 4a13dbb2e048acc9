/*
 * Wraps another security manager and memoizes its read queries (roles, users, column and row
 * permissions, restrictions) in one map per query. All other calls go straight to the wrapped
 * manager. Each MapCache subclass turns its arguments into a string key. On a hit it answers from
 * its map; on a miss it asks the wrapped manager and stores the answer. All caches register with
 * one CacheMediator, whose list object is also the single lock used for lookups, misses and
 * invalidation. Write methods take that lock, clear every registered cache and then delegate, and
 * refresh clears the caches the same way without writing.
 */
package com.garnolor.rdm.manager.persistence;

import com.garnolor.mdm.be.shared.messages.ISimpleServerMessageReporter;
import com.garnolor.mdm.shared.sql.CaseCapableString;
import com.garnolor.rdm.commons.exceptions.RdmException;
import com.garnolor.rdm.commons.exceptions.RdmExecException;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.manager.RdmEntityRolesPermissions;
import com.garnolor.rdm.manager.RdmGetEntityEditPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RdmCachedSecurityManagerSpi implements IRdmSecurityManagerSpi {

    /**
     * Wrapped manager that does the actual work; every cache miss and every write is forwarded to
     * it. It is assigned in the constructor body, after the field initializers below have built
     * the caches, and no cache calls it before its first lookup.
     */
    private final IRdmSecurityManagerSpi manager;

    /**
     * Must stay declared before every cache field: field initializers run in textual order, and
     * each cache constructor registers itself with this object, so a cache declared above it would
     * receive null and fail when registering.
     */
    private final CacheMediator mediator = new CacheMediator();

    /**
     * One cache per distinct cached query, each with its own map, so equal keys in different
     * caches never collide. Every cache registers with the mediator when it is constructed.
     */
    private final GetRolesNameTypeCache getRolesNameTypeCache = new GetRolesNameTypeCache(mediator);

    private final GetCreateRowRolesCache getCreateRowRolesCache = new GetCreateRowRolesCache(mediator);

    private final GetDeleteRowRolesCache getDeleteRowRolesCache = new GetDeleteRowRolesCache(mediator);

    private final GetAllRolesByRoleTypeCache getAllRolesByRoleTypeCache = new GetAllRolesByRoleTypeCache(mediator);

    private final GetRoleColumns getRoleColumnsCache = new GetRoleColumns(mediator);

    private final GetColumnsRolesCache getColumnRolesCache = new GetColumnsRolesCache(mediator);

    private final GetEntityRoleEditPermissionsCache getEntityRoleEditPermissionsCache = new GetEntityRoleEditPermissionsCache(mediator);

    private final GetRowRestrictionsCache getRowRestrictionsCache = new GetRowRestrictionsCache(mediator);

    private final GetViewRoleRestrictionCache getViewRoleRestrictionCache = new GetViewRoleRestrictionCache(mediator);

    private final GetEditRoleRestrictionCache getEditRoleRestrictionCache = new GetEditRoleRestrictionCache(mediator);

    private final GetPublishRoleRestrictionCache getPublishRoleRestrictionCache = new GetPublishRoleRestrictionCache(mediator);

    private final GetEditableEntitiesCache roleEditableEntitiesCache = new GetEditableEntitiesCache(mediator);

    private final GetViewableEntitiesCache roleViewableEntitiesCache = new GetViewableEntitiesCache(mediator);

    private final GetConfirmableEntitiesCache roleConfirmableEntitiesCache = new GetConfirmableEntitiesCache(mediator);

    private final GetAllRolesCache getAllRolesCache = new GetAllRolesCache(mediator);

    private final GetUsersByRoleCache getUsersByRoleCache = new GetUsersByRoleCache(mediator);

    private final GetRoleUsers getRoleUsers = new GetRoleUsers(mediator);

    private final IsUserInRoleCache isUserInRoleCache = new IsUserInRoleCache(mediator);

    /**
     * Anything the mediator can invalidate; setDirty must drop all cached entries so the next
     * lookup recomputes them.
     */
    private static interface ICache {
        public void setDirty();
    }

    /**
     * Holds the registered caches and fans invalidation out to them. The list object is also the
     * lock shared by every cache and every write method, so hits, misses, writes and invalidation
     * all run one at a time.
     */
    private static class CacheMediator {

        private final List<ICache> caches = new ArrayList<ICache>();

        public void register(ICache cache) {
            synchronized (caches) {
                this.caches.add(cache);
            }
        }

        /**
         * Runs under the shared lock; each cache's own setDirty re-enters the same monitor, which
         * Java allows, and then takes its map lock, so the order is always shared lock first, map
         * lock second.
         */
        public void setDirty() {
            synchronized (this.caches) {
                for (ICache cache : this.caches) {
                    cache.setDirty();
                }
            }
        }

        /**
         * Returns the list itself; the code here only synchronizes on it and never modifies it
         * through this reference.
         */
        public Object getCachesLock() {
            return caches;
        }
    }

    /**
     * Base of every cache: a map from argument key to whatever the wrapped manager returned. It is
     * an inner class, so getObjects locks the outer instance's mediator, while the constructor
     * argument is used only to register; the outer class passes that same mediator. Single values
     * are stored as one-element lists.
     */
    private abstract class MapCache<T> implements ICache {

        /**
         * A plain HashMap that is read and written only while the shared mediator lock is held;
         * writes also hold the map's own lock.
         */
        private final HashMap<String, Collection<T>> map = new HashMap<String, Collection<T>>();

        protected MapCache(CacheMediator mediator) {
            mediator.register(this);
        }

        /**
         * Joins the arguments' toString() values with "_", each preceded by its length, so
         * {"orders", "admin"} becomes "6:orders_5:admin" and {"a_b", "c"} and {"a", "b_c"} stay
         * apart. The result depends only on those strings, not on the argument types.
         */
        protected String getKey(Object[] keyValues) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Object o : keyValues) {
                if (!first) {
                    sb.append("_");
                }
                // A null argument contributes an empty segment, so {"orders", null} becomes
                // "6:orders_0:" and is treated the same as {"orders", ""}.
                String value = o != null ? o.toString() : "";
                sb.append(value.length()).append(':').append(value);
                first = false;
            }
            return sb.toString();
        }

        /**
         * Called only on a miss, with the shared lock and the map lock held. Whatever it returns,
         * null included, is stored and handed to later callers with the same key until the cache
         * is cleared. An exception propagates and leaves nothing stored, so the next call tries
         * again.
         */
        protected abstract Collection<T> calculateValues(Object[] keyValues);

        /**
         * Returns the stored collection instance itself, not a copy, so all callers with the same
         * key share one object.
         */
        public Collection<T> getObjects(Object[] keyValues) {
            String key = getKey(keyValues);
            synchronized (mediator.getCachesLock()) {
                // Uses containsKey rather than a null check on get, so a stored null counts as a
                // hit and the manager is not asked again.
                if (map.containsKey(key)) {
                    return map.get(key);
                }
            }
            // Miss path. The wrapped manager is called while holding the shared lock and then this
            // cache's map lock, so a miss neither overlaps a write method nor writes the map while
            // a hit reads it. The second containsKey stops a thread that waited here from
            // computing the same key again.
            synchronized (mediator.getCachesLock()) {
                synchronized (map) {
                    if (!map.containsKey(key)) {
                        Collection<T> values = calculateValues(keyValues);
                        map.put(key, values);
                    }
                    return map.get(key);
                }
            }
        }

        /**
         * Takes the locks in the same order as getObjects, shared lock then map lock, so
         * invalidation and a miss cannot each hold one lock while waiting for the other.
         */
        public void setDirty() {
            synchronized (mediator.getCachesLock()) {
                synchronized (map) {
                    map.clear();
                }
            }
        }
    }

    /**
     * Caches the unfiltered role list under the fixed key {"all"}, which becomes "3:all", so this
     * map holds at most one entry.
     */
    private class GetAllRolesCache extends MapCache<String> {

        GetAllRolesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getAllRoles();
        }

        public Collection<String> getAllRoles() {
            return getObjects(new Object[] { "all" });
        }

    }

    /**
     * Caches the users of each role, keyed by role name; a null role becomes the key "0:", the
     * same entry as an empty name.
     */
    private class GetUsersByRoleCache extends MapCache<CaseCapableString> {

        GetUsersByRoleCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<CaseCapableString> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getUsers((String) keyValues[0]);
        }

        public Collection<CaseCapableString> getUsers(String role) {
            return getObjects(new Object[] { role });
        }

    }

    /**
     * Maps a user to the roles assigned to that user, keyed by the user's toString, so two user
     * values with equal toString share an entry.
     */
    private class GetRoleUsers extends MapCache<String> {

        GetRoleUsers(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getAssignedRoles((CaseCapableString) keyValues[0]);
        }

        public Collection<String> getAssignedRoles(CaseCapableString user) {
            return getObjects(new Object[] { user });
        }

    }

    /**
     * Stores one boolean per role and user as a one-element list, because the base map holds
     * collections.
     */
    private class IsUserInRoleCache extends MapCache<Boolean> {

        IsUserInRoleCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<Boolean> calculateValues(Object[] keyValues) {
            return Collections.singletonList(RdmCachedSecurityManagerSpi.this.manager.isUserInRole((String) keyValues[0], (CaseCapableString) keyValues[1]));
        }

        public boolean isUserInRole(String roleName, CaseCapableString userName) {
            // Each stored list comes from singletonList in calculateValues, so it holds exactly
            // one element and getFirst always has a value to return; that value is then unboxed to
            // boolean.
            return new LinkedList<Boolean>(getObjects(new Object[] { roleName, userName })).getFirst();
        }

    }

    /**
     * Clears every registered cache, not only entity-role ones, because the mediator holds all of
     * them.
     */
    private void setEntityRolesDirty() {
        mediator.setDirty();
    }

    /**
     * Keyed by name and role type. For example, {"orders", t} becomes "6:orders_" followed by the
     * length and text of t.toString().
     */
    private class GetRolesNameTypeCache extends MapCache<String> {

        GetRolesNameTypeCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        public Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getRoles((String) keyValues[0], (RdmRoleType) keyValues[1]);
        }

        public Collection<String> getRoles(String roleName, RdmRoleType roleType) {
            return getObjects(new Object[] { roleName, roleType });
        }
    }

    /**
     * Create-row and delete-row roles live in separate caches, so the same entity name is stored
     * once in each without mixing.
     */
    private class GetCreateRowRolesCache extends MapCache<String> {

        GetCreateRowRolesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getCreateRowRoles((String) keyValues[0]);
        }

        public Collection<String> getRowRoles(String name) {
            return getObjects(new Object[] { name });
        }

    }

    private class GetDeleteRowRolesCache extends MapCache<String> {

        GetDeleteRowRolesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getDeleteRowRoles((String) keyValues[0]);
        }

        public Collection<String> getRowRoles(String name) {
            return getObjects(new Object[] { name });
        }

    }

    /**
     * Editable, viewable and confirmable entities are cached per role, each keyed by the role name
     * alone.
     */
    private class GetEditableEntitiesCache extends MapCache<RdmGetEntityEditPermission> {

        GetEditableEntitiesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<RdmGetEntityEditPermission> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getEditableEntities((String) keyValues[0]);
        }

        public Collection<RdmGetEntityEditPermission> getEditableEntities(String roleName) {
            return getObjects(new Object[] { roleName });
        }

    }

    private class GetViewableEntitiesCache extends MapCache<String> {

        GetViewableEntitiesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getViewableEntities((String) keyValues[0]);
        }

        public Collection<String> getViewableEntities(String roleName) {
            return getObjects(new Object[] { roleName });
        }

    }

    private class GetConfirmableEntitiesCache extends MapCache<String> {

        GetConfirmableEntitiesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getConfirmableEntities((String) keyValues[0]);
        }

        public Collection<String> getConfirmableEntities(String roleName) {
            return getObjects(new Object[] { roleName });
        }

    }

    /**
     * Keyed only by role type; a null type gives the key "0:".
     */
    private class GetAllRolesByRoleTypeCache extends MapCache<String> {

        GetAllRolesByRoleTypeCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getAllRoles((RdmRoleType) keyValues[0]);
        }

        public Collection<String> getAllRoles(RdmRoleType roleType) {
            return getObjects(new Object[] { roleType });
        }

    }

    /**
     * The key keeps the manager call's argument order: table, role, type. Swapping two string
     * arguments produces a different key and therefore a separate entry.
     */
    private class GetRoleColumns extends MapCache<String> {

        GetRoleColumns(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getRoleColumns((String) keyValues[0], (String) keyValues[1], (RdmRoleType) keyValues[2]);
        }

        public Collection<String> getRoleColumns(String tableName, String roleName, RdmRoleType roleType) {
            return getObjects(new Object[] { tableName, roleName, roleType });
        }

    }

    /**
     * Same shape as GetRoleColumns but with a column name in second place; the two have separate
     * maps, so the same three values can hold different answers in each.
     */
    private class GetColumnsRolesCache extends MapCache<String> {

        GetColumnsRolesCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            return RdmCachedSecurityManagerSpi.this.manager.getColumnRoles((String) keyValues[0], (String) keyValues[1], (RdmRoleType) keyValues[2]);
        }

        public Collection<String> getColumnRoles(String tableName, String columnName, RdmRoleType roleType) {
            return getObjects(new Object[] { tableName, columnName, roleType });
        }

    }

    /**
     * Stores the single permission in a one-element list. A null permission from the manager is
     * stored as a list holding null, so it is cached like any other value.
     */
    private class GetEntityRoleEditPermissionsCache extends MapCache<RdmGetEntityEditPermission> {

        GetEntityRoleEditPermissionsCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<RdmGetEntityEditPermission> calculateValues(Object[] keyValues) {
            return Collections.singletonList(RdmCachedSecurityManagerSpi.this.manager.getEntityRoleEditPermissions((String) keyValues[0], (String) keyValues[1]));
        }

        public RdmGetEntityEditPermission getEntityRoleEditPermissions(String entityName, String roleName) {
            Collection<RdmGetEntityEditPermission> result = getObjects(new Object[] { entityName, roleName });
            // For a cached null permission the list holds one null element, so the else branch is
            // what returns null to the caller.
            if (result == null || result.isEmpty()) {
                return null;
            } else {
                return result.iterator().next();
            }
        }

    }

    /**
     * Keyed by user, entity and all three flags, so each flag combination gets its own entry.
     */
    private class GetRowRestrictionsCache extends MapCache<String> {

        GetRowRestrictionsCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<String> calculateValues(Object[] keyValues) {
            // The three flags travel through the Object[] as Boolean and are cast and unboxed back
            // here. They came from primitive parameters, so none is null.
            return RdmCachedSecurityManagerSpi.this.manager.getRowRestrictions((CaseCapableString) keyValues[0], (String) keyValues[1],
                (Boolean) keyValues[2], (Boolean) keyValues[3], (Boolean) keyValues[4]);
        }

        public Collection<String> getRowRestrictions(CaseCapableString username, String entityName, boolean editRestrictions, boolean viewRestrictions,
                boolean publishRestrictions) {
            // Example: a user whose toString is "u1", entity "orders", edit only gives
            // "2:u1_6:orders_4:true_5:false_5:false", a separate entry from the view-only
            // combination.
            return getObjects(new Object[] { username, entityName, editRestrictions, viewRestrictions, publishRestrictions });
        }
    }

    /**
     * Holds one restriction string, which may be null; the three role-restriction caches store it
     * as their single list element, so a null restriction is cached and returned as null.
     */
    private static class Result {
        private final String restriction;

        Result(String restriction) {
            this.restriction = restriction;
        }
    }

    /**
     * View, publish and edit restrictions are cached separately, each keyed by entity and role.
     */
    private class GetViewRoleRestrictionCache extends MapCache<Result> {

        GetViewRoleRestrictionCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<Result> calculateValues(Object[] keyValues) {
            Result r = new Result(RdmCachedSecurityManagerSpi.this.manager.getViewRoleRestriction((String) keyValues[0], (String) keyValues[1]));
            return Collections.singletonList(r);
        }

        public String getViewRoleRestriction(String entityName, String roleName) {
            Collection<Result> r = getObjects(new Object[] { entityName, roleName });
            // The list from calculateValues always holds one Result, so next() succeeds and yields
            // the stored restriction, null or not.
            if (r != null) {
                return r.iterator().next().restriction;
            } else {
                return null;
            }
        }
    }

    private class GetPublishRoleRestrictionCache extends MapCache<Result> {

        GetPublishRoleRestrictionCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<Result> calculateValues(Object[] keyValues) {
            Result foundResult = new Result(RdmCachedSecurityManagerSpi.this.manager.getPublishRoleRestriction((String) keyValues[0], (String) keyValues[1]));
            return Collections.singletonList(foundResult);
        }

        public String getPublishRoleRestriction(String entityName, String roleName) {
            Collection<Result> r = getObjects(new Object[] { entityName, roleName });
            if (r != null) {
                return r.iterator().next().restriction;
            } else {
                return null;
            }
        }
    }

    private class GetEditRoleRestrictionCache extends MapCache<Result> {

        GetEditRoleRestrictionCache(CacheMediator mediator) {
            super(mediator);
        }

        @Override
        protected Collection<Result> calculateValues(Object[] keyValues) {
            Result foundResult = new Result(RdmCachedSecurityManagerSpi.this.manager.getEditRoleRestriction((String) keyValues[0], (String) keyValues[1]));
            return Collections.singletonList(foundResult);
        }

        public String getEditRoleRestriction(String entityName, String roleName) {
            Collection<Result> r = getObjects(new Object[] { entityName, roleName });
            if (r != null) {
                return r.iterator().next().restriction;
            } else {
                return null;
            }
        }
    }

    /**
     * The wrapped manager is used as given; all caches start empty and fill on first lookup.
     */
    public RdmCachedSecurityManagerSpi(IRdmSecurityManagerSpi manager) {
        this.manager = manager;
    }

    /**
     * Setup and merge calls delegate without reading or clearing any cache.
     */
    @Override
    public void createSqlTables(ISimpleServerMessageReporter messageProvider) throws RdmExecException {
        this.manager.createSqlTables(messageProvider);

    }

    @Override
    public void mergeEntities(Collection<String> names) throws RdmExecException {
        this.manager.mergeEntities(names);

    }

    @Override
    public void mergeColumns(String entityId, Collection<String> columnsToMerge) throws RdmExecException {
        this.manager.mergeColumns(entityId, columnsToMerge);

    }

    @Override
    public boolean isUsersRolesReadOnly() {
        return this.manager.isUsersRolesReadOnly();
    }

    /**
     * Clears all cached answers so the next lookups read through to the wrapped manager; the
     * wrapped manager itself is not refreshed by this call.
     */
    @Override
    public void refresh() {
        setDirty();
    }

    /**
     * The mediator call clears every registered cache, including the three cleared again after it.
     * The whole sequence runs under the shared lock, so no lookup runs while only some caches are
     * cleared.
     */
    private void setDirty() {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            getAllRolesCache.setDirty();
            getUsersByRoleCache.setDirty();
            isUserInRoleCache.setDirty();
        }
    }

    /**
     * Cached read methods follow: a hit is answered from the map without reaching the wrapped
     * manager.
     */
    @Override
    public Collection<String> getRoles(String entityId, RdmRoleType roleType) {
        return getRolesNameTypeCache.getRoles(entityId, roleType);
    }

    @Override
    public Collection<String> getCreateRowRoles(String entityId) {
        return getCreateRowRolesCache.getRowRoles(entityId);
    }

    @Override
    public Collection<String> getDeleteRowRoles(String entityId) {
        return getDeleteRowRolesCache.getRowRoles(entityId);
    }

    @Override
    public Collection<String> getRoleColumns(String entityId, String roleId, RdmRoleType roleType) {
        return getRoleColumnsCache.getRoleColumns(entityId, roleId, roleType);
    }

    @Override
    public Collection<String> getColumnRoles(String entityId, String columnId, RdmRoleType roleType) {
        return getColumnRolesCache.getColumnRoles(entityId, columnId, roleType);
    }

    @Override
    public Collection<String> getAllRoles(RdmRoleType roleType) {
        return getAllRolesByRoleTypeCache.getAllRoles(roleType);
    }

    /**
     * Clears the caches and delegates under one hold of the shared lock. A lookup that was waiting
     * for the lock runs only after the write has finished, finds empty maps and reloads fresh
     * data. If the write throws, the caches stay cleared and are refilled on demand.
     */
    @Override
    public void assignToEntityRoles(String entityId, Set<String> roleIds, RdmRoleType roleType, IRdmTransaction dbTrans) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.assignToEntityRoles(entityId, roleIds, roleType, dbTrans);
        }
    }

    @Override
    public Collection<String> getAllRoles() {
        return getAllRolesCache.getAllRoles();
    }

    @Override
    public Collection<String> getAssignedRoles(CaseCapableString username) {
        return getRoleUsers.getAssignedRoles(username);
    }

    /**
     * Role and user-assignment changes call setDirty, while entity and column permission changes
     * call setEntityRolesDirty; in both cases every cache is cleared before the write.
     */
    @Override
    public void createRole(String roleId) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setDirty();
            this.manager.createRole(roleId);
        }
    }

    @Override
    public void deleteRoles(Set<String> roleIds) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setDirty();
            this.manager.deleteRoles(roleIds);
        }
    }

    @Override
    public void assignToUserRoles(CaseCapableString username, Set<String> roleIds) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setDirty();
            this.manager.assignToUserRoles(username, roleIds);
        }
    }

    @Override
    public void unassignFromEntityRoles(String entityId, Set<String> roleIds, RdmRoleType roleType) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setDirty();
            this.manager.unassignFromEntityRoles(entityId, roleIds, roleType);
        }
    }

    @Override
    public void assignToEntityToRoleColumns(String entityId, Set<String> columnIds, String roleId, RdmRoleType roleType, IRdmTransaction dbTrans)
            throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.assignToEntityToRoleColumns(entityId, columnIds, roleId, roleType, dbTrans);
        }
    }

    @Override
    public void removeColumnsFromRole(String entityId, String roleId, Set<String> columnIds, RdmRoleType roleType) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.removeColumnsFromRole(entityId, roleId, columnIds, roleType);
        }
    }

    @Override
    public boolean isUserInRole(String roleName, CaseCapableString username) {
        return isUserInRoleCache.isUserInRole(roleName, username);
    }

    @Override
    public void unassignUserFromRoles(CaseCapableString username, Set<String> roleIds) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setDirty();
            this.manager.unassignUserFromRoles(username, roleIds);
        }
    }

    @Override
    public void setCreatePermission(String entityId, String roleId, boolean value) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.setCreatePermission(entityId, roleId, value);
        }
    }

    @Override
    public RdmGetEntityEditPermission getEntityRoleEditPermissions(String entityId, String roleId) {
        return getEntityRoleEditPermissionsCache.getEntityRoleEditPermissions(entityId, roleId);
    }

    /**
     * Not cached: each call goes straight to the wrapped manager and reflects its current state.
     */
    @Override
    public List<RdmEntityRolesPermissions> getEntityRolesPermissions(String entityId) throws RdmExecException {
        return this.manager.getEntityRolesPermissions(entityId);
    }

    @Override
    public void setDeletePermission(String entityId, String roleId, boolean value) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.setDeletePermission(entityId, roleId, value);
        }
    }

    @Override
    public void setViewRowRestrictions(String entityId, String roleId, String sqlCondition) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.setViewRowRestrictions(entityId, roleId, sqlCondition);
        }
    }

    @Override
    public void setEditRowRestrictions(String entityId, String roleId, String sqlCondition) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.setEditRowRestrictions(entityId, roleId, sqlCondition);
        }
    }

    /**
     * All three flags are part of the key, so asking for edit and view restrictions together is
     * cached apart from asking for each alone.
     */
    @Override
    public Collection<String> getRowRestrictions(CaseCapableString username, String entityId, boolean editRestrictions, boolean viewRestrictions,
            boolean publishRestrictions) {
        return this.getRowRestrictionsCache.getRowRestrictions(username, entityId, editRestrictions, viewRestrictions, publishRestrictions);
    }

    @Override
    public Collection<CaseCapableString> getUsers(String roleName) {
        return getUsersByRoleCache.getUsers(roleName);
    }

    @Override
    public String getViewRoleRestriction(String entityId, String roleId) {
        return getViewRoleRestrictionCache.getViewRoleRestriction(entityId, roleId);
    }

    @Override
    public String getPublishRoleRestriction(String entityId, String roleId) {
        return getPublishRoleRestrictionCache.getPublishRoleRestriction(entityId, roleId);
    }

    @Override
    public String getEditRoleRestriction(String entityId, String roleId) {
        return getEditRoleRestrictionCache.getEditRoleRestriction(entityId, roleId);
    }

    @Override
    public Collection<RdmGetEntityEditPermission> getEditableEntities(String roleName) {
        return this.roleEditableEntitiesCache.getEditableEntities(roleName);
    }

    @Override
    public Collection<String> getConfirmableEntities(String roleName) {
        return this.roleConfirmableEntitiesCache.getConfirmableEntities(roleName);
    }

    @Override
    public Collection<String> getViewableEntities(String roleName) {
        return this.roleViewableEntitiesCache.getViewableEntities(roleName);
    }

    @Override
    public void setPublishRowRestrictions(String entityId, String roleId, String sqlCondition) throws RdmExecException {
        synchronized (mediator.getCachesLock()) {
            setEntityRolesDirty();
            this.manager.setPublishRowRestrictions(entityId, roleId, sqlCondition);
        }
    }

    /**
     * The transactional helpers below delegate directly and clear no cache; cached reads show
     * their effects only after a write method or refresh clears the maps.
     */
    @Override
    public void dropRoles(Collection<String> oldRoles, IRdmTransaction trans) throws RdmExecException {
        this.manager.dropRoles(oldRoles, trans);
    }

    @Override
    public IRdmSqlBuilder createTableEntityPermsUpdate(IRdmTransaction trans) {
        return this.manager.createTableEntityPermsUpdate(trans);
    }

    @Override
    public IRdmSqlBuilder createTableColumnPermsUpdate(IRdmTransaction trans) {
        return this.manager.createTableColumnPermsUpdate(trans);
    }

    @Override
    public void deleteEntityColumnsRoles(IRdmTransaction trans, Set<String> columns, String entityId) throws RdmExecException {
        this.manager.deleteEntityColumnsRoles(trans, columns, entityId);
    }

    @Override
    public IRdmSqlBuilder createColumnsInsertQuery(IRdmTransaction trans) {
        return this.manager.createColumnsInsertQuery(trans);
    }

    /**
     * Delegates only; the local caches keep their entries after this call.
     */
    @Override
    public void refreshRolesPermissions() throws RdmException {
        this.manager.refreshRolesPermissions();

    }

    @Override
    public boolean isPermissionsDefinedThroughConfiguration() {
        return this.manager.isPermissionsDefinedThroughConfiguration();
    }

    @Override
    public void provisionUsersAndRoles() throws RdmException {
        this.manager.provisionUsersAndRoles();

    }

    /**
     * User details and user listings are not cached and are read from the wrapped manager on every
     * call.
     */
    @Override
    public String getUserEmail(CaseCapableString username) {
        return this.manager.getUserEmail(username);
    }

    @Override
    public Collection<CaseCapableString> listUsersNames() {
        return this.manager.listUsersNames();
    }

    @Override
    public Collection<CaseCapableString> getSystemPrivilegedUsers() {
        return this.manager.getSystemPrivilegedUsers();
    }

    @Override
    public Collection<CaseCapableString> getPermissionsPrivilegedUsers() {
        return this.manager.getPermissionsPrivilegedUsers();
    }

}

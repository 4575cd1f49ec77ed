/*
 * Keeps an in-memory index of repository users and user groups, which refresh replaces wholesale
 * and lookups read by name, id, GUID or group key. A ReentrantReadWriteLock is held by every
 * method that touches the maps, so readers see the state before or after a refresh, never a mix.
 * refresh always adds a built-in administrator with id "-1", built from the constructor's name and
 * password. Names and group keys are stored lower-cased, so lookups by them ignore case.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.utils.GUIDUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RepositoryUserRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryUserRegistry.class);

    private final Map<String, RepositoryUser> userByName = new HashMap<>();
    private final Map<String, RepositoryUser> userById = new HashMap<>();
    /**
     * Never cleared, so a user keeps the same GUID across refreshes, and ids of users later
     * removed stay mapped here.
     */
    private final Map<String, String> guidByUserId = new HashMap<>();

    private final Map<String, RepositoryUserGroup> groupById = new HashMap<>();
    private final Map<String, RepositoryUserGroup> groupByGroupKey = new HashMap<>();

    /**
     * Non-fair lock: refresh takes the write lock, and every getter takes the read lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(false);

    private final String adminUserName;
    private final char[] adminPassword;

    RepositoryUserRegistry(String adminUserName, char[] adminPassword) {
        super();
        this.adminUserName = adminUserName;
        this.adminPassword = adminPassword;
    }

    /**
     * Called only from refresh, with the write lock held. Adds a GUID only for ids not seen
     * before.
     */
    private void ensureGuidForUserId(String userId) {
        if (!guidByUserId.containsKey(userId)) {
            guidByUserId.put(userId, GUIDUtils.generateGUID());
        }
    }

    void refresh(Collection<RepositoryUser> users, Collection<RepositoryUserGroup> groups) {
        lock.writeLock().lock();
        try {

            // -----------------------------------------
            // update users
            // -----------------------------------------
            userByName.clear();
            // Both user maps are cleared and refilled inside the same write-locked section, so
            // readers never see them half filled.
            userById.clear();

            // The administrator is inserted before the supplied users. A supplied user with the
            // same lower-cased name, or with id "-1", therefore overwrites it in the maps.
            RepositoryUser user = new RepositoryUser("-1", adminUserName, new String(adminPassword), IgniteRole.ADMINISTRATOR);

            userByName.put(adminUserName.toLowerCase(), user);
            userById.put(user.getId(), user);

            ensureGuidForUserId("-1");

            for (RepositoryUser repositoryUser : users) {
                userByName.put(repositoryUser.getName().toLowerCase(), repositoryUser);
                userById.put(repositoryUser.getId(), repositoryUser);

                ensureGuidForUserId(repositoryUser.getId());
            }

            // -----------------------------------------
            // update groups
            // -----------------------------------------
            groupByGroupKey.clear();
            groupById.clear();

            for (RepositoryUserGroup repositoryGroup : groups) {
                // Keys are lower-cased here to match the lower-casing in
                // getRepositoryUserGroupByGroupKey and hasAnyGroupWithKey.
                groupByGroupKey.put(repositoryGroup.getGroupKey().toLowerCase(), repositoryGroup);
                groupById.put(repositoryGroup.getId(), repositoryGroup);
            }

        } catch (Exception e) {
            // The exception is logged and not rethrown. The maps stay as far as the loops got, and
            // the finally block still releases the write lock.
            LOGGER.warn("Error occurred refreshing Repository users/groups", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    String getGuidByUserId(String userId) {
        lock.readLock().lock();
        try {

            return guidByUserId.get(userId);

        } finally {
            lock.readLock().unlock();
        }
    }

    RepositoryUser getRepositoryUserByGuid(String guid) {
        lock.readLock().lock();
        try {

            // Scans every GUID entry for a matching value, so the cost grows with the number of
            // ids ever seen. The GUID of a removed user still finds its id, but the user lookup
            // below then returns null.
            String userId = guidByUserId.entrySet() //
                    .stream() //
                    .filter((e) -> e.getValue().equals(guid)) //
                    .findFirst() //
                    .map(Map.Entry::getKey) //
                    .orElse(null);

            if (userId == null) {
                return null;
            }

            // Takes the read lock a second time while already holding it, which the reentrant lock
            // allows.
            return getRepositoryUserById(userId);

        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads groupByGroupKey under the read lock, so it sees a consistent state across a
     * concurrent refresh. Null list gives false; an empty list also gives false.
     */
    boolean hasAnyGroupWithKey(List<String> groupKeys) {
        if (groupKeys == null) {
            return false;
        }

        lock.readLock().lock();
        try {
            return groupKeys.stream()
                    .anyMatch(key -> groupByGroupKey.containsKey(key.toLowerCase()));
        } finally {
            lock.readLock().unlock();
        }
    }

    RepositoryUser getRepositoryUserByName(String name) {
        lock.readLock().lock();
        try {
            // Case-insensitive because refresh stores names lower-cased; a null name throws before
            // any lookup.
            return userByName.get(name.toLowerCase());
        } finally {
            lock.readLock().unlock();
        }
    }

    RepositoryUserGroup getRepositoryUserGroupByGroupKey(String groupKey) {
        lock.readLock().lock();
        try {
            return groupByGroupKey.get(groupKey.toLowerCase());
        } finally {
            lock.readLock().unlock();
        }
    }

    RepositoryUser getRepositoryUserById(String id) {
        lock.readLock().lock();
        try {
            // Id "-1" always yields a new administrator object with an empty password instead of
            // the stored entry, so this path never returns the configured password.
            if ("-1".equals(id)) {
                return new RepositoryUser(id, adminUserName, "", IgniteRole.ADMINISTRATOR);
            }

            return userById.get(id);

        } finally {
            lock.readLock().unlock();
        }
    }

    RepositoryUserGroup getRepositoryUserGroupById(String id) {
        lock.readLock().lock();
        try {
            return groupById.get(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    List<RepositoryUser> getRepositoryUsers() {
        lock.readLock().lock();
        try {

            // An unmodifiable copy taken under the lock, so callers can keep iterating it after a
            // later refresh. It includes the built-in administrator.
            return List.copyOf(userById.values());

        } finally {
            lock.readLock().unlock();
        }
    }

    List<RepositoryUserGroup> getRepositoryUserGroups() {
        lock.readLock().lock();
        try {

            return List.copyOf(groupById.values());

        } finally {
            lock.readLock().unlock();
        }
    }

    boolean hasUserOrGroupWithRole(IgniteRole role) {
        lock.readLock().lock();
        try {

            // True if any user or any group has exactly the given role. The group scan runs only
            // when no user matches.
            return
            
                // users
                userById.values()
                        .stream()
                        .map(RepositoryPrivilegeOwner::getRole)
                        .anyMatch(r -> r == role)
                || // or groups
                groupById.values()
                        .stream()
                        .map(RepositoryPrivilegeOwner::getRole)
                        .anyMatch(r -> r == role);

        } finally {
            lock.readLock().unlock();
        }
    }

}

/*
 * Persists remote repository definitions as one JSON file under a "central" config directory, and
 * per-repository summaries as separate JSON files under its "cache" subdirectory, through one
 * lazily created shared instance. The repository list is read from disk once and cached; each
 * later lookup, filter, add or remove works on that cached object, and each save rewrites the
 * whole file and replaces the cache only when the write succeeds. A reentrant lock serializes
 * reads, saves and the background refresh, and after each read or save a flag is recomputed
 * telling whether any enabled repository lives on another host. New ids come from a counter seeded
 * from the highest stored id, while summary files are written, listed, read and deleted by name
 * without taking the lock.
 */
package com.zaltadex.central.persist;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.CentralService;
import com.zaltadex.central.RemoteRepositories;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.webservice.model.RepositorySummary;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(CentralDAO.class);

    /**
     * Holds the repository list file; created by the constructor and re-created before each save
     * if it has since disappeared.
     */
    private File repoDirectory;
    /**
     * Holds one summary JSON file per key; the same re-creation check runs before each summary
     * write.
     */
    private File summaryDirectory;

    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Reentrant, so a thread already holding it, as saveRemoteRepository does, can still call the
     * read and save helpers, which lock again.
     */
    private final Lock remoteReposLock = new ReentrantLock();

    /**
     * Zero means "not yet seeded from the stored ids"; after seeding it holds the last id handed
     * out.
     */
    private AtomicLong nextId = new AtomicLong(0);
    /**
     * Cached repository list; null until the first successful read, then replaced by each
     * successful save.
     */
    private RemoteRepositories remoteRepos = null;
    /**
     * Null until first computed; TRUE when some enabled repository is not on this host.
     */
    private Boolean isCentralHost = null;

    private static CentralDAO instance;

    private static final String CACHE_EXTRA_PATH = "cache" + File.separator;

    private CentralDAO() {
        repoDirectory = createDirectory("");
        summaryDirectory = createDirectory(CACHE_EXTRA_PATH);
    }

    private File createDirectory(String extraPath) {
        // The "central" folder sits inside the config directory resolved for RemoteRepository, so
        // "" gives the base folder and "cache/" its child; the mkdirs result is ignored here.
        String dir = FileUtils.getIWCConfigDirectoryPath(RemoteRepository.class) + "central" + File.separator + extraPath;

        File directory = new File(dir);
        directory.mkdirs();
        return directory;
    }

    public static CentralDAO getInstance() {
        // The first check skips synchronization once the instance exists; initializeInstance
        // repeats the check under the class lock so only one instance is ever built.
        if (instance == null) { initializeInstance(); }

        return instance;
    }

    private static synchronized void initializeInstance() {
        if (instance == null) { instance = new CentralDAO(); }
    }

    private RemoteRepositories getRemoteRepositoriesObject() throws CentralException {
        // Loads only when nothing is cached yet; later calls return the cached object without
        // touching the disk.
        if (remoteRepos == null) {
            File file = getRemoteRepositoriesFile();

            // Attempt to read in the remote repositories JSON file.
            remoteReposLock.lock();
            try {
                remoteRepos = mapper.readValue(file, RemoteRepositories.class);
            } catch (FileNotFoundException e) {
                // No file yet, start with an empty set.
                remoteRepos = new RemoteRepositories();
            } catch (Exception e) {
                // An existing but empty file is treated as an empty set.
                if (e instanceof EOFException && file.exists()) {
                    remoteRepos = new RemoteRepositories();
                } else {
                    // Any other failure, including a malformed file, is wrapped and thrown, and
                    // the cache stays null so the next call retries the read.
                    throw new CentralException("Error reading " + RemoteRepositories.class.getSimpleName() + " from disk.", e);
                }
            } finally {
                remoteReposLock.unlock();
                // Runs whether the read succeeded, fell back to an empty set, or threw, so the
                // host flag always reflects the latest attempt.
                setCentralHostFlag(remoteRepos);
            }
        }

        return remoteRepos;
    }

    public RemoteRepository getRemoteRepository(Long id) throws CentralException {
        RemoteRepositories remoteRepositories = getRemoteRepositoriesObject();

        return remoteRepositories.getRemoteRepository(id);
    }

    public List<RemoteRepository> getRemoteRepositories() throws CentralException {
        final List<RemoteRepository> remoteRepositories = getRemoteRepositoriesObject().getRepositories();
        return Collections.unmodifiableList(remoteRepositories);
    }

    public List<RemoteRepository> getEnabledRemoteRepositories() throws CentralException {
        // Captured unconditionally, but only used when trace logging is enabled below.
        final ZonedDateTime before = ZonedDateTime.now();

        final List<RemoteRepository> enabledRepositories = new ArrayList<>();

        final RemoteRepositories remoteRepositoriesObj = getRemoteRepositoriesObject();

        for (final RemoteRepository remoteRepository : remoteRepositoriesObj.getRepositories()) {
            // Only entries whose enabled flag is true are copied; the result is a fresh list
            // wrapped read-only.
            if (remoteRepository.getEnabled()) {
                enabledRepositories.add(remoteRepository);
            }
        }

        if (LOGGER.isTraceEnabled()) {
            final ZonedDateTime after = ZonedDateTime.now();
            final long duration = after.toInstant().toEpochMilli() - before.toInstant().toEpochMilli();
            LOGGER.trace("getEnabledRemoteRepositories() took {} milliseconds.", duration);
        }

        return Collections.unmodifiableList(enabledRepositories);
    }

    /**
     * Returns false, after logging, when the write fails; in that case the cache keeps its
     * previous object, so memory and disk stay in step.
     */
    private boolean saveRemoteRepositories(RemoteRepositories newRemoteRepositories) {
        boolean saved = false;
        File file = getRemoteRepositoriesFile();

        remoteReposLock.lock();
        try {
            verifyDirectory(repoDirectory);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, newRemoteRepositories);
            // Assigned only after writeValue returns, so a failed write never replaces the cached
            // list.
            remoteRepos = newRemoteRepositories;
            saved = true;
        } catch (Exception e) {
            LOGGER.warn("Error writing {} {}", file, e);
        } finally {
            remoteReposLock.unlock();
            setCentralHostFlag(remoteRepos);
        }

        return saved;
    }

    public RemoteRepository saveRemoteRepository(RemoteRepository newRepos) throws CentralException {
        remoteReposLock.lock();
        try {
            // Ensure the new repository's port and server name aren't  already in use.
            RemoteRepositories existingRepos = getRemoteRepositoriesObject();
            for (RemoteRepository repos : existingRepos.getRepositories()) {
                boolean duplicate = false;
                // Server names compare case-insensitively, ports by equals; both must match to
                // count as a clash.
                final boolean sameServerName = repos.getServer().equalsIgnoreCase(newRepos.getServer());
                final boolean samePort = repos.getPort().equals(newRepos.getPort());
                if (sameServerName && samePort) {
                    duplicate = true;
                }

                // Ensure the new repository's display name isn't already in use.
                final boolean sameName = repos.getDisplayName().equalsIgnoreCase(newRepos.getDisplayName());
                if (sameName) {
                    duplicate = true;
                }

                // Don't let us end up with a duplicate.
                if (duplicate) {
                    // Unless we're editing the same display name, server name, and port, then just replace it.
                    if (newRepos.getId() == null || !newRepos.getId().equals(repos.getId())) {
                        // When both the name and the server/port clash, the display-name message
                        // wins.
                        if (sameName) {
                            throw new CentralException("'Display Name' already exists.");
                        } else {
                            throw new CentralException("'Server Name' and 'Port' definition already exists.");
                        }
                    }
                }
            }

            // Only entries without an id get a fresh one, so an edit keeps its id.
            if (newRepos.getId() == null) { newRepos.setId(getNextRemoteRepositoryId()); }
            // The local flag is computed from DNS and this server's ports before the entry is
            // stored.
            newRepos.setIsCentralHost(isLocalHost(newRepos));
            existingRepos.addRepository(newRepos);
            if (saveRemoteRepositories(existingRepos)) {
                return newRepos;
            }

            // Null signals that the file write failed; the caller gets no exception in that case.
            return null;
        } finally {
            remoteReposLock.unlock();
        }
    }

    public boolean removeRepositoryById(Long id) throws CentralException {
        boolean removed = false;

        RemoteRepositories repos = getRemoteRepositoriesObject();
        // Uses the field directly; it refers to the same object just returned, so removing here
        // also changes the cache before the save.
        RemoteRepository removedRepository = remoteRepos.removeRepositoryById(id);
        if (removedRepository != null) {
            // False means either no entry had that id or the rewrite of the file failed.
            removed = saveRemoteRepositories(repos);
        }

        return removed;
    }

    private File getRemoteRepositoriesFile() {
        // Resolves to "RemoteRepositories.json" inside the central folder.
        return new File(repoDirectory, RemoteRepositories.class.getSimpleName() + ".json");
    }

    private File getRepoSummaryFile(String fileName) {
        return new File(summaryDirectory, fileName + ".json");
    }

    private void verifyDirectory(File dir) {
        if (!dir.exists()) {
            // A failed mkdirs is only logged at debug level; the following write then fails and is
            // reported by its own handler.
            if (!dir.mkdirs()) {
                LOGGER.debug("Error creating directory: {}", dir.getAbsolutePath());
            }
        }
    }

    private Long getNextRemoteRepositoryId() throws CentralException {
        // Double-checked under the class lock so the stored ids are scanned at most once; e.g.
        // stored ids 2 and 7 seed 7, so calls return 8, then 9; an empty list seeds 0 and the
        // first call returns 1.
        if (nextId.get() == 0) {
            synchronized (CentralDAO.class) {
                if (nextId.get() == 0) {
                    long id = 0;
                    RemoteRepositories repos = getRemoteRepositoriesObject();
                    for (RemoteRepository repo : repos.getRepositories()) {
                        if (repo.getId() > id) {
                            id = repo.getId();
                        }
                    }
                    nextId.set(id);
                }
            }
        }

        // Atomic increment, so concurrent callers never receive the same id.
        return nextId.incrementAndGet();
    }

    public Boolean isCentralHost() {
        if (isCentralHost == null) {
            // Reading the repos sets the flag as a side effect.
            try {
                // The read recomputes the flag in its finally block, so a successful call leaves
                // it non-null.
                getRemoteRepositoriesObject();
            } catch (CentralException e) {
                LOGGER.error("Error reading repositories.", e);
                // On a failed read the flag is forced to FALSE and stays cached, so later calls do
                // not retry.
                isCentralHost = Boolean.FALSE;
            }
        }

        return isCentralHost;
    }

    private void setCentralHostFlag(RemoteRepositories repositories) {
        // Reset first so the flag is FALSE unless the loop finds a match, and stays FALSE if
        // iteration throws.
        isCentralHost = Boolean.FALSE;
        try {
            for (RemoteRepository repos : repositories.getRepositories()) {
                // one enabled repository that isn't on this host makes this a central host.
                if (!repos.getIsCentralHost() && (repos.getEnabled())) {
                    isCentralHost = Boolean.TRUE;
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error determining if this is a central host.", e);
        }
    }

    private Boolean isLocalHost(RemoteRepository repos) {
        Boolean isLocal = false;

        try {
            // The server name is resolved through DNS; an unresolvable name leaves the result
            // false via the empty catch.
            isLocal = ServerInfoUtils.isLocalAddress(InetAddress.getByName(repos.getServer()));
            if (isLocal) {
                // A local address alone is not enough: the repository's port, compared as a
                // string, must also appear among the ports this server defines, e.g. this host on
                // port 9999 is not local unless 9999 is defined.
                isLocal = false;
                // make sure the port is one this server defines (and not something else on the same host)
                for (String port : ServerInfoUtils.getAllDefinedPorts()) {
                    if (port.equals(repos.getPort().toString())) {
                        isLocal = true;
                        break;
                    }
                }
            }
        } catch (UnknownHostException e) { }

        return isLocal;
    }

    public void updateRemoteRepositories(final CentralService service) {
        // Runs on a new thread, so the caller returns at once and is not told when or whether the
        // refresh finished.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Held for the whole pass, so saves and reads from other threads wait until every
                // entry is re-checked and written back.
                remoteReposLock.lock();
                try {
                    RemoteRepositories repos = getRemoteRepositoriesObject();
                    for (RemoteRepository remote : repos.getRepositories()) {
                        // Re-evaluates every entry against the current DNS and port configuration
                        // before the list is rewritten.
                        remote.setIsCentralHost(isLocalHost(remote));
                        if (remote.getIsCentralHost()) {
                            testLocalSettings(remote);
                        }
                        LOGGER.info(remote.toString());
                    }
                    // The returned status is ignored; a failed write is only logged inside
                    // saveRemoteRepositories.
                    saveRemoteRepositories(repos);
                } catch (Exception e) {
                    LOGGER.error("Error updating RemoteRepositories.", e);
                } finally {
                    remoteReposLock.unlock();
                }
            }

            private void testLocalSettings(RemoteRepository remote) {
                try {
                    // The entry is marked non-local for the duration of the connection test and
                    // restored to TRUE in finally, whatever the test outcome; any test failure is
                    // swallowed.
                    remote.setIsCentralHost(Boolean.FALSE);
                    service.testRepoConnection(remote);
                    // TODO: Do more testing here against local repository... try to write a document or two.
                } catch (Exception e) {
                    // Ignore
                } finally {
                    remote.setIsCentralHost(Boolean.TRUE);
                }
            }
        });

        t.start();
    }

    /**
     * Saves the given {@link RepositorySummary} with given key
     * @param key          the id of the associated Repository, will be used as file name
     * @param repoSummary  the {@link RepositorySummary} with repo summary details
     * @return  {@code true} if saved successfully, else returns {@code false}
     */
    public boolean persistRepoSummaryByKey(String key, RepositorySummary repoSummary) {
        boolean saved = false;
        // The key becomes the file name, so "<key>.json" under the cache folder; an existing file
        // for the same key is overwritten.
        File file = getRepoSummaryFile(key);

        try {
            verifyDirectory(summaryDirectory);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, repoSummary);
            saved = true;
        } catch (Exception e) {
            LOGGER.warn("Error writing {} {}", key, e);
        } finally {
            // Recomputes the host flag from whatever repository list is cached at that moment,
            // whether or not the summary write succeeded.
            setCentralHostFlag(remoteRepos);
        }

        return saved;
    }

    /**
     * Returns the list of all files in the summary directory
     * @return list of retrieved file objects
     */
    public List<File> listRepoSummaryFilesFromFolder() {
        LOGGER.trace("listRepoSummaryFilesFromFolder started");
        List<File> fileList = new ArrayList<>();
        try {
            // Only regular files are returned; on any failure the empty list is kept and the count
            // logged is zero.
            fileList = FileUtils.getAllEntriesInDir(summaryDirectory, f -> f.isFile());
        } catch (Exception e) {
            LOGGER.warn("listRepoSummaryFilesFromFolder Exception {}", e.getMessage());
        }
        LOGGER.info("listRepoSummaryFilesFromFolder finished FilesCount:{}", fileList.size());
        return fileList;
    }


    /**
     * Reads a {@link RepositorySummary} from the given file
     * @param file  the {@code File} to be parsed
     * @return  {@code RepositorySummary} object if valid file, else {@code null}
     */
    public RepositorySummary retrieveRepoSummaryFromFile(File file) {
        RepositorySummary summary = null;

        try {
            // Any read or parse failure is logged and yields null, so callers must null-check each
            // file.
            summary = mapper.readValue(file, RepositorySummary.class);
        } catch (Exception e) {
            LOGGER.warn("Error reading {} from disk. {}", file, e);
        }

        return summary;
    }

    /**
     * Deletes the summary file with the given name in the summary directory
     * @param id  the id of the associated repo, which  will be used for file search
     * @return  {@code true} if no exception occurred while deleting, else {@code false}
     */
    public boolean deleteRepoSummaryFile(String id) {
        boolean saved = false;
        File file = getRepoSummaryFile(id);

        try {
            // The boolean result of delete is ignored, so true is returned even when the file was
            // absent or could not be removed.
            file.delete();
            saved = true;
        } catch (Exception e) {
            LOGGER.warn("Error deleting {} {}", file, e);
        }

        return saved;
    }

    /**
     * Deletes entire summary directory's cache files.
     * @return  {@code true} if deleted successfully,else {@code false}
     */
    public boolean deleteRepoSummaryFolder() {
        boolean deleteFilesFromDirectory = FileUtils.deleteFilesFromDirectory(summaryDirectory.getAbsolutePath(), null);
        LOGGER.info("deleteRepoSummaryFolder status : {}",  deleteFilesFromDirectory);
        return deleteFilesFromDirectory;
    }

    /**
     * Delete the summary files related to a key or that starts with a key .
     * @param key  the key
     * @param containsMatch  condition to check key as 'start with' value .
     */
    public void deleteFilesFromFolder(String key, boolean containsMatch) throws IOException {
        LOGGER.trace("deleteFilesFromFolder started {} {}", key, containsMatch);

        // The ternary binds after the &&, so with containsMatch true a regular file must start
        // with the key and end in ".json" (key "12" matches "12.json" and "123a.json"), while with
        // containsMatch false only the name is checked for ending in key + ".json" ("12.json",
        // "a12.json").
        List<File> fileList = FileUtils.getAllEntriesInDir(summaryDirectory, file -> file.isFile() && containsMatch ? file.getName().startsWith(key) && file.getName().endsWith(".json") : file.getName().endsWith(key + ".json"));
        // Each matching file is deleted on one of four pool threads; a file that fails to delete
        // is only logged.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        for(File file : fileList) {
            executor.execute(() -> {
                if(!file.delete()) {
                    LOGGER.info("deleteFilesFromFolder File not deleted {} {} {}", file.getName(), key, containsMatch);
                }
            });
        }

        // Shutdown stops new tasks but does not wait, so the method can return before all
        // deletions have run.
        executor.shutdown();
        LOGGER.trace("deleteFilesFromFolder ended {} {}", key, containsMatch);
    }
}

/*
 * Serves predominant wait configurations per database type, reading that type's JSON resource on
 * its first request and caching the flattened list in an EnumMap. Each configuration entry expands
 * into one PredominantWait per listed wait type, or into a single default with an empty
 * predominant when it lists none. A lookup keeps entries with the requested VM linkage, picks the
 * single specific entry whose predominant pattern matches the wait type, and otherwise falls back
 * to the single default; zero or several candidates give an empty result. The threshold is read
 * from the parameter service per database on each call.
 */
package com.zaltadex.iwc.waittime.predominant;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service which loads predominant wait type configuration information into cache and provides access to it
 * This should be used to access predominant wait type information instead of directly accessing the files
 */
public class PredominantWaitServiceImpl implements PredominantWaitService {
	private static final Logger LOGGER = LoggerFactory.getLogger(PredominantWaitServiceImpl.class);

    /**
     * Entries are only ever added, never removed or refreshed, so a type's file is read again only
     * if its earlier load failed.
     */
    private final Map<DatabaseType, List<PredominantWait>> predominantWaitCache = new EnumMap<>(DatabaseType.class);

    @Autowired
    private IgniteParameterService parameterService;

    @Override
    public int getPredominantWaitThreshold(int databaseId) {
        // Goes to the parameter service on every call; nothing here is cached.
        return parameterService.getDatabaseParameterValue(databaseId, Parameter.PREDOMINANT_WAIT_THRESHOLD).getInteger();
    }

    @Override
    public Optional<PredominantWait> getPredominantWait(DatabaseType type, String waitType, boolean vmLinked) {
        if (predominantWaitCache.containsKey(type)) {
            return getPredominantWaitFromCache(type, waitType, vmLinked);
        }

        try {
            // putIfAbsent keeps the list already stored if another call filled this type first;
            // after an IOException nothing is stored, so the next request tries to load again.
            predominantWaitCache.putIfAbsent(type, loadPredominantWaitsForDatabase(type));
        } catch (IOException e) {
            LOGGER.error("Failed to load Predominant Wait configurations for {} database type to cache.", type, e);
            return Optional.empty();
        }
        return getPredominantWaitFromCache(type, waitType, vmLinked);
    }

    @VisibleForTesting
    List<PredominantWait> loadPredominantWaitsForDatabase(DatabaseType type) throws IOException {
        LOGGER.debug("loadPredominantWaitsForDatabase(dbType={})", type);
        return loadPredominantWaitConfigFile(
                getClass().getClassLoader().getResourceAsStream("resources/wait/predominantWait_" + type.name() + ".json"));
    }

    @VisibleForTesting
    List<PredominantWait> loadPredominantWaitConfigFile(InputStream configFile) throws IOException {
        // The anonymous TypeReference keeps the List element type, so Jackson builds
        // PredominantWaitConfig objects, mapping the JSON property linkedVm to the linkage flag.
        return new ObjectMapper().readValue(configFile, new TypeReference<List<PredominantWaitConfig>>() {})
                .stream()
                .flatMap(configuration -> {
                    List<PredominantWait> predominantWaitList = new ArrayList<>();
                    if (configuration.isDefault()) {
                        // The empty predominant is what PredominantWait.isDefault recognises as
                        // the default path.
                        predominantWaitList.add(new PredominantWait("", configuration.isLinkedToVirtualMachine(), configuration.getMetrics()));
                    } else {
                        // Example: a configuration with wait types A and B becomes two entries
                        // that share the same linkage flag and the same metrics list object.
                        predominantWaitList.addAll(configuration.getWaitTypes()
                                .stream()
                                .map(waitType -> new PredominantWait(waitType, configuration.isLinkedToVirtualMachine(), configuration.getMetrics()))
                                .collect(Collectors.toList()));
                    }
                    return predominantWaitList.stream();
        }).collect(Collectors.toList());
    }

    @VisibleForTesting
    Optional<PredominantWait> getPredominantWait(List<PredominantWait> predominantWaitList, String waitType, boolean vmLinked) {
        if (predominantWaitList == null || predominantWaitList.isEmpty()) {
            return Optional.empty();
        }

        // Linkage must match exactly; entries for the other linkage are never used, not even as a
        // default.
        final List<PredominantWait> linkedFilteredWaitList = predominantWaitList.stream()
                .filter(pw -> pw.isVmLinked() == vmLinked)
                .collect(Collectors.toList());

        List<PredominantWait> filteredWaitList = new ArrayList<>();
        if (StringUtils.isNotEmpty(waitType)) {
            // String.matches treats the predominant as a regular expression over the whole wait
            // type, so a predominant "LCK.*" matches "LCK_M_X"; an invalid pattern throws
            // PatternSyntaxException.
            linkedFilteredWaitList.stream()
                    .filter(config -> !config.isDefault() && waitType.matches(config.getPredominant()))
                    .collect(Collectors.toCollection(() -> filteredWaitList));
        }
        // Fall back to the default configuration unless exactly one specific one matched
        if (filteredWaitList.size() != 1) {
            // Example: if two specific entries match, or none does, or the wait type is empty, the
            // list is cleared and refilled with the default entries of the same linkage.
            filteredWaitList.clear();
            linkedFilteredWaitList.stream()
                    .filter(PredominantWait::isDefault)
                    .collect(Collectors.toCollection(() -> filteredWaitList));
        }

        if (filteredWaitList.size() == 1) {
            return Optional.of(filteredWaitList.get(0));
        }

        // Reached when there are no defaults or more than one default for the requested linkage.
        LOGGER.warn("Found {} Predominant Wait Type configurations, unable to determine the correct one to use.", filteredWaitList.size());
        return Optional.empty();
    }

    /* Important to note that from the cache we should only ever get back one and only one PredominantWait */
    private Optional<PredominantWait> getPredominantWaitFromCache(DatabaseType type, String waitTypeKey, boolean vmLinked) {
        LOGGER.debug("getPredominantWaitConfigFromCache(dbType={}, waitType={}, withVm={})", type, waitTypeKey, vmLinked);
        if (predominantWaitCache.containsKey(type)) {
            return getPredominantWait(predominantWaitCache.get(type), waitTypeKey, vmLinked);
        }
        return Optional.empty();
    }
}

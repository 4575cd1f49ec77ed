package com.telletix.dpa.plugin.platformconnect.dao;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the Platform Connect onboarding data in the repository as named values.
 */
public interface PlatformConnectDao {

    /**
     * Every stored value by name; empty when nothing is stored.
     */
    @NotNull
    Map<String, String> getValues();

    /**
     * Stores the value under the name; null removes it.
     */
    void setValue(@NotNull String name, @Nullable String value);

    /**
     * Removes every value.
     */
    void deleteAll();
}

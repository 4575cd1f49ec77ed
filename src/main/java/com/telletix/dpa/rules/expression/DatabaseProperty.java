package com.telletix.dpa.rules.expression;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The properties of a monitored database that a rule expression can name without brackets.
 */
public enum DatabaseProperty {
    NAME(MonitoredDatabase::getName),
    /**
     * The type string is read only when a type is set; otherwise the value is null.
     */
    TYPE(database -> database.getDatabaseType() == null ? null : database.getDatabaseTypeString()),
    VERSION(MonitoredDatabase::getDatabaseVersionAsString),
    HOST(MonitoredDatabase::getHostName),
    GROUP(database -> {
        DatabaseGroup group = database.getGroup();
        // A database without a group has a null group name.
        return group == null ? null : group.getName();
    });

    private final Function<MonitoredDatabase, String> reader;

    DatabaseProperty(Function<MonitoredDatabase, String> reader) {
        this.reader = reader;
    }

    /**
     * The value of the property for the database; null or empty when it has none.
     */
    @Nullable
    public String read(@NotNull MonitoredDatabase database) {
        return reader.apply(database);
    }

    /**
     * The property of the given name, ignoring case.
     */
    @NotNull
    public static Optional<DatabaseProperty> find(@NotNull String name) {
        // Locale.ROOT keeps the result independent of the default locale. Under a Turkish locale
        // "version" would upper-case to "VERSİON" and match nothing.
        String upperCaseName = name.toUpperCase(Locale.ROOT);
        // The constant names are the accepted spellings.
        return Arrays.stream(values()).filter(property -> property.name().equals(upperCaseName)).findFirst();
    }
}

package com.zaltadex.iwc.rest.internal.oraclerepoinfo.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A data transfer object that contains tablespace information of repository.
 * Instances of this class are returned by the rest call of {@link com.zaltadex.iwc.rest.internal.oraclerepoinfo.OracleRepositoryInfoController}.
 * <p>
 * Note: If attribute is null, it is not returned in JSON ({@link com.fasterxml.jackson.annotation.JsonInclude.Include#NON_EMPTY})
 *
 * @see com.telletix.dpa.database.oracle.serverinfo.domain.Tablespace
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TablespaceDto {

    private final String name;
    private final boolean autoExtensible;
    private final boolean defaultTablespace;

    public TablespaceDto(String name, boolean autoExtensible, boolean defaultTablespace) {
        this.name = name;
        this.autoExtensible = autoExtensible;
        this.defaultTablespace = defaultTablespace;
    }

    public String getName() {
        return name;
    }

    public boolean isAutoExtensible() {
        return autoExtensible;
    }

    public boolean isDefaultTablespace() {
        return defaultTablespace;
    }

    @Override
    public String toString() {
        // The prefix is "OracleTablespaceDto" and does not match the class name, so log searches
        // must use that text.
        return "OracleTablespaceDto{" +
                "name='" + name + '\'' +
                ", autoExtensible=" + autoExtensible +
                ", defaultTablespace=" + defaultTablespace +
                '}';
    }
}

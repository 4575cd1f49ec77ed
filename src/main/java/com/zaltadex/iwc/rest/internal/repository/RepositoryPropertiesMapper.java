/*
 * Converts a CreateRepositoryDto into RepositoryCreationProperties by choosing a builder for the
 * request's database type and filling it from the DTO. SQL Server and Azure SQL Database share one
 * helper for host, database, credentials and JDBC settings, while Oracle and MySQL fill their
 * builders inline. A missing port falls back to the engine's default, and host, user and query
 * text are trimmed while the password passes through unchanged. The connection schema is
 * DIRECT_CONNECT unless an Oracle request names another. The class holds no state, cannot be
 * instantiated, and is used through its one public static method.
 */
package com.zaltadex.iwc.rest.internal.repository;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.rest.internal.repository.domain.CreateRepositoryDto;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.builders.AzureSqlDbRepositoryRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.creation.domain.builders.BaseSqlServerRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.creation.domain.builders.MySqlRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.creation.domain.builders.OracleRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.creation.domain.builders.RepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.creation.domain.builders.SqlServerRepositoryCreationPropertiesBuilder;
import com.telletix.dpa.repository.domain.ConnectionSchema;
import com.telletix.dpa.rest.HttpStatus;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class RepositoryPropertiesMapper {

    private RepositoryPropertiesMapper() {
    }

    /**
     * Used for every SQL Server, Azure and MySQL request, and for Oracle requests that leave the
     * connection schema empty.
     */
    private static final ConnectionSchema DEFAULT_AUTHENTICATION_SCHEMA = ConnectionSchema.DIRECT_CONNECT;

    /**
     * These fallback ports apply only when the DTO's port is null; an explicit port, even 0, is
     * kept as given.
     */
    private static final int DEFAULT_SQL_SERVER_PORT = 1433;
    private static final int DEFAULT_ORACLE_PORT = 1521;
    private static final int DEFAULT_BASE_MYSQL_SERVER_PORT = 3306;

    public static RepositoryCreationProperties repoPropertiesMapperFromDto(CreateRepositoryDto requestDto) {
        // A null type makes the switch below throw NullPointerException, and a type without a case
        // ends in IllegalArgumentException rather than a DpaException.
        DatabaseType databaseType = requestDto.getDatabaseType();

        // The wildcard builder type lets each branch assign its own concrete builder, so one
        // build() call at the end produces the result.
        RepositoryCreationPropertiesBuilder<?> repositoryCreationProperties;
        switch (databaseType) {
            case SQLSERVER:
                SqlServerRepositoryCreationPropertiesBuilder sqlServerRepositoryCreationProperties = new SqlServerRepositoryCreationPropertiesBuilder();
                setBaseSqlServerProperties(sqlServerRepositoryCreationProperties, requestDto);
                // The port is only set when the host has no instance part (no backslash);
                // for "host\instance" it stays unset.
                if (requestDto.getHostName() == null || isNamedInstance(requestDto.getHostName())) {
                    // A null host also gets the port, and so does a plain host such as "dbhost",
                    // defaulting to 1433 when the DTO has none. For "dbhost\inst" the port is
                    // skipped even when the DTO supplies one.
                    sqlServerRepositoryCreationProperties.withPort(Objects.requireNonNullElse(requestDto.getPort(), DEFAULT_SQL_SERVER_PORT));
                }

                sqlServerRepositoryCreationProperties.withContactEmail(requestDto.getContactEmail())
                        .withContactName(requestDto.getContactName());

                repositoryCreationProperties = sqlServerRepositoryCreationProperties;
                break;
            case AZURESQLDB:
                AzureSqlDbRepositoryRepositoryCreationPropertiesBuilder azureRepoProperties = new AzureSqlDbRepositoryRepositoryCreationPropertiesBuilder();
                setBaseSqlServerProperties(azureRepoProperties, requestDto);
                // Azure always gets a port, with no instance check, and defaults to 1433 like SQL
                // Server.
                azureRepoProperties.withPort(Objects.requireNonNullElse(requestDto.getPort(), DEFAULT_SQL_SERVER_PORT));

                azureRepoProperties.withContactEmail(requestDto.getContactEmail())
                        .withContactName(requestDto.getContactName());

                repositoryCreationProperties = azureRepoProperties;
                break;
            case ORACLE:
                // This StringUtils is the commons-lang3 one, whose trim returns null for null
                // input, so absent text fields stay null instead of failing here.
                OracleRepositoryCreationPropertiesBuilder oracleRepositoryCreationProperties = new OracleRepositoryCreationPropertiesBuilder()
                        .withHost(StringUtils.trim(requestDto.getHostName()))
                        .withServiceName(StringUtils.trim(requestDto.getServiceName()))
                        .withSid(StringUtils.trim(requestDto.getSid()))
                        .withTnsDescriptor(StringUtils.trim(requestDto.getTnsDescriptor()))
                        .withFullUsername(StringUtils.trim(requestDto.getRepositoryUser()))
                        .withPassword(requestDto.getRepositoryPassword())
                        .withCredentialsRequest(StringUtils.trim(requestDto.getCyberArkQuery()))
                        .withTablespace(StringUtils.trim(requestDto.getTablespace()))
                        .withJdbcDriverProperties(JdbcUtils.deserializeProperties(requestDto.getJdbcUrlProperties()))
                        .withAdditionalProperties(JdbcUtils.deserializeProperties(requestDto.getConnectionProperties()));

                // Defaults to 1521 when the DTO port is null.
                oracleRepositoryCreationProperties.withPort(Objects.requireNonNullElse(requestDto.getPort(), DEFAULT_ORACLE_PORT));

                // A null or empty schema text selects the default. Any other text must parse
                // through ConnectionSchema.fromString.
                if (StringUtils.isNotEmpty(requestDto.getConnectionSchema())) {
                    try {
                        oracleRepositoryCreationProperties.withConnectionSchema(ConnectionSchema.fromString(requestDto.getConnectionSchema()));
                    } catch (IllegalArgumentException e) {
                        // The IllegalArgumentException is replaced, not wrapped, so the caller
                        // gets a 400 that carries the rejected schema text as context.
                        throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST)
                                .addContextInfo(new DpaContextParameter("ConnectionSchema", ParameterType.STRING, requestDto.getConnectionSchema()));
                    }
                } else {
                    oracleRepositoryCreationProperties.withConnectionSchema(DEFAULT_AUTHENTICATION_SCHEMA);
                }

                oracleRepositoryCreationProperties.withContactEmail(requestDto.getContactEmail())
                        .withContactName(requestDto.getContactName());

                repositoryCreationProperties = oracleRepositoryCreationProperties;
                break;
            case MYSQL:
                // MySQL sets the port inline with a default of 3306 and always uses the default
                // connection schema; no schema text from the DTO is read on this path.
                MySqlRepositoryCreationPropertiesBuilder mySqlRepositoryCreationProperties = new MySqlRepositoryCreationPropertiesBuilder()
                        .withHost(StringUtils.trim(requestDto.getHostName()))
                        .withPort(Objects.requireNonNullElse(requestDto.getPort(), DEFAULT_BASE_MYSQL_SERVER_PORT))
                        .withDatabaseName(requestDto.getDatabase())
                        .withFullUsername(StringUtils.trim(requestDto.getRepositoryUser()))
                        .withPassword(requestDto.getRepositoryPassword())
                        .withCredentialsRequest(StringUtils.trim(requestDto.getCyberArkQuery()))
                        .withConnectionSchema(DEFAULT_AUTHENTICATION_SCHEMA)
                        .withJdbcDriverProperties(JdbcUtils.deserializeProperties(requestDto.getJdbcUrlProperties()))
                        .withAdditionalProperties(JdbcUtils.deserializeProperties(requestDto.getConnectionProperties()));

                mySqlRepositoryCreationProperties.withContactEmail(requestDto.getContactEmail())
                    .withContactName(requestDto.getContactName());

                repositoryCreationProperties = mySqlRepositoryCreationProperties;
                break;
            default:
                throw new IllegalArgumentException("Database properties mapper not implemented for database type " + databaseType);
        }

        // The builder's build() validates or assembles the final properties; whatever it throws
        // propagates to the controller.
        return repositoryCreationProperties.build();
    }

    private static boolean isNamedInstance(String hostName) {
        // Returns true only for a non-null host without a backslash: "dbhost" gives true,
        // "dbhost\inst" gives false and null gives false.
        return hostName != null && !hostName.contains("\\");
    }

    /**
     * Fills the fields that SQL Server and Azure share; the bounded generic lets either concrete
     * builder be passed. Both branches call this before setting the port and contact fields.
     * Because it always sets the default connection schema, neither branch takes a schema from the
     * DTO.
     */
    private static void setBaseSqlServerProperties(BaseSqlServerRepositoryCreationPropertiesBuilder<? extends BaseSqlServerRepositoryCreationPropertiesBuilder<?>> baseSqlServerRepositoryCreationProperties,
                                                   CreateRepositoryDto requestDto) {
        baseSqlServerRepositoryCreationProperties.withHost(StringUtils.trim(requestDto.getHostName()))
                .withDatabaseName(requestDto.getDatabase())
                .withFullUsername(StringUtils.trim(requestDto.getRepositoryUser()))
                .withPassword(requestDto.getRepositoryPassword())
                .withCredentialsRequest(StringUtils.trim(requestDto.getCyberArkQuery()))
                .withJdbcDriverProperties(JdbcUtils.deserializeProperties(requestDto.getJdbcUrlProperties()))
                .withAdditionalProperties(JdbcUtils.deserializeProperties(requestDto.getConnectionProperties()));
        baseSqlServerRepositoryCreationProperties.withConnectionSchema(DEFAULT_AUTHENTICATION_SCHEMA);
    }
}

/*
 * Implements ConvDao with JdbcTemplate statements against the CONV table. An injected RowMapper
 * turns rows into VSphereServer objects, and an injected KeyGeneratorDao supplies new IDs; both
 * setters must run before the methods that use them. Read queries append optional WHERE and ORDER
 * BY fragments to one base SELECT, and each write method binds positional arguments to a fixed
 * statement. getServerInfo chooses an Oracle or ANSI-join form of the same counting query from the
 * repository database type.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.idc.vsphere.registration.VSphereServerInfo;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class ConvDaoImpl extends AbstractRepositoryDao
        implements ConvDao {

    /**
     * Selects the same 11 columns that ConvRowMapper reads, so that mapper can be injected as
     * convRowMapper.
     */
    private static final String SQL_GET_VSPHERE_SERVERS = "select ID,NAME,UUID,SERVER_TYPE,VERSION,SERVER,PORT,"
            + "IGNORE_CERT,ENABLED,COMMAND,STATUS from CONV";

    private static final String SQL_GET_VSPHERE_SERVERS_WHERE_ID_CLAUSE = " where ID=?";

    /**
     * The clause fragments start with a space so they can be appended straight onto the base
     * SELECT.
     */
    private static final String SQL_GET_VSPHERE_SERVERS_WHERE_ENABLED_CLAUSE = " where ENABLED='Y' ";

    private static final String SQL_GET_VSPHERE_SERVERS_ORDER_CLAUSE = " order by NAME";

    /**
     * USERNAME and PASSWORD are always written as empty string literals, which leaves 11
     * placeholders that addServer fills in column order.
     */
    private static final String SQL_ADD_SERVERS = "insert into CONV "
            + "(ID,NAME,UUID,SERVER_TYPE,VERSION,USERNAME,PASSWORD,SERVER,PORT,IGNORE_CERT,ENABLED,COMMAND,STATUS) "
            + "values (?,?,?,?,?,'','',?,?,?,?,?,?)";

    private static final String SQL_UPDATE_NAME_VERSION = "update CONV set NAME=?,VERSION=? where ID=?";

    private static final String SQL_UPDATE_SERVER = "update CONV set SERVER=?,PORT=? where ID = ?";

    private static final String SQL_UPDATE_VSPHERE_STATUS = "update CONV set STATUS=? where ID =?";

    private static final String SQL_UPDATE_VSPHERE_COMMAND = "update CONV set COMMAND=? where ID =?";

    private static final String SQL_UPDATE_VSPHERE_ENABLED = "update CONV set ENABLED=? where ID =?";

    private static final String SQL_DELETE_VSPHERE = "delete from CONV where ID =?";

    //
    // Constants for getServerInfo
    //
    private static final String GET_VSPHERE_SERVER_INFO_ORACLE = "select ID, NAME, SERVER_TYPE, "
    		+ "NVL(MONITOREDVMS,0) as MONITOREDVMS, NVL(MONITOREDHOSTS,0) as MONITOREDHOSTS from CONV V, "
            + "( select VM.SERVER_ID VMSERVERID, count(distinct VM.ID) as MONITOREDVMS from CONV_VM VM, COND D where D.VMID = VM.ID group by VM.SERVER_ID ) VMS, "
            + "( select H.SERVER_ID HOSTSERVERID, count(distinct H.ID) MONITOREDHOSTS from CONV_VM VM, CONV_HOST H, COND D where VM.CURRENT_HOST_ID = H.ID and D.VMID = VM.ID group by H.SERVER_ID ) HOSTS "
            + "where V.ID = VMS.VMSERVERID (+) and V.ID = HOSTS.HOSTSERVERID (+)";

    /**
     * Gives the same result as the Oracle query, with LEFT OUTER JOINs in place of the (+)
     * markers. Each subquery groups by server id, so every CONV row appears once. It counts
     * distinct VMs that have a COND row and the distinct current hosts of those VMs, and COALESCE
     * turns a missing count into 0.
     */
    private static final String GET_VSPHERE_SERVER_INFO_SQL_SERVER = "select ID, NAME, SERVER_TYPE, "
    		+ "COALESCE(MONITOREDVMS,0) as MONITOREDVMS, COALESCE(MONITOREDHOSTS,0) as MONITOREDHOSTS "
    		+ "from CONV V "
    		+ "left outer join ( select VM.SERVER_ID VMSERVERID, count(distinct VM.ID) MONITOREDVMS "
    		+ "from CONV_VM VM, COND D where D.VMID = VM.ID group by VM.SERVER_ID ) VMS on V.ID = VMS.VMSERVERID "
    		+ "left outer join ( select H.SERVER_ID HOSTSERVERID, count(distinct H.ID) MONITOREDHOSTS "
    		+ "from CONV_VM VM, CONV_HOST H, COND D where D.VMID = VM.ID and VM.CURRENT_HOST_ID = H.ID group by H.SERVER_ID ) HOSTS on V.ID = HOSTS.HOSTSERVERID";

    /**
     * Used by getServers and getServer to turn each CONV row into a VSphereServer.
     */
    private RowMapper<VSphereServer> convRowMapper;
    /**
     * addServer takes each new ID from it under the key name "CONV" and binds that ID explicitly
     * in the insert.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setConvRowMapper(final RowMapper<VSphereServer> convRowMapper) {
        this.convRowMapper = convRowMapper;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @Override
    public List<VSphereServer> getServers(final boolean includeDisabledVcenters, boolean sorted) {
        StringBuilder sb = new StringBuilder();
        sb.append(SQL_GET_VSPHERE_SERVERS);

        if (!includeDisabledVcenters) {
            sb.append(SQL_GET_VSPHERE_SERVERS_WHERE_ENABLED_CLAUSE);
        }

        // Appended after the WHERE fragment, as SQL requires. For example,
        // includeDisabledVcenters=false and sorted=true give "... from CONV where ENABLED='Y'
        // order by NAME".
        if (sorted) {
            sb.append(SQL_GET_VSPHERE_SERVERS_ORDER_CLAUSE);
        }

        List<VSphereServer> servers = getJdbcTemplate().query(sb.toString(), convRowMapper);
        return servers;
    }

    @Override
    public VSphereServer getServer(final Integer id) {
        String sql = SQL_GET_VSPHERE_SERVERS + SQL_GET_VSPHERE_SERVERS_WHERE_ID_CLAUSE;

        VSphereServer result = null;

        Object[] args = new Object[1];
        args[0] = id;

        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, so
            // catching it makes an unknown id return null. Other failures still propagate.
            result = (getJdbcTemplate().queryForObject(sql, args, convRowMapper));
        } catch (EmptyResultDataAccessException e) {
            // This is ok.
        }

        return result;
    }

    @Override
    public int addServer(final VSphereServer server) {
        Integer id = keyGeneratorDao.generateKey("CONV").intValue();
        // Booleans are stored as "Y"/"N", the same encoding ConvRowMapper decodes.
        String sslAsDbString = (server.getIgnoreCerts()) ? "Y" : "N";
        String enabledAsDbString = (server.getEnabled()) ? "Y" : "N";

        // The order must match the placeholders of SQL_ADD_SERVERS: ID, NAME, UUID, SERVER_TYPE,
        // VERSION, SERVER, PORT, IGNORE_CERT, ENABLED, COMMAND, STATUS. getServerType() must be
        // non-null because its key is read here.
        Object[] args = {
                id,
                server.getName(),
                server.getUuid(),
                server.getServerType().getKey(),
                server.getVersion(),
                server.getHost(),
                server.getPort(),
                sslAsDbString,
                enabledAsDbString,
                server.getCommand(),
                server.getStatus()
        };
        int result = getJdbcTemplate().update(SQL_ADD_SERVERS, args);
        // The new id is written back to the caller's object only after the insert returns; if
        // update throws, server keeps its previous id.
        server.setId(id);
        return result;
    }

    @Override
    public int updateServer(final VSphereServer server) {
        Object[] args = new Object[3];
        args[0] = server.getHost();
        args[1] = server.getPort();
        args[2] = server.getId();

        // Returns the affected row count, which is 0 when no row has server.getId().
        int result = getJdbcTemplate().update(SQL_UPDATE_SERVER, args);
        return result;
    }

    @Override
    public int deleteServer(final Integer id) {
        Object[] args = new Object[1];
        args[0] = id;

        // Returns 0 when no row has the given id.
        int result = getJdbcTemplate().update(SQL_DELETE_VSPHERE, args);
        return result;
    }

    @Override
    public void setMonitoredVsphereStatus(final Integer id, final MonitorObjectStatus status) {
        Object[] args = new Object[2];
        // Status is bound as its toString() text with explicit SQL types; a null status throws
        // NullPointerException before any SQL runs.
        args[0] = status.toString();
        args[1] = id;

        int[] argTypes = new int[2];
        argTypes[0] = Types.VARCHAR;
        argTypes[1] = Types.INTEGER;

        getJdbcTemplate().update(SQL_UPDATE_VSPHERE_STATUS, args, argTypes);
    }

    @Override
    public void setMonitoredVsphereCommand(final Integer id, final MonitorObjectCommand command) {
        Object[] args = new Object[2];
        // Follows the same binding as the status update; a null command throws
        // NullPointerException here.
        args[0] = command.toString();
        args[1] = id;

        int[] argTypes = new int[2];
        argTypes[0] = Types.VARCHAR;
        argTypes[1] = Types.INTEGER;

        getJdbcTemplate().update(SQL_UPDATE_VSPHERE_COMMAND, args, argTypes);
    }

    @Override
    public void setMonitoredVsphereEnabled(final Integer id, final char enabled) {
        Object[] args = new Object[2];
        // The char is autoboxed to Character and bound as VARCHAR.
        args[0] = enabled;
        args[1] = id;

        int[] argTypes = new int[2];
        argTypes[0] = Types.VARCHAR;
        argTypes[1] = Types.INTEGER;

        getJdbcTemplate().update(SQL_UPDATE_VSPHERE_ENABLED, args, argTypes);
    }

    @Override
    public void updateServerNameAndVersion(final Integer id, final String name, final String version) {
        Object[] args = new Object[3];
        args[0] = name;
        args[1] = version;
        args[2] = id;

        // The affected row count is discarded, so an unknown id changes nothing and raises no
        // error.
        getJdbcTemplate().update(SQL_UPDATE_NAME_VERSION, args);
    }

    //
    // Methods for getServerInfo
    //
    @Override
    public List<VSphereServerInfo> getServerInfo() {
        // Declared final so the anonymous row handler below can append to it.
        final List<VSphereServerInfo> serverInfo = new ArrayList<>();
        try {
        	String sql = null;

        	// MySQL and the SQL Server and Azure types share the ANSI-join query. Any other type
        	// throws IllegalArgumentException, which the EmptyResultDataAccessException catch does
        	// not handle.
        	switch (getRepositoryDatabaseType()) {
        	case ORACLE:
        		sql = GET_VSPHERE_SERVER_INFO_ORACLE;
        		break;

        	case SQLSERVER:
        	case AZURESQLDB:
        	case AZURESQLMI:
        	case MYSQL:
        		sql = GET_VSPHERE_SERVER_INFO_SQL_SERVER;
        		break;
        	default:
        		throw new IllegalArgumentException("Unsupported Repository type" + getRepositoryDatabaseType());
        	}

            // The query has no ORDER BY, so rows are added in whatever order the database returns
            // them.
            getJdbcTemplate().query(sql, new RowCallbackHandler() {

                @Override
                public void processRow(final ResultSet resultSet) throws SQLException {
                    int id = resultSet.getInt("ID");
                    String name = resultSet.getString("NAME");
                    String serverType = resultSet.getString("SERVER_TYPE");
                    // getInt returns 0 for SQL NULL, and NVL or COALESCE already turns a missing
                    // count into 0.
                    int monitoredVms = resultSet.getInt("MONITOREDVMS");
                    int monitoredHosts = resultSet.getInt("MONITOREDHOSTS");

                    // Hosts are passed before VMs here, the reverse of the order the columns are
                    // read above.
                    VSphereServerInfo info = new VSphereServerInfo(id, name, serverType, monitoredHosts, monitoredVms);
                    serverInfo.add(info);

                }
            });
        } catch (EmptyResultDataAccessException e) {
            // This is ok.
        }
        // Never null: an empty CONV table gives an empty list.
        return serverInfo;
    }

}

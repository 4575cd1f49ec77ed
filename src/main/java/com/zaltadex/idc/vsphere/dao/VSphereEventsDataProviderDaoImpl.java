/*
 * Reads, inserts and deletes rows of the CONV_EVENT table through Spring's JdbcTemplate.
 * getVsphereEvents returns an entity's events in a time window. For VM_AND_HOST requests,
 * getSqlAndParametersForHostAndVmEvents adds one OR clause for each host the VM resided on,
 * bounded by that residency's own interval. insertEvents batch-writes ConvEvent rows and truncates
 * descriptions to the configured chunk length; the caller sets each row's ID, which
 * getNextConvEventKeys can allocate from the key generator. residencyService, parameterService and
 * keyGeneratorDao are injected through setters and must be set before the methods that use them.
 */
package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.idc.vsphere.events.ConvEvent;
import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.vsphere.events.VSphereEvent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

public class VSphereEventsDataProviderDaoImpl extends AbstractRepositoryDao implements VSphereEventsDataProviderDao {

    /**
     * The three placeholders are entity id, window start and window end; BETWEEN includes both
     * ends.
     */
    private static final String GET_VSPHERE_EVENTS_BASE_SQL = "select CONV_EVENT.ENTITY_ID, CONV_EVENT.EVENT_DATE,CONV_EVENT.EVENT_DESCRIPTION from CONV_EVENT "
            + "where (CONV_EVENT.ENTITY_ID = ? and CONV_EVENT.EVENT_DATE between ? and ?) ";

    /**
     * The four placeholders are host id, residency start, residency end and the VM id; host rows
     * whose PARENT_ENTITY_ID equals the VM id are left out, and rows with a null parent are kept.
     */
    private static final String GET_VSPHERE_EVENTS_ADD_HOST_SQL = "or (CONV_EVENT.ENTITY_ID = ? and CONV_EVENT.EVENT_DATE between ? and ? "
            + "and (CONV_EVENT.PARENT_ENTITY_ID IS NULL or CONV_EVENT.PARENT_ENTITY_ID <> ?)) ";

    private static final String DELETE_VSPHERE_EVENTS_BY_SERVER_ID_SQL = "delete from CONV_EVENT where SERVER_ID = ?";

    /**
     * Appended after every OR clause, so all rows from the base clause and the host clauses come
     * back in one date-ascending order.
     */
    private static final String GET_VSPHERE_EVENTS_ORDER_BY = "order by CONV_EVENT.EVENT_DATE asc";

    /**
     * The column order here fixes the parameter indexes 1 to 7 used in insertEvents.
     */
    private static final String INSERT_VSPHERE_EVENTS = "insert into CONV_EVENT"
            + " (ID, SERVER_ID, ENTITY_ID, PARENT_ID, PARENT_ENTITY_ID, EVENT_DATE, EVENT_DESCRIPTION)"
            + " values (?,?,?,?,?,?,?)";

    private VSphereResidencyService residencyService;
    private IgniteParameterService parameterService;
    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * A null or unrecognised request type raises IllegalArgumentException, which this method does
     * not catch; each row becomes a VSphereEvent flagged true only when its ENTITY_ID equals the
     * requested id.
     */
    public List<VSphereEvent> getVsphereEvents(long id, long startDate, long endDate, EventRequestType eventRequestType) {

        final List<VSphereEvent> events = new ArrayList<VSphereEvent>();

        // Get the sql and parameters for the events
        try {
            String sql = null;
            Object[] parameters = null;
            int[] types = null;
            if (EventRequestType.VM == eventRequestType) {
                // we only need to get the VM events
                parameters = new Object[]{id, DateTimeUtils.getCalendar(startDate), DateTimeUtils.getCalendar(endDate)};
                types = new int[]{Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP};
                sql = GET_VSPHERE_EVENTS_BASE_SQL + GET_VSPHERE_EVENTS_ORDER_BY;
            } else if (EventRequestType.VM_AND_HOST == eventRequestType) {
                // we want to get the host events for the vm
                // Need to gather residency information and then add events for the host
                Object[] sqlParams = getSqlAndParametersForHostAndVmEvents(id, startDate, endDate);
                sql = (String) sqlParams[0];
                parameters = (Object[]) sqlParams[1];
                types = (int[]) sqlParams[2];
            } else {
                throw new IllegalArgumentException("The request event type [" + eventRequestType + "] was unknown.");
            }

            // Now Call the query
            final GregorianCalendar repoCalendar = new GregorianCalendar();
            getJdbcTemplate().query(sql, parameters, types, new RowCallbackHandler() {

                public void processRow(ResultSet resultSet) throws SQLException {
                    long eventIdBean = resultSet.getLong("ENTITY_ID");
                    Timestamp eventDate = resultSet.getTimestamp("EVENT_DATE", repoCalendar);
                    // A row with a null EVENT_DATE gets -1 as its date.
                    long eventDateLong = -1;
                    if (eventDate != null) {
                        eventDateLong = eventDate.getTime();
                    }
                    String eventDesc = resultSet.getString("EVENT_DESCRIPTION");
                    // For a request with id 42, a host row whose ENTITY_ID is 7 is flagged false,
                    // and the VM's own rows are flagged true.
                    VSphereEvent vSphereEvent = new VSphereEvent(eventIdBean, eventDateLong, eventDesc, (eventIdBean == id));
                    events.add(vSphereEvent);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            // DO nothing in this case. The list is just empty
        }
        return events;
    }

    /**
     * Returns {sql, parameters, types} in that order, and getVsphereEvents casts by index, so the
     * positions must not change. With two host residencies, the SQL gets two OR clauses and the
     * parameters grow from 3 to 3 + 2×4 = 11, with 11 matching types. The residency timeline is
     * fetched for the requested window, but each host clause is bounded by that residency's start
     * and end times.
     */
    private Object[] getSqlAndParametersForHostAndVmEvents(long entityId, long startDate, long endDate) {
        Object[] returnArray = new Object[3];
        List<Object> parameterList = new ArrayList<Object>();
        List<Integer> typeList = new ArrayList<Integer>();

        // Build the SQL, parameter and type arrays for the sql
        StringBuilder sb = new StringBuilder();
        sb.append(GET_VSPHERE_EVENTS_BASE_SQL);
        parameterList.add(Long.valueOf(entityId));
        parameterList.add(DateTimeUtils.getCalendar(startDate));
        parameterList.add(DateTimeUtils.getCalendar(endDate));
        typeList.add(Types.NUMERIC);
        typeList.add(Types.TIMESTAMP);
        typeList.add(Types.TIMESTAMP);

        // Get the residencies for the virtual machine and add the SQL for each host residency
        for (Residency residency : residencyService.getVirtualMachineResidencyTimeline(entityId, startDate, endDate).getHostResidencies()) {
            long hostId = residency.getId();
            long sid = residency.getStartTime();
            long eid = residency.getEndTime();
            sb.append(GET_VSPHERE_EVENTS_ADD_HOST_SQL);
            parameterList.add(Long.valueOf(hostId));
            parameterList.add(DateTimeUtils.getCalendar(sid));
            parameterList.add(DateTimeUtils.getCalendar(eid));
            parameterList.add(Long.valueOf(entityId));
            typeList.add(Types.NUMERIC);
            typeList.add(Types.TIMESTAMP);
            typeList.add(Types.TIMESTAMP);
            typeList.add(Types.NUMERIC);
        }
        sb.append(GET_VSPHERE_EVENTS_ORDER_BY);

        // Now we need to build the parameter and type arrays from the lists
        Object[] parameters = parameterList.toArray();
        // The parameter and type lists are filled in lockstep, so sizing the types array from the
        // parameter count gives one SQL type per parameter.
        int numberOfTypes = parameterList.size();
        int[] types = new int[numberOfTypes];
        for (int i = 0; i < numberOfTypes; i++) {
            types[i] = typeList.get(i).intValue();
        }

        // Now we can create the return array
        returnArray[0] = sb.toString();
        returnArray[1] = parameters;
        returnArray[2] = types;

        return returnArray;
    }

    /**
     * A null or empty list returns 0 without touching the database. Otherwise, the returned count
     * is the list size after DaoUtils has checked the batch results against it.
     */
    public int insertEvents(final List<ConvEvent> vsphereEvents) {
        if (vsphereEvents == null || vsphereEvents.isEmpty()) {
            return 0;
        }

        int[] result = getJdbcTemplate().batchUpdate(INSERT_VSPHERE_EVENTS,
                new BatchPreparedStatementSetter() {

                    public void setValues(PreparedStatement preparedStatement, int i)
                            throws SQLException {
                        ConvEvent convEvent = vsphereEvents.get(i);

                        // (ID, SERVER_ID, ENTITY_ID, PARENT_ID, PARENT_ENTITY_ID, EVENT_DATE, EVENT_DESCRIPTION)
                        preparedStatement.setInt(1, convEvent.getId());
                        preparedStatement.setInt(2, convEvent.getServerId());
                        preparedStatement.setLong(3, convEvent.getEntityId());
                        // Missing parent values are written as SQL NULL with types that match the
                        // setInt and setLong calls used when a value is present.
                        if (convEvent.getParentId() != null) {
                            preparedStatement.setInt(4, convEvent.getParentId());
                        } else {
                            preparedStatement.setNull(4, Types.INTEGER);
                        }
                        if (convEvent.getParentEntityId() != null) {
                            preparedStatement.setLong(5, convEvent.getParentEntityId());
                        } else {
                            preparedStatement.setNull(5, Types.BIGINT);
                        }
                        preparedStatement.setTimestamp(6, convEvent.getEventDate());

                        // Now handle the max description length
                        int maxDescriptionLength = getMaxDescriptionLength();
                        if (convEvent.getEventDescription().length() > maxDescriptionLength) {
                            String subString = convEvent.getEventDescription().substring(0, maxDescriptionLength);
                            preparedStatement.setString(7, subString);
                        } else {
                            preparedStatement.setString(7, convEvent.getEventDescription());
                        }
                    }

                    public int getBatchSize() {
                        return vsphereEvents.size();
                    }
                });
        DaoUtils.verifyBatchInsertResults(result, vsphereEvents.size());
        return vsphereEvents.size();
    }

    /**
     * Keys are generated under the table name CONV_EVENT and narrowed with intValue, which keeps
     * only the low 32 bits, so a generated key must stay within int range to come out unchanged.
     */
    public int[] getNextConvEventKeys(int keyQuantity) {
        // Get The next keys for the events
        Long[] eventKeyLongs = keyGeneratorDao.generateKeys("CONV_EVENT", keyQuantity);
        int[] eventKeys = new int[eventKeyLongs.length];
        for (int i = 0; i < eventKeyLongs.length; i++) {
            eventKeys[i] = eventKeyLongs[i].intValue();
        }
        return eventKeys;
    }

    /**
     * Returns the number of rows JdbcTemplate reports as deleted, which is 0 when the server has
     * no events.
     */
    public int deleteEventsForServer(Integer serverId) {
        Object[] params = {serverId};
        int result = getJdbcTemplate().update(DELETE_VSPHERE_EVENTS_BY_SERVER_ID_SQL, params);
        return result;
    }

    /**
     * Uses the same rule as the reader DAO: the double-byte chunk length when the server uses
     * double-byte characters and the other length otherwise, read again on each call.
     */
    private int getMaxDescriptionLength() {
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }
}

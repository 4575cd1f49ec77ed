/*
 * Persists license allocations as rows of CONLIC_INSTANCE_ALLOCATION through the inherited JDBC
 * template. Reading turns each row into a LicenseAllocation built from its product key and
 * consumer id, and logs and skips rows that cannot be converted. Saving replaces the table
 * wholesale: it deletes every row, then batch-inserts one row per allocation through the nested
 * setter and checks the results against the list size.
 */
package com.zaltadex.ignite.license.dao;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.mapping.LicenseAllocation;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

public class LicenseAllocationDaoImpl extends AbstractRepositoryDao implements LicenseAllocationDao {
    @Override
    public List<LicenseAllocation> getAllocationState() {
        String sql = "select CONSUMER_ID,PRODUCT,DB_TYPE from CONLIC_INSTANCE_ALLOCATION";
        final List<LicenseAllocation> allocationList = new ArrayList<LicenseAllocation>();
        // The callback runs once per row and appends to the captured final list, so the returned
        // list keeps result set order, minus any skipped rows.
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                String productKey = resultSet.getString("PRODUCT");
                LicenseProduct licenseProduct = LicenseProduct.fromProductKey(productKey);
                // An unrecognised product key gives null here, and the row is logged and dropped
                // instead of failing the whole read.
                if (licenseProduct != null) {
                    String id = resultSet.getString("CONSUMER_ID");
                    // Any exception from parsing the id or building the allocation is caught per
                    // row, so one malformed CONSUMER_ID loses only that record.
                    try {
                        LicenseConsumerId consumerId = LicenseConsumerId.fromString(id);
                        LicenseAllocation allocation = new LicenseAllocation(licenseProduct, consumerId);
                        allocationList.add(allocation);
                    } catch (Exception exc) {
                        logger.warn("Invalid License Allocation Record [productKey={}, consumerId={}]", productKey,
                                id);
                    }
                } else {
                    logger.warn("Invalid License Allocation Record [productKey={}]", productKey);
                }
            }
        });
        return allocationList;
    }

    @Override
    public void saveAllocationState(List<LicenseAllocation> allocation) {
        //clear out the current state by deleting everything in the table
        getJdbcTemplate().update("delete from CONLIC_INSTANCE_ALLOCATION");
        //now, insert records for this new state.
        String sql= "insert into CONLIC_INSTANCE_ALLOCATION (CONSUMER_ID,PRODUCT,DB_TYPE) values (?,?,?)";
        // Because the delete runs first, the table ends up holding exactly the given list; an
        // empty list leaves it empty through a zero-size batch.
        LicenseAllocationDaoImpl.AllocationStateBatchHandler batchSetter = new LicenseAllocationDaoImpl.
                AllocationStateBatchHandler(allocation);
        int[] insertResults = getJdbcTemplate().batchUpdate(sql,batchSetter);
        verifyBatchInsertResults(insertResults, allocation.size());
    }

    private static class AllocationStateBatchHandler implements BatchPreparedStatementSetter {
        private List<LicenseAllocation> allocationRecords;
        private AllocationStateBatchHandler(List<LicenseAllocation> allocationRecords) {
            this.allocationRecords = allocationRecords;
        }

        public int getBatchSize() {
            return allocationRecords.size();
        }

        /**
         * The template calls this for each index from 0 to getBatchSize()-1, and the three
         * parameters follow the insert's column order.
         */
        public void setValues(PreparedStatement preparedStatement, int index) throws SQLException {
            LicenseAllocation record = allocationRecords.get(index);
            preparedStatement.setString(1, record.getConsumerId().getId()); //CONSUMER_ID
            preparedStatement.setString(2, record.getProduct().getProductKey()); //PRODUCT
            preparedStatement.setString(3, record.getConsumerId().getDatabaseType().getTypeCode()); //DBTYPE
        }
    }
}

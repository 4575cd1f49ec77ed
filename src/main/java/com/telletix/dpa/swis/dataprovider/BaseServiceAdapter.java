package com.telletix.dpa.swis.dataprovider;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.DataServices;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for adapter to repository management service and monitoring service
 * Has some common properties and mutual code 
 *
 */
public abstract class BaseServiceAdapter {

    /**
     * Built from getClass(), so log output names the concrete subclass.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    protected RepositoryManagementService repositoryManagementService;
    
    protected DataServices dataServices;
    
    protected SqlStatementService sqlStatementService;
    
  
    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    public void setDataServices(DataServices dataServices) {
        this.dataServices = dataServices;
    }

    public void setSqlStatementService(SqlStatementService sqlStatementService) {
        this.sqlStatementService = sqlStatementService;
    }

    /**
     * Returns a map from string hashes to string representations of SQL statements for given SQL statement hashes selecting statements from given database
     * @param sqlHashes Statement hashes
     * @param database Database to select statements from
     * @return Map statement hash to statement string
     */
    protected Map<String, String> mapSqlHashToText(String[] sqlHashes, MonitoredDatabase database) {
        
        Map<String, String> statements = new HashMap<>();
        SQLText[] statementText = null;
        
        
        //Null hashes are dropped before querying the statement service
        String[] hashes;
        // The filtered copy is built only when a null is present. Otherwise the array is cloned,
        // so the service never receives the caller's array.
        if (ArrayUtils.contains(sqlHashes, null)){
            ArrayList<String> notNullSQLHashes = new ArrayList<>();
            for (String sqlHash: sqlHashes){
                if (sqlHash != null){
                    notNullSQLHashes.add(sqlHash);
                }
            }
            hashes = notNullSQLHashes.toArray(new String[notNullSQLHashes.size()]);
        } else {
            hashes = ArrayUtils.clone(sqlHashes);
        }
        
        try {
            // Any failure, including a null sqlHashes array, is only logged at debug level and
            // yields an empty or partial map.
            statementText = sqlStatementService.getSQLText(database, hashes);
            for (SQLText statement : statementText) {
                // Hashes the service returns no text for are absent from the map; duplicate hashes
                // collapse into one entry.
                statements.put(statement.getHash(), statement.getRawText());
            }
        } catch (Exception ex) {
            logger.debug("Unable to get SQL text: {}", ex.getMessage(), ex);
        }

        return statements;
     
    }
    
}

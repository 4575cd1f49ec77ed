/*
 * Reads rule and custom-entity names from database tables through the JdbcTemplate that
 * JdbcDaoSupport supplies, so a DataSource or template must be set before any method runs.
 * getRuleName fetches one name by ID, and getRules turns every rule row into a RuleDTO.
 * getCustomEntityExportSummary runs three separate name-only queries for alerts, rules and custom
 * properties and packs the three lists into one summary DTO. Each private row mapper reads a
 * single column, so the summary holds plain strings.
 */
package com.zaltadex.iwc.customentities;

import com.zaltadex.iwc.rest.internal.customentities.domain.CustomEntityExportSummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class CustomEntitiesDAOImpl extends JdbcDaoSupport implements CustomEntitiesDAO{
	
	   private static final Logger LOGGER = LoggerFactory.getLogger(CustomEntitiesDAOImpl.class);
	
	   private static final String SQL_GET_RULE_NAME = "select NAME from CON_RULE_DEFINITION where ID = ?";
	   private static final String SQL_GET_ALL_RULES = "select NAME, DESCRIPTION, RULE_EXPRESSION from CON_RULE_DEFINITION";
	   private static final String SQL_GET_ALERTS_NAME = "select ALERTNAME from CON_ALERT";
	   /**
	    * Selects names only, unlike SQL_GET_ALL_RULES; RulesList reads it back as "NAME", which
	    * works because JDBC column labels match without regard to case.
	    */
	   private static final String SQL_GET_RULES_NAME = "select Name from CON_RULE_DEFINITION";
	   private static final String SQL_GET_CUSTOM_PROPERTIES_NAME = "select NAME from COND_CPROPS_KEYS";
	  
	   
	   
	   @Override
	    public String getRuleName(final Integer ruleId) {
	        // queryForObject needs exactly one row: an unknown ID makes Spring throw
	        // EmptyResultDataAccessException, and a duplicated ID throws
	        // IncorrectResultSizeDataAccessException.
	        return getJdbcTemplate().queryForObject(SQL_GET_RULE_NAME, String.class, new Object[]{ruleId});
	    }
	   
	   
	   /**
       * {@inheritDoc}
       */
      @Override
      public List<RuleDTO> getRules()
      {
         LOGGER.trace("getRules()");
         
      	// The mapper runs once per row and copies the three columns by label, so an empty table
      	// gives an empty list rather than null.
      	List<RuleDTO> ruleList = getJdbcTemplate().query(SQL_GET_ALL_RULES, new RowMapper<RuleDTO>()
   		{
   			@Override
   			public RuleDTO mapRow(ResultSet resultSet, int rowNum)	throws SQLException {
   				RuleDTO ruleDTO = new RuleDTO();
   				ruleDTO.setName(resultSet.getString("NAME"));
   				ruleDTO.setDescription(resultSet.getString("DESCRIPTION"));
   				ruleDTO.setRuleExpression(resultSet.getString("RULE_EXPRESSION"));
   				return ruleDTO;
   			}
   		});
      	return ruleList;
      }
      /**
       * returns the custom entity details
       * @return CustomEntityExportSummaryDTO
       */
      public CustomEntityExportSummaryDTO getCustomEntityExportSummary() {
    	  // The three queries run one after another, and each list is set even when empty.
    	  CustomEntityExportSummaryDTO customEntityExportSummary = new CustomEntityExportSummaryDTO();
    	  List<String> alertsName = getAlertsNameList();
    	  List<String> rulesName = getRulesList();
    	  List<String> customprpop = getCustomPropertiesList();
    	  customEntityExportSummary.setAlertList(alertsName);
    	  customEntityExportSummary.setRuleList(rulesName);
    	  customEntityExportSummary.setCustomPropertiesList(customprpop);
    	  
		return customEntityExportSummary;
	}
      
      private List<String> getCustomPropertiesList() {
    	  List<String> custompropertiesSummary = getJdbcTemplate().query(SQL_GET_CUSTOM_PROPERTIES_NAME, new CustomPropertiesList());
    	return custompropertiesSummary;
		
      }

	private List<String> getAlertsNameList() {
    	  List<String> alertsSummary = getJdbcTemplate().query(SQL_GET_ALERTS_NAME, new AlertsList());
    	return alertsSummary;
		
      }

	private List<String> getRulesList() {
		 List<String> ruleSummary = getJdbcTemplate().query(SQL_GET_RULES_NAME, new RulesList());
		return ruleSummary;
	}


	/**
	 * Returns the column value as is, so a NULL alert name becomes a null list entry.
	 */
	private class AlertsList implements RowMapper<String> {

		@Override
		public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			
			String alertName = resultSet.getString("ALERTNAME");
			return alertName;
		}

	}
	
	private class CustomPropertiesList implements RowMapper<String> {

		@Override
		public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			
			String customProperties = resultSet.getString("NAME");
			return customProperties;
		}

	}
	
	private class RulesList implements RowMapper<String> {

		@Override
		public String mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			
			String ruleName = resultSet.getString("NAME");
			return ruleName;
		}

	}
	


   


}

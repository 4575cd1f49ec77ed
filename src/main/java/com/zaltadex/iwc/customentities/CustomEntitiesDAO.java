package com.zaltadex.iwc.customentities;

import com.zaltadex.iwc.rest.internal.customentities.domain.CustomEntityExportSummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;

import java.util.List;

/**
 * Interface to define methods to act on Custom Entities.
 */
public interface CustomEntitiesDAO {


	/**
	 * Retrieve the name of an IGNRULE by identifier.
	 *  
	 * @param ruleId the identifier to retrieve the rule name for.
	 * 
	 * @return the name of the rule.
	 */
	public String getRuleName(Integer ruleId);
    
   /**
    * Returns all rules
    *
    * @return a list of rules
    */
   public List <RuleDTO> getRules();
   
   /**
    * Return the custom entity details
    * @return CustomEntityExportSummaryDTO
    */
   CustomEntityExportSummaryDTO getCustomEntityExportSummary();

}

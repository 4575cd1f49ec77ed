package com.zaltadex.iwc.customentities;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomEntityExportSummaryDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.CustomPropertyDTO;
import com.zaltadex.iwc.rest.internal.customentities.domain.RuleDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Interface to define methods act on custom entities.
 */

public interface CustomEntitiesService {
	
   /**
    * Exports the given set of AlertDetailDTO in each line and returns the name of the
    * file that contains the exported data.
    * 
    * @param alertsList the list of AlertDetailDTO that are to be exported.
    * @param repo the repository where the export file needs to be saved.
    * 
    * @return the filename of the exported file.
    */
   public String exportAlerts(List<AlertDetailDTO> alertsList, Repository repo);

   /**
    * Exports the given set of custom properties in each line and returns the name of the
    * file that contains the exported data.
    * 
    * @param customProperties the list of CustomPropertyDTO that are to be exported.
    * @param repository the repository where the export file needs to be saved.
    * 
    * @return the filename of the exported file.
    */
   public String exportCustomValuesAndProperties(List<CustomPropertyDTO> customProperties, Repository repository);

	/**
	 * Retrieve the name of an IGNRULE by identifier.
	 *  
	 * @param ruleId the identifier to retrieve the rule name for.
	 * 
	 * @return the name of the rule.
	 */
	public String getRuleName(Integer ruleId);

   /**
    * Returns all Rules
    *
    * @return a list of Rules
    */
   public List<RuleDTO> getRules();
   
   /**
    * Exports the given set of RuleDTO in each line and returns the name of the
    * file that contains the exported data.
    * 
    * @param rules the list of RuleDTO that are to be exported.
    * @param repo the repository where the export file needs to be saved.
    * 
    * @return the filename of the exported file.
    */
   public String exportRules(List<RuleDTO> rules, Repository repo);
   
   /**
    * Returns the summary of the custom entity details.
    * 
    * @return CustomEntityExportSummaryDTO
    */
   CustomEntityExportSummaryDTO getCustomEntityExportSummary();
   
   /**
    * Unzip the File
    */
   public void unzipFile()throws IOException;
   
   /**
    * Create the zip file for Custom Entities
    */
   public void zipExportCustomEntities(HttpServletResponse response, String zipFileName, String dir, String settingFile)throws IOException ;
   
   /**Attempt to read the contents of the Custom properties Json file	
 	 * @return	The list of Custom Property keys, or an empty list if no properties could be found*/
   public List<CustomPropertyDTO> getCustomPropertyDataFromJSONFile() throws IOException;
   
   /**Attempt to read the contents of the rules definition Json file	
	 * @return	The list of rules read from the file*/
   public List<RuleDTO> getRulesDataFromJSONFile() throws IOException;
   
   /**Attempt to read the contents of the alerts definition json file
    * @return the list of alerts read from the file
    * @throws IOException if the file cannot be read */
   public List<AlertDetailDTO> getAlertsDataFromJSONFile() throws IOException;

/**
 * Import Alert Definition file
 * @param reader the stream of the alert definition file
 */
public void importAlert(InputStream reader	);

/**
 * Unzip the Custom Entity file uploaded by user.
 * @param file the uploaded zip file
 * @throws IOException if the file cannot be unzipped
 */
public void unzipFileProcess(MultipartFile file) throws IOException;
 
/**
 * Delete the customEntities zip file after processing.
 * @throws IOException if the file cannot be deleted
 */
public void deleteZipFile() throws IOException; 

}

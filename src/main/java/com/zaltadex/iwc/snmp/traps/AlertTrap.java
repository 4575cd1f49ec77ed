package com.zaltadex.iwc.snmp.traps;

import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.telletix.dpa.notification.snmp.traps.ZaltadexTrap;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.snmp4j.smi.OID;
import org.springframework.util.StringUtils;

/**
 * Represents an SNMP trap describing the results of a database alert execution.
 * 
 * <br><br>
 * The resulting information may be split up across multiple traps. In order to assist in the parsing of multiple traps
 * from the same alert execution by the SNMP trap receiver, we include a trap number OID and trap count OID in the trap.
 * As such when the trap count is greater than 1, the management application should seek out all traps with a trap 
 * count OID that is a match, then compile those traps based on the trap number value.
 * 
 * <br><br> Locations of OIDs from bottom to the ZaltadexTrap object, with brief descriptions:<br>
 * 		<table>
 * 			<tr> <td> OID </td> <td> Description </td> </tr>
 * 			<tr> <td> 1 </td> <td> Root </td> </tr>
 * 			<tr> <td> 3 </td> <td> ORG </td> </tr>
 * 			<tr> <td> 6 </td> <td> DoD Internet </td> </tr>
 * 			<tr> <td> 4 </td> <td> Private </td> </tr>
 * 			<tr> <td> 22980 </td> <td> Zaltadex Software </td> </tr>
 *			<tr> <td> 2 </td> <td> Database Performance Analyzer </td> </tr>
 * 	  </table>
 */
public class AlertTrap extends ZaltadexTrap {
	
	/**
	 * All OIDs sit under the 1.3.6.1.4.1.22980 enterprise subtree described above. The trap type
	 * uses branch .2 while the variable bindings use branch .1. These values are part of the wire
	 * format that receivers match on, so they must stay fixed.
	 */
	private static final OID ALERT_CHANGE_TRAP_OID = new OID("1.3.6.1.4.1.22980.2.1");
	private static final OID DATABASE_OID = new OID("1.3.6.1.4.1.22980.1.1");
	private static final OID ALERT_NAME_OID = new OID("1.3.6.1.4.1.22980.1.2");
	private static final OID SEVERITY_OID = new OID("1.3.6.1.4.1.22980.1.3");
	private static final OID EXECUTION_TIME_OID = new OID("1.3.6.1.4.1.22980.1.5");
	private static final OID ALERT_GROUP_OID = new OID("1.3.6.1.4.1.22980.1.6");
	private static final OID ALERT_COMMENT_OID = new OID("1.3.6.1.4.1.22980.1.7");
	/**
	 * Name and value OIDs are numbered out of order, .9 for the name and .8 for the value; the
	 * numbers matter, not the declaration order.
	 */
	private static final OID VALUE_NAME_OID = new OID("1.3.6.1.4.1.22980.1.9");
	private static final OID VALUE_OID = new OID("1.3.6.1.4.1.22980.1.8");
	private static final OID VALUE_UNITS_OID = new OID("1.3.6.1.4.1.22980.1.10");
	private static final OID VALUE_DESCRIPTION_OID = new OID("1.3.6.1.4.1.22980.1.11");
	/**
	 * Number and count let a receiver reassemble a split result, for example traps 1 of 3, 2 of 3
	 * and 3 of 3.
	 */
	private static final OID TRAP_NUMBER_OID = new OID("1.3.6.1.4.1.22980.1.12");
	private static final OID TRAP_COUNT_OID = new OID("1.3.6.1.4.1.22980.1.13");
	
	private String databaseName;
	private String alertName;
	private AlertStatus alertStatus;
	private long timestamp;
	private int trapNumber;
	private int trapCount;

	
	/**
	 * Constructor utilized to create a trap with successfully executed alert results that can fit within a single trap.
	 * 
	 * @param alert - DatabaseAlert for which to create the trap
	 * @param alertStatus - AlertStatus of the alert at last execution
	 * @param returnResults - Map of results from the latest execution of the alert
	 * @param group - AlertGroup of the alert
	 * @param instructions - Instructions from the alert as given by the user
	 * @param delimiter - Delimiter between multiple returns, if alert returns multiple results
	 */
	public AlertTrap(DatabaseAlert alert, AlertStatus alertStatus, Map<String, AlertResult> returnResults,
					 AlertGroup group, String instructions, String delimiter) {
		// A single trap is always number 1 of a count of 1. A null ambiguousReturnIds makes
		// addResultData fall back to the result map's keys.
		this(alert, alertStatus, returnResults, null, group, instructions, delimiter, 1, 1);
	}
	
	/**
	 * Constructor utilized to create a trap with successfully executed results that may be split across multiple
	 * traps. Also includes the trap number and trap count for the alert.
	 * 
	 * @param alert - DatabaseAlert for which to create the trap
	 * @param alertStatus - AlertStatus of the alert at last execution
	 * @param returnResults - Map of results from the latest execution of the alert
	 * @param ambiguousReturnIds - Ordered return ids to include; when null, the keys of the result map are used.
	 * This only matters for alerts that return multiple results
	 * @param group - AlertGroup of the alert
	 * @param instructions - Instructions from the alert as given by the user
	 * @param delimiter - Delimiter between multiple returns, if alert returns multiple results
	 * @param number - The number corresponding to this trap's position
	 * @param count - Total number of traps to be sent for this single alert execution
	 */
	public AlertTrap(DatabaseAlert alert, AlertStatus alertStatus, Map<String, AlertResult> returnResults, List<String> ambiguousReturnIds,
					 AlertGroup group, String instructions, String delimiter, int number, int count) {
		// The trap type OID must be set before any variable bindings are added.
		super(ALERT_CHANGE_TRAP_OID);

		// Header fields are bound before result fields, so every trap variant carries the same
		// leading bindings.
		addNonResultData(alert, alertStatus, group, number, count, instructions);
		addResultData(alert, returnResults, ambiguousReturnIds, delimiter);
	}
	
	/**
	 * Creates a trap with an error message describing an issue that occurred during execution of the alert.
	 * Result value and description will be populated with a predefined error reason.
	 * 
	 * @param alert - DatabaseAlert for which to create the trap
	 * @param group - AlertGroup of the alert
	 * @param instructions - Instructions from the alert as given by the user
	 * @param resultErrorMessage - The error message to describe the cause of single alert execution failure
	 */
	public AlertTrap(DatabaseAlert alert, AlertGroup group, String instructions, String resultErrorMessage) {
		super(ALERT_CHANGE_TRAP_OID);

		// Broken and over-allocation traps never split, so they are always 1 of 1, and they never
		// bind a value name or units.
		addNonResultData(alert, AlertStatus.BROKEN, group, 1, 1, instructions);
		addBrokenAlertErrorMessage(resultErrorMessage);
	}
	
	/**
	 * Creates a trap that informs customer that DPA capabilities are limited due to licensing over-allocation.
	 * Alert result will be of an Unknown status with a description of the over-allocation.
	 * 
	 * @param alert - DatabaseAlert for which to create the trap
	 * @param group - AlertGroup of the alert
	 * @param instructions - Instructions from the alert as given by the user
	 */
	public AlertTrap(DatabaseAlert alert, AlertGroup group, String instructions) {
		super(ALERT_CHANGE_TRAP_OID);

		addNonResultData(alert, AlertStatus.UNKNOWN, group, 1, 1, instructions);
		addOverallocatedErrorMessage();
	}
	
	private void addResultData(DatabaseAlert alert, Map<String, AlertResult> returnResults,
							   List<String> orderedReturnIds, String delimiter) {
		String returnNames = "";
		String returnValues = "";
		String returnDescriptions = "";
		
		// Multi-result alerts join every return id and value with the delimiter into one binding
		// each. Single-result alerts look up the entry stored under a null key.
		if (alert.getAlertReturnsMultipleResults()) {
			StringBuilder returnNamesBuilder = new StringBuilder();
			StringBuilder returnValuesBuilder = new StringBuilder();
			
			// Iteration order follows orderedReturnIds when it is given; otherwise it follows the
			// map's key order, which depends on the Map implementation.
			Collection<String> returnIds = orderedReturnIds != null ? orderedReturnIds : returnResults.keySet();
			boolean notFirst = false;			
			for (String id : returnIds) {
				// The delimiter goes only between entries. For example, ids a and b with delimiter
				// "," give "a,b".
				if (notFirst) {
					returnNamesBuilder.append(delimiter);
					returnValuesBuilder.append(delimiter);
				} else {
					notFirst = true;
				}
				returnNamesBuilder.append(id);
				
				AlertResult result = returnResults.get(id);
				// A missing or blank value adds nothing but still gets its delimiter, so names and
				// values stay aligned by position; for example "a,b" pairs with ",5".
				if (result != null && StringUtils.hasText(result.getValue())) {
					returnValuesBuilder.append(result.getValue());
				}
			}
			
			returnNames = returnNamesBuilder.toString();
			returnValues = returnValuesBuilder.toString();
			
		} else {
			// A missing null-key entry leaves the value and description null. The hasText checks
			// below then bind "" instead.
			AlertResult returnResult = returnResults.get(null);
			returnValues = returnResult != null ? returnResult.getValue() : null;
			returnDescriptions = returnResult != null ? returnResult.getDescription(): null;
		}
		
		add(VALUE_NAME_OID, returnNames);
		// Blank or null values are always sent as "" so every binding is present.
		add(VALUE_OID, StringUtils.hasText(returnValues) ? returnValues : "");
		add(VALUE_DESCRIPTION_OID, StringUtils.hasText(returnDescriptions) ? returnDescriptions : "");
		String valueUnits = StringUtils.hasText(alert.getReturnUnits()) ? alert.getReturnUnits() : "";
		add(VALUE_UNITS_OID, valueUnits);
	}
	
	private void addOverallocatedErrorMessage() {
		String errorMessage = "Database Performance Analyzer capabilities are limited due to license over-allocation."
				+ " DPA email will resume full content when over-allocation is corrected. To correct over-allocation,"
				+ " remove licensing from some DB instances on the License Allocation Page.";
		
		add(VALUE_OID, "Error");
		add(VALUE_DESCRIPTION_OID, errorMessage);
	}
	
	private void addBrokenAlertErrorMessage(String resultErrorMessage) {
		String errorPrefix = "Execution of this alert failed due to the following error: ";
		String errorMessage = "";
		if (resultErrorMessage != null)
			errorMessage = errorPrefix + resultErrorMessage;
		else
			errorMessage = errorPrefix + "Error not reported";
		
		add(VALUE_OID, "Error");
		add(VALUE_DESCRIPTION_OID, errorMessage);
	}
	
	/**
	 * Also records the header fields that back the getters and toString.
	 */
	private void addNonResultData(DatabaseAlert alert, AlertStatus alertStatus, AlertGroup group, int number, int count, String instructions) {
		databaseName = alert.getDatabaseName();
		alertName = alert.getAlertName();
		this.alertStatus = alertStatus;
		timestamp = alert.getLastRun();
		trapNumber = number;
		trapCount = count;
		
		add(DATABASE_OID, databaseName);
		add(ALERT_NAME_OID, alertName);
		// A null group is sent as an empty group name.
		String groupName = group != null ? group.getName() : "";
		add(ALERT_GROUP_OID, groupName);
		String alertComment = StringUtils.hasText(alert.getAlertComment()) ? alert.getAlertComment() : "";
		add(ALERT_COMMENT_OID, alertComment);
		// A null status is sent as an empty severity string.
		String resultStatus = this.alertStatus != null ? this.alertStatus.toString() : "";
		add(SEVERITY_OID, resultStatus);
		add(INSTRUCTIONS_OID, instructions);
		// The time is formatted in the JVM's default locale and time zone, for example "Monday -
		// January 05, 2015 14:03:00".
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE - MMMM dd, yyyy HH:mm:ss");
		// getLastRun is treated as epoch milliseconds.
		add(EXECUTION_TIME_OID, dateFormat.format(new Date(timestamp)));
		add(TRAP_NUMBER_OID, number);
		add(TRAP_COUNT_OID, count);
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
	
	public String getAlertName() {
		return alertName;
	}
	
	public AlertStatus getAlertStatus() {
		return alertStatus;
	}
	
	public long getAlertExecutionTime() {
		return timestamp;
	}
	
	public int getTrapNumber() {
		return trapNumber;
	}
	
	public int getTrapCount() {
		return trapCount;
	}
	
	@Override
	public String toString() {
		return "AlertTrap [database=" + databaseName + ", alertName="
				+ alertName + ", status=" + alertStatus
				+ ", alertExecutionTime=" + new Date(timestamp) 
				+ ", trapNumber=" + trapNumber + ", trapCount=" + trapCount + "]";
	}
}

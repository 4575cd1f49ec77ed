package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

/**
 * This view writes the DatabaseGroup information based on the action parameter:
 * <p>
 * Action 1 writes the selected group and the available MonitoredDatabase objects for the group creation/management dialog.
 * Any other action writes the group name followed by all named DatabaseGroup objects for the group drop-down selection.
 * <p>
 * If err is set, only the error is written.
 */

@SuppressWarnings("Duplicates")
public class DatabaseGroupView implements View {

    @SuppressWarnings("RedundantThrows")
    @Override
    public String getContentType() {
        return "text/plain"; //$NON-NLS-1$
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        PrintWriter out = response.getWriter();

        String output;
        String err = (String) model.get("err"); //$NON-NLS-1$
        // hasText treats a whitespace-only err as no error, so such a value falls through to the
        // normal output.
        if (StringUtils.hasText(err)) {
            output = getErrorOutput(err);
        } else {
            String action = (String) model.get("action"); //$NON-NLS-1$
            String leadString = "html|99"; //$NON-NLS-1$
            // Only the exact string "1" selects the dialog output. A null or any other action
            // produces the drop-down list.
            if ("1".equals(action)) {
                // return the group and database information in the following format:
                // -----------------------
                // html|99<group details><database-details>
                // where group details is:
                // -----------------------
                // 4|99groupId|99groupName|99groupTypeIdentifier|99hasSignature<group-database-details>
                // or just 2 when no group is selected
                // where each database detail is:
                // -----------------------
                // |99databaseId!99databaseName!99Oracle_Database_Name!99Oracle_CDB_Name!991 for the group's databases
                // and ends with !990 instead of !991 for the other databases.
                // The groupTypeIdentifier comes from getIdentifierByGroupType
                output = leadString + getAvailableDatabasesOutput(model);
            } else {
                // return the list of existing groups to be used in the main selection drop-down
                // the group name is followed by one entry per named group:
                // |99database_group_ID!99database_count!99database_group_name!99group_type_abbreviation
                // The group_type_abbreviation corresponds to {@link DatabaseGroupType}.getAbbreviation()
                String groupName = leadString + ((String) model.get("groupName")); //$NON-NLS-1$
                // write the dbGroups
                DatabaseGroup[] groups = (DatabaseGroup[]) model.get("dbGroups"); //$NON-NLS-1$
                StringBuilder groupDetails = new StringBuilder();
                // Unnamed groups are left out entirely. For example, group id 7 with 3 databases
                // named Prod gives "|997!993!99Prod!99" followed by its abbreviation.
                for (int i = 0; i < groups.length; i++) {
                    // if the dbGroup has no name, don't add anything
                    if (!StringUtils.hasText(groups[i].getName())) {
                        continue;
                    }
                    groupDetails.append("|99") //$NON-NLS-1$
                            .append(groups[i].getId())
                            .append("!99") //$NON-NLS-1$
                            .append(groups[i].getDatabases().length)
                            .append("!99") //$NON-NLS-1$
                            .append(groups[i].getName())
                            .append("!99") //$NON-NLS-1$
                            .append(groups[i].getGroupType().getAbbreviation());
                }
                // With no named groups, the output is only "html|99" plus the group name.
                output = groupName + groupDetails.toString();
            }
        }
        out.print(output);
    }

    /**
     * write the details for the selected {@link DatabaseGroup} and the available {@link MonitoredDatabase}s.
     * all MonitoredDatabase objects of the dbs parameter on the model are written.
     * if the dbGroup parameter on the model is not null, then the details of the group and its databases are written first.
     *
     * @param model the model provided for rendering this view
     * @return a String representing the available databases and groups.
     */
    private String getAvailableDatabasesOutput(Map<String, ?> model) {
        // The selected group's databases are written first and end in !991. Every entry of dbs
        // follows and ends in !990, so dbs must not be null.
        MonitoredDatabase[] databases = (MonitoredDatabase[]) model.get("dbs"); //$NON-NLS-1$
        String available = "";
        DatabaseGroup selectedGroup = (DatabaseGroup) model.get("dbGroup"); //$NON-NLS-1$
        if (selectedGroup != null) {
            // write the details for this group:
            //   4|99groupId|99groupName|99groupTypeIdentifier|99hasSignature + Databases
            boolean isRac = StringUtils.hasText(selectedGroup.getSignature());
            // Example: group 5 named Sales of type RAC with a signature and one Oracle database 9
            // "db1" named ORCL without a CDB gives
            // "4|995|99Sales|991|99true|999!99db1!99ORCL!99!991".
            available += "4|99" + selectedGroup.getId() + "|99" + selectedGroup.getName(); //$NON-NLS-1$ //$NON-NLS-2$
            available += "|99" + getIdentifierByGroupType(selectedGroup); //$NON-NLS-1$
            available += "|99" + isRac; //$NON-NLS-1$
            MonitoredDatabase[] groupDatabases = selectedGroup.getDatabases();
            for (int i = 0; i < groupDatabases.length; i++) {
                String oracleCdbName = groupDatabases[i].getOracleCdbName();
                // A null CDB name is written as empty so every entry keeps five fields.
                if (oracleCdbName == null) {
                    oracleCdbName = "";
                }
                available +=
                        "|99" //$NON-NLS-1$
                        + groupDatabases[i].getId()
                        + "!99" //$NON-NLS-1$
                        + groupDatabases[i].getName()
                        + "!99" //$NON-NLS-1$
                        + ((groupDatabases[i].getDatabaseType() == DatabaseType.ORACLE) ? groupDatabases[i].getOracleDatabaseName() : "")
                        + "!99" // $NON-NLS-1$
                        + oracleCdbName
                        + "!991"; // $NON-NLS-1$
            }
        } else {
            // "2" in place of the "4|99..." block tells the client no group is selected.
            available += "2"; //$NON-NLS-1$
        }

        // write out the available databases
        // the entries in this part will have !990 after the oracle cdb name
        for (int i = 0; i < databases.length; i++) {
            String oracleCdbName = databases[i].getOracleCdbName();
            // Only the literal text "null" is blanked here.
            if ("null".equals(oracleCdbName)) {
                oracleCdbName = "";
            }
            available +=
                    "|99" //$NON-NLS-1$
                    + databases[i].getId()
                    + "!99" //$NON-NLS-1$
                    + databases[i].getName()
                    + "!99" //$NON-NLS-1$
                    + ((databases[i].getDatabaseType() == DatabaseType.ORACLE) ? databases[i].getOracleDatabaseName() : "")
                    + "!99" // $NON-NLS-1$
                    + oracleCdbName
                    + "!990"; // $NON-NLS-1$
        }

        return available;
    }


    /**
     * RAC maps to 1 and CDB maps to 2. Any other type, including a null group type, maps to 0
     * because equals is called on the constant.
     */
    private String getIdentifierByGroupType(DatabaseGroup dbGroup) {
        String groupTypeIdentifier;
        if (DatabaseGroupType.RAC.equals(dbGroup.getGroupType())) {
            groupTypeIdentifier = "1";
        } else if (DatabaseGroupType.CDB.equals(dbGroup.getGroupType())) {
            groupTypeIdentifier = "2";
        } else {
            groupTypeIdentifier = "0";
        }
        return groupTypeIdentifier;
    }

    private String getErrorOutput(String err) {
        String errorOutput;
        // The exact value "nouser" produces a bare "err" with no separator or message. Any other
        // text follows "err|99".
        if (err.equals("nouser")) { //$NON-NLS-1$
            errorOutput = "err"; //$NON-NLS-1$
        } else {
            errorOutput = "err|99" + err; //$NON-NLS-1$
        }
        return errorOutput;
    }
}

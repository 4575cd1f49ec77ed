package com.zaltadex.iwc.web.controller.dbOptions;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.OptionParameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.waits.DatabaseWaitEvent;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.DatabaseService;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.database.domain.enums.DatabaseType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Controller for setting database options.
 */
public class DatabaseOptionsController extends AbstractRepoController {
  //Action['f'] value for 'listOptions'
  private static final String FUNCTION_LIST_OPTIONS = "lo";
  //Gets a database options - JSON based
  private static final String FUNCTION_AJAX_GET_OPTION = "gdo";
  //Updates a database option - JSON based
  private static final String FUNCTION_AJAX_UPDATE_OPTION = "uo";
  //Updates the database wait events
  private static final String FUNCTION_AJAX_UPDATE_WAIT_EVENT = "uwe";

  private DatabaseService databaseService;
  private IgniteParameterService parameterService;
  private ConvDao convDao;
  private AuditService auditService;

  /**
   * {@inheritDoc}
   */
  @Override
  public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    Repository repository = getRepository();
    parameterService = getIgniteParameterService();

    Map model = getModelMap(request, response);

    //Set repository in the model
    model.put("repo", repository);

    // The permission and license checks come before the authentication check, so a
    // user-manager-only repository gets the error page even before login is checked.
    if (repository.isUserManagerOnly()) {
      model.put("error_title", getMessage("main.error.title"));
      model.put("error_desc", "You do not have permission to view advanced options.");
      return new ModelAndView("error", model);
    }

    if (getLicenseStateService().getLicenseOverallocationExists()) {
      setOverallocationMessage(getMessage("main.error.title"), model);
      return new ModelAndView("error", model);
    }

    if (!SecurityUtils.isAuthenticated()) {
      return getNoUserModelAndView();
    }

    boolean isAdmin = repository.getIsRepositoryAdministrator();

    String action = request.getParameter("f");

    // A missing, empty or "lo" action renders the full options page. Any other unknown action
    // falls through to 405 at the end.
    if (action == null || action.isEmpty() || action.equals(FUNCTION_LIST_OPTIONS)) {
      //Show all options
      String showHiddenStr = request.getParameter("showHidden");
      boolean showHiddenParametersBool = false;
      // The showHidden and noDefault flags are only true for the exact text "true", but any
      // non-empty value is passed back to the view as it came.
      if (showHiddenStr != null && !showHiddenStr.isEmpty()) {
        if (showHiddenStr.equals("true")) {
          showHiddenParametersBool = true;
        }
        model.put("showHidden", showHiddenStr);
      }

      String noDefaultStr = request.getParameter("noDefault");
      boolean noDefaultBool = false;
      if (noDefaultStr != null && !noDefaultStr.isEmpty()) {
        if (noDefaultStr.equals("true")) {
          noDefaultBool = true;
        }
        model.put("noDefault", noDefaultStr);
      }

      if (isAdmin) {
        //Get a list of repository options
        List options = parameterService.getRepositoryOptionParameters(showHiddenParametersBool);
        // The "changed only" filter keeps an option when it has no default and its value holds
        // text, or when its value differs from the default. A null value with a non-null default
        // counts as changed.
        if (noDefaultBool && !options.isEmpty()) {
          List<OptionParameter> tmp = new ArrayList<OptionParameter>();
          Iterator it = options.iterator();
          while (it.hasNext()) {
            OptionParameter prm = (OptionParameter) it.next();
            //Example: when the user only wants to see changed values we'll check the default and value, and add the ones that have a value
            String def = prm.getDefaultValue();
            String val = prm.getValue();

            boolean isValid = false;
            //First check if def is null
            if (def == null) {
              //def is null, check the actual value
              isValid = StringUtils.hasText(val);
            } else {
              //def has a value, now compare it to the actual value
              isValid = !def.equals(val);
            }
            if (isValid) {
              tmp.add(prm);
            }
          }
          options = tmp;
        }
        model.put("isAdmin", "true");
        model.put("repoOptions", options);
        model.put("isVirtualizationSupported", licenseInformationService.isVirtualizationSupported());
      }

      //Get a list of databases that the user has access to
      MonitoredDatabase[] dbs = repository.getDatabases();
      // Only databases the user can manage monitoring for are listed. The key is left out of the
      // model when none qualify, not set to an empty array.
      ArrayList<MonitoredDatabase> workDbs = new ArrayList();
      for (int i = 0; i < dbs.length; i++) {
        if (dbs[i].getUserCanManageMonitoring()) {
          workDbs.add(dbs[i]);
        }
      }
      if (!workDbs.isEmpty()) {
        model.put("databases", workDbs.toArray(new MonitoredDatabase[workDbs.size()]));
      }

      //List the VSphere Servers
      List<VSphereServer> vsphereServers = convDao.getServers(true, false);

      if (!vsphereServers.isEmpty()) {
        model.put("vsphereServers", vsphereServers);
      }

      String vsphereServerId = request.getParameter("vsphereServerId");
      if (vsphereServerId != null && isAdmin) {
        // A vsphereServerId that is not numeric throws NumberFormatException, which this method
        // does not catch.
        Integer sid = Integer.valueOf(vsphereServerId);

        model.put("vsphereServerId", vsphereServerId);
        VSphereServer vs = convDao.getServer(sid);

        List options = parameterService.getVsphereServerOptionParameters(vs, showHiddenParametersBool);

        if (noDefaultBool && !options.isEmpty()) {
          List<OptionParameter> tmp = new ArrayList<OptionParameter>();
          Iterator it = options.iterator();
          while (it.hasNext()) {
            OptionParameter prm = (OptionParameter) it.next();
            //Example: when the user only wants to see changed values we'll check the default and value, and add the ones that have a value
            String def = prm.getDefaultValue();
            String val = prm.getValue();

            boolean isValid = false;
            //First check if def is null
            if (def == null) {
              //def is null, check the actual value
              isValid = StringUtils.hasText(val);
            } else {
              //def has a value, now compare it to the actual value
              isValid = !def.equals(val);
            }
            if (isValid) {
              tmp.add(prm);
            }
          }
          options = tmp;
        }
        model.put("vsphereOptions", options);
      }

      //Database specific options
      Integer databaseId = getDatabaseId(request, "databaseId");
      if (databaseId != null && repository.getDatabaseById(databaseId).getUserCanManageMonitoring()) {
        //Get database specific attributes
        model.put("databaseId", databaseId);
        MonitoredDatabase mDb = repository.getDatabaseById(databaseId);

        List options = parameterService.getDatabaseOptionParameters(mDb, showHiddenParametersBool);

        if (noDefaultBool && !options.isEmpty()) {
          List<OptionParameter> tmp = new ArrayList<OptionParameter>();
          Iterator it = options.iterator();
          while (it.hasNext()) {
            OptionParameter prm = (OptionParameter) it.next();
            //Example: when the user only wants to see changed values we'll check the default and value, and add the ones that have a value
            String def = prm.getDefaultValue();
            String val = prm.getValue();

            boolean isValid = false;
            //First check if def is null
            if (def == null) {
              //def is null, check the actual value
              isValid = StringUtils.hasText(val);
            } else {
              //def has a value, now compare it to the actual value
              isValid = !def.equals(val);
            }
            if (isValid) {
              tmp.add(prm);
            }
          }
          options = tmp;
        }

        model.put("databaseOptions", options);

        //Get the list of wait events for this database
        model.put("waitEvents", databaseService.getDatabaseWaitEvents(mDb));
      }

      return new ModelAndView("databaseOptions", "model", model);
    } else if (action.equals(FUNCTION_AJAX_GET_OPTION)) {
      //Process AJAX requests
      //Get the parameters
      Integer id = getDatabaseId(request, "id");
      String optionType = request.getParameter("optionType");
      String optionName = request.getParameter("optionName");
      StringBuffer output = new StringBuffer();

      //Perform validations
      if (id == null || StringUtils.isEmpty(optionName) || StringUtils.isEmpty(optionType)) {
        output.append("err");
        output.append("|99");
        output.append("The id, optionType, or optionName is empty.");
      } else {
        try {
          //Try to get the value
          Parameter prm = Parameter.valueOf(optionName);

          OptionParameter option = null;
          if (optionType.equals("database")) {
            // An id of -1 asks for the repository-level option and is only served to admins. Ids
            // of 1 or more are databases. Any other id leaves option null and ends in a 403.
            if (id == -1 && isAdmin) {
              option = parameterService.getRepositoryOptionParameter(prm);
            } else if (id >= 1) {
              //Find the database
              MonitoredDatabase mDb = repository.getDatabaseById(id);
              if (mDb.getUserCanManageMonitoring()) {
                option = parameterService.getDatabaseOptionParameter(mDb, prm);
              }
            }
          } else if (optionType.equals("vsphere")) {
            if (isAdmin) {
              VSphereServer vs = convDao.getServer(id);
              option = parameterService.getVsphereServerOptionParameter(vs, prm);
            }
          }
          // A null option covers both a missing option and a lack of rights, so both get the same
          // 403 answer.
          if (option == null) {
            //The user does not have rights to manage this OR it was not found
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            output.append("err");
            output.append("|99");
            output.append("You do not have the required permissions.");
          } else {
            //The user has access
            //Output the information requested
            String id2 = HtmlUtils.htmlEscape(id.toString());
            output.append("success");
            output.append("|99");
            output.append(id2);
            output.append("|99");
            output.append(option.getName());
            output.append("|99");
            output.append(option.getDescription());
            output.append("|99");
            //Default value
            output.append(option.getDisplayDefaultValue());
            output.append("|99");
            //Actual value
            output.append(option.getDisplayValue());
            output.append("|99");
            //Is support visibility?
            boolean hidden = false;
            if (option.getVisibility() == ParameterVisibility.SUPPORT) {
              hidden = true;
            }
            output.append(hidden);
            output.append("|99");
            //Takes effect
            output.append(option.getTakesEffect());
            output.append("|99");
            //Output valid values
            if (option.getValidValues() != null && option.getValidDisplayValues() != null) {
              //Set in Enum mode
              output.append("ENUM");
              output.append("|99");
              String[] validValues = option.getValidValues();
              String[] validDisplayValues = option.getValidDisplayValues();

              //For Enum both arrays must have the same length
              for (int i = 0; i < validValues.length; i++) {
                String valid = validValues[i];
                String validDisplay = validDisplayValues[i];
                output.append(valid);
                output.append("&99");
                output.append(validDisplay);
                if (i < validValues.length - 1) {
                  //Only add a delimiter when we need it
                  output.append("!99");
                }
              }
            } else if (option.isNumber()) {
              // NUMBER mode writes min!99max. A missing bound leaves its side empty, for example
              // "!99100". Values that are not of type DOUBLE are cut to a long, so 5.0 is written
              // as "5".
              output.append("NUMBER");
              output.append("|99");
              //Get min and max values for the parameter
              if (option.getMinValue() != null) {
                //Get min value based on its type
                if (option.getDataType() != ParameterDataType.DOUBLE) {
                  //Not a double, output it as a Long
                  output.append(option.getMinValue().longValue());
                } else {
                  //Double
                  output.append(option.getMinValue());
                }
              }
              output.append("!99");
              if (option.getMaxValue() != null) {
                //Get max value based on its type
                if (option.getDataType() != ParameterDataType.DOUBLE) {
                  //Not a double, output it as a Long
                  output.append(option.getMaxValue().longValue());
                } else {
                  //Double
                  output.append(option.getMaxValue());
                }
              }
            } else {
              //Not enum or number
              output.append(option.getDataType().name());
              // Other types add their own "|99" here. The shared delimiter below then adds a
              // second one, so this branch has one more field than ENUM or NUMBER.
              output.append("|99");
            }
            //Append the ending delimiter 
            output.append("|99");

            //Does this value default to the repository parameter?
            output.append(option.getDefaultsToRepositoryParameter() ? "true" : "false");
          }
        } catch (Exception e) {
          //Set the status to 'Internal Server Error'
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          // The buffer is reset so that part of a success reply is never sent ahead of the error.
          output = new StringBuffer();
          output.append("err");
          output.append("|99");
          output.append(HtmlUtils.htmlEscape(e.getMessage()));
        }
      }
      //Output the information through the response.
      response.getWriter().print(output);
      return null;
    } else if (action.equals(FUNCTION_AJAX_UPDATE_OPTION)) {
      //Get the parameters
      if (!isPost(request)) {
        //Set the status to 'Method not Allowed'
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return null;
      }
      Integer id = getDatabaseId(request, "id");
      String optionName = request.getParameter("optionName");
      String optionValue = request.getParameter("optionValue");
      String optionType = request.getParameter("optionType");
      String revertValue = request.getParameter("revert");

      StringBuffer output = new StringBuffer();

      //Perform validations
      if (id == null || StringUtils.isEmpty(optionName) || StringUtils.isEmpty(optionType)) {
        output.append("err");
        output.append("|99");
        output.append("The id, optionType, or optionName is empty.");
      } else {
        try {
          //Try to get the value
          Parameter prm = Parameter.valueOf(optionName);

          //Set the value
          //Validation for the Value
          boolean userHasAccess = false;
          if (optionType.equals("database")) {
            // The filter type can only be changed away from NOT_SET when the matching list of
            // database names holds text. Setting it to NOT_SET skips the check, so the filter can
            // always be cleared.
            boolean pgNotSet = (prm == Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER && !"NOT_SET".equals(optionValue));
            boolean mysqlNotSet = (prm == Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE && !"NOT_SET".equals(optionValue));

            //Update DPA Repo parameter
            if (id == -1 && isAdmin) {
              // This check runs before the save, so a rejected filter type leaves the stored value
              // unchanged. It reads the repository-level names list because id -1 stands for the
              // repository.
              if (pgNotSet && !isDbNamesNotEmpty(parameterService
                  .getRepositoryParameterValue(Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES), optionValue, output, response, DatabaseType.POSTGRESQL)) {
                return null;
              }
              if (mysqlNotSet && !isDbNamesNotEmpty(parameterService
                  .getRepositoryParameterValue(Parameter.MYSQL_PLANS_LIST_DATABASES), optionValue, output, response, DatabaseType.MYSQL)) {
                return null;
              }

              // The old value must be read before the save so the audit event can record both the
              // before and after values.
              String previousValue = parameterService.getRepositoryOptionParameter(prm).getValue();
              parameterService.saveRepositoryOptionParameter(prm, optionValue);
              userHasAccess = true;
              // Only the product behavior opt-in parameter is audited here. Other repository
              // options are saved with no audit event.
              if (prm == Parameter.PRODUCT_BEHAVIOR_OPT_IN) {
                handleProductBehaviorOptInParameterUpdate(prm, optionValue, previousValue);
              }
            } else if (id >= 1) {
              //Update database specific parameter
              MonitoredDatabase mDb = repository.getDatabaseById(id);
              if (mDb.getUserCanManageMonitoring()) {
                // At database level the names list is read for this database id rather than for
                // the repository.
                if (pgNotSet && !isDbNamesNotEmpty(parameterService
                    .getDatabaseParameterValue(id, Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES), optionValue, output, response, DatabaseType.POSTGRESQL)) {
                  return null;
                }
                if (mysqlNotSet && !isDbNamesNotEmpty(parameterService
                    .getDatabaseParameterValue(id, Parameter.MYSQL_PLANS_LIST_DATABASES), optionValue, output, response, DatabaseType.MYSQL)) {
                  return null;
                }
                //Is this a revert process
                if (!StringUtils.isEmpty(revertValue) && !revertValue.equals("undefined")) {
                  //This is a revert process
                  parameterService.updateDatabaseParameterToInheritFromRepository(id, prm);
                } else {
                  parameterService.saveDatabaseOptionParameter(mDb, prm, optionValue);
                }
                userHasAccess = true;
              }
            }
          }

          // This is a separate if, not an else-if, but optionType can only equal one of the two
          // strings, so at most one branch saves.
          if (optionType.equals("vsphere")) {
            if (isAdmin) {
              //Save the option for the vSphere server
              VSphereServer vs = convDao.getServer(id);

              //Is this a revert?
              if (!StringUtils.isEmpty(revertValue) && !revertValue.equals("undefined")) {
                //This is a revert process
                parameterService.updateVsphereServerParameterToInheritFromRepository(id, prm);
              } else {
                parameterService.saveVsphereServerOptionParameter(vs, prm, optionValue);
              }
              userHasAccess = true;
            }
          }

          if (userHasAccess) {
            //The user has access
            output.append("success");
          } else {
            //The user does not have rights to manage this OR it was not found
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            output.append("err");
            output.append("|99");
            output.append("You do not have the required permissions.");
          }
        } catch (Exception e) {
          //Set the status to 'Internal Server Error'
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          output = new StringBuffer();
          output.append("err");
          output.append("|99");
          output.append(e.getMessage());
        }
      }
      //Output the information through the response.
      response.getWriter().print(output);
      return null;
    } else if (action.equals(FUNCTION_AJAX_UPDATE_WAIT_EVENT)) {
      //Get the parameters
      if (!isPost(request)) {
        //Set the status to 'Method not Allowed'
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return null;
      }
      Integer id = getDatabaseId(request, "databaseId");

      // Any wait event whose id matches an "exclude" value is disabled, and every other event is
      // enabled again. Sending no exclude values therefore enables all events.
      String[] waitEventsToExcludeValues = request.getParameterMap().get("exclude");

      StringBuilder output = new StringBuilder();
      try {
        // A null or unknown database id lands in the catch. Unlike the other actions, that error
        // reply keeps status 200.
        MonitoredDatabase mDb = repository.getDatabaseById(id);

        if (mDb.getUserCanManageMonitoring()) {
          List<DatabaseWaitEvent> waitEvents = databaseService.getDatabaseWaitEvents(mDb);

          for (DatabaseWaitEvent waitEvent : waitEvents) {
            //Default, always enable the wait event, it will be checked against the exclude values list to exclude it
            waitEvent.setEnabled(true);

            if (waitEventsToExcludeValues != null && waitEventsToExcludeValues.length > 0) {
              for (int i = 0; i < waitEventsToExcludeValues.length; i++) {
                String weName = waitEventsToExcludeValues[i];
                //Check if the wait event should be excluded
                if (waitEvent.getId().equals(weName)) {
                  //Disable the wait event
                  waitEvent.setEnabled(false);
                }
              }
            }
          }

          //Have to store the information now
          databaseService.updateExcludedWaitEvents(mDb, waitEvents);

          output.append("success");
        } else {
          //The user does not have rights to manage this database
          response.setStatus(HttpServletResponse.SC_FORBIDDEN);
          output.append("err");
          output.append("|99");
          output.append("You do not have the required permissions.");
        }

      } catch (Exception e) {
        //DB error - with exception
        output.append("err");
        output.append("|99");
        output.append(e.getMessage());
      }
      //Output the information through the response.
      response.getWriter().print(output);
      response.getWriter().flush();

      return null;

    } else {
      response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return null;
    }
  }

  /**
   * Logs and audits a change of DPA's product behavior opt-in parameter.
   *
   * @param newValue the value that is going to be stored in DPA's parameter
   *                 repository
   */
  private void handleProductBehaviorOptInParameterUpdate(Parameter prm, String newValue, String previousValue) {
    // Any value other than "true" (case-insensitive), including null, is treated as opting out.
    // The previous value is normalised the same way before it is audited.
    boolean userOptedIn = Boolean.parseBoolean(newValue);
    logger.debug("User decided {}to allow DPA to collect and send usage data as a part of SWIP & by Pendo Server.",
        userOptedIn ? "" : "not ");
    auditService.auditEvent(AuditEvent.userEventBuilder(AuditActivityType.PARAMETER_CHANGED)
        .setDescription(prm.getName())
        .setPreviousValue(Boolean.toString(Boolean.parseBoolean(previousValue)))
        .setNewValue(Boolean.toString(userOptedIn)).build());
  }

  public void setDatabaseService(DatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  public void setConvDao(ConvDao convDao) {
    this.convDao = convDao;
  }

  public void setAuditService(AuditService auditService) {
    this.auditService = auditService;
  }

  /**
   * Returns false after it has already written a 500 status and an "err|99<message>" body to the
   * response, so callers must return at once without writing again. The check is only on the
   * stored list of names, not on optionValue; optionValue only picks the message text. If
   * optionValue is neither "INCLUDE" nor "EXCLUDE", the message part is left empty.
   */
  private boolean isDbNamesNotEmpty(ParameterValue parameterValue, String optionValue, StringBuffer output, HttpServletResponse response, DatabaseType databaseType) throws IOException {
    if (parameterValue.getValue().isBlank()) {
      //Set the status to 'Internal Server Error'
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      output.append("err");
      output.append("|99");
      String errorMessage = "";
      if (DatabaseType.POSTGRESQL == databaseType) {
        if ("INCLUDE".equals(optionValue)) {
          errorMessage = getMessage("pg.plan.collection.filter.error", new String[]{"INCLUDE"});
        } else if ("EXCLUDE".equals(optionValue)) {
          errorMessage = getMessage("pg.plan.collection.filter.error", new String[]{"EXCLUDE"});
        }
      } else if (DatabaseType.MYSQL == databaseType) {
        if ("INCLUDE".equals(optionValue)) {
          errorMessage = getMessage("mysql.plan.collection.filter.error", new String[]{"INCLUDE"});
        } else if ("EXCLUDE".equals(optionValue)) {
          errorMessage = getMessage("mysql.plan.collection.filter.error", new String[]{"EXCLUDE"});
        }
      }
      output.append(errorMessage);
      //Output the information through the response.
      response.getWriter().print(output);
      return false;
    }
    return true;
  }
}

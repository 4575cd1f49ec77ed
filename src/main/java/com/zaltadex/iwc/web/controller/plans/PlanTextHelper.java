/*
 * Builds the model attributes for showing an explain plan from an Oracle, PostgreSQL or MySQL
 * database: a JSON tree of plan rows, counts taken from that tree, the plan text and, for Oracle
 * only, a header with the plan hash and translated notes. addExplainPlanToModel picks a branch by
 * the plan's runtime type, and that type's node builder fills a Jackson ObjectNode from each row,
 * then recurses into the row's children, first adding any predicate or condition nodes to the same
 * "children" array. Row nodes and condition nodes are told apart by string flags: condition nodes
 * carry predicate "2" and inactive "2" or "0", while inactive row nodes carry inactive "1", and
 * the counts filter on exactly these values. The notes translator and view renderer are set
 * through setters and shared across calls; addTabPlanTextHtmlToModel renders the model as it
 * stands when it is called.
 */
package com.zaltadex.iwc.web.controller.plans;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.planpoll.PlanNoteResult;
import com.zaltadex.idc.database.service.planpoll.PlanNotesTranslator;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLPlanRow;
import com.zaltadex.iwc.explainplans.domain.OracleExplainPlan;
import com.zaltadex.iwc.explainplans.domain.OraclePlanRow;
import com.zaltadex.iwc.explainplans.domain.PostgreSqlExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PostgresPlanRow;
import com.zaltadex.iwc.web.view.JspToHTML;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Helper to compose plan text per type and generate tree nodes. **/
public class PlanTextHelper
{
    /**
     * Renders a named view to HTML for addTabPlanTextHtmlToModel; it stays null until setJspToHtml
     * is called, and only that method reads it.
     */
    private JspToHTML jspToHTML;
    /**
     * Turns the raw Oracle plan notes into PlanNoteResult entries; it is read only on the Oracle
     * branch of addExplainPlanToModel, so it must be set before an Oracle plan is passed there.
     */
    private PlanNotesTranslator planNotesTranslator;

    public void setJspToHtml(JspToHTML jspToHTML)
    {
        this.jspToHTML = jspToHTML;
    }
    public void setPlanNotesTranslator(PlanNotesTranslator planNotesTranslator)
    {
        this.planNotesTranslator = planNotesTranslator;
    }

    /**
     * findValuesAsText gathers the text of every field with that name in the node and all its
     * descendants, so one call counts across the whole plan tree, condition nodes included. For
     * example, a tree with one inactive row whose two predicate nodes are also marked inactive
     * yields 1 for attribute inactive tested against "1", since the predicate nodes store "2".
     */
    public long getCountForValuesOfAttributeInNode(ObjectNode node, String attribute, Predicate<String> pred)
    {
        return node.findValuesAsText(attribute).stream().filter(pred).count();
    }

    /**
     * Fills parentNode in place with the display fields of one Oracle plan row, then recurses so
     * each child row becomes an object in this node's "children" array with this row's id as its
     * parent. The caller supplies the node, so the caller decides where the row sits in the tree.
     */
    public void createExplainPlanNode(OraclePlanRow planRow, ObjectNode parentNode, int parentId)
    {
        parentNode.put("id", String.valueOf(planRow.getId()));
        StringBuilder sbOp = new StringBuilder();
        sbOp.append(planRow.getOperation());
        // Optional parts are appended only when present; an operation "A" with other tag "B",
        // options "C" and optimizer "D" becomes "A *B (C) Optimizer=D".
        if (planRow.getOtherTag() != null)
        {
            sbOp.append(" *" + planRow.getOtherTag());
        }
        if (planRow.getOptions() != null)
        {
            sbOp.append(" (" + planRow.getOptions() + ")");
        }
        if (planRow.getOptimizer() != null)
        {
            sbOp.append(" Optimizer=" + planRow.getOptimizer());
        }
        parentNode.put("operation", sbOp.toString());

        StringBuilder objectStringBuilder = new StringBuilder();
        // Owner and name are joined with a dot and the type follows in parentheses, so owner "S",
        // name "T" and type "TABLE" give "S.T (TABLE)"; a missing name leaves nothing in its
        // place, so an owner alone gives "S.".
        if (planRow.getObjectOwner() != null)
        {
            objectStringBuilder.append(planRow.getObjectOwner() + ".");
        }
        objectStringBuilder.append((planRow.getObjectName() != null)
                ? planRow.getObjectName()
                : "");
        if (planRow.getObjectType() != null)
        {
            objectStringBuilder.append(" (" + planRow.getObjectType() + ")");
        }
        String planRowObjectString = StringUtils.escapeXML(objectStringBuilder.toString());
        // The text is escaped once, and the same escaped string serves as both the span's title
        // and its visible content.
        parentNode.put("object", "<span title=\"" + planRowObjectString + "\">" + planRowObjectString + "</span>");

        // nullCheck turns a missing value into an empty string, so these four keys are always
        // present on an Oracle row node.
        parentNode.put("cardinality", nullCheck(planRow.getCardinality()));
        parentNode.put("bytes", nullCheck(planRow.getBytes()));
        parentNode.put("cost", nullCheck(planRow.getCost()));
        parentNode.put("time", nullCheck(planRow.getTime()));
        // Row nodes store "1" or "0" here, while the predicate nodes built below store "2"; the
        // predicate count in addExplainPlanToModel matches only "2", so it counts predicate nodes,
        // not flagged rows.
        String predicate = planRow.getRowHasPredicates()
                ? "1"
                : "0";
        parentNode.put("predicate", predicate);
        // An inactive row gets "1"; its predicate nodes get "2" instead, which keeps them out of
        // the inactive count that matches only "1".
        String inactive = planRow.isInactive()
                ? "1"
                : "0";
        parentNode.put("inactive", inactive);
        parentNode.put("parent", String.valueOf(parentId));
        // Must run before the child loop: createPredicatePlanNode calls putArray("children"),
        // which would replace an array already holding child rows. Run first, it leaves the
        // predicates at the front of the shared array.
        Optional<ArrayNode> predChildNode = createPredicatePlanNode(planRow, parentNode);
        Collection<OraclePlanRow> childPlanRows = planRow.getChildren();
        // With no child rows the node keeps only its predicate array, if any; with neither
        // predicates nor children, no "children" key is written.
        if (!childPlanRows.isEmpty())
        {
            ArrayNode childNodes = null;
            if (predChildNode.isPresent())
            {
                childNodes = predChildNode.get();
            }
            else
            {
                childNodes = parentNode.putArray("children");
            }
            for (OraclePlanRow childPlanRow : childPlanRows)
            {
                // Each child is written into a fresh object appended to the array, with this row's
                // id as its parent value; the recursion stops at rows whose children collection is
                // empty.
                createExplainPlanNode(childPlanRow, childNodes.addObject(), planRow.getId());
            }
        }
    }

    /**
     * Postgres counterpart of createExplainPlanNode with the same node layout, except that the
     * object text and the conditions come from the row's JSON plan node, and row nodes get no time
     * or predicate key.
     */
    public void createPostgresExplainPlanNode(PostgresPlanRow planRow, ObjectNode parentNode, int parentId)
    {
        parentNode.put("id", String.valueOf(planRow.getId()));
        StringBuilder sbOp = new StringBuilder();
        sbOp.append(planRow.getOperation());
        parentNode.put("operation", sbOp.toString());

        StringBuilder objectStringBuilder = new StringBuilder();
        // A new mapper is made for each row; the parsed tree is kept in planNode so the condition
        // builder below reads the same parse.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode planNode = null;
        try
        {
            // get returns a JsonNode whose toString gives JSON text, so string values keep their
            // quotes: a Schema of s and a Relation Name of t give Schema Name: "s" Table Name:
            // "t". Each later part starts with a space, so without a schema the text begins with a
            // space.
            planNode = mapper.readTree(planRow.getPlanNode());
            if (planNode.has("Schema"))
            {
                objectStringBuilder.append("Schema Name: " + planNode.get("Schema"));
            }
            if (planNode.has("Relation Name"))
            {
                objectStringBuilder.append(" Table Name: " + planNode.get("Relation Name"));
            }
            if (planNode.has("Alias"))
            {
                objectStringBuilder.append(" Alias: " + planNode.get("Alias"));
            }
        }
        catch (JsonProcessingException e)
        {
            // Malformed plan JSON is rethrown unchecked, which ends the whole tree build for this
            // plan.
            throw new RuntimeException(e);
        }
        String planRowObjectString = StringUtils.escapeXML(objectStringBuilder.toString());
        parentNode.put("object", "<span title=\"" + planRowObjectString + "\">" + planRowObjectString + "</span>");

        // Postgres row count and width are stored under the cardinality and bytes keys used for
        // Oracle rows. Since row nodes set no predicate key, the predicate count sees only the
        // condition nodes.
        parentNode.put("cardinality", nullCheck(planRow.getNoOfRows()));
        parentNode.put("bytes", nullCheck(planRow.getWidth()));
        parentNode.put("cost", nullCheck(planRow.getCost()));

        String inactive = planRow.isInactive()
                ? "1"
                : "0";
        parentNode.put("inactive", inactive);
        parentNode.put("parent", String.valueOf(parentId));
        // Called before the child loop for the same reason as in the Oracle builder: it may create
        // the "children" array, and the child rows are then appended after the conditions.
        Optional<ArrayNode> predChildNode = createPostgresConditionalNode(planRow, planNode, parentNode);
        Collection<PostgresPlanRow> childPlanRows = planRow.getChildren();
        if (!childPlanRows.isEmpty())
        {
            ArrayNode childNodes = null;
            if (predChildNode.isPresent())
            {
                childNodes = predChildNode.get();
            }
            else
            {
                childNodes = parentNode.putArray("children");
            }
            for (PostgresPlanRow childPlanRow : childPlanRows)
            {
                createPostgresExplainPlanNode(childPlanRow, childNodes.addObject(), planRow.getId());
            }
        }
    }

    /**
     * MySQL counterpart: the object text comes from the row's key, ref, table and alias fields,
     * accessType takes the place of bytes, and the only possible condition node comes from the
     * row's filter.
     */
    public void createMySqlExplainPlanNode(MySQLPlanRow planRow, ObjectNode parentNode, int parentId)
    {
        parentNode.put("id", String.valueOf(planRow.getId()));
        StringBuilder sbOp = new StringBuilder();
        sbOp.append(planRow.getOperation());
        parentNode.put("operation", sbOp.toString());

        StringBuilder objectStringBuilder = new StringBuilder();
        getObjectDetails(planRow, objectStringBuilder);
        String planRowObjectString = StringUtils.escapeXML(objectStringBuilder.toString());
        parentNode.put("object", "<span title=\"" + planRowObjectString + "\">" + planRowObjectString + "</span>");

        parentNode.put("cardinality", nullCheck(planRow.getNoOfRows()));
        parentNode.put("accessType", nullCheck(planRow.getAccessType()));
        parentNode.put("cost", nullCheck(planRow.getCost()));

        String inactive = planRow.isInactive()
                ? "1"
                : "0";
        parentNode.put("inactive", inactive);
        parentNode.put("parent", String.valueOf(parentId));
        Optional<ArrayNode> predChildNode = createMySqlConditionalNode(planRow, parentNode);
        Collection<MySQLPlanRow> childPlanRows = planRow.getChildren();
        if (!childPlanRows.isEmpty())
        {
            ArrayNode childNodes = null;
            if (predChildNode.isPresent())
            {
                childNodes = predChildNode.get();
            }
            else
            {
                childNodes = parentNode.putArray("children");
            }
            for (MySQLPlanRow childPlanRow : childPlanRows)
            {
                createMySqlExplainPlanNode(childPlanRow, childNodes.addObject(), planRow.getId());
            }
        }
    }

    /**
     * Appends each non-null, non-empty field with a leading space and a label, in a fixed order; a
     * row with only table "t" and alias "a" yields " Table Name: t Alias: a", and a row with none
     * of them leaves the builder empty.
     */
    private void getObjectDetails(MySQLPlanRow planRow, StringBuilder objectStringBuilder)
    {
        if (planRow.getPossibleKeys() != null && !planRow.getPossibleKeys().isEmpty())
        {
            objectStringBuilder.append(" POSSIBLE_KEYS: " + planRow.getPossibleKeys());
        }
        if (planRow.getUsedKeyParts() != null && !planRow.getUsedKeyParts().isEmpty())
        {
            objectStringBuilder.append(" USED_KEY_PARTS: " + planRow.getUsedKeyParts());
        }
        if (planRow.getRef() != null && !planRow.getRef().isEmpty())
        {
            objectStringBuilder.append(" REF: " + planRow.getRef());
        }
        if (planRow.getTableName() != null && !planRow.getTableName().isEmpty())
        {
            objectStringBuilder.append(" Table Name: " + planRow.getTableName());
        }
        if (planRow.getAliasName() != null && !planRow.getAliasName().isEmpty())
        {
            objectStringBuilder.append(" Alias: " + planRow.getAliasName());
        }
    }

    /**
     * Creates an array node containing the conditions for the plan and adds it as a child of the given node. Meant for
     * the data within child elements of the plans table.
     *
     * @param planRow the plan represented by the node
     * @param planNode the parsed JSON plan node of the row
     * @param parentNode the tree node representing the plan. The new condition child node is added to it
     * @return the array of child nodes containing the conditions. It is empty if there are no conditions.
     */
    private Optional<ArrayNode> createPostgresConditionalNode(
            PostgresPlanRow planRow,
            JsonNode planNode,
            ObjectNode parentNode)
    {
        // The "children" array is created on the first matching key and reused by the others.
        // Every matching condition (in the order Hash Cond, Index Name, Index Cond, Filter,
        // Join Filter) remains on the node, and that array is the one returned.
        ArrayNode childNodes = null;
        // Condition values are also JsonNode toString output, so a string condition keeps its JSON
        // quotes before escaping. Only the first matching key may call putArray, because a second
        // call would replace the array and drop the conditions already in it.
        if (planNode.has("Hash Cond"))
        {
            childNodes = parentNode.putArray("children");
            ObjectNode pred0Node = childNodes.addObject();
            StringBuilder sbPred0 = new StringBuilder();

            sbPred0.append("<strong>Hash Condition:</strong> "
                    + StringUtils.escapeXML(planNode.get("Hash Cond").toString()));

            // Every condition node of a row gets the same id, "pa" plus the row id, and names the
            // row id as its parent.
            pred0Node.put("id", "pa" + planRow.getId());
            pred0Node.put("operation", sbPred0.toString());
            // The "2" marks a condition node for the predicate count; inactive below uses "2"
            // rather than "1" so the inactive count still counts only rows.
            pred0Node.put("predicate", "2");
            pred0Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred0Node.put("inactive", inactive);
        }

        if (planNode.has("Index Name"))
        {
            childNodes = (childNodes != null) ? childNodes : parentNode.putArray("children");
            ObjectNode pred1Node = childNodes.addObject();
            StringBuilder sbPred1 = new StringBuilder();

            sbPred1.append("<strong>Index Name:</strong> "
                    + StringUtils.escapeXML(planNode.get("Index Name").toString()));

            pred1Node.put("id", "pa" + planRow.getId());
            pred1Node.put("operation", sbPred1.toString());
            pred1Node.put("predicate", "2");
            pred1Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred1Node.put("inactive", inactive);
        }

        if (planNode.has("Index Cond"))
        {
            childNodes = (childNodes != null) ? childNodes : parentNode.putArray("children");
            ObjectNode pred2Node = childNodes.addObject();
            StringBuilder sbPred2 = new StringBuilder();

            sbPred2.append("<strong>Index Cond:</strong> " + StringUtils.escapeXML(planNode.get("Index Cond").toString()));

            pred2Node.put("id", "pa" + planRow.getId());
            pred2Node.put("operation", sbPred2.toString());
            pred2Node.put("predicate", "2");
            pred2Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred2Node.put("inactive", inactive);
        }
        if (planNode.has("Filter"))
        {
            childNodes = (childNodes != null) ? childNodes : parentNode.putArray("children");
            ObjectNode pred3Node = childNodes.addObject();
            StringBuilder sbPred3 = new StringBuilder();

            sbPred3.append("<strong>Filter:</strong> " + StringUtils.escapeXML(planNode.get("Filter").toString()));

            pred3Node.put("id", "pa" + planRow.getId());
            pred3Node.put("operation", sbPred3.toString());
            pred3Node.put("predicate", "2");
            pred3Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred3Node.put("inactive", inactive);
        }

        if (planNode.has("Join Filter"))
        {
            childNodes = (childNodes != null) ? childNodes : parentNode.putArray("children");
            ObjectNode pred4Node = childNodes.addObject();
            StringBuilder sbPred4 = new StringBuilder();

            sbPred4.append("<strong>Join Filter:</strong> "
                    + StringUtils.escapeXML(planNode.get("Join Filter").toString()));

            pred4Node.put("id", "pa" + planRow.getId());
            pred4Node.put("operation", sbPred4.toString());
            pred4Node.put("predicate", "2");
            pred4Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred4Node.put("inactive", inactive);
        }

        // Empty when none of the five keys is present; the caller then creates the "children"
        // array itself if the row has children.
        return Optional.ofNullable(childNodes);
    }

    /**
     * Creates an array node containing the filter condition for the plan and adds it as a child of the given node.
     * Meant for the data within child elements of the plans table.
     *
     * @param planRow the plan represented by the node
     * @param parentNode the tree node representing the plan. The new condition child node is added to it
     * @return the array of child nodes containing the condition. It is empty if there is no filter.
     */
    private Optional<ArrayNode> createMySqlConditionalNode(MySQLPlanRow planRow, ObjectNode parentNode)
    {
        ArrayNode childNodes = null;
        // Only a non-null, non-empty filter produces a node; otherwise no "children" array is
        // created here.
        if (planRow.getFilter() != null && !planRow.getFilter().isEmpty())
        {
            childNodes = parentNode.putArray("children");
            ObjectNode pred3Node = childNodes.addObject();
            StringBuilder sbPred3 = new StringBuilder();

            // The filter's string form is escaped and placed after a bold label.
            sbPred3.append("<strong>Filter Condition:</strong> " + StringUtils.escapeXML(planRow.getFilter().toString()));

            // The single condition node uses the "pa" prefix, as the Postgres condition nodes do.
            pred3Node.put("id", "pa" + planRow.getId());
            pred3Node.put("operation", sbPred3.toString());
            pred3Node.put("predicate", "2");
            pred3Node.put("parent", String.valueOf(planRow.getId()));

            String inactive = planRow.isInactive()
                    ? "2"
                    : "0";
            pred3Node.put("inactive", inactive);
        }
        return Optional.ofNullable(childNodes);
    }

    /**
     * Creates an array node containing the predicates for the plan and adds it as a child of the given node.
     * Meant for the data within child elements of the plans table.
     *
     * @param planRow the plan represented by the node
     * @param parentNode the tree node representing the plan. The new predicate child node is added to it
     * @return the array of child nodes containing the predicates. It is empty if there are no predicates.
     */
    private Optional<ArrayNode> createPredicatePlanNode(OraclePlanRow planRow, ObjectNode parentNode)
    {
        ArrayNode childNodes = null;
        // The array is created whenever the row is flagged as having predicates, even if both
        // predicate texts are null, so the result can be present but empty.
        if (planRow.getRowHasPredicates())
        {
            childNodes = parentNode.putArray("children");
            // Each predicate text adds a node only when non-null, and the access predicate is
            // always listed before the filter predicate.
            if (planRow.getAccessPredicate() != null)
            {
                ObjectNode pred1Node = childNodes.addObject();
                StringBuilder sbPred1 = new StringBuilder();

                sbPred1.append("<strong>Access Predicate:</strong> "
                        + StringUtils.escapeXML(planRow.getAccessPredicate()));

                pred1Node.put("id", "pa" + planRow.getId());
                pred1Node.put("operation", sbPred1.toString());
                pred1Node.put("predicate", "2");
                pred1Node.put("parent", String.valueOf(planRow.getId()));

                String inactive = planRow.isInactive()
                        ? "2"
                        : "0";
                pred1Node.put("inactive", inactive);
            }

            if (planRow.getFilterPredicate() != null)
            {
                ObjectNode pred2Node = childNodes.addObject();
                StringBuilder sbPred2 = new StringBuilder();

                sbPred2.append("<strong>Filter Predicate:</strong> "
                        + StringUtils.escapeXML(planRow.getFilterPredicate()));

                // The "pf" prefix gives a row with both predicates two distinct ids, "pa" and "pf"
                // followed by the row id.
                pred2Node.put("id", "pf" + planRow.getId());
                pred2Node.put("operation", sbPred2.toString());
                pred2Node.put("predicate", "2");
                pred2Node.put("parent", String.valueOf(planRow.getId()));

                String inactive = planRow.isInactive()
                        ? "2"
                        : "0";
                pred2Node.put("inactive", inactive);
            }
        }
        return Optional.ofNullable(childNodes);
    }

    /** Helper to format the explain plan and add the info to the model as attributes. */
    public void addExplainPlanToModel(Map<String, Object> model, ExplainPlan explainPlan, DatabaseVersion dbVersion)
            throws Exception
    {

        // The formatted text applies to all plan types; only the Oracle branch below changes it.
        String planText = explainPlan.getFormattedPlanText();
        List<PlanNoteResult> translatedPlanNotes = null;
        if (explainPlan instanceof OracleExplainPlan)
        {
            OracleExplainPlan oracleExplainPlan = (OracleExplainPlan) explainPlan;

            ObjectMapper mapper = new ObjectMapper();
            // Root rows are written directly into this node rather than into new children of it,
            // with -99 as their parent id.
            ObjectNode rootNode = mapper.createObjectNode();
            Collection<OraclePlanRow> rootPlanRows = oracleExplainPlan.getRootPlanRows();
            for (OraclePlanRow rootPlanRow : rootPlanRows)
            {
                // offset from data id to ensure we don't conflict
                createExplainPlanNode(rootPlanRow, rootNode, -99);
            }

            model.put("planTextTree", rootNode);
            // The flag is stored as a "1" or "0" string, like the node attributes.
            model.put("isAdaptive", oracleExplainPlan.isAdaptive()
                ? "1"
                : "0");

            // childNumber is added only when it has length, so the model may lack the key.
            String childNumber = oracleExplainPlan.getChildNumber();
            if (StringUtils.hasLength(childNumber))
            {
                model.put("childNumber", childNumber);
            }

            // Both counts must be in the model before getFormattedOracleNotesText runs, because it
            // reads them back from there; a tree with two inactive rows and three predicate nodes
            // gives "2" and "3".
            long inCount = getCountForValuesOfAttributeInNode(rootNode, "inactive", t -> "1".equals(t));
            model.put("inactiveCount", String.valueOf(inCount));
            long predCount = getCountForValuesOfAttributeInNode(rootNode, "predicate", t -> "2".equals(t));
            model.put("predicateCount", String.valueOf(predCount));

            List planNotes = oracleExplainPlan.getPlanNotes();
            // Requires planNotesTranslator to be set. The result is passed on to
            // getFormattedOracleNotesText even when it is empty and therefore not put in the
            // model.
            translatedPlanNotes = planNotesTranslator.getNotes(dbVersion, planNotes);
            if (!translatedPlanNotes.isEmpty())
            {
                model.put("planNotes", translatedPlanNotes);
            }

            String notesText = getFormattedOracleNotesText(oracleExplainPlan, translatedPlanNotes, model);
            // The formatted notes text always begins with the Plan Hash line, so for Oracle plans
            // this check passes and the header is always prefixed.
            if (StringUtils.isNotEmpty(notesText))
            {
                // Returns the notes followed by the plan rows.
                planText = notesText + "\n" + planText;
            }
        }
        else if (explainPlan instanceof PostgreSqlExplainPlan)
        {
            // Builds the same tree and count attributes as Oracle, but with no adaptive flag,
            // notes or header text, so planText stays as formatted.
            PostgreSqlExplainPlan pgDbExplainPlan = (PostgreSqlExplainPlan) explainPlan;
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();

            Collection<PostgresPlanRow> rootPlanRows = pgDbExplainPlan.getRootPlanRows();
            for (PostgresPlanRow rootPlanRow : rootPlanRows)
            {
                // offset from data id to ensure we don't conflict
                createPostgresExplainPlanNode(rootPlanRow, rootNode, -99);
            }

            model.put("planTextTree", rootNode);
            String childNumber = pgDbExplainPlan.getChildNumber();
            if (StringUtils.hasLength(childNumber))
            {
                model.put("childNumber", childNumber);
            }

            long inCount = getCountForValuesOfAttributeInNode(rootNode, "inactive", t -> "1".equals(t));
            model.put("inactiveCount", String.valueOf(inCount));
            long predCount = getCountForValuesOfAttributeInNode(rootNode, "predicate", t -> "2".equals(t));
            model.put("predicateCount", String.valueOf(predCount));
        }
        else if (explainPlan instanceof MySQLExplainPlan)
        {
            // Mirrors the Postgres branch, using the MySQL node builder.
            MySQLExplainPlan mySQLExplainPlan = (MySQLExplainPlan) explainPlan;
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode rootNode = mapper.createObjectNode();

            Collection<MySQLPlanRow> rootPlanRows = mySQLExplainPlan.getRootPlanRows();

            for (MySQLPlanRow rootPlanRow : rootPlanRows)
            {
                // offset from data id to ensure we don't conflict
                createMySqlExplainPlanNode(rootPlanRow, rootNode, -99);
            }

            model.put("planTextTree", rootNode);
            String childNumber = mySQLExplainPlan.getChildNumber();
            if (StringUtils.hasLength(childNumber))
            {
                model.put("childNumber", childNumber);
            }

            long inCount = getCountForValuesOfAttributeInNode(rootNode, "inactive", t -> "1".equals(t));
            model.put("inactiveCount", String.valueOf(inCount));
            long predCount = getCountForValuesOfAttributeInNode(rootNode, "predicate", t -> "2".equals(t));
            model.put("predicateCount", String.valueOf(predCount));
        }

        // Set for every plan type; a plan of any other type gets only planText and planRows, with
        // no tree or counts.
        model.put("planText", planText);
        // The count comes from the flat row array, not from the tree, and is stored as a string.
        int numPlanRows = explainPlan.getPlanRows().length;
        model.put("planRows", String.valueOf(numPlanRows));
    }

    /** Helper for adding the plan text tab info to the model. */
    public void addTabPlanTextHtmlToModel(
            HttpServletRequest request,
            HttpServletResponse response,
            Map<String, Object> model) throws Exception
    {
        // Put before rendering so the view sees it; the flag also remains in the model after this
        // call.
        model.put("isDialog", "true");

        // Renders the plan text tab view from the model attributes
        String tabPlanTextHtml = jspToHTML.renderView(request, response, "model", model, "tabPlanText").trim();
        // The rendered HTML is trimmed of surrounding whitespace and stored back into the same
        // model that was rendered.
        model.put("planHTML", tabPlanTextHtml);
    }

    /**
     * Maps null to an empty string and returns any other value unchanged, empty strings included.
     */
    private static String nullCheck(String value)
    {
        if (value == null) return "";
        return value;
    }

    private String getFormattedOracleNotesText(
            OracleExplainPlan oracleExplainPlan,
            List<PlanNoteResult> notesForPlan,
            Map<String, Object> model)
    {
        StringBuilder sb = new StringBuilder();

        // A planHash already in the model takes precedence; the plan's own hash is used when
        // StringUtils.isEmpty reports the model value empty. A non-String value under that key
        // would fail the cast.
        String planHash = (String) model.get("planHash");
        if (StringUtils.isEmpty(planHash))
        {
            planHash = oracleExplainPlan.getPlanHash();
        }

        sb.append("Plan Hash: ");
        sb.append(planHash);

        // The SQL hash segment depends only on the key being present in the model.
        if (model.containsKey("planSqlHash"))
        {
            sb.append(" (For SQL ");
            sb.append(model.get("planSqlHash"));
            sb.append(")");
        }

        // With hash "h", SQL hash "q" and child number "0", the first line reads "Plan Hash: h
        // (For SQL q) (child number 0)".
        String childNumber = oracleExplainPlan.getChildNumber();
        if (StringUtils.hasLength(childNumber))
        {
            sb.append(" (child number ");
            sb.append(childNumber);
            sb.append(")");
        }
        sb.append("\n");

        // Each note goes on its own line after a "Notes:" heading that is set off by a blank line,
        // for example "\nNotes:\n* first\n* second\n"; no heading is written when the list is
        // empty.
        if (!notesForPlan.isEmpty())
        {
            sb.append("\nNotes:");
            for (PlanNoteResult planNoteResult : notesForPlan)
            {
                sb.append("\n");
                String formattedNote = "* " + planNoteResult.getMsg();
                sb.append(formattedNote);
            }
            sb.append("\n");
        }

        // The counts come back from the model as strings and are parsed; the legend lines appear,
        // after a blank line, only for nonzero counts.
        int inactiveCount = getAsInt(model.get("inactiveCount"));
        int predicateCount = getAsInt(model.get("predicateCount"));
        if (inactiveCount > 0 || predicateCount > 0)
        {
            sb.append("\n");
            if (inactiveCount > 0)
            {
                sb.append("Rows marked with '-' are inactive.\n");
            }

            if (predicateCount > 0)
            {
                sb.append("Rows marked with '*' have predicates, which are listed below.\n");
            }
        }

        return sb.toString();
    }

    /**
     * Parses the value's string form and returns 0 when it is not an int, so "3" gives 3, "x"
     * gives 0, and a count beyond int range also gives 0. A null argument is not handled, because
     * toString on it throws.
     */
    private int getAsInt(Object o)
    {
        int result = 0;
        try
        {
            result = Integer.parseInt(o.toString());
        }
        catch (NumberFormatException e)
        {
        }
        return result;
    }
}

/*
 * Stores rules in CON_RULE_DEFINITION and their assignments to entities in CON_RULE_ASSIGNMENT
 * through the inherited JdbcTemplate and NamedParameterJdbcTemplate. New rule ids come from
 * keyGeneratorDao, which must be set before createRule runs. Every delete of rules removes their
 * assignment rows first, and assignRule replaces any earlier row for the entity. Single-row
 * lookups read a list and take its first element, which gives null rather than an exception when
 * no row matches.
 */
package com.telletix.dpa.rules.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.telletix.dpa.core.utils.CollectionUtils;
import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleAssignments;
import com.telletix.dpa.rules.domain.RuleData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * JDBC implementation of {@link RuleDao} over CON_RULE_DEFINITION and CON_RULE_ASSIGNMENT.
 */
public class RuleDaoImpl extends AbstractRepositoryDao implements RuleDao {

    private static final String SQL_GET_RULES = "select ID, NAME, DESCRIPTION, RULE_EXPRESSION from CON_RULE_DEFINITION";
    /**
     * Reuses the column list of SQL_GET_RULES, so mapRule reads the same columns for one rule and
     * for all.
     */
    private static final String SQL_GET_RULE = SQL_GET_RULES + " where ID = ?";
    private static final String SQL_GET_RULE_ID = "select ID from CON_RULE_DEFINITION where NAME = ?";
    private static final String SQL_INSERT_RULE = "insert into CON_RULE_DEFINITION (ID, NAME, DESCRIPTION, RULE_EXPRESSION) values (?, ?, ?, ?)";
    private static final String SQL_UPDATE_RULE = "update CON_RULE_DEFINITION set NAME = ?, DESCRIPTION = ?, RULE_EXPRESSION = ? where ID = ?";
    private static final String SQL_DELETE_ASSIGNMENTS_OF_RULES = "delete from CON_RULE_ASSIGNMENT where RULE_ID in (:ids)";
    private static final String SQL_DELETE_RULES = "delete from CON_RULE_DEFINITION where ID in (:ids)";
    private static final String SQL_DELETE_ALL_ASSIGNMENTS = "delete from CON_RULE_ASSIGNMENT";
    private static final String SQL_DELETE_ALL_RULES = "delete from CON_RULE_DEFINITION";
    private static final String SQL_GET_ASSIGNMENTS = "select RULE_ID, ENTITY_ID, ENTITY_TYPE from CON_RULE_ASSIGNMENT";
    private static final String SQL_GET_ASSIGNMENTS_OF_TYPE = "select RULE_ID, ENTITY_ID from CON_RULE_ASSIGNMENT where ENTITY_TYPE = ?";
    private static final String SQL_GET_RULE_ID_FOR_ENTITY = "select RULE_ID from CON_RULE_ASSIGNMENT where ENTITY_ID = ? and ENTITY_TYPE = ?";
    private static final String SQL_DELETE_ASSIGNMENT = "delete from CON_RULE_ASSIGNMENT where ENTITY_ID = ? and ENTITY_TYPE = ?";
    private static final String SQL_INSERT_ASSIGNMENT = "insert into CON_RULE_ASSIGNMENT (RULE_ID, ENTITY_ID, ENTITY_TYPE) values (?, ?, ?)";

    private KeyGeneratorDao keyGeneratorDao;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    @NotNull
    @Override
    public List<Rule> getRules() {
        return getJdbcTemplate().query(SQL_GET_RULES, (rs, rowNum) -> mapRule(rs));
    }

    @Nullable
    @Override
    public Rule getRule(int ruleId) {
        // query returns a list, and findFirst turns no row into null, as the interface promises.
        return getJdbcTemplate().query(SQL_GET_RULE, (rs, rowNum) -> mapRule(rs), ruleId).stream().findFirst().orElse(null);
    }

    @Nullable
    @Override
    public Integer getRuleId(@NotNull String name) {
        return getJdbcTemplate().query(SQL_GET_RULE_ID, (rs, rowNum) -> rs.getInt("ID"), name).stream().findFirst().orElse(null);
    }

    @NotNull
    @Override
    public Rule createRule(@NotNull RuleData ruleData) {
        // The key generator is given the table and column, and its result is narrowed to int to
        // match the Rule id.
        int id = (int) keyGeneratorDao.generateKey("CON_RULE_DEFINITION", "ID");
        getJdbcTemplate().update(SQL_INSERT_RULE, id, ruleData.getName(), ruleData.getDescription(), ruleData.getRuleExpression());
        // The returned rule is built from the input and the new id rather than read back.
        return new Rule(id, ruleData.getName(), ruleData.getDescription(), ruleData.getRuleExpression());
    }

    @Override
    public void updateRule(int ruleId, @NotNull RuleData ruleData) {
        // Parameters follow the SQL: the three columns to set, then the id for the where clause.
        // An unknown id updates no row and raises nothing.
        getJdbcTemplate().update(SQL_UPDATE_RULE, ruleData.getName(), ruleData.getDescription(), ruleData.getRuleExpression(), ruleId);
    }

    @Override
    public void deleteRules(@NotNull List<Integer> ruleIds) {
        // The id list is split by CollectionUtils with a size of 1000, and each sublist gets its
        // own pair of statements, with the :ids list expanded into one placeholder per id.
        for (List<Integer> chunk : CollectionUtils.splitListIntoSublists(ruleIds, 1000)) {
            MapSqlParameterSource params = new MapSqlParameterSource("ids", chunk);
            // The chunk's assignments go before its definitions, so no assignment row is left
            // pointing at a deleted rule.
            getNamedParameterJdbcTemplate().update(SQL_DELETE_ASSIGNMENTS_OF_RULES, params);
            getNamedParameterJdbcTemplate().update(SQL_DELETE_RULES, params);
        }
    }

    @Override
    public void deleteAllRules() {
        // Same order as deleteRules: assignments first, then definitions.
        getJdbcTemplate().update(SQL_DELETE_ALL_ASSIGNMENTS);
        getJdbcTemplate().update(SQL_DELETE_ALL_RULES);
    }

    @NotNull
    @Override
    public RuleAssignments getAssignments() {
        RuleAssignments assignments = new RuleAssignments();
        // The callback form of query runs once per row and fills the shared RuleAssignments.
        getJdbcTemplate().query(SQL_GET_ASSIGNMENTS, rs -> {
            int ruleId = rs.getInt("RULE_ID");
            int entityId = rs.getInt("ENTITY_ID");
            // assignments of entity types this release does not know are skipped
            RuleAssignableEntityType.fromCode(rs.getString("ENTITY_TYPE")).ifPresent(type -> assignments.add(ruleId, type, entityId));
        });
        return assignments;
    }

    @NotNull
    @Override
    public Map<Integer, Integer> getAssignments(@NotNull RuleAssignableEntityType type) {
        Map<Integer, Integer> assignments = new HashMap<>();
        getJdbcTemplate().query(SQL_GET_ASSIGNMENTS_OF_TYPE, rs -> {
            // Keyed by entity id, so if two rows exist for one entity, the later row read replaces
            // the earlier.
            assignments.put(rs.getInt("ENTITY_ID"), rs.getInt("RULE_ID"));
        }, type.getCode());
        return assignments;
    }

    @Nullable
    @Override
    public Integer getRuleIdForEntity(int entityId, @NotNull RuleAssignableEntityType type) {
        return getJdbcTemplate().query(SQL_GET_RULE_ID_FOR_ENTITY, (rs, rowNum) -> rs.getInt("RULE_ID"), entityId, type.getCode())
                .stream().findFirst().orElse(null);
    }

    @Override
    public void assignRule(int ruleId, int entityId, @NotNull RuleAssignableEntityType type) {
        // Deleting first makes this a replace: the entity ends with exactly this rule whether or
        // not it had one before. ruleId is not checked against CON_RULE_DEFINITION here.
        getJdbcTemplate().update(SQL_DELETE_ASSIGNMENT, entityId, type.getCode());
        getJdbcTemplate().update(SQL_INSERT_ASSIGNMENT, ruleId, entityId, type.getCode());
    }

    @Override
    public void unassignRule(int entityId, @NotNull RuleAssignableEntityType type) {
        getJdbcTemplate().update(SQL_DELETE_ASSIGNMENT, entityId, type.getCode());
    }

    /**
     * Reads the four rule columns of the current row. An SQL NULL DESCRIPTION comes back from
     * getString as a null description.
     */
    private static Rule mapRule(ResultSet rs) throws SQLException {
        return new Rule(rs.getInt("ID"), rs.getString("NAME"), rs.getString("DESCRIPTION"), rs.getString("RULE_EXPRESSION"));
    }
}

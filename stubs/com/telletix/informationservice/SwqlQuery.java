/*
 * Stand-in for the maker's information service (no registry serves it): a parsed query of the
 * small query language the stand-in serves:
 *   SELECT [TOP n] * | property [[AS] alias], ... FROM entity [[AS] alias]
 *   [WHERE condition] [ORDER BY property [ASC|DESC], ...]
 * A condition combines comparisons (=, <>, !=, <, <=, >, >=, [NOT] IN (...)) with AND, OR, NOT
 * and parentheses; operands are properties, literals ('text', numbers, TRUE, FALSE) and @parameters.
 * A text literal in ISO date-time form is a date-time (UTC when it has no offset).
 */
package com.telletix.informationservice;

import com.telletix.data.entity.schemamodel.Property;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;
import com.telletix.data.swql.PropertyReference;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SwqlQuery {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|(@\\w+)|([A-Za-z_\\[][\\w\\]]*(?:\\.[A-Za-z_\\[][\\w\\]]*)*)"
                    + "|(<=|>=|<>|!=|[=<>(),*]))");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*");

    private final QueryExpressionFactory factory;
    private final Map<String, Object> parameters;
    private final List<String> tokens = new ArrayList<>();
    private int position;

    private String entityName;
    private String entityAlias;
    private Integer top;
    private boolean selectAll;
    private final List<String> selectedProperties = new ArrayList<>();
    private final List<String> selectedNames = new ArrayList<>();
    private final List<String> orderProperties = new ArrayList<>();
    private final List<Boolean> orderDescending = new ArrayList<>();
    private final Map<String, PropertyReference> references = new LinkedHashMap<>();
    private IExpression<Boolean> condition;

    private SwqlQuery(QueryExpressionFactory factory, Map<String, Object> parameters) {
        this.factory = factory;
        this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    }

    /**
     * Parses the query; throws IllegalArgumentException when it is not valid.
     */
    public static SwqlQuery parse(String query, Map<String, Object> parameters, QueryExpressionFactory factory) {
        SwqlQuery parsed = new SwqlQuery(factory, parameters);
        parsed.tokenize(query);
        parsed.parseQuery();
        return parsed;
    }

    public String getEntityName() {
        return entityName;
    }

    public Integer getTop() {
        return top;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    /** Property names of the select list, in order. */
    public List<String> getSelectedProperties() {
        return selectedProperties;
    }

    /** Result column names of the select list (the alias when one is given). */
    public List<String> getSelectedNames() {
        return selectedNames;
    }

    public List<String> getOrderProperties() {
        return orderProperties;
    }

    public List<Boolean> getOrderDescending() {
        return orderDescending;
    }

    /** The WHERE condition, or null. */
    public IExpression<Boolean> getCondition() {
        return condition;
    }

    /** References to every property the query uses, one per property; identity is the name. */
    public List<PropertyReference> getPropertyReferences() {
        return new ArrayList<>(references.values());
    }

    private void tokenize(String query) {
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("Query is empty");
        }
        Matcher matcher = TOKEN.matcher(query);
        int index = 0;
        String rest = query.trim();
        while (index < query.length() && !query.substring(index).trim().isEmpty()) {
            if (!matcher.find(index) || matcher.start() != index) {
                throw new IllegalArgumentException("Cannot parse query near: " + query.substring(index).trim());
            }
            tokens.add(matcher.group().trim());
            index = matcher.end();
        }
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("Cannot parse query: " + rest);
        }
    }

    private void parseQuery() {
        expect("SELECT");
        if (accept("TOP")) {
            top = Integer.valueOf(next());
        }
        List<String> selected = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        if (accept("*")) {
            selectAll = true;
        } else {
            do {
                selected.add(next());
                String alias = null;
                if (accept("AS") || (peek() != null && isIdentifier(peek()) && !isKeyword(peek()))) {
                    alias = next();
                }
                aliases.add(alias);
            } while (accept(","));
        }
        expect("FROM");
        entityName = next();
        if (accept("AS") || (peek() != null && isIdentifier(peek()) && !isKeyword(peek()))) {
            entityAlias = next();
        }
        for (int i = 0; i < selected.size(); i++) {
            String property = propertyName(selected.get(i));
            selectedProperties.add(property);
            selectedNames.add(aliases.get(i) != null ? aliases.get(i) : property);
            reference(property);
        }
        if (accept("WHERE")) {
            condition = parseOr();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                String property = propertyName(next());
                reference(property);
                orderProperties.add(property);
                boolean descending = accept("DESC");
                if (!descending) {
                    accept("ASC");
                }
                orderDescending.add(descending);
            } while (accept(","));
        }
        if (peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + peek() + "' in query");
        }
    }

    private IExpression<Boolean> parseOr() {
        List<IExpression<Boolean>> operands = new ArrayList<>();
        do {
            operands.add(parseAnd());
        } while (accept("OR"));
        return operands.size() == 1 ? operands.get(0) : factory.or(operands.toArray(newArray(operands.size())));
    }

    private IExpression<Boolean> parseAnd() {
        List<IExpression<Boolean>> operands = new ArrayList<>();
        do {
            operands.add(parseNot());
        } while (accept("AND"));
        return factory.and(operands);
    }

    private IExpression<Boolean> parseNot() {
        if (accept("NOT")) {
            return factory.not(parseNot());
        }
        if (accept("(")) {
            IExpression<Boolean> inner = parseOr();
            expect(")");
            return inner;
        }
        IExpression<?> left = parseOperand();
        boolean negated = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            expect(")");
            IExpression<Boolean> in = factory.in(left, values);
            return negated ? factory.not(in) : in;
        }
        if (negated) {
            throw new IllegalArgumentException("Expected IN after NOT");
        }
        String operator = next();
        ComparisonKind kind;
        switch (operator) {
            case "=":
                kind = ComparisonKind.Equal;
                break;
            case "<>":
            case "!=":
                kind = ComparisonKind.NotEqual;
                break;
            case "<":
                kind = ComparisonKind.Lower;
                break;
            case "<=":
                kind = ComparisonKind.LowerOrEqual;
                break;
            case ">":
                kind = ComparisonKind.Greater;
                break;
            case ">=":
                kind = ComparisonKind.GreaterOrEqual;
                break;
            default:
                throw new IllegalArgumentException("Unsupported operator '" + operator + "'");
        }
        return factory.comparison(left, kind, parseOperand());
    }

    private IExpression<?> parseOperand() {
        String token = next();
        if (token.startsWith("'") || Character.isDigit(token.charAt(0)) || token.startsWith("@")
                || isKeyword(token, "TRUE", "FALSE", "NULL")) {
            return factory.constant(literal(token));
        }
        if (!isIdentifier(token)) {
            throw new IllegalArgumentException("Unexpected '" + token + "' in condition");
        }
        return factory.property(reference(propertyName(token)));
    }

    private Object literal(String token) {
        if (token.startsWith("@")) {
            String name = token.substring(1);
            if (!parameters.containsKey(name)) {
                throw new IllegalArgumentException("No value for parameter " + token);
            }
            Object value = parameters.get(name);
            return value instanceof String ? text((String) value) : value;
        }
        if (token.startsWith("'")) {
            return text(token.substring(1, token.length() - 1).replace("''", "'"));
        }
        if (isKeyword(token, "TRUE")) {
            return Boolean.TRUE;
        }
        if (isKeyword(token, "FALSE")) {
            return Boolean.FALSE;
        }
        if (isKeyword(token, "NULL")) {
            return null;
        }
        if (token.contains(".")) {
            return Double.valueOf(token);
        }
        long number = Long.parseLong(token);
        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object) (int) number : (Object) number;
    }

    private static Object text(String value) {
        if (DATE_TIME.matcher(value).matches()) {
            try {
                return ZonedDateTime.parse(value);
            } catch (DateTimeParseException e) {
                try {
                    return LocalDateTime.parse(value).atZone(ZoneOffset.UTC);
                } catch (DateTimeParseException e2) {
                    return value;
                }
            }
        }
        return value;
    }

    private PropertyReference reference(String property) {
        return references.computeIfAbsent(property.toLowerCase(Locale.ROOT),
                key -> new PropertyReference(property, new Property(property)));
    }

    /**
     * The property name of a reference written as property, alias.property or entity.property.
     */
    private String propertyName(String token) {
        String name = token;
        if (entityAlias != null && name.toLowerCase(Locale.ROOT).startsWith(entityAlias.toLowerCase(Locale.ROOT) + ".")) {
            name = name.substring(entityAlias.length() + 1);
        } else if (entityName != null && name.toLowerCase(Locale.ROOT).startsWith(entityName.toLowerCase(Locale.ROOT) + ".")) {
            name = name.substring(entityName.length() + 1);
        }
        name = name.replace("[", "").replace("]", "");
        if (name.contains(".")) {
            throw new IllegalArgumentException("Unsupported property reference '" + token + "'");
        }
        return name;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of query");
        }
        return tokens.get(position++);
    }

    private boolean accept(String token) {
        if (peek() != null && peek().equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected " + token + (peek() == null ? " at end of query" : " before '" + peek() + "'"));
        }
    }

    private static boolean isIdentifier(String token) {
        char c = token.charAt(0);
        return Character.isLetter(c) || c == '_' || c == '[';
    }

    private static boolean isKeyword(String token) {
        return isKeyword(token, "FROM", "WHERE", "ORDER", "AND", "OR", "NOT", "IN", "AS", "ASC", "DESC", "BY");
    }

    private static boolean isKeyword(String token, String... keywords) {
        for (String keyword : keywords) {
            if (keyword.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static IExpression<Boolean>[] newArray(int size) {
        return new IExpression[size];
    }
}

package com.telletix.dpa.rules.expression;

import com.telletix.dpa.rules.RuleEvaluationContext;
import com.telletix.dpa.rules.RuleEvaluationContextFactory;
import com.telletix.dpa.rules.domain.SemanticError;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A parsed rule expression (see {@link RuleExpressionParser} for the syntax). Every property stands
 * for the set of its values on a database: a database property has at most one value, a custom
 * property has the values assigned to the database. Values are compared ignoring case.
 */
public abstract class RuleExpression {

    /**
     * Whether the database whose values the context gives matches the expression.
     */
    public abstract boolean evaluate(@NotNull RuleEvaluationContext context);

    /**
     * Passes every property reference of the expression to the consumer.
     */
    public abstract void visitProperties(@NotNull Consumer<PropertyReference> consumer);

    /**
     * The references to unknown database properties and to custom properties the factory does not
     * know.
     */
    @NotNull
    public Set<SemanticError> getSemanticErrors(@NotNull RuleEvaluationContextFactory contextFactory) {
        // Uses the factory's hasCustomProperty as the existence test.
        return getSemanticErrors(contextFactory::hasCustomProperty);
    }

    /**
     * The references to unknown database properties and to custom properties the predicate does
     * not accept.
     */
    @NotNull
    public Set<SemanticError> getSemanticErrors(@NotNull Predicate<String> customPropertyExists) {
        Set<SemanticError> errors = new HashSet<>();
        // Every reference is visited, including those inside Not and in branches evaluation would
        // skip, so none is left unchecked.
        visitProperties(property -> {
            if (property.isCustom()) {
                if (!customPropertyExists.test(property.getName())) {
                    errors.add(new SemanticError(property.getPosition(), "Custom property '" + property.getName() + "' does not exist."));
                }
            } else if (DatabaseProperty.find(property.getName()).isEmpty()) {
                errors.add(new SemanticError(property.getPosition(), "Unknown database property '" + property.getName() + "'."));
            }
        });
        return errors;
    }

    /**
     * A property named in the expression: a custom property in brackets or a database property.
     */
    public static final class PropertyReference {
        private final String name;
        private final boolean custom;
        private final int position;

        PropertyReference(String name, boolean custom, int position) {
            this.name = name;
            this.custom = custom;
            this.position = position;
        }

        public String getName() {
            return name;
        }

        public boolean isCustom() {
            return custom;
        }

        /**
         * Where the reference starts in the expression, 0-based.
         */
        public int getPosition() {
            return position;
        }

        Set<String> getValues(RuleEvaluationContext context) {
            // Custom properties may hold several values. Database properties have at most one.
            return custom ? context.getCustomPropertyValues(name) : context.getDatabasePropertyValues(name);
        }
    }

    static final class Or extends RuleExpression {
        private final List<RuleExpression> operands;

        Or(List<RuleExpression> operands) {
            this.operands = operands;
        }

        @Override
        public boolean evaluate(@NotNull RuleEvaluationContext context) {
            // Stops at the first operand that matches. An empty Or is false.
            return operands.stream().anyMatch(operand -> operand.evaluate(context));
        }

        @Override
        public void visitProperties(@NotNull Consumer<PropertyReference> consumer) {
            operands.forEach(operand -> operand.visitProperties(consumer));
        }
    }

    static final class And extends RuleExpression {
        private final List<RuleExpression> operands;

        And(List<RuleExpression> operands) {
            this.operands = operands;
        }

        @Override
        public boolean evaluate(@NotNull RuleEvaluationContext context) {
            // Stops at the first operand that fails. An empty And is true.
            return operands.stream().allMatch(operand -> operand.evaluate(context));
        }

        @Override
        public void visitProperties(@NotNull Consumer<PropertyReference> consumer) {
            operands.forEach(operand -> operand.visitProperties(consumer));
        }
    }

    static final class Not extends RuleExpression {
        private final RuleExpression operand;

        Not(RuleExpression operand) {
            this.operand = operand;
        }

        @Override
        public boolean evaluate(@NotNull RuleEvaluationContext context) {
            return !operand.evaluate(context);
        }

        @Override
        public void visitProperties(@NotNull Consumer<PropertyReference> consumer) {
            operand.visitProperties(consumer);
        }
    }

    /**
     * The comparisons of a property with values.
     */
    enum Operator {
        /** one of the property's values equals the value */
        EQUALS,
        /** none of the property's values equals the value */
        NOT_EQUALS,
        /** one of the property's values equals one of the listed values */
        IN,
        /**
         * None of the property's values equals any of the listed values.
         */
        NOT_IN,
        /** one of the property's values matches the pattern, where % stands for any text and _ for one character */
        LIKE,
        /**
         * None of the property's values matches the pattern.
         */
        NOT_LIKE
    }

    static final class Condition extends RuleExpression {
        private final PropertyReference property;
        private final Operator operator;
        private final List<String> values;

        Condition(PropertyReference property, Operator operator, List<String> values) {
            this.property = property;
            this.operator = operator;
            this.values = values;
        }

        @Override
        public boolean evaluate(@NotNull RuleEvaluationContext context) {
            // With no values, EQUALS, IN and LIKE are false, and the NOT forms are true. GROUP
            // NOT_EQUALS 'x' matches a database without a group.
            Set<String> propertyValues = property.getValues(context);
            switch (operator) {
                case EQUALS:
                case IN:
                    // EQUALS and IN share one test against the whole value list.
                    return propertyValues.stream().anyMatch(this::equalsAnyValue);
                case NOT_EQUALS:
                case NOT_IN:
                    return propertyValues.stream().noneMatch(this::equalsAnyValue);
                case LIKE:
                    return propertyValues.stream().anyMatch(this::matchesPattern);
                case NOT_LIKE:
                    return propertyValues.stream().noneMatch(this::matchesPattern);
                default:
                    // Unreachable while every Operator constant has a case.
                    throw new IllegalStateException("Unknown operator " + operator);
            }
        }

        private boolean equalsAnyValue(String propertyValue) {
            // Case is ignored through equalsIgnoreCase.
            return values.stream().anyMatch(propertyValue::equalsIgnoreCase);
        }

        private boolean matchesPattern(String propertyValue) {
            // LIKE uses only the first value. The pattern is rebuilt on every call.
            return toPattern(values.get(0)).matcher(propertyValue).matches();
        }

        /**
         * Turns a LIKE pattern into an anchored regex. "prod_%db" becomes \Qprod\E..*\Qdb\E. It
         * matches "PROD1DB" but not "proddb", since _ needs one character.
         */
        private static Pattern toPattern(String likePattern) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : likePattern.toCharArray()) {
                // There is no escape character, so % and _ are always wildcards.
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        // Literal runs are quoted, so characters such as . or ( match themselves.
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '%' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            // The match ignores case, including non-ASCII letters. DOTALL lets % and _ match line
            // breaks. matches() must cover the whole value.
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
        }

        @Override
        public void visitProperties(@NotNull Consumer<PropertyReference> consumer) {
            consumer.accept(property);
        }

        @Override
        public String toString() {
            // Custom names are shown in brackets and database names in upper case, as they are
            // written in expressions.
            return (property.isCustom() ? "[" + property.getName() + "]" : property.getName().toUpperCase(Locale.ROOT))
                    + " " + operator + " " + values;
        }
    }
}

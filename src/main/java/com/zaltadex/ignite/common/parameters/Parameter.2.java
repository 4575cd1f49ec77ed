package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

/*
 * Holds the name-sorted, scope-based parameter sets and the accessors that read each constant's
 * AdvancedOption annotation to report its description, scope, type, defaults, limits and related
 * behaviour.
 */
public enum Parameter {

	;

	private static final Set<Parameter> repositoryParameters;
	private static final Set<Parameter> databaseParameters;
	private static final Set<Parameter> vsphereParameters;

	static {
		// Each TreeSet orders by, and treats as duplicates, constants with equal names; enum names
		// are unique, so nothing is dropped.
		Comparator<Parameter> comparator = Comparator.comparing(Parameter::getName);

		repositoryParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isRepositoryParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));

		databaseParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isDatabaseParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));

		vsphereParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isVsphereParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));
	}

	public static Set<Parameter> getRepositoryParameters() {
		return repositoryParameters;
	}

	public static Set<Parameter> getDatabaseParameters() {
		return databaseParameters;
	}

	public static Set<Parameter> getVsphereParameters() {
		return vsphereParameters;
	}

	public String getName() {
		return name();
	}

	public String getDescription() {
		return getStringValue(AdvancedOption::description);
	}

	public ParameterVisibility getVisibility() {
		return getAnnotation().map(AdvancedOption::visibility).orElse(ParameterVisibility.PUBLIC);
	}

	@VisibleForTesting
	ParameterScope[] getScope() {
		// Null when the constant has no annotation.
		return getAnnotation().map(AdvancedOption::scope).orElse(null);
	}

	public boolean isRepositoryParameter() {
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.REPOSITORY);
	}

	public boolean isDatabaseParameter() {
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.DATABASE);
	}

	public boolean isVsphereParameter() {
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.VSPHERESERVER);
	}

	public ParameterDataType getDataType() {
		return getAnnotation().map(AdvancedOption::dataType).orElse(ParameterDataType.STRING);
	}

	public boolean isReadOnly() {
		return getAnnotation().map(AdvancedOption::readOnly).orElse(Boolean.FALSE);
	}

	public String getDefaultValue() {
		String stringValue = getStringValue(AdvancedOption::defaultValue);
		// A missing default turns into "" only when empty values are allowed; otherwise null is
		// returned.
		if (stringValue == null && isEmptyValueAllowed()) {
			return "";
		}
		return stringValue;
	}

	public ParameterValue getDefaultValueObject() {
		String defaultValue = getDefaultValue();
		ParameterDataType dataType = getDataType();

		// With no default, BOOLEAN yields TRUE, the numeric types yield "0", and every other type
		// gets a null value.
		if (defaultValue == null) {
			switch (dataType) {
			case BOOLEAN:
				return ParameterValue.TRUE_VALUE;
			case INTEGER:
			case LONG:
			case DOUBLE:
				return ParameterValue.createValue(dataType, "0");
			default:
				return ParameterValue.createValue(dataType, null);
			}
		}
		return ParameterValue.createValue(dataType, defaultValue);
	}

	public boolean isEmptyValueAllowed() {
		return getAnnotation().map(AdvancedOption::emptyValueAllowed).orElse(Boolean.FALSE);
	}

	public Double getMinValue() {
		// Double.MIN_VALUE is the smallest positive double, not the most negative one.
		return getAnnotation().map(AdvancedOption::minValue).orElse(Double.MIN_VALUE);
	}

	public Double getMaxValue() {
		return getAnnotation().map(AdvancedOption::maxValue).orElse(Double.MAX_VALUE);
	}

	public String[] getCustomValues() {
		// An empty array in the annotation is reported as null, the same as having no annotation.
		return getAnnotation().map(AdvancedOption::customValues).filter(ss -> ss.length > 0).orElse(null);
	}

	public String[] getCustomDisplayValues() {
		return getAnnotation().map(AdvancedOption::customDisplayValues).filter(ss -> ss.length > 0).orElse(null);
	}

	public String getTakesEffect() {
		return getStringValue(AdvancedOption::takesEffect);
	}

	public boolean isCondTableParameter() {
		// Any non-empty column name marks the parameter as a conditional table parameter.
		return StringUtils.isNotEmpty(getCondTableColumn());
	}

	public String getCondTableColumn() {
		return getStringValue(AdvancedOption::condTableColumn);
	}

	public boolean isUpdateLoggingEnabled() {
		// Without an annotation, updates are logged.
		return getAnnotation().map(AdvancedOption::logUpdates).orElse(Boolean.TRUE);
	}

	public boolean isDeletingRecordOnDefaultValue() {
		// Without an annotation, the record is deleted when the value equals the default.
		return getAnnotation().map(AdvancedOption::deleteIfDefault).orElse(Boolean.TRUE);
	}

	public boolean isTransient() {
		return getAnnotation().map(AdvancedOption::isTransient).orElse(Boolean.FALSE);
	}

	public boolean isDatabaseTypeSupported(DatabaseType type) {
		List<DatabaseType> list = getAnnotation().map(AdvancedOption::databaseType)
				.filter(types -> types.length > 0)
				.map(Arrays::asList)
				.orElse(Collections.emptyList());
		// An empty or absent type list means every database type is supported.
		return list.isEmpty() || list.contains(type);
	}

	public boolean isDefaultingToRepositoryValue() {
		ParameterScope[] scope = getScope();
		// True only when there are at least two scopes and one of them is REPOSITORY; a
		// REPOSITORY-only parameter returns false.
		return scope != null && scope.length > 1 && Arrays.stream(scope).anyMatch(scope1 -> scope1 == ParameterScope.REPOSITORY);
	}

	@VisibleForTesting
	Optional<AdvancedOption> getAnnotation() {
		try {
			// Reads the annotation off the constant's public static field on every call; no result
			// is cached, so each accessor repeats the reflective lookup.
			return Optional.ofNullable(Parameter.class.getField(name()).getAnnotation(AdvancedOption.class));
		} catch (NoSuchFieldException e) {
			return Optional.empty();
		}
	}

	private String getStringValue(Function<AdvancedOption, String> function) {
		// An empty annotation string becomes null, so callers only ever see null or non-empty
		// text.
		return getAnnotation().map(function).filter(StringUtils::isNotEmpty).orElse(null);
	}
}

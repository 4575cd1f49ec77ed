/*
 * Builds a registry of password table properties from SecurityRead method annotations passed to
 * processMethodAnnotation. Each annotation that fully describes a table becomes a
 * PasswordTableProperties entry. All entries live in one shared hash set. register guards that set
 * with the instance lock, and getPasswordTableProperties returns a read-only view of the same set.
 */
package com.zaltadex.idc.repo;

import com.zaltadex.idc.core.advisors.annotations.MethodAnnotationProcessor;
import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.ignite.common.database.ColumnDataType;
import com.zaltadex.ignite.common.security.domain.PasswordTableProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class PasswordTableRegistryImpl implements MethodAnnotationProcessor, PasswordTableRegistry {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final Set<PasswordTableProperties> passwordTableProperties = new HashSet<>();
	
	@Override
	public synchronized void register(PasswordTableProperties passwordTableProperties) {
		// The contains check only decides whether the trace line is logged, since add would ignore
		// an equal entry anyway; duplicates are judged by PasswordTableProperties equality.
		if (!this.passwordTableProperties.contains(passwordTableProperties)) {
			this.passwordTableProperties.add(passwordTableProperties);
			logger.trace("Registered encrypted password table {}", passwordTableProperties);
		}
	}

	@Override
	public Collection<PasswordTableProperties> getPasswordTableProperties() {
		// This is a view over the live set, so entries registered later show through to callers
		// who already hold it.
		return Collections.unmodifiableSet(passwordTableProperties);
	}

	@Override
	public void processMethodAnnotation(Class<?> targetClass, Method method, Annotation annotation) {
		if (!(annotation instanceof SecurityRead)) {
			throw new IllegalArgumentException("Received unexpected annotation " + annotation);
		}
		final SecurityRead securityRead = (SecurityRead) annotation;
		String tableName = securityRead.tableName();
		String idColumn = securityRead.idColumn();
		ColumnDataType idColumnType = securityRead.idColumnType();
		String updateColumn = securityRead.updateColumn();
		int idArgumentIndex = securityRead.idArgumentIndex();
		
		// An entry is registered only when the table name, id column and update column each have
		// non-whitespace text and an id type is set. Otherwise the annotation is skipped without
		// any error.
		if (StringUtils.hasText(tableName) && StringUtils.hasText(idColumn) && idColumnType != null && StringUtils.hasText(updateColumn)) {
			register(new PasswordTableProperties(tableName, idColumn, idColumnType, updateColumn, idArgumentIndex));
		}
	}
}

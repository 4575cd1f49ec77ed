/*
 * Returns a display name for a module component from CONMOD_DISPLAY. It falls back to the
 * component name itself when no row exists or the stored name is blank, and it caches the result
 * by component name alone.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.ModuleDisplayNameLookupDao;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.util.StringUtils;

/**
 * Gets the module display name
 *
 */
public class ModuleDisplayNameLookupDaoJdbc extends AbstractDaoJdbc implements ModuleDisplayNameLookupDao {

	private static final String moduleDisplayNameSQL = "SELECT DISPLAY_NAME FROM CONMOD_DISPLAY WHERE COMPONENT_NAME = ?";

	@Override
	protected void initDao() throws Exception {
	}

	@Override
	public void quickPollStarting() {
	}

	@Override
	@Cacheable(cacheNames = "lookupModuleDisplayName", key = "{#p0}")
	public String lookupModuleDisplayName(final String componentName) {
		String displayName = null;
		try {
			if (componentName != null) {
				displayName = this.generateDisplayName(
					componentName,
					getJdbcTemplate().queryForObject(moduleDisplayNameSQL, new Object[] {componentName.toUpperCase()}, String.class));
			}
		} catch (EmptyResultDataAccessException e) {
			displayName = componentName;
		}
		return displayName;
	}

	/**
	 * hasText rejects null, empty and whitespace-only values, so a row holding "  " still yields
	 * the component name.
	 */
	private String generateDisplayName(String componentName, String displayName) {
		StringBuffer sb = new StringBuffer();
		if (StringUtils.hasText(displayName)) {
			sb.append(displayName);
		} else {
			sb.append(componentName);
		}
		return sb.toString();
	}

	@Override
	protected void flushCache() {
		clearCache("lookupModuleDisplayName");
	}
}

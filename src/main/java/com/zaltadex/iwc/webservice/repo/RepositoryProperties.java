/*
 * Gathers the connection, admin credentials, repository login, contact and extra settings of one
 * repository operation request. Its defaults make an otherwise empty request a CREATE of a
 * LICENSED repository with a new login. Each subclass supplies getDatabaseType, so these base
 * fields serve every repository type. The three maps start empty and their setters replace them
 * whole.
 */
package com.zaltadex.iwc.webservice.repo;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Request of a repository operation through the central web service: the properties shared by
 * all repository database types. Each subclass adds the fields of its type and names the type.
 */
public abstract class RepositoryProperties implements Serializable {

	/**
	 * Fixed version for Java serialization of the base fields; changing it breaks reading of
	 * previously serialized requests.
	 */
	private static final long serialVersionUID = -1364986925930384085L;

	/**
	 * Defaults to CREATE, the only RepositoryAction constant, so a request that omits the action
	 * still has one.
	 */
	private RepositoryAction action = RepositoryAction.CREATE;

	private String host;

	/**
	 * Kept as text with no numeric check here; an empty or non-numeric port passes through
	 * unchanged.
	 */
	private String port;

	private String adminUser;

	private String adminPassword;

	/**
	 * Whether the repository user is a new login to create, rather than an existing one.
	 */
	private boolean createNewLogin = true;

	private String repositoryUser;

	private String repositoryUserPassword;

	private String contactName;

	private String contactEmail;

	/**
	 * Defaults to LICENSED unless the request sets another RepositoryState.
	 */
	private RepositoryState repoState = RepositoryState.LICENSED;

	/**
	 * The maps start empty so callers can add entries without a null check; the getters return the
	 * map itself, so changes through it change this request, and a setter given null leaves null
	 * behind.
	 */
	private Map<String, String> jdbcUrlProperties = new HashMap<String, String>();

	private Map<String, String> additionalProperties = new HashMap<String, String>();

	private Map<String, String> repositoryParameters = new HashMap<String, String>();

	/**
	 * The database type of the repository, given by the subclass.
	 */
	public abstract DatabaseType getDatabaseType();

	public RepositoryAction getAction() {
		return action;
	}

	public void setAction(RepositoryAction action) {
		this.action = action;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getAdminUser() {
		return adminUser;
	}

	public void setAdminUser(String adminUser) {
		this.adminUser = adminUser;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public boolean getCreateNewLogin() {
		return createNewLogin;
	}

	public void setCreateNewLogin(boolean createNewLogin) {
		this.createNewLogin = createNewLogin;
	}

	public String getRepositoryUser() {
		return repositoryUser;
	}

	public void setRepositoryUser(String repositoryUser) {
		this.repositoryUser = repositoryUser;
	}

	public String getRepositoryUserPassword() {
		return repositoryUserPassword;
	}

	public void setRepositoryUserPassword(String repositoryUserPassword) {
		this.repositoryUserPassword = repositoryUserPassword;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public RepositoryState getRepoState() {
		return repoState;
	}

	public void setRepoState(RepositoryState repoState) {
		this.repoState = repoState;
	}

	public Map<String, String> getJdbcUrlProperties() {
		return jdbcUrlProperties;
	}

	public void setJdbcUrlProperties(Map<String, String> jdbcUrlProperties) {
		this.jdbcUrlProperties = jdbcUrlProperties;
	}

	public Map<String, String> getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Map<String, String> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public Map<String, String> getRepositoryParameters() {
		return repositoryParameters;
	}

	public void setRepositoryParameters(Map<String, String> repositoryParameters) {
		this.repositoryParameters = repositoryParameters;
	}

	/**
	 * Passwords are left out.
	 */
	@Override
	public String toString() {
		// Besides the passwords, the three maps are also left out, so extra settings never show in
		// this text.
		return getClass().getSimpleName() + " [action=" + action + ", host=" + host + ", port=" + port + ", adminUser=" + adminUser
				+ ", repositoryUser=" + repositoryUser + ", createNewLogin=" + createNewLogin + ", repoState=" + repoState + "]";
	}
}

/*
 * Carries the repository settings for an Oracle target. It reports the ORACLE type and holds how
 * to connect: an option, plus the content that option reads. It also holds the default and
 * temporary tablespace names, all as plain bean properties.
 */
package com.zaltadex.iwc.webservice.repo.oracle;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.webservice.repo.RepositoryProperties;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Repository operation on Oracle: how to connect and the tablespaces of the repository user.
 */
@XmlRootElement( name = "OracleRepositoryProperties" )
public class OracleRepositoryProperties extends RepositoryProperties {

	private static final long serialVersionUID = -2716355206373329818L;

	/**
	 * A new object that never sets the option counts as DIRECT, so connectionContent is then read
	 * as the service name.
	 */
	private OracleConnectionOption connectionOption = OracleConnectionOption.DIRECT;

	/**
	 * The service name, connect descriptor or net service name, depending on connectionOption.
	 */
	private String connectionContent;

	private String tablespaceName;

	private String tempTablespaceName;

	@Override
	public DatabaseType getDatabaseType() {
		return DatabaseType.ORACLE;
	}

	public OracleConnectionOption getConnectionOption() {
		return connectionOption;
	}

	/**
	 * Null is stored as given. TNSNAME and LDAPNAME both carry the assigned name "name", so that
	 * value alone does not tell them apart.
	 */
	public void setConnectionOption(OracleConnectionOption connectionOption) {
		this.connectionOption = connectionOption;
	}

	public String getConnectionContent() {
		return connectionContent;
	}

	public void setConnectionContent(String connectionContent) {
		this.connectionContent = connectionContent;
	}

	public String getTablespaceName() {
		return tablespaceName;
	}

	public void setTablespaceName(String tablespaceName) {
		this.tablespaceName = tablespaceName;
	}

	public String getTempTablespaceName() {
		return tempTablespaceName;
	}

	public void setTempTablespaceName(String tempTablespaceName) {
		// The tablespace names are stored as given; no check ties them to each other or to the
		// connection.
		this.tempTablespaceName = tempTablespaceName;
	}
}

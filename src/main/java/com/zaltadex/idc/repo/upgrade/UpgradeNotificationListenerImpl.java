/*
 * Gives upgrade listeners a shared base that holds a repository DAO and a transaction template,
 * each injected through a setter. updateVersion writes an artifact's current known version through
 * the DAO's setConVersion. Subclasses implement upgradeNeeded and reach these members through the
 * getters.
 */
package com.zaltadex.idc.repo.upgrade;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.dao.RepositoryDao;

import java.util.List;

import org.springframework.transaction.support.TransactionTemplate;

abstract class UpgradeNotificationListenerImpl extends AbstractRepositoryDao implements UpgradeNotificationListener {
	/** DB repository */
	private RepositoryDao repoDao;
	private TransactionTemplate transactionTemplate;

	/**
	 * Injected by Spring.
	 * 
	 * @param repoDao
	 */
	public void setRepositoryDao(RepositoryDao repoDao) {
		this.repoDao = repoDao;
	}

	public RepositoryDao getRepositoryDao(){
		return this.repoDao;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate){
		this.transactionTemplate = transactionTemplate;
	}

	public TransactionTemplate getTransactionTemplate(){
		return this.transactionTemplate;
	}

	/**
	 * Updates the version of this artifact to the latest version known to the
	 * application
	 */
	public void updateVersion(RepositoryVersionedArtifact artifact) {
		String artifactName = artifact.getArtifactName();
		// The version is unboxed from an Integer, so an artifact with no version throws
		// NullPointerException here, before the DAO is called.
		int intValue = artifact.getArtifactVersion().intValue();
		repoDao.setConVersion(artifactName, intValue);
	}

	@Override
	public abstract void upgradeNeeded(List<RepositoryArtifact> artifacts);
}

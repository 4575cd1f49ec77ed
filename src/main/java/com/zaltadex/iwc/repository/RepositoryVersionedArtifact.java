/*
 * Enum-like set of named artifacts for the version table: each constant's constructor registers it
 * in a static map keyed by its name string, so fromString can resolve a stored name and
 * getAllRepositoryVersionedArtifacts returns every constant. Only CON_WAIT_CATEGORY_VERSION
 * carries an explicit version (2); the others hold null.
 */
package com.zaltadex.iwc.repository;

import java.util.Collection;
import java.util.HashMap;

/*
 * Class for use as an enum to enumerate specific artifacts.
 * No name collisions are allowed.  
 * Used for storing in the version table
 */
public class RepositoryVersionedArtifact {


	/**
	 * Must be declared above the constants: static initializers run in textual order, and each
	 * constant's constructor puts into this map, which would still be null if the constants came
	 * first.
	 */
	private static final HashMap<String, RepositoryVersionedArtifact> artifactMap = new HashMap<>();


	private final String name;
	/**
	 * Integer rather than int so the one-argument constructor can leave it null.
	 */
	private final Integer version;
	
	private RepositoryVersionedArtifact(String artifactName) {
		this(artifactName, null);
	}

	private RepositoryVersionedArtifact(String artifactName, Integer version){
		this.name = artifactName;
		this.version = version;
		// A repeated name replaces the earlier entry, so fromString would find only the last one
		// registered.
		artifactMap.put(name, this);
	}
	
	public static final RepositoryVersionedArtifact WEB_CLIENT_VERSION     = new RepositoryVersionedArtifact("WEBCLIENTVERSION");
	public static final RepositoryVersionedArtifact SCHEMA_VERSION         = new RepositoryVersionedArtifact("REPOVERSION");
	public static final RepositoryVersionedArtifact CLIENT_VERSION         = new RepositoryVersionedArtifact("CLIENTVERSION");
	public static final RepositoryVersionedArtifact CONCAP_VERSION         = new RepositoryVersionedArtifact("CONCAPVERSION");
	public static final RepositoryVersionedArtifact CONUPGRADE_VERSION     = new RepositoryVersionedArtifact("CONUPGRADEVERSION");
	public static final RepositoryVersionedArtifact STORED_PROC_VERSION    = new RepositoryVersionedArtifact("STOREDPROCVERSION");
	public static final RepositoryVersionedArtifact CONJPOST_VERSION       = new RepositoryVersionedArtifact("CONJPOSTVERSION");
	public static final RepositoryVersionedArtifact TRACKER_VERSION        = new RepositoryVersionedArtifact("TRACKERVERSION");
	public static final RepositoryVersionedArtifact INSTRUMENTER_VERSION   = new RepositoryVersionedArtifact("INSTRUMENTERVERSION");
	public static final RepositoryVersionedArtifact CON_REPO_VERSION       = new RepositoryVersionedArtifact("CONREPOVERSION");
	public static final RepositoryVersionedArtifact ZALTADEX_JDBC_VERSION    = new RepositoryVersionedArtifact("CONFIOJDBCVERSION");
	public static final RepositoryVersionedArtifact CONCOMMON_VERSION      = new RepositoryVersionedArtifact("CONCOMMONVERSION");
	public static final RepositoryVersionedArtifact CONTREND_VERSION       = new RepositoryVersionedArtifact("CONTRENDVERSION");
	public static final RepositoryVersionedArtifact CON_WAIT_CATEGORY_VERSION  = new RepositoryVersionedArtifact("CONWAITCATVERSION", 2);
	

	public String getArtifactName() {
		return name;
	}

	public Integer getArtifactVersion() {
		return version;
	}
	
	public static final RepositoryVersionedArtifact fromString(String name){
		// Returns null for any name not registered here; getArtifactVersions in the DAO skips such
		// rows.
		return artifactMap.get(name);
	}

	public static final Collection<RepositoryVersionedArtifact> getAllRepositoryVersionedArtifacts(){
		// HashMap.values() is a view of the map, and its order is unspecified.
		return artifactMap.values();
	}
	
}

/*
 * Value holder pairing one versioned artifact with the version number and last change time
 * recorded for it; getArtifactName reads the name from the wrapped artifact, so it needs a
 * non-null artifact.
 */
package com.zaltadex.iwc.repository;

public class RepositoryArtifact {
	private RepositoryVersionedArtifact artifact;
	private int version;
	private long lastChangeTime;

	public RepositoryArtifact(RepositoryVersionedArtifact artifact, int version, long lastChangeTime){
		this.artifact = artifact;
		this.version = version;
		this.lastChangeTime = lastChangeTime;
	}
	
	public RepositoryVersionedArtifact getVersionedArtifact() {
		return artifact;
	}

	public String getArtifactName() {
		return artifact.getArtifactName();
	}

	public int getVersion() {
		return version;
	}

	public long getLastChangeTime() {
		return lastChangeTime;
	}
}

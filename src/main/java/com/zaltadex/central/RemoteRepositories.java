/*
 * Holds the remote repositories as a list serialized by Jackson under the field name. Lookup,
 * replace and remove scan the list under its own lock and match on the id's long value, so every
 * repository and argument id must be non-null. The list from getRepositories is returned without
 * locking.
 */
package com.zaltadex.central;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class RemoteRepositories {

	@JsonProperty
	private List<RemoteRepository> repositories = new ArrayList<RemoteRepository>();

	/**
	 * Replaces an entry with the same id in place, keeping its position, otherwise appends; using
	 * only this method keeps ids unique.
	 */
	public void addRepository(RemoteRepository rRepo) {
		synchronized (repositories) {
			for (int i = 0; i < repositories.size(); i++) {            
				RemoteRepository currRepo = repositories.get(i);
				if (currRepo.getId().longValue() == rRepo.getId().longValue()) {
					repositories.set(i, rRepo);
					return;
				}
			}
			repositories.add(rRepo);
		}
	}

	/**
	 * Removes just the first match and returns it, or null when no repository has the id.
	 */
	public RemoteRepository removeRepositoryById(Long id) {
		synchronized (repositories) {
			for (int i = 0; i < repositories.size(); i++) {            
				RemoteRepository rRepo = repositories.get(i);
				if (rRepo.getId().longValue() == id.longValue()) {
					return repositories.remove(i);
				}
			}
			return null;
		}
	}

	public List<RemoteRepository> getRepositories() {
		// Returns the live list, so callers that iterate or change it are outside the lock the
		// other methods take.
		return this.repositories;
	}

	public RemoteRepository getRemoteRepository(Long id) {
		synchronized (repositories) {
			for (int i = 0; i < repositories.size(); i++) {            
				RemoteRepository rRepo = repositories.get(i);
				if (rRepo.getId().longValue() == id.longValue()) {
					return rRepo;
				}
			}
			return null;
		}
	}
	
	public boolean hasRepositories() {
		return !this.repositories.isEmpty();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName()).append(" ");
		builder.append(this.repositories);
		return builder.toString();
	}
}

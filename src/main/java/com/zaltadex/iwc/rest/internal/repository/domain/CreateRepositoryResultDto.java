package com.zaltadex.iwc.rest.internal.repository.domain;

/**
 * Outcome of a repository creation, e.g. "SUCCESS".
 */
public class CreateRepositoryResultDto {

    /**
     * Immutable: the result text is kept exactly as given, with no check.
     */
    private final String result;

    public CreateRepositoryResultDto(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}

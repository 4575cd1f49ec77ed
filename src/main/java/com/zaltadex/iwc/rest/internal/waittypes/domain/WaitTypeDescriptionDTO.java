package com.zaltadex.iwc.rest.internal.waittypes.domain;

/**
 * Description of a wait type: its title and its sanitized HTML description.
 */
public class WaitTypeDescriptionDTO {

    private final String title;

    /**
     * Held as markup exactly as given. Nothing here sanitizes it, so it must arrive already
     * sanitized.
     */
    private final String description;

    public WaitTypeDescriptionDTO(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}

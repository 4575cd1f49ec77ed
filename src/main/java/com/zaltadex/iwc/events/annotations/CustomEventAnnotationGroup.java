package com.zaltadex.iwc.events.annotations;

/**
 * Adds category data to an event group; the category values are fixed at construction.
 */
public class CustomEventAnnotationGroup extends EventAnnotationGroup {

    private String category;
    private String categoryId;
    private int categoryIndex;
    
    /**
     * Creates a new CustomEventAnnotationGroup.
     * 
     * @param category the category for the event
     * @param categoryId the identifier of the category for the event
     * @param categoryIndex the category index
     */
    public CustomEventAnnotationGroup(String category, String categoryId,
            int categoryIndex) {
        super();
        this.category = category;
        this.categoryId = categoryId;
        this.categoryIndex = categoryIndex;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }
}

package com.telletix.dpa.alert.template.domain;

import com.telletix.dpa.alert.domain.AlertCategoryType;

import org.jetbrains.annotations.NotNull;

/**
 * An alert template as alert status views show it: its name and category.
 */
public class AlertTemplate {

    @NotNull
    private final String name;
    /**
     * DPA's own category enum, mapped by constant name from the loaded template in
     * AlertTemplateFactory.
     */
    @NotNull
    private final AlertCategoryType category;

    public AlertTemplate(@NotNull String name, @NotNull AlertCategoryType category) {
        this.name = name;
        this.category = category;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public AlertCategoryType getCategory() {
        return category;
    }
}

/*
 * Extends the create request with a set of values to remove. Because it is a Set, duplicates are
 * judged by DatabaseCustomPropertyValueDto equality, which is id, value and assignment together.
 * toString prints this set and then appends the parent's text.
 */
package com.zaltadex.iwc.rest.internal.databases.properties.domain;

import java.util.Set;

public class UpdateCustomPropertyWithValuesDto extends CreateCustomPropertyWithValuesDto {

    private Set<DatabaseCustomPropertyValueDto> valuesToRemove;

    public Set<DatabaseCustomPropertyValueDto> getValuesToRemove() {
        return valuesToRemove;
    }

    public void setValuesToRemove(Set<DatabaseCustomPropertyValueDto> valuesToRemove) {
        this.valuesToRemove = valuesToRemove;
    }

    @Override
    public String toString() {
        return "UpdateCustomPropertyWithValuesDto{" +
                "valuesToRemove=" + valuesToRemove +
                "} " + super.toString();
    }
}

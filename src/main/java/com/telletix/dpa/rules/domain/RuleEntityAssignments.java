package com.telletix.dpa.rules.domain;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The objects one rule is assigned to, by kind.
 */
public class RuleEntityAssignments {

    private final Map<RuleAssignableEntityType, Set<Integer>> entitiesByType = new EnumMap<>(RuleAssignableEntityType.class);

    public void add(@NotNull RuleAssignableEntityType type, int entityId) {
        // A set, so adding the same entity twice keeps one entry.
        entitiesByType.computeIfAbsent(type, k -> new HashSet<>()).add(entityId);
    }

    /**
     * Ids of the objects of the kind the rule is assigned to; empty when there are none.
     */
    @NotNull
    public Set<Integer> getEntitiesForType(@NotNull RuleAssignableEntityType type) {
        // A read-only view of the live set, so later adds of this type show through it.
        return Collections.unmodifiableSet(entitiesByType.getOrDefault(type, Collections.emptySet()));
    }

    public int getNumberOfAssignedEntities(@NotNull RuleAssignableEntityType type) {
        // Zero for a type with no assignments.
        return entitiesByType.getOrDefault(type, Collections.emptySet()).size();
    }

    @Override
    public String toString() {
        return "RuleEntityAssignments" + entitiesByType;
    }
}

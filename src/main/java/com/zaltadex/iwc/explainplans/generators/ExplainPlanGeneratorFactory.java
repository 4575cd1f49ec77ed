/*
 * Picks an explain plan generator for a database type by asking each configured generator, in list
 * order, whether it supports that type. The first match wins, so order matters when several
 * generators accept the same type.
 */
package com.zaltadex.iwc.explainplans.generators;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.List;

/**
 * Selects the configured explain plan generator that supports a given
 * database type.
 * 
 */
public class ExplainPlanGeneratorFactory {
  private List<ExplainPlanGenerator> generators;

  public void setGenerators(List<ExplainPlanGenerator> generators) {
    this.generators = generators;
  }

  /**
   * setGenerators must be called first; a null list makes the loop throw a NullPointerException.
   * An empty list, or one with no match, ends in the IllegalStateException below.
   */
  public ExplainPlanGenerator getGenerator(DatabaseType databaseType) {
    for (ExplainPlanGenerator generator : generators) {
      if (generator.supports(databaseType)) {
        return generator;
      }
    }

    throw new IllegalStateException("No valid explain plan generators have "
        + "been configured for direct connection to database type ["
        + databaseType.toString() + "]");
  }
}

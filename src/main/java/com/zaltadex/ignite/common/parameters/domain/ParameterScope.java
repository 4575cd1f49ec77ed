/*
 * Levels an option can be set at; non-REPOSITORY levels may inherit repository values.
 */
package com.zaltadex.ignite.common.parameters.domain;

public enum ParameterScope {
    REPOSITORY, DATABASE, VSPHERESERVER
}

/*
 * Abstract class with no members, so subclasses inherit nothing.
 */
package com.zaltadex.idc.repo.parameters;

public abstract class ParameterSupport {
}

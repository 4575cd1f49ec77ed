/*
 * Empty class with no fields, constructors or methods declared.
 */
package com.zaltadex.idc.repo.parameters;

public class ParameterService {
}

package com.zaltadex.iwc.rest.internal.customentities.domain;

/**
 * A parameter of an exported alert. The export carries the parameters as a name to value map on
 * AlertDetailDTO, so this holds no data of its own.
 */
public class AlertParameterDTO {
}

/*
 * Port attributes read from Tomcat connectors; either may be null.
 */
package com.zaltadex.iwc.utils;

public interface TomcatServerXmlInfo {
  public String getHttpPortAttribute();

  public String getHttpsPortAttribute();
}

package com.telletix.dpa.service;

/**
 * Gives the address under which this node's web endpoint is reachable.
 */
public interface ServerInfoService {
  /**
   * The URL where the node can be reached.
   *
   * @return the externally accessible URL for the DPA Web endpoint.
   */
  String getDpaWebUrl();
}

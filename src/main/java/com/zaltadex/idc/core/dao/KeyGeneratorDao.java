/*
 * Contract for handing out numeric keys from named sequences.
 */
package com.zaltadex.idc.core.dao;

public interface KeyGeneratorDao {

  Long[] generateKeys(String sequenceName, int numNames);

  Long generateKey(String sequenceName);

}

/*
 * Marker subtype of Encryptor for password-based implementations; it declares nothing more.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;

public interface PBEEncryptor extends Encryptor
{
}

/*
 * Extends the CXF client factory bean with the per-server state that configureKeyInfo fills in:
 * the generated secret key, the symmetric cipher name, the wrapped key string, and the remote's
 * service properties. encrypt uses the key and cipher to produce encoded strings for headers and
 * payloads. getRemoteProperty answers lookups from the stored properties.
 */
package com.zaltadex.iwc.webservice.client;

import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoCipherUtils;
import com.zaltadex.iwc.webservice.model.NameValuePair;
import com.zaltadex.iwc.webservice.model.NameValuePairs;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;

public class MyJAXRSClientFactoryBean extends JAXRSClientFactoryBean {
	private Key privateKey;
	private String symmetricCipher;
	private String sharedPrivateKey;
	private Map<String, String> serverProperties = new HashMap<String, String>();

	public void setSharedPrivateKey(String sharedPrivateKey) {
		this.sharedPrivateKey = sharedPrivateKey;
	}

	public String getSharedPrivateKey() {
		return this.sharedPrivateKey;
	}

	public void setPrivateKey(Key privateKey) {
		this.privateKey = privateKey;
	}

	public void setSymmetricCipher(String symmetricCipher) {
		this.symmetricCipher = symmetricCipher;
	}

	/**
	 * Adds entries to the existing map, so a later duplicate name overwrites an earlier one.
	 */
	public void setServerProperties(NameValuePairs nvps) {
		for (NameValuePair nvp : nvps.getNameValuePairs()) {
			serverProperties.put(nvp.getName(), nvp.getValue());
		}
	}

	public String getRemoteProperty(String key) {
		return serverProperties.get(key);
	}

	/**
	 * Requires setPrivateKey and setSymmetricCipher first. text.getBytes uses the platform default
	 * charset.
	 */
	public String encrypt(String text) throws Exception {
		return CodecUtils.bytesToHexString(CryptoCipherUtils.encrypt(symmetricCipher, this.privateKey, text.getBytes()));

	}

}

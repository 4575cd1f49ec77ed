/*
 * Read-only JMX dynamic MBean that reports on the connection pool behind a delegating datasource.
 * Every read goes through getPooledDatasource, which unwraps the delegate's current target and
 * requires it to be a pooled datasource, so each answer reflects whatever target is set at that
 * moment. Host, port, user and url come from the server and connection properties directly. The
 * other pool figures are read by bean-property name through BeanUtils. invoke and the setters do
 * nothing.
 */
package com.zaltadex.idc.vsphere.management;

import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDelegatingDatasource;
import com.zaltadex.idc.vsphere.datasource.pool.VSpherePooledDatasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Provides management information regarding the pooled VSphere datasources.
 *
 */
public class VSphereDatasourceMBean implements DynamicMBean {
	private VSphereDelegatingDatasource proxyDatasource;
	
	/**
	 * Holds the attribute names and JMX type names that getMBeanInfo publishes. For names other
	 * than host, port, user and url, it is also the list that getAttribute checks before reading a
	 * bean property.
	 */
	private static Map beanProperties = new HashMap();
	
	static {
		beanProperties.put ("numActive", "java.lang.Integer");
		beanProperties.put ("numIdle", "java.lang.Integer");
		beanProperties.put ("minIdle", "java.lang.Integer");
		beanProperties.put ("maxIdle", "java.lang.Integer");
		beanProperties.put ("maxActive", "java.lang.Integer");
		beanProperties.put ("maxWait", "java.lang.Long");
		
		beanProperties.put ("host", "java.lang.String");
		beanProperties.put ("user", "java.lang.String");
		beanProperties.put ("url", "java.lang.String");
	}
	
	public void setDatasource (VSphereDelegatingDatasource proxyDatasource) {
		this.proxyDatasource = proxyDatasource;
	}
	
	private VSpherePooledDatasource getPooledDatasource () {
		// Each failure here (no delegate, no target, or a target of another class) raises
		// IllegalStateException. The host, port, user and url branches pass it through unwrapped,
		// while the bean-property branch wraps it in MBeanException.
		if (proxyDatasource == null) throw new IllegalStateException ("VSphereDelegatingDatasource not set");
		
		VSphereDatasource targetDatasource = proxyDatasource.getTargetDatasource ();
		if (targetDatasource == null)
			throw new IllegalStateException ("Target datasource not set");
		
		if (targetDatasource instanceof VSpherePooledDatasource) {
			return (VSpherePooledDatasource)targetDatasource;
		}  else {
			throw new IllegalStateException ("Target datasource is not of class VSpherePooledDatasource [class=" + targetDatasource.getClass().getName() + "]");
		}
	}

	public Object getAttribute (String key) throws AttributeNotFoundException, MBeanException, ReflectionException {
		if ("host".equals (key)) {
			return getPooledDatasource ().getServer ().getHost ();
		} else if ("port".equals (key)) {
			return getPooledDatasource ().getServer ().getPort ();
		} else if ("user".equals (key)) {
			return getPooledDatasource ().getConnectionProperties ().getUser ();
		} else if ("url".equals (key)) {
			return getPooledDatasource ().getConnectionProperties ().getURL ();
		} else {
			if (beanProperties.containsKey (key)) {
				try {
					// BeanUtils.getProperty returns the property converted to a String, so these
					// values reach the JMX client as strings.
					return BeanUtils.getProperty (getPooledDatasource (), key);
				} catch (Exception ex) {
					throw new MBeanException (ex);
				}
			} else {
				throw new AttributeNotFoundException (key);
			}
		}
	}

	public AttributeList getAttributes (String[] attributeNames) {
		AttributeList retval = new AttributeList ();
		// The result keeps request order for the names that could be read, and an empty array
		// gives an empty list.
		for (int i = 0; i < attributeNames.length; i++) {
			try {
				retval.add (new Attribute (attributeNames[i], getAttribute (attributeNames[i])));
			} catch (Exception ex) {
				// attributes that cannot be read are left out
			}
		}
		return retval;
	}

	public MBeanInfo getMBeanInfo () {
		int i = 0;
		MBeanAttributeInfo[] attributeInfo = new MBeanAttributeInfo[beanProperties.size ()];
		Set entrySet = beanProperties.entrySet ();
		Map.Entry entry;
		String key;

		// The index i advances with the iterator, filling the array in the HashMap's iteration
		// order, which is not fixed; nine entries give nine attribute infos, each readable only.
		for (Iterator it = entrySet.iterator (); it.hasNext (); i++) {
			entry = (Map.Entry)it.next ();
			key = (String)entry.getKey ();
			attributeInfo[i] = new MBeanAttributeInfo (key, (String)entry.getValue (), key, true, false, false);
		}
		return new MBeanInfo (getClass ().getName (), "VSphere Datasource MBean", attributeInfo, null, null, null);
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
	 */
	public Object invoke (String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute (Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {

	}

	/* (non-Javadoc)
	 * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes (AttributeList attributes) {
		return null;
	}
	
	
}

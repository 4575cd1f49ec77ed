/*
 * Exposes the repository to JMX as a dynamic MBean. Reads of names listed in beanProperties go
 * through commons-beanutils to the injected RepositoryProperties. Every other name is resolved as
 * an uppercased Parameter and read from the parameter service at repository level, with no
 * database id. Writes only reach the parameter service and are gated by isWritableParameter, the
 * same rule getMBeanInfo uses to advertise writability. The single loadProperties operation asks
 * the properties object to reload.
 */
package com.zaltadex.idc.management;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.IllegalParameterValueException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.util.StringUtils;

public class RepositoryMBean implements DynamicMBean {
	/**
	 * Static and shared by every instance. It maps attribute name to the reported type name, and
	 * its key set routes getAttribute to the bean properties.
	 */
	private static Map<String,String> beanProperties = new HashMap<String,String>();
	/**
	 * This one name is advertised in getMBeanInfo and matched in invoke.
	 */
	private static String LOAD_PROPERTIES = "loadProperties";

	// repository properties exposed besides the parameters
	static {
		beanProperties.put("repositoryState", String.class.getName());
		beanProperties.put("igniteState", String.class.getName());
		beanProperties.put("user", String.class.getName());
		beanProperties.put("guid", String.class.getName());
		beanProperties.put("host", String.class.getName());
		beanProperties.put("port", String.class.getName());
		beanProperties.put("serviceName", String.class.getName());
		beanProperties.put("databaseName", String.class.getName());
		beanProperties.put("databaseType", String.class.getName());
	}

	private RepositoryProperties repositoryProperties;
	// the parameter service instance
	private IgniteParameterService parameterService;

    /**
	 * @return the repositoryProperties
	 */
	public RepositoryProperties getRepositoryProperties() {
		return repositoryProperties;
	}

	/**
	 * @param repositoryProperties the repositoryProperties to set
	 */
	public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
		this.repositoryProperties = repositoryProperties;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

    /**
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, 
		   MBeanException, ReflectionException {
    	// Names found here are read only from the properties object and never from the parameter
    	// service.
    	if (beanProperties.containsKey(attribute_name)) {
    		try {
    			return BeanUtils.getProperty(repositoryProperties, attribute_name);
	        } catch(Exception exception) {
	            throw new AttributeNotFoundException(attribute_name);
	        }
    	}
		
		ParameterValue parameterValue = null;
		try {
			// Any exception from name resolution or from the service is reported as
			// AttributeNotFoundException, not only a rejected name.
			parameterValue = parameterService.getRepositoryParameterValue(Parameter.valueOf(attribute_name.toUpperCase(Locale.ROOT)));
		} catch(Exception exception) {
			throw new AttributeNotFoundException(exception.toString());
		}
		
		// A null value from the service means nothing is stored for the parameter, which is
		// reported as not found.
		if (parameterValue == null) {
			throw new AttributeNotFoundException ();
		}
		
		return parameterValue.getString();
	}

    /**
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        AttributeList alist = new AttributeList();
        // Failed reads are skipped silently, so the result may be shorter than the request.
        for(int i = 0; i < attributes.length; i++) {
            try {
                Object value = getAttribute(attributes[i]);
                alist.add(new Attribute(attributes[i], value));
            } catch(Exception e) {
                // unreadable attributes are left out
            }
        }
        return alist;
    }

	/**
     * @see javax.management.DynamicMBean#getMBeanInfo()
     */
	public MBeanInfo getMBeanInfo() {
		Collection<Parameter> parameters = Parameter.getRepositoryParameters();
		int c = 0;
		// One slot per repository parameter plus one per bean property, filled in that order
		// through c.
		MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[parameters.size() + beanProperties.size()];
		
		for (Parameter p : parameters) {
			String typeName = p.getDataType().getClassName();
			boolean isBoolean = p.getDataType() == ParameterDataType.BOOLEAN;

			// Dates, read-only parameters and private parameters are advertised as read-only.
			boolean isWritable = isWritableParameter(p);
			
			// A parameter with no description text gets a fallback label built from its name.
			attributeInfos[c++] = new MBeanAttributeInfo(p.getName(), typeName,
				(StringUtils.hasText(p.getDescription())?p.getDescription()
				: "Condprm " + p.getName()),
				true, isWritable, isBoolean);
		}

        c = parameters.size();
		for (Map.Entry<String, String> entry: beanProperties.entrySet()) {
			String attributeName = entry.getKey();
			String typeName = entry.getValue();

			// Every repository bean property is advertised read-only, which matches setAttribute
			// never writing to the properties object.
			boolean isWritable = false;
			boolean isBoolean = false;
			attributeInfos[c++] = new MBeanAttributeInfo(attributeName, typeName,
				"Repository property " + attributeName,
				true, isWritable, isBoolean);
		}

        MBeanOperationInfo[] operationInfos = new MBeanOperationInfo[] {
            new MBeanOperationInfo(LOAD_PROPERTIES, "Load properties file", null, "void",  MBeanOperationInfo.ACTION),
        };
        MBeanInfo info = new MBeanInfo(this.getClass().getName(), "Repository MBean", attributeInfos,
    		       null, operationInfos, null);
        return info;
	}

    /*
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String action, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Only the argument-free loadProperties call is dispatched. Anything else ends in a
        // ReflectionException wrapping NoSuchMethodException.
        if((params == null || params.length == 0) && (signature == null || signature.length == 0)) {
            if(LOAD_PROPERTIES.equals(action)) {
            	try {
            		// Exceptions from loading are discarded, so the caller receives null whether
            		// the load succeeded or not.
            		repositoryProperties.loadProperties();
            	} catch (Exception exception) {
            		
            	}
                return null;
            }
        }
        throw new ReflectionException(new NoSuchMethodException(action));
    }
    
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException, ReflectionException {
    	String name = attribute.getName();
    	Object value = attribute.getValue();
    	
    	try {
    		// Bean property names reach this point as well, and they only succeed if a Parameter
    		// constant of the same uppercased name exists.
    		Parameter parameter = Parameter.valueOf(name.toUpperCase(Locale.ROOT));
    		if (!isWritableParameter(parameter)) {
    			// This AttributeNotFoundException is not an IllegalArgumentException, so it passes
    			// through the catch clauses below unchanged.
    			throw new AttributeNotFoundException("Attribute " + name + " is not writable");
    		}
    		// A null value fails here with NullPointerException before the service is called.
    		parameterService.updateRepositoryParameterValue(parameter, new ParameterValue(value.toString()));
    	} catch(IllegalArgumentException exception) {
			throw new AttributeNotFoundException(exception.toString());
		} catch (IllegalParameterValueException exception) {
			throw new InvalidAttributeValueException(exception.toString());
		}
    }
    
    public AttributeList setAttributes(AttributeList attributeList) {
        // Repeats the setAttribute checks inline instead of calling it. Non-writable parameters
        // are skipped silently, and a null value is passed on as a null string rather than failing
        // early.
        Attribute[] alist = attributeList.toArray(new Attribute[0]);
        AttributeList updatedList = new AttributeList();
        for(int i = 0; i < alist.length; i++) {
            Attribute a = alist[i];
            String name = a.getName();
            // Non-String values are converted to their string form.
            String value = a.getValue() == null ? null : a.getValue().toString();
            try {
           		Parameter parameter = Parameter.valueOf(name.toUpperCase(Locale.ROOT));
           		if (!isWritableParameter(parameter)) {
           			continue;
           		}
           		parameterService.updateRepositoryParameterValue(parameter, new ParameterValue(value));
           		// The echoed attribute carries the string form, so a submitted Integer 5 comes
           		// back as "5".
           		updatedList.add(new Attribute(name, value));
            } catch(Exception e) {
                // attributes that cannot be set are left out
            }
        }
        return updatedList;
    }

    /**
     * For example, a DATE parameter, a read-only parameter or a PRIVATE parameter all return false
     * here, and each is then both advertised and enforced as read-only.
     */
    private static boolean isWritableParameter(Parameter p) {
        return !(p.getDataType() == ParameterDataType.DATE
                 || p.isReadOnly()
                 || p.getVisibility() == ParameterVisibility.PRIVATE);
    }

}

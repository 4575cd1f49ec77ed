/*
 * Exposes one monitored database to JMX as a dynamic MBean. Reads of names listed in
 * beanProperties go through commons-beanutils to the injected MonitoredDatabaseProperties. Every
 * other name is uppercased, resolved with Parameter.valueOf and looked up in the parameter service
 * under that database's id. Writes go to the properties object only for the two poll intervals and
 * otherwise to the parameter service. The start and stop operations set the database command. Both
 * setters must be called before any JMX access, because every path dereferences the injected
 * objects.
 */
package com.zaltadex.idc.management;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.IllegalParameterValueException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;

import java.util.Collection;
import java.util.Date;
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

public class MonitoredDatabaseMBean implements DynamicMBean {
	/**
	 * Static and shared by every instance. It maps attribute name to the type name reported in
	 * getMBeanInfo, and its key set decides whether getAttribute reads a bean property or a
	 * parameter.
	 */
	private static Map<String,String> beanProperties = new HashMap<String,String>();

	private static final String START = "start";
	private static final String STOP = "stop";

	// add conditions table columns (non-parameters)
	static {
		  beanProperties.put("cleanStartHour", String.class.getName());
		  beanProperties.put("cleanEndHour", String.class.getName());
		  beanProperties.put("cleanIntervalDays", String.class.getName());
		  beanProperties.put("lastCleanDate", Date.class.getName());
		  beanProperties.put("host", String.class.getName());
		  beanProperties.put("port", String.class.getName());
		  beanProperties.put("userName", String.class.getName());
		  beanProperties.put("securityModel", String.class.getName());
		  beanProperties.put("statusString", String.class.getName());
		  beanProperties.put("commandString", String.class.getName());
		  beanProperties.put("versionString", String.class.getName());
		  beanProperties.put("currentVersionString", String.class.getName());
		  beanProperties.put("databaseTypeString", String.class.getName());
		  beanProperties.put("name", String.class.getName());
		  beanProperties.put("databaseName", String.class.getName());
		  beanProperties.put("serviceName", String.class.getName());
		  beanProperties.put("instanceName", String.class.getName());
		  beanProperties.put("oracleSID", String.class.getName());
		  beanProperties.put("erpFlag", String.class.getName());
		  beanProperties.put("id", Integer.class.getName());
		  // Primitive class names come out as "int", and that exact text is what JMX clients see
		  // as the attribute type.
		  beanProperties.put("cpuCount", int.class.getName());
		  beanProperties.put("planPollIntervalMillis", int.class.getName());
		  beanProperties.put("textPollInterval", int.class.getName());
		  beanProperties.put("quickPollInterval", int.class.getName());
	}

	// the parameter service instance
	private IgniteParameterService parameterService;
	/**
	 * Supplies the bean properties and the database id used to scope every parameter lookup and
	 * update.
	 */
	private MonitoredDatabaseProperties monitoredDatabaseProperties;

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public MonitoredDatabaseProperties getMonitoredDatabaseProperties() {
		return monitoredDatabaseProperties;
	}

	public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
		this.monitoredDatabaseProperties = monitoredDatabaseProperties;
	}
    /**
     * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, 
		   MBeanException, ReflectionException {
    	// Names found here never reach the parameter service, even if a Parameter constant with
    	// the same uppercased name exists.
    	if (beanProperties.containsKey(attributeName)) {
    		try {
    			// BeanUtils.getProperty returns the property converted to a String, so int and
    			// Date properties also reach the caller as text; any exception it throws is
    			// reported as AttributeNotFoundException.
    			return BeanUtils.getProperty(monitoredDatabaseProperties, attributeName);
	        } catch(Exception exception) {
	            throw new AttributeNotFoundException(attributeName);
	        }
    	}
		
		ParameterValue parameterValue = null;
		try {
			// Locale.ROOT keeps the uppercasing independent of the JVM's default locale, so
			// "fooBar" always becomes "FOOBAR". A name that valueOf rejects surfaces as
			// AttributeNotFoundException carrying the exception text.
			parameterValue = parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.valueOf(attributeName.toUpperCase(Locale.ROOT)));
		} catch(IllegalArgumentException exception) {
			throw new AttributeNotFoundException(exception.toString());
		}
		
		// A null result means no value is stored for this database and parameter, which is
		// reported as not found rather than returned as null.
		if (parameterValue == null) {
			throw new AttributeNotFoundException ();
		}
		
		// The value is returned as a string whatever data type getMBeanInfo advertises for the
		// parameter.
		return parameterValue.getString();
	}

    /**
     * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        AttributeList alist = new AttributeList();
        // Each name is read independently, and failures are dropped silently, so the returned list
        // can be shorter than the request or empty. A null array throws NullPointerException.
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
		Collection<Parameter> parameters = Parameter.getDatabaseParameters();
		int c = 0;
		// One slot per database parameter plus one per bean property; c is the next free slot
		// across both loops.
		MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[parameters.size() + beanProperties.size()];
		
		for (Parameter p : parameters) {
			String typeName = p.getDataType().getClassName();
			boolean isBoolean = p.getDataType() == ParameterDataType.BOOLEAN;

			// A parameter is advertised as writable only if it is not a DATE, not read-only and
			// not PRIVATE; setAttribute itself does not check this rule.
			boolean isWritable = !(p.getDataType() == ParameterDataType.DATE 
					             || p.isReadOnly()
					             || p.getVisibility() == ParameterVisibility.PRIVATE);
			
			// When the parameter has no description text, a fallback built from its name is shown
			// instead.
			attributeInfos[c++] = new MBeanAttributeInfo(p.getName(), typeName,
				(StringUtils.hasText(p.getDescription())?p.getDescription()
				: "Condprm " + p.getName()),
				true, isWritable, isBoolean);
		}

        // Places the bean properties directly after the parameter entries.
        c = parameters.size();
		for (Map.Entry<String, String> entry: beanProperties.entrySet()) {
			String attributeName = entry.getKey();
			String typeName = entry.getValue();

			// only the poll intervals can be changed
			boolean isWritable = ("textPollInterval".equals(attributeName) 
					|| "quickPollInterval".equals(attributeName));
			boolean isBoolean = false;
			attributeInfos[c++] = new MBeanAttributeInfo(attributeName, typeName,
				"Cond property " + attributeName,
				true, isWritable, isBoolean);
		}

        // Both operations take no arguments and return void, which matches the empty-argument
        // check in invoke.
        MBeanOperationInfo[] operationInfos = new MBeanOperationInfo[] {
            new MBeanOperationInfo(START, "Set monitored database command in COND to START", null, "void",  MBeanOperationInfo.ACTION),
            new MBeanOperationInfo(STOP, "Set monitored database command in COND to STOP", null, "void",  MBeanOperationInfo.ACTION),
        };
        MBeanInfo info = new MBeanInfo(this.getClass().getName(), "MonitoredDatabase MBean", attributeInfos,
    		       null, operationInfos, null);
        return info;
	}

    /*
     * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    public Object invoke(String action, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Only argument-free calls are dispatched. Any other action or signature ends in a
        // ReflectionException wrapping NoSuchMethodException.
        if((params == null || params.length == 0) && (signature == null || signature.length == 0)) {
            if(START.equals(action)) {
            	monitoredDatabaseProperties.updateCommand(DatabaseCommand.START);
                return null;
            } else if (STOP.equals(action)){
            	monitoredDatabaseProperties.updateCommand(DatabaseCommand.STOP);
                return null;
            }
        }
        throw new ReflectionException(new NoSuchMethodException(action));
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException,
        InvalidAttributeValueException, MBeanException, ReflectionException {
    	String name = attribute.getName();
    	Object value = attribute.getValue();
    	
    	// The value must be an Integer, because it is cast directly with no conversion from
    	// strings.
    	if ("textPollInterval".equals(name)) {
    		monitoredDatabaseProperties.updateTextPollInterval((Integer)value);
    		return;
    	} else if ("quickPollInterval".equals(name)) {
    		monitoredDatabaseProperties.updateQuickPollInterval((Integer)value);
    		return;
    	}
    	
    	try {
    		// Every other name goes to the parameter service as its string form, including bean
    		// property names. A null value fails with NullPointerException before the service is
    		// called.
    		parameterService.updateDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.valueOf(name.toUpperCase(Locale.ROOT)), new ParameterValue(value.toString()));
    	} catch(IllegalArgumentException exception) {
			// Unknown parameter names map to AttributeNotFoundException. Values the service
			// rejects map to InvalidAttributeValueException.
			throw new AttributeNotFoundException(exception.toString());
		}catch (IllegalParameterValueException exception) {
			throw new InvalidAttributeValueException(exception.toString());
		}
    }
    
    public AttributeList setAttributes(AttributeList attributeList) {
        // Each attribute is applied through setAttribute, one at a time. Any failure, including a
        // ClassCastException from the poll-interval casts, just drops that attribute.
        Attribute[] alist = attributeList.toArray(new Attribute[0]);
        AttributeList updatedList = new AttributeList();
        for(int i = 0; i < alist.length; i++) {
            Attribute a = alist[i];
            String name = a.getName();
            Object value = a.getValue();
            try {
                setAttribute(a);
                // The returned list echoes the submitted values, not values read back after the
                // update.
                updatedList.add(new Attribute(name, value));
            } catch(Exception e) {
                // attributes that cannot be set are left out
            }
        }
        return updatedList;
    }

}

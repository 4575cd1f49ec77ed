/*
 * Exposes one monitored object to JMX as a dynamic MBean whose attributes and operations are built
 * at call time. The setters must supply the monitored object, which every JMX method uses, and the
 * credential services, which getAttribute uses, before any JMX call arrives. A read resolves a
 * name through the vSphere server fields, then fixed bean properties, then the object's free-form
 * properties, then its typed parameters. Writes reach only typed parameters, start and stop
 * forward a command to the object, and getMBeanInfo advertises the parameters and bean properties.
 */
package com.zaltadex.idc.monitor.management;

import com.zaltadex.idc.monitor.MonitoredObject;
import com.zaltadex.idc.monitor.domain.MonitorObjectCommand;
import com.zaltadex.idc.vsphere.VsphereMonitorObject;
import com.zaltadex.ignite.common.parameters.IllegalParameterValueException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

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

/**
 * The JMX MBean interface for each monitored object.
 */
public class MonitorObjectMBean implements DynamicMBean {
    /**
     * Operation names advertised in getMBeanInfo and matched case-sensitively in invoke.
     */
    private static final String START = "start";
    private static final String STOP = "stop";
    /**
     * Maps each fixed bean property to the Java class name that getMBeanInfo reports as its type;
     * entries are only added in the static block below.
     */
    private static final Map<String, String> beanProperties = new HashMap<>(); //property => type

    static {
        beanProperties.put("host", String.class.getName());
        beanProperties.put("user", String.class.getName());
        beanProperties.put("ignoreCerts", Boolean.class.getName());
        beanProperties.put("status", String.class.getName());
        beanProperties.put("command", String.class.getName());
        beanProperties.put("version", String.class.getName());
        beanProperties.put("name", String.class.getName());
        beanProperties.put("id", Integer.class.getName());
    }

    /**
     * Every JMX method dereferences this, so it must be set before the MBean receives calls.
     */
    private MonitoredObject monitoredObject;
    private CredentialsService credentialsService;
    private CredentialsInitializer credentialsInitializer;
    private CredentialsRequestService credentialsRequestService;

    public void setMonitoredObject(final MonitoredObject monitoredObject) {
        this.monitoredObject = monitoredObject;
    }

    public void setCredentialsService(final CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setCredentialsInitializer(final CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCredentialsRequestService(final CredentialsRequestService credentialsRequestService) {
        this.credentialsRequestService = credentialsRequestService;
    }

    @Override
    public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // The cast requires a VsphereMonitorObject and runs before the attribute name is examined,
        // so reads of any attribute fail with ClassCastException for other monitored object types.
        VSphereServer vsphereServer = ((VsphereMonitorObject) monitoredObject).getVsphereServer();
        // CyberArk mode is checked on every read, not just for "user", so credentialsInitializer
        // must be set even when only other attributes are read.
        final boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);
        // host, user and ignoreCerts are also listed in beanProperties, but these branches answer
        // them first, so the BeanUtils path never serves them.
        if ("host".equals(attribute)) {
            return vsphereServer.getHost();
        } else if ("user".equals(attribute)) {
            if (cyberArkEnabled) {
                // With CyberArk enabled the credentials request object itself is returned, not a
                // user name, so the value may differ from the String type declared in
                // beanProperties.
                return credentialsRequestService.getCredentialsRequest(vsphereServer.getId());
            } else {
                return credentialsService.getCredentials(vsphereServer.getId()).getUsername();
            }
        } else if ("ignoreCerts".equals(attribute)) {
            return vsphereServer.getIgnoreCerts();
        } else if (beanProperties.containsKey(attribute)) {
            try {
                return BeanUtils.getProperty(monitoredObject, attribute);
            } catch (Exception e) {
                throw new AttributeNotFoundException(attribute);
            }
        } else {
            // A free-form property is checked before the typed parameters, so it shadows a
            // parameter of the same name.
            Properties props = monitoredObject.getMonitoredObjectProperties();
            if (props.containsKey(attribute)) {
                try {
                    return props.getProperty(attribute);
                } catch (Exception e) {
                    throw new AttributeNotFoundException(attribute);
                }
            } else {
                Parameter param;
                try {
                    // The name is upper-cased to find the Parameter constant, so "timeout" is
                    // looked up as "TIMEOUT"; Locale.ROOT keeps the result the same whatever the
                    // default locale.
                    param = Parameter.valueOf(attribute.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new AttributeNotFoundException(e.toString());
                }
                ParameterValue value;
                // A known parameter with no value is reported as not found; a set value is always
                // returned as a string, whatever its data type.
                if ((value = monitoredObject.getParameter(param)) == null) {
                    throw new AttributeNotFoundException();
                } else {
                    return value.getString();
                }
            }
        }
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // A name that fails to read is skipped silently, so the list holds only readable
        // attributes and may be shorter than the request; callers should match results by name,
        // not position.
        AttributeList response = new AttributeList();
        for (String attr : attributes) {
            Attribute attribute;
            try {
                attribute = new Attribute(attr, getAttribute(attr));
                response.add(attribute);
            } catch (Exception e) {
            }
        }
        return response;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        Collection<Parameter> params = monitoredObject.getParameters();
        // Sized for every parameter plus the eight bean properties; parameters fill the first
        // slots and bean properties follow in HashMap iteration order.
        MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[params.size() + beanProperties.size()];
        int i = 0;
        for (Parameter param : params) {
            String typeName = param.getDataType().getClassName();
            boolean isReadable = true;
            // Every parameter is readable; DATE parameters are read-only and BOOLEAN ones are
            // flagged as is-style getters.
            boolean isWritable = param.getDataType() != ParameterDataType.DATE;
            boolean isIs = param.getDataType() == ParameterDataType.BOOLEAN;

            // A parameter without descriptive text gets a description built from its name.
            attributes[i++] = new MBeanAttributeInfo(param.getName(), typeName, StringUtils.hasText(param.getDescription()) ? param.getDescription() : "Condprm " + param.getName(), isReadable, isWritable, isIs);
        }

        for (Map.Entry<String, String> entry : beanProperties.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Bean properties are advertised as read-only, which matches setAttribute writing only
            // typed parameters.
            attributes[i++] = new MBeanAttributeInfo(key, value, "Conv property " + entry.getKey(), true, false, false);
        }

        MBeanOperationInfo[] operations = {
                new MBeanOperationInfo(START, "Set monitored vsphere command in CONV to START", null, Void.TYPE.getName(), MBeanOperationInfo.ACTION),
                new MBeanOperationInfo(STOP, "Set monitored vsphere command in CONV to STOP", null, Void.TYPE.getName(), MBeanOperationInfo.ACTION)
        };
        return new MBeanInfo(this.getClass().getName(), "MonitoredObject MBean", attributes, null, operations, null);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        // Only calls with no arguments are accepted: invoke("start", null, null) sends START,
        // while "START" or any call carrying arguments ends in a ReflectionException wrapping
        // NoSuchMethodException.
        if ((params == null || params.length == 0) && (signature == null || signature.length == 0)) {
            if (START.equals(actionName)) {
                monitoredObject.updateCommand(MonitorObjectCommand.START);
                return null;
            } else if (STOP.equals(actionName)) {
                monitoredObject.updateCommand(MonitorObjectCommand.STOP);
                return null;
            }
        }
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        String name = attribute.getName();
        Object value = attribute.getValue();

        Parameter param;
        try {
            // A name with no matching Parameter constant becomes AttributeNotFoundException; the
            // value is passed on in its toString form, and a value the parameter rejects becomes
            // InvalidAttributeValueException.
            param = Parameter.valueOf(name.toUpperCase(Locale.ROOT));
            monitoredObject.updateParameter(param, new ParameterValue(value.toString()));
        } catch (IllegalArgumentException e) {
            throw new AttributeNotFoundException(e.toString());
        } catch (IllegalParameterValueException e) {
            throw new InvalidAttributeValueException(e.toString());
        }
    }

    @Override
    public AttributeList setAttributes(AttributeList list) {
        // Each attribute is written on its own: failed writes are dropped silently, and each
        // successful one is echoed with the submitted value rather than read back, so the response
        // lists only applied changes.
        Attribute[] attributes = list.toArray(new Attribute[]{});
        AttributeList response = new AttributeList();
        for (Attribute attribute : attributes) {
            String name = attribute.getName();
            Object value = attribute.getValue();

            try {
                setAttribute(attribute);
                response.add(new Attribute(name, value));
            } catch (Exception e) {
            }
        }
        return response;
    }
}

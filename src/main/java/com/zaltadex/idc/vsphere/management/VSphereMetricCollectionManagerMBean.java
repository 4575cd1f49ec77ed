/*
 * JMX dynamic MBean that shows which vSphere entities the metric collection manager is monitoring
 * and can trigger its processCollectionTasks. Each attribute read fetches a fresh list from
 * getMonitoredEntities. It then either formats the hosts or the virtual machines in that list as
 * bracketed id and name entries, or returns the whole list's toString. The manager must be
 * injected before any read or invoke. The write methods do nothing, and the bulk read returns
 * null.
 */
package com.zaltadex.idc.vsphere.management;

import com.zaltadex.idc.vsphere.metrics.VSphereMetricCollectionManager;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;

import java.util.List;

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

/**
 * Provides information about what vSphere entities are being polled by VSphereMetricCollectionManager.
 *
 */
public class VSphereMetricCollectionManagerMBean implements DynamicMBean
{
   private VSphereMetricCollectionManager vSphereMetricCollectionManager;

   public void setVsphereMetricCollectionManager( VSphereMetricCollectionManager vSphereMetricCollectionManager )
   {
      this.vSphereMetricCollectionManager = vSphereMetricCollectionManager;
   }

   public Object getAttribute( String attr_name ) throws AttributeNotFoundException, MBeanException, ReflectionException
   {
      // Only VSphereHost entries are listed, so a list without hosts gives an empty string. Two
      // hosts give, for example, "[id=1, name=a, serverId=3], [id=2, name=b, serverId=3]"; the
      // separator is added only once the buffer is not empty.
      if ( "MonitoredHosts".equals( attr_name ) )
      {
         final List<VSphereEntity> entities = vSphereMetricCollectionManager.getMonitoredEntities();
         final StringBuffer sb = new StringBuffer( 512 );
         for ( int i = 0; i < entities.size(); i++ )
         {
            final VSphereEntity entity = entities.get( i );
            if ( entity instanceof VSphereHost )
            {
               if ( sb.length() > 0 )
               {
                  sb.append( ", " );
               }
               sb.append( "[id=" ).append( entity.getId() );
               sb.append( ", name=" ).append( entity.getName() );
               sb.append( ", serverId=" ).append( entity.getServerId() );
               sb.append( "]" );
            }
         }
         return sb.toString();
      }
      else if ( "MonitoredVirtualMachines".equals( attr_name ) )
      {
         final List<VSphereEntity> entities = vSphereMetricCollectionManager.getMonitoredEntities();
         final StringBuffer sb = new StringBuffer( 512 );
         for ( int i = 0; i < entities.size(); i++ )
         {
            final VSphereEntity entity = entities.get( i );
            if ( entity instanceof VSphereVirtualMachine )
            {
               if ( sb.length() > 0 )
               {
                  sb.append( ", " );
               }
               sb.append( "[id=" ).append( entity.getId() );
               sb.append( ", name=" ).append( entity.getName() );
               // The cast relies on the instanceof check above, and currentHostId is shown only
               // for virtual machines.
               sb.append( ", currentHostId=" ).append( ( (VSphereVirtualMachine)entity ).getCurrentHostId() );
               sb.append( ", serverId=" ).append( entity.getServerId() );
               sb.append( "]" );
            }
         }
         return sb.toString();
      }
      else if ( "MonitoredEntities".equals( attr_name ) )
      {
         return vSphereMetricCollectionManager.getMonitoredEntities().toString();
      }
      // Any other name, including an unknown one, falls through to the full list instead of
      // raising AttributeNotFoundException.
      return vSphereMetricCollectionManager.getMonitoredEntities().toString();
   }

   public AttributeList getAttributes( String[] attr_names )
   {
      // Returns null rather than a list, whatever names are asked for.
      return null;
   }

   public MBeanInfo getMBeanInfo()
   {
      // Three attributes are published, all read-only Strings, matching the three names that
      // getAttribute tests for.
      MBeanAttributeInfo[] attributeInfo = new MBeanAttributeInfo[3];
      attributeInfo[0] = new MBeanAttributeInfo( "MonitoredEntities", "java.lang.String", "The vSphere entities being monitored.", true, false,
            false );
      attributeInfo[1] = new MBeanAttributeInfo( "MonitoredVirtualMachines", "java.lang.String", "The Virtual Machines being monitored.", true,
            false, false );
      attributeInfo[2] = new MBeanAttributeInfo( "MonitoredHosts", "java.lang.String", "The Hosts being monitored.", true, false, false );

      // The null signature array advertises no parameters, which fits invoke, since it ignores
      // both params and signature.
      MBeanOperationInfo[] operationInfo = { new MBeanOperationInfo( "processCollectionTasks", "Determine what vSphere entities need to be monitored.",
            null, "void", MBeanOperationInfo.ACTION ) };

      return new MBeanInfo( getClass().getName(), "VSphereMetricCollectionManager MBean", attributeInfo, null, operationInfo, null );
   }

   public Object invoke( String actionName, Object[] params, String[] signature ) throws MBeanException, ReflectionException
   {
      // Only this action name runs anything, and it returns null as a void operation; any other
      // name raises a ReflectionException wrapping NoSuchMethodException.
      if ( "processCollectionTasks".equals( actionName ) )
      {
         vSphereMetricCollectionManager.processCollectionTasks();
         return null;
      }
      throw new ReflectionException( new NoSuchMethodException( actionName ) );
   }

   public void setAttribute( Attribute attr ) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
   {

   }

   public AttributeList setAttributes( AttributeList params )
   {
      return null;
   }

}

package com.zaltadex.iwc.alarms;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.license.LicenseStatus;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.icons.Icon;
import com.zaltadex.iwc.icons.IconImageProvider;

import java.awt.Image;
import java.io.ObjectStreamException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum for alarm levels.
 */
public enum AlarmLevel
{
    /**
     * The first number is the persisted id, the second the severity rank where a lower value is
     * more severe; CRITICAL ranks 1 and UNKNOWN ranks last at 6.
     */
    CRITICAL    (3, "Critical", 1, Icon.CRITICAL_16, Icon.CRITICAL_24, "severity_critical"),
    WARNING     (2, "Warning",  2, Icon.WARNING_16, Icon.WARNING_24, "severity_warning"),
    NORMAL      (1, "Normal",   3, Icon.NORMAL_16, Icon.NORMAL_24, null),
    /**
     * NONE and FREEWARE carry no icons, so both icon getters return null for them.
     */
    NONE        (4, "None",     4,null,null, null),
    FREEWARE    (5, "Freeware", 5,null,null, null),
    UNKNOWN     (0, "Unknown",  6, null, null, "severity_unknown");
    
    /**
     * Java ignores serialVersionUID on enums, so this value has no effect on serialization.
     */
    private static final long serialVersionUID = 3154802365908646380L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AlarmLevel.class);

    private final int id;
    private final String strValue;
    /**
     * Only this rank drives the comparison methods; ids do not follow severity order (UNKNOWN has
     * id 0 but rank 6).
     */
    private final int severityOrder;
    private final Icon smallIcon;
    private final Icon largeIcon;
    private final String svgIconCssClass;
      
    AlarmLevel ( int id, String strValue, int severityOrder, Icon smallIcon, Icon largeIcon, String svgIconCssClass)
    {
        this.id  = id;
        this.strValue = strValue;
        this.severityOrder = severityOrder;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.svgIconCssClass = svgIconCssClass;
    }
    
    public int getInt()
    {
        return id;
    }
    
    public int getId()
    {
        return id;
    }
    
    public int getSeverityOrder()
    {
        return severityOrder;
    }


    @Override
    public String toString()
    {
        return strValue;
    }
    
    public String getString()
    {
        return strValue;
    }
    
    public Icon getLargeIcon()
    {
        return largeIcon;
    }
    
    /**
     * Get alarm level icon at specified size
     * @param size alarm icon size in pixels; below 24 the small icon is used
     * @return alarm level icon
     */
    public Image getIconBySize(int size)
    {
        // The 24-pixel boundary picks the 16x16 image for sizes below it, so a size of 20 gets the
        // small icon.
        Image i = null;
        
        if (size < 24) {
            i = getSmallIconImage();
        } else {
            i = getLargeIconImage();
        }
        
        return i;
    }
    
    /**
     * Compare severityOrder to the passed-in AlarmLevel. Sort lowest to highest (CRITICAL, WARNING, NORMAL)
     * @param a
     * @return -ve integer if "this" is higher in severity than "a", 0 if equal, and +ve integer if "this" is lower in severity than "a".
     */
    public int compareSeverityOrderToAsc(AlarmLevel a){
        // Subtraction cannot overflow because ranks lie between 1 and 6; for example, CRITICAL
        // against NORMAL gives 1 - 3 = -2.
        return this.severityOrder - a.severityOrder;
    }
    
    /**
     * Compare severityOrder to the passed-in AlarmLevel. Sort highest to lowest (NORMAL, WARNING, CRITICAL)
     * @param a
     * @return +ve integer if "this" is higher in severity than "a", 0 if equal, and -ve integer if "this" is lower in severity than "a".
     */
    public int compareSeverityOrderTo(AlarmLevel a){
        // This is the reversed operand order of compareSeverityOrderToAsc; CRITICAL against NORMAL
        // gives 3 - 1 = 2.
        return a.severityOrder - this.severityOrder;
    }
    
    /**
     * 
     * @param a
     * @return true if "this" is more severe than "a"
     */
    public boolean isMoreSevere(AlarmLevel a){
        // A lower rank is more severe, so WARNING is more severe than NORMAL because 2 < 3.
        return this.severityOrder < a.severityOrder;
    }

    /**
     * Get alarm level image scaled for 16x16 at 100%; null if no icon is available
     * @return alarm level small icon
     */
    public Image getSmallIconImage()
    {
        if(smallIcon != null) {
            return IconImageProvider.getIconImage(smallIcon);
        }
        return null;
    }
      
    /**
     * Get alarm level image scaled for 24x24 at 100%; null if no icon is available
     * @return alarm level large icon
     */
    private Image getLargeIconImage()
    {
        if(largeIcon != null) {
            return IconImageProvider.getIconImage(largeIcon);
        }
        return null;
    }
    
    /**
     *  Returns the CSS class name used for the SVG icon.
     * @return
     */
    public String getSvgIconCssClass() {
        return svgIconCssClass;
    }


    /**
     * States a convenience {@code String} to {@code AlarmLevel} conversion method: Uses a case insensitive 
     * comparison of the passed in String, {@code name}, against this enumeration's values.
     * @param name the desired AlarmLevel value
     * @return the AlarmLevel if found; AlarmLevel.UNKNOWN otherwise
     */
    public static AlarmLevel fromString(String name){
        // The match is against the display string, not the enum name, and any unmatched input
        // falls back to UNKNOWN. String.equalsIgnoreCase returns false for null, so a null name
        // also yields UNKNOWN.
        return Arrays.stream( AlarmLevel.values())
                .filter( al -> al.strValue.equalsIgnoreCase( name) )
                .findAny()
                .orElse(UNKNOWN);
    }
    
    /**
     * A deserialized constant is mapped back to the constant with the same id, and an unknown id
     * falls back to UNKNOWN.
     */
    private Object readResolve() throws ObjectStreamException {  
        return Arrays.stream( AlarmLevel.values() )
                .filter( al -> al.id == this.id )
                .findAny()
                .orElse(UNKNOWN);
    } 
    
    public static AlarmLevel getDefaultAlarmLevel(final MonitoredDatabase database) {
        final boolean isDbMonitorRunning = database.getMonitorStatus() == MonitorStatus.RUNNING;
        final boolean isDemoMode = database.getRepository().isDemoMode();

        // NONE is returned when the monitor is running or the repository is in demo mode;
        // otherwise the state is UNKNOWN.
        return (isDbMonitorRunning || isDemoMode) ? NONE : UNKNOWN;
    }
    
    /**
     * Determines whether a performance alarm is shown for the database.
     * In the PERFORMANCE product it is always shown; in the VIRTUALIZATION product it is shown
     * when the database is linked to a virtual machine or is licensed for virtualization.
     * 
     * @param productEdition the running product
     * @param db the database
     * @return true if the performance alarm is shown
     */
    public static boolean showPerformanceAlarm(IgniteProduct productEdition, MonitoredDatabase db) {
        boolean result = false;

        final LicenseStatus licensing = db.getLicenseStatus();
        final boolean isLinked = db.isLinkedToVirtualMachine();
        final boolean isLicensedPerformance = licensing.isLicensedForPerformance();
        final boolean isLicensedVirtualPerformance = licensing.isLicensedForVirtualization();
        
        if (productEdition == IgniteProduct.PERFORMANCE) {
            result = true;     // always show performance alarm for the PERFORMANCE product
        
        } else if (productEdition == IgniteProduct.VIRTUALIZATION) {    
            // Together these six terms reduce to isLinked || isLicensedVirtualPerformance. The
            // performance license never changes the outcome.
            result = (!isLicensedPerformance && isLinked && isLicensedVirtualPerformance) ||
                     (isLicensedPerformance && isLinked && isLicensedVirtualPerformance)  ||
                     (!isLicensedPerformance && isLinked && !isLicensedVirtualPerformance)||
                     (isLicensedPerformance && isLinked && !isLicensedVirtualPerformance) ||
                     (!isLicensedPerformance && !isLinked && isLicensedVirtualPerformance)||
                     (isLicensedPerformance && !isLinked && isLicensedVirtualPerformance) ;
        }
        
        // The message is built only when debug logging is enabled, which avoids the string work
        // otherwise.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("show performance    alarm for database id ").append(db.getId()).append(" - ").append( db.getName());
            sb.append(" = ").append(result);
            sb.append(" [hasPLicense=").append(isLicensedPerformance).append(", isLinked=")
                                               .append(isLinked).append(", hasVLicense=")
                                               .append(isLicensedVirtualPerformance).append(']');
            LOGGER.debug( sb.toString());
        }
        
        return( result); 
    }
    
    
    /**
     * Determines whether a virtualization alarm is shown for the database.
     * In the PERFORMANCE product it is shown when the database is linked to a virtual machine
     * and licensed for virtualization; in the VIRTUALIZATION product it is shown when the
     * database is linked to a virtual machine.
     * 
     * @param productEdition the running product
     * @param db the database
     * @return true if the virtualization alarm is shown
     */
    public static boolean showVirtualizationAlarm(IgniteProduct productEdition, MonitoredDatabase db) {
        boolean result = false;

        final LicenseStatus licensing = db.getLicenseStatus();
        final boolean isLinked = db.isLinkedToVirtualMachine();
        final boolean isLicensedPerformance = licensing.isLicensedForPerformance();
        final boolean isLicensedVirtualPerformance = licensing.isLicensedForVirtualization();
        
        if (productEdition == IgniteProduct.VIRTUALIZATION) {            
            // These four terms reduce to isLinked.
            result = (!isLicensedPerformance && isLinked && isLicensedVirtualPerformance) ||
                        (isLicensedPerformance && isLinked && isLicensedVirtualPerformance) ||
                        (!isLicensedPerformance && isLinked && !isLicensedVirtualPerformance)||
                        ( isLicensedPerformance && isLinked && !isLicensedVirtualPerformance) ;
            
        } else if (productEdition == IgniteProduct.PERFORMANCE) {
            // These two terms reduce to isLinked && isLicensedVirtualPerformance.
            result = (isLicensedPerformance && isLinked && isLicensedVirtualPerformance)  ||
                        (!isLicensedPerformance && isLinked && isLicensedVirtualPerformance);
        }
        
        if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("show virtualization alarm for database id ").append(db.getId()).append(" - ").append( db.getName());
            sb.append(" = ").append(result);
            sb.append(" [hasPLicense=").append(isLicensedPerformance).append(", isLinked=")
                                               .append(isLinked).append(", hasVLicense=")
                                               .append(isLicensedVirtualPerformance).append(']');
            LOGGER.debug( sb.toString());
        }
        
        return( result); 
    }
}

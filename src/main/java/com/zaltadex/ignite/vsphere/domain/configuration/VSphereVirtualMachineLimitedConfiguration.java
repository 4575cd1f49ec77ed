package com.zaltadex.ignite.vsphere.domain.configuration;

/**
 * Records the bare minimum number of attributes to characterize a virtual machine.
 */
public class VSphereVirtualMachineLimitedConfiguration implements Comparable<VSphereVirtualMachineLimitedConfiguration> {

  /**
   * Static unknown value string.
   */
  private static final String UNKNOWN = "Unknown";
  
  /** The name. */
  private String name;
  
  /** The managed object id. */
  private String managedObjectId;
  
  /** The power state id. */
  private int powerStateId;
  
  /** The power state. */
  private String powerState;
  
  /** The cpu count value. */
  private int cpuCountValue;
  
  /** The cpu count. */
  private String cpuCount;
  
  /** The cpu shares value. */
  private int cpuSharesValue;
  
  /** The cpu shares. */
  private String cpuShares;
  
  /** The cpu reservation value. */
  private long cpuReservationValue;
  
  /** The cpu reservation. */
  private String cpuReservation;
  
  /** The configured mem value. */
  private int configuredMemoryValue;
  
  /** The configured mem. */
  private String configuredMemory;
  
  /** The mem shares value. */
  private int memorySharesValue;
  
  /** The mem shares. */
  private String memoryShares;
  
  /** The mem reservation value. */
  private long memoryReservationValue;
  
  /** The mem reservation. */
  private String memoryReservation;
  
  /** The linked database id. */
  private long databaseId;
  
  /** The linked database name. */
  private String databaseName;
  
  /**
   * Constructor.
   * 
   * @param name the name.
   * @param managedObjectId the managed object id.
   */
  public VSphereVirtualMachineLimitedConfiguration(String name, String managedObjectId) {
    // power state id for an unknown power state
    this.powerStateId = 4;
    // Every display string starts as "Unknown" and every number as zero, so a zero value cannot be
    // told apart from an unset one except through the string.
    this.powerState = UNKNOWN;
    this.cpuCountValue = 0;
    this.cpuCount = UNKNOWN;
    this.cpuSharesValue = 0;
    this.cpuShares = UNKNOWN;
    this.cpuReservationValue = 0;
    this.cpuReservation = UNKNOWN;
    this.configuredMemoryValue = 0;
    this.configuredMemory = UNKNOWN;
    this.memorySharesValue = 0;
    this.memoryShares = UNKNOWN;
    this.memoryReservationValue = 0;
    this.memoryReservation = UNKNOWN;
    this.name = name;
    this.managedObjectId = managedObjectId;
  }
  
  /**
   * Returns the name.
   * 
   * @return the name.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Returns the managed object id.
   * 
   * @return the managed object id.
   */
  public String getManagedObjectId() {
    return managedObjectId;
  }
  
  /**
   * Returns the power state.
   * 
   * @return the power state.
   */
  public String getPowerState() {
    return powerState;
  }
  
  /**
   * Returns the power state id.
   * 
   * @return the power state id.
   */
  public int getPowerStateId() {
    return powerStateId;
  }
  
  /**
   * Sets the power state information.
   * 
   * @param powerStateId the power state id.
   * @param powerState the power state.
   */
  public void setPowerState(int powerStateId, String powerState) {
    // The id and the label are stored as given, and nothing checks that they match.
    this.powerStateId = powerStateId;
    this.powerState = powerState;
  }
  
  /**
   * Returns the cpu count.
   * 
   * @return the cpu count.
   */
  public String getCpuCount() {
    return cpuCount;
  }
  
  /**
   * Returns the cpu count value.
   * 
   * @return the cpu count value.
   */
  public int getCpuCountValue() {
    return cpuCountValue;
  }
  
  /**
   * Sets the CPU count.
   * 
   * @param cpuCountValue the CPU count value.
   */
  public void setCpuCount(int cpuCountValue) {
    this.cpuCountValue = cpuCountValue;
    // The display string tracks the number, for example 4 gives "4".
    this.cpuCount = String.valueOf(cpuCountValue);
  }
  
  /**
   * Returns the CPU shares as a string.
   * 
   * @return the CPU shares as a string.
   */
  public String getCpuShares() {
    return cpuShares;
  }

  /**
   * Returns the CPU shares value.
   * 
   * @return the CPU shares value.
   */
  public int getCpuSharesValue() {
    return cpuSharesValue;
  }
  
  /**
   * Sets the CPU shares.
   * 
   * @param cpuSharesValue the CPU shares value.
   * @param cpuShares the CPU shares.
   */
  public void setCpuShares(int cpuSharesValue, String cpuShares) {
    // Unlike count and reservation, the shares label is supplied by the caller and is not derived
    // from the number.
    this.cpuSharesValue = cpuSharesValue;
    this.cpuShares = cpuShares;
  }
  
  /**
   * Returns the CPU reservation as a string.
   * 
   * @return the CPU reservation as a string.
   */
  public String getCpuReservation() {
    return cpuReservation;
  }

  /**
   * Returns the CPU reservation value.
   * 
   * @return the CPU reservation value.
   */
  public long getCpuReservationValue() {
    return cpuReservationValue;
  }
  
  /**
   * Sets the CPU reservation.
   * 
   * @param cpuReservationValue the CPU reservation value.
   */
  public void setCpuReservation(long cpuReservationValue) {
    this.cpuReservationValue = cpuReservationValue;
    // The value is displayed in MHz, for example 2000 gives "2000 MHz".
    this.cpuReservation = cpuReservationValue + " MHz";
  }

  /**
   * Returns the configured memory as a string.
   * 
   * @return the configured memory as a string.
   */
  public String getConfiguredMemory() {
    return configuredMemory;
  }

  /**
   * Returns the configured memory value.
   * 
   * @return the configured memory value.
   */
  public int getConfiguredMemoryValue() {
    return configuredMemoryValue;
  }
  
  /**
   * Sets the configured memory.
   * 
   * @param configuredMemoryValue the configured memory value.
   */
  public void setConfiguredMemory(int configuredMemoryValue) {
    this.configuredMemoryValue = configuredMemoryValue;
    // The value is displayed in MB, for example 4096 gives "4096 MB".
    this.configuredMemory = configuredMemoryValue + " MB";
  }

  /**
   * Returns the memory shares as a string.
   * 
   * @return the memory shares as a string.
   */
  public String getMemoryShares() {
    return memoryShares;
  }

  /**
   * Returns the memory shares value.
   * 
   * @return the memory shares value.
   */
  public int getMemorySharesValue() {
    return memorySharesValue;
  }
  
  /**
   * Sets the memory shares.
   * 
   * @param memorySharesValue the memory shares value.
   * @param memoryShares the memory shares.
   */
  public void setMemoryShares(int memorySharesValue, String memoryShares) {
    // The label is supplied by the caller and is not derived from the number.
    this.memorySharesValue = memorySharesValue;
    this.memoryShares = memoryShares;
  }
  
  /**
   * Returns the memory reservation as a string. 
   * 
   * @return the memory reservation as a string.
   */
  public String getMemoryReservation() {
    return memoryReservation;
  }

  /**
   * Returns the memory reservation value.
   * 
   * @return the memory reservation value.
   */
  public long getMemoryReservationValue() {
    return memoryReservationValue;
  }
  
  /**
   * Sets the memory reservation.
   * 
   * @param memoryReservationValue the memory reservation value.
   */
  public void setMemoryReservation(long memoryReservationValue) {
    this.memoryReservationValue = memoryReservationValue;
    // The value is displayed in MB, for example 1024 gives "1024 MB".
    this.memoryReservation = memoryReservationValue + " MB";
  }
  
  /**
   * Indicates whether the virtual machine is actually linked to a database.
   *
   * @return true, if is linked to database.
   */
  public boolean isLinkedToDatabase() {
    // A link is judged by the name alone, so an id set with a null name counts as not linked.
    return databaseName != null;
  }
  
  /**
   * Returns the database id.
   * 
   * @return the database id.
   */
  public long getDatabaseId() {
    return this.databaseId;
  }

  /**
   * Returns the database name.
   * 
   * @return the database name.
   */
  public String getDatabaseName() {
    return this.databaseName;
  }  
  
  /**
   * Sets the linked database information.
   * 
   * @param databaseId the database id.
   * @param databaseName the database name.
   */
  public void setLinkedDatabaseInformation(long databaseId, String databaseName) {
    this.databaseId = databaseId;
    this.databaseName = databaseName;
  }

  /**
   * Compare to.
   * 
   * @param vmConfig the VM configuration.
   * 
   * @return the int.
   */
  @Override
  public int compareTo(VSphereVirtualMachineLimitedConfiguration vmConfig) {
    // Names are compared ignoring case, so a null name on either side throws during sorting.
    return name.compareToIgnoreCase(vmConfig.name);
  }
}

/*
 * Builds the readable text of a vSphere event by filling @-delimited placeholders in a message
 * template with names taken from a VSphereEventInfo. For a VmReconfiguredEvent it also flattens
 * the event's VirtualMachineConfigSpec into a comma-separated "key=value" summary for the
 * @vmNewConfig@ placeholder. The inner processor does all of its work in its constructor, and the
 * outer method then reads its three results. The outer method may change the passed
 * VSphereEventInfo: it can flag the event to be ignored, the processor can change its handler
 * type, and the final text is clipped to the description limit the info object supplies.
 */
package com.zaltadex.idc.vsphere.events;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.vmware.vim25.Description;
import com.vmware.vim25.Event;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.VAppIPAssignmentInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConsolePreferences;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineDefaultPowerOpInfo;
import com.vmware.vim25.VirtualMachineFlagInfo;
import com.vmware.vim25.VirtualMachineNetworkShaperInfo;
import com.vmware.vim25.VmConfigSpec;
import com.vmware.vim25.VmReconfiguredEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state apart from the static logger, so one instance can serve many calls. Each
 * call to convertMessageTags builds its own VmReconfiguredEventProcessor.
 */
public class EventMessageConverter {
	private static final Logger LOGGER = LoggerFactory.getLogger(EventMessageConverter.class);
	
	/**
	 * Returns the template with its placeholders filled, cut to
	 * eventInfo.getMaxDescriptionLength(). Side effects on eventInfo: setIgnoreEvent(true) when
	 * the reconfiguration only renames the VM, and possibly a new event handler type set during
	 * processing. strMsg and eventInfo must be non-null. A null event is accepted and just skips
	 * the reconfiguration step.
	 */
	public String convertMessageTags(String strMsg, Event event, VSphereEventInfo eventInfo) {
		//
		// if this is a VmReconfiguredEvent, we use the config changes in @vmNewConfig@ for the message
		//
		// start by filling in the simple substitution fields
		//
		String vmName  = eventInfo.getVmName();		
		// String.replace swaps every literal occurrence, not only the first. A null or empty name
		// becomes a fixed fallback, so the placeholder never survives into the output. For
		// example, "@vmName@ moved" with an empty name gives "unknown vm moved".
		String message = strMsg.replace("@vmName@",
				StringUtils.isEmpty(vmName) ? "unknown vm" : vmName);
		String oldVmName  = eventInfo.getOldVmName();		
		message = message.replace("@oldVmName@",
			    StringUtils.isEmpty(oldVmName) ? "unknown vm" : oldVmName);
		
		// The destination placeholder is fed from getHostName, while the source placeholder below
		// has its own getter. Both fall back to "unknown host" when empty.
		String destHostName  = eventInfo.getHostName();
		message = message.replace("@destHostName@",
			   StringUtils.isEmpty(destHostName) ? "unknown host" : destHostName);
		String sourceHostName  = eventInfo.getSourceHostName();
		message = message.replace("@sourceHostName@",
			   StringUtils.isEmpty(sourceHostName) ? "unknown host" : sourceHostName);

		//
		// do we have VMReconfiguredEvent config changes?
		//
		VmReconfiguredEventProcessor vmReconfiguredEventProcessor = new VmReconfiguredEventProcessor(event, eventInfo);
		// Only a VmReconfiguredEvent yields config text. For other events, @vmNewConfig@ is left
		// untouched in the message.
		if (vmReconfiguredEventProcessor.isVmReconfiguredEvent()) {
		    // When the event has no config spec, the processor's message stays null, so the
		    // @vmNewConfig@ placeholder remains in the text. When a spec exists, the message is at
		    // least "changes unknown" and the placeholder is always replaced.
		    if (!StringUtils.isEmpty(vmReconfiguredEventProcessor.getMessage())) {
		        message = message.replace("@vmNewConfig@", vmReconfiguredEventProcessor.getMessage());
		    }
		    // A rename-only reconfiguration produces just "name=<new>". Marking it ignored lets
		    // the caller drop it. Any other collected field turns this flag off.
		    if (vmReconfiguredEventProcessor.isNameChangeOnly()) {
		        //
		        // this in and of itself is an event which we don't need to process.  If other
		        // config changes exist, we do process the event.
		        //
		        eventInfo.setIgnoreEvent(true);
		    }
		}
		// Truncation is applied after all substitutions, so the limit covers the final text,
		// including the expanded config summary.
		int maxLength = eventInfo.getMaxDescriptionLength();
		if (message.length() > maxLength) {
			//
			// truncate
			//
		    if (LOGGER.isInfoEnabled()) {
		        // Logs the untruncated text at info level so the detail cut from the returned
		        // message can still be found.
		        LOGGER.info("Event message truncated, full message: {}", message);
		    }
		    // The suffix is 23 characters long. The maximum length must be at least that, or the
		    // replace call below gets a negative start index and throws.
		    String ellipsis = " (plus more changes...)";
		    StringBuilder truncatedMessageBuilder = new StringBuilder(message);
		    // Worked example with maxLength 100 and a 150-character message: characters 77 to 99
		    // (23 of them) are replaced by the 23-character suffix. The length stays 150, and the
		    // suffix now ends exactly at index 99.
		    truncatedMessageBuilder.replace(maxLength-ellipsis.length(), maxLength, ellipsis);
		    // Drops everything past the limit. The result is the first 77 characters plus the
		    // suffix, exactly 100 characters, matching the limit.
		    truncatedMessageBuilder.setLength(maxLength);
		    message = truncatedMessageBuilder.toString();
		}
		return message;
	}

	//
	// Collapse all vmNewConfig state into this one inner class.  Non-null values only.
	//
	class VmReconfiguredEventProcessor {
	    /**
	     * The flattened config summary. It stays null unless the event is a VmReconfiguredEvent
	     * with a non-null config spec.
	     */
	    private String message;
	    /**
	     * True only when the spec's name was the sole non-empty field found.
	     */
	    private boolean isNameChangeOnly;
	    /**
	     * Set as soon as the event type matches, even if the config spec turns out to be null.
	     */
	    private boolean isVmReconfiguredEvent;
	    /**
	     * All processing happens here, so the getters are only reads of results fixed at
	     * construction. eventInfo may be changed as a side effect.
	     */
	    VmReconfiguredEventProcessor(Event event, VSphereEventInfo eventInfo) {
	        processVmReconfiguredEvent(event, eventInfo);
	    }
	    boolean isVmReconfiguredEvent() {
	        return isVmReconfiguredEvent;
	    }
	    boolean isNameChangeOnly() {
	        return isNameChangeOnly;
	    }
	    /**
	     * Null means there was no spec to summarise. Otherwise this is never empty, because of the
	     * "changes unknown" fallback.
	     */
	    String getMessage() {
	        return message;
	    }
	    
	    /**
	     * Walks the config spec fields in a fixed order and appends each non-null value as
	     * "key=value" to one builder. Nested objects become "section=[...]" groups built in their
	     * own builders. A present nested object always emits its group, even an empty one: boot
	     * options with no delay or setup flag still add "bootOptions=[]".
	     */
	    private void processVmReconfiguredEvent(Event event,
	            VSphereEventInfo eventInfo) {
	        // instanceof is already false for null, so the explicit null test does not change the
	        // outcome.
	        if (event != null && event instanceof VmReconfiguredEvent) {
                isVmReconfiguredEvent = true;
                // translate the VMReconfiguredEvent.configSpec into a readable message
                StringBuilder builder = new StringBuilder();
                VmReconfiguredEvent vmReconfiguredEvent = (VmReconfiguredEvent) event;
                VirtualMachineConfigSpec configSpec = vmReconfiguredEvent.getConfigSpec();
                // A spec-less event leaves message null and isNameChangeOnly false, so the outer
                // method neither substitutes nor ignores it.
                if (configSpec != null) {
                	addToMessageWithSeparator(builder, "alternateGuestName", configSpec.getAlternateGuestName());
                	addToMessageWithSeparator(builder, "annotation", configSpec.getAnnotation());
                	VirtualMachineBootOptions virtualMachineBootOptions = configSpec.getBootOptions();
                	if (virtualMachineBootOptions != null) {
                		StringBuilder optionsBuilder = new StringBuilder();
                		addToMessageWithSeparator(optionsBuilder, "bootDelay", virtualMachineBootOptions.getBootDelay());
                		addToMessageWithSeparator(optionsBuilder, "enterBIOSSetup", virtualMachineBootOptions.getEnterBIOSSetup());
                		// Uses addToMessage rather than the separator variant, because the group
                		// text is already in "key=[...]" form and an empty group must still be
                		// shown.
                		addToMessage(builder, "bootOptions=[" + optionsBuilder.toString() + "]");
                	}
                	addToMessageWithSeparator(builder, "changeTrackingEnabled", configSpec.getChangeTrackingEnabled());
                	VirtualMachineConsolePreferences consolePreferences = configSpec.getConsolePreferences();
                	if (consolePreferences != null) {
                	    StringBuilder sb = new StringBuilder();
                	    addToMessageWithSeparator(sb, "closeOnPowerOffOrSuspend",consolePreferences.getCloseOnPowerOffOrSuspend());
                	    addToMessageWithSeparator(sb, "enterFullScreenOnPowerOn",consolePreferences.getEnterFullScreenOnPowerOn());
                	    addToMessageWithSeparator(sb, "powerOnWhenOpened", consolePreferences.getPowerOnWhenOpened());
                	    addToMessage(builder, "consolePreferences=[" + sb.toString() + "]");;
                	}
                	VirtualMachineAffinityInfo cpuAffinity = configSpec.getCpuAffinity();
                	// Affinity sets are written as bare comma-separated numbers. For example, {0,
                	// 2} gives "cpuAffinity=[0, 2]", and a null set gives "cpuAffinity=[]".
                	if (cpuAffinity != null) {
                	    int[] affinitySet = cpuAffinity.getAffinitySet();
                        StringBuilder sb = new StringBuilder();
                        if (affinitySet != null) {
                            for (int i : affinitySet) {
                                addToMessage(sb, Integer.valueOf(i).toString());
                            }
                        }
                        addToMessage(builder, "cpuAffinity=[" + sb.toString() + "]");
                	}
                	ResourceAllocationInfo cpuAllocation = configSpec.getCpuAllocation();
                	if (cpuAllocation != null) {
                	    StringBuilder sb = new StringBuilder();
                	    addToMessageWithSeparator(sb, "expandableReservation",cpuAllocation.getExpandableReservation());
                	    addToMessageWithSeparator(sb, "limit",cpuAllocation.getLimit());
                	    addToMessageWithSeparator(sb, "overheadLimit",cpuAllocation.getOverheadLimit());
                	    addToMessageWithSeparator(sb, "reservation",cpuAllocation.getReservation());
	                    SharesInfo shares = cpuAllocation.getShares();
	                    // Only the shares level is reported. Other share details are not part of
	                    // the text.
	                    if (shares != null && shares.getLevel() != null) {
	                        addToMessageWithSeparator(sb, "sharesLevel", shares.getLevel().toString());
	                    }
                	    addToMessage(builder, "cpuAllocation=[" + sb.toString() + "]");
                	}
                	VirtualMachineCpuIdInfoSpec[] cpuFeatureMasks =  configSpec.getCpuFeatureMask();
                	// Entries from every mask go into one shared builder, so with two masks the
                	// six cpuIdInfo keys appear twice in sequence. Masks whose info is null add
                	// nothing.
                	if (cpuFeatureMasks != null) {
                	    StringBuilder sb= new StringBuilder();
                        for (VirtualMachineCpuIdInfoSpec cpuFeatureMask : cpuFeatureMasks) {
                            HostCpuIdInfo cpuIdInfo = cpuFeatureMask.getInfo();
                            if (cpuIdInfo == null) {
                                continue;
                            }
                            addToMessageWithSeparator(sb, "cpuIdInfo EAX", cpuIdInfo.getEax());
                            addToMessageWithSeparator(sb, "cpuIdInfo EBX", cpuIdInfo.getEbx());
                            addToMessageWithSeparator(sb, "cpuIdInfo ECX", cpuIdInfo.getEcx());
                            addToMessageWithSeparator(sb, "cpuIdInfo EDX", cpuIdInfo.getEdx());
                            addToMessageWithSeparator(sb, "cpuIdInfo level", Integer.valueOf(cpuIdInfo.getLevel()));
                            addToMessageWithSeparator(sb, "cpuIdInfo vendor", cpuIdInfo.getVendor());
                        }
                        addToMessage(builder, "cpuFeatureMask=[" + sb.toString() + "]");
                	}
                	addToMessageWithSeparator(builder, "cpuHotAddEnabled", configSpec.getCpuHotAddEnabled());
                	addToMessageWithSeparator(builder, "cpuHotRemoveEnabled", configSpec.getCpuHotRemoveEnabled());
                	VirtualDeviceConfigSpec[] deviceChanges = configSpec.getDeviceChange();
                	if (deviceChanges != null) {
                	    // Any device change reclassifies the event. Unless
                	    // VSphereEventHandlerType.isInventoryType accepts the current type, the
                	    // type on eventInfo is set to AI. This happens even when every device
                	    // entry turns out to be null.
                	    if (!VSphereEventHandlerType.isInventoryType(eventInfo.getEventHandlerType())) {
                	        eventInfo.setEventHandlerType(VSphereEventHandlerType.AI);
                	    }
                        StringBuilder sb = new StringBuilder();
                        for (VirtualDeviceConfigSpec deviceChange : deviceChanges) {
                            if (deviceChange != null) {
                                VirtualDevice device = deviceChange.getDevice(); 
                                if (device != null) {
                                    Description deviceInfo = device.getDeviceInfo();
                                    if (deviceInfo != null) {
                                        // The device's own label is used as the key, so a disk
                                        // change might read "<label>=<summary>, operation=<op>".
                                        // All device entries are appended to one flat list.
                                        addToMessageWithSeparator(sb,deviceInfo.getLabel(), deviceInfo.getSummary());
                                    }
                                }
                                VirtualDeviceConfigSpecFileOperation fileOperation = deviceChange.getFileOperation();
                                if (fileOperation != null) {
                                    addToMessageWithSeparator(sb, "fileOperation", fileOperation.toString());
                                }
                                VirtualDeviceConfigSpecOperation operation = deviceChange.getOperation();
                                if (operation != null) {
                                    addToMessageWithSeparator(sb,"operation", operation.toString());
                                }
                            }
                        }
                        addToMessage(builder, "deviceChange=[" + sb.toString() + "]");
                	}
                	OptionValue[] extraConfigs = configSpec.getExtraConfig();
                	// Each extra config entry uses its key as the label, and its value goes
                	// through the Object overload. Null values and null entries are skipped.
                	if (extraConfigs != null) {
                	    StringBuilder sb = new StringBuilder();
                	    for (OptionValue extraConfig : extraConfigs) {
                	        if (extraConfig != null) {
                	            addToMessageWithSeparator(sb,extraConfig.getKey(), extraConfig.getValue());
                	        }
                	    }
                	    addToMessage(builder, "extraConfig=[" + sb.toString() + "]");
                	}
                	VirtualMachineFlagInfo virtualMachineFlagInfo = configSpec.getFlags();
                	if (virtualMachineFlagInfo != null) {
                	    StringBuilder sb = new StringBuilder();
                	    addToMessageWithSeparator(sb, "disableAcceleration", virtualMachineFlagInfo.getDisableAcceleration());
                	    addToMessageWithSeparator(sb, "diskUuidEnabled", virtualMachineFlagInfo.getDiskUuidEnabled());
                	    addToMessageWithSeparator(sb, "enableLogging", virtualMachineFlagInfo.getEnableLogging());
                	    addToMessageWithSeparator(sb, "htSharing", virtualMachineFlagInfo.getHtSharing());
                	    addToMessageWithSeparator(sb, "monitorType", virtualMachineFlagInfo.getMonitorType());
                	    addToMessageWithSeparator(sb, "recordReplayEnabled", virtualMachineFlagInfo.getRecordReplayEnabled());
                	    addToMessageWithSeparator(sb, "runWithDebugInfo", virtualMachineFlagInfo.getRunWithDebugInfo());
                	    addToMessageWithSeparator(sb, "snapshotDisabled", virtualMachineFlagInfo.getSnapshotDisabled());
                	    addToMessageWithSeparator(sb, "snapshotLocked", virtualMachineFlagInfo.getSnapshotLocked());
                	    addToMessageWithSeparator(sb, "snapshotPowerOffBehavior", virtualMachineFlagInfo.getSnapshotPowerOffBehavior());
                	    addToMessageWithSeparator(sb,"useToe", virtualMachineFlagInfo.getUseToe());
                	    addToMessageWithSeparator(sb,"virtualExecUsage", virtualMachineFlagInfo.getVirtualExecUsage());
                	    addToMessageWithSeparator(sb,"virtualMmuUsage", virtualMachineFlagInfo.getVirtualMmuUsage()); 
                	    addToMessage(builder,"flags=[" + sb.toString() + "]");
                	}
                	FaultToleranceConfigInfo faultToleranceConfigInfo = configSpec.getFtInfo();
                	if (faultToleranceConfigInfo != null) {
                	    StringBuilder sb = new StringBuilder();
                	    String[] configPaths = faultToleranceConfigInfo.getConfigPaths();
                	    // The paths are first joined with ", " and then written as one value, for
                	    // example "configPaths=a, b". An empty joined string is dropped by the
                	    // String overload.
                	    if (configPaths != null) {
                	        StringBuilder s = new StringBuilder();
                	        for (String configPath : configPaths) {
                	            addToMessage(s, configPath);
                	        }
                	        addToMessageWithSeparator(sb, "configPaths", s.toString());
                	    }
                	    String[] instanceUuids = faultToleranceConfigInfo.getInstanceUuids();
                	    if (instanceUuids != null) {
                            StringBuilder s = new StringBuilder();
                            for (String instanceUuid : instanceUuids) {
                                addToMessage(s, instanceUuid);
                            }
                            addToMessageWithSeparator(sb, "instanceUuids", s.toString());
                	    }
                	    addToMessageWithSeparator(sb, "role", faultToleranceConfigInfo.getRole());
                        addToMessage(builder, "ftInfo=[" + sb.toString() + "]");
                	}
                	addToMessageWithSeparator(builder,"guestId", configSpec.getGuestId());
                	addToMessageWithSeparator(builder,"instanceUuid", configSpec.getInstanceUuid());
                	addToMessageWithSeparator(builder,"locationId", configSpec.getLocationId());
                    VirtualMachineAffinityInfo memoryAffinity = configSpec.getMemoryAffinity();
                    if (memoryAffinity != null) {
                        int[] affinitySet = memoryAffinity.getAffinitySet();
                        StringBuilder sb = new StringBuilder();
                        if (affinitySet != null) {
                            for (int i : affinitySet) {
                                addToMessage(sb, Integer.valueOf(i).toString());
                            }
                        }
                        addToMessage(builder, "memoryAffinity=[" + sb.toString() + "]");
                    }
                    ResourceAllocationInfo memoryAllocation = configSpec.getMemoryAllocation();
                    if (memoryAllocation != null) {
                        StringBuilder sb = new StringBuilder();
                        addToMessageWithSeparator(sb, "expandableReservatio", memoryAllocation.getExpandableReservation());
                        addToMessageWithSeparator(sb, "limit", memoryAllocation.getLimit());
                        addToMessageWithSeparator(sb, "overheadLimit", memoryAllocation.getOverheadLimit());
                        addToMessageWithSeparator(sb, "reservation", memoryAllocation.getReservation());
                        
                        SharesInfo shares = memoryAllocation.getShares();
                        if (shares != null) {
                            SharesLevel level = shares.getLevel();
                            if (level != null) {
                                addToMessageWithSeparator(sb, "sharesLevel", level.toString());
                            }
                        }
                        addToMessage(builder, "memoryAllocation=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"memoryHotAddEnabled", configSpec.getMemoryHotAddEnabled());
                    addToMessageWithSeparator(builder,"memoryMB", configSpec.getMemoryMB());
                    VirtualMachineNetworkShaperInfo networkShaper = configSpec.getNetworkShaper();
                    if (networkShaper != null) {
                        StringBuilder sb = new StringBuilder();
                        addToMessageWithSeparator(sb,"averageBps", networkShaper.getAverageBps());
                        addToMessageWithSeparator(sb,"burstSize", networkShaper.getBurstSize());
                        addToMessageWithSeparator(sb,"enabled", networkShaper.getEnabled());
                        addToMessageWithSeparator(sb,"peakBps", networkShaper.getPeakBps());
                        addToMessage(builder, "networkShaper=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"npivDesiredNodeWwns", configSpec.getNpivDesiredNodeWwns());
                    addToMessageWithSeparator(builder,"npivDesiredPortWwns", configSpec.getNpivDesiredPortWwns());
                    long[] npivNodeWorldWideName = configSpec.getNpivNodeWorldWideName();
                    // Unlike the port WWN array below, an empty node WWN array adds nothing. An
                    // empty port array still produces "npivPortWorldWideName=[]".
                    if (npivNodeWorldWideName != null && npivNodeWorldWideName.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (long num : npivNodeWorldWideName) {
                            addToMessage(sb, Long.valueOf(num).toString());
                        }
                        addToMessage(builder, "npivNodeWorldWideName=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"npivOnNonRdmDisks", configSpec.getNpivOnNonRdmDisks());
                    long[] npivPortWorldWideName = configSpec.getNpivPortWorldWideName();
                    if (npivPortWorldWideName != null) {
                        StringBuilder sb = new StringBuilder();
                        for (long num : npivPortWorldWideName) {
                            addToMessage(sb, Long.valueOf(num).toString());
                        }
                        addToMessage(builder,"npivPortWorldWideName=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"npivTemporaryDisabled", configSpec.getNpivTemporaryDisabled());
                    addToMessageWithSeparator(builder,"npivWorldWideNameOp", configSpec.getNpivWorldWideNameOp());
                    addToMessageWithSeparator(builder,"npivWorldWideNameType", configSpec.getNpivWorldWideNameType());
                    addToMessageWithSeparator(builder,"numCPUs", configSpec.getNumCPUs());
                    VirtualMachineDefaultPowerOpInfo powerOpInfo = configSpec.getPowerOpInfo();
                    if (powerOpInfo != null) {
                        StringBuilder sb = new StringBuilder();
                        addToMessageWithSeparator(sb,"defaultPowerOffType", powerOpInfo.getDefaultPowerOffType());
                        addToMessageWithSeparator(sb,"defaultResetType", powerOpInfo.getDefaultResetType());
                        addToMessageWithSeparator(sb,"defaultSuspendType", powerOpInfo.getDefaultSuspendType());
                        addToMessageWithSeparator(sb,"powerOffType", powerOpInfo.getPowerOffType());
                        addToMessageWithSeparator(sb,"resetType", powerOpInfo.getResetType());
                        addToMessageWithSeparator(sb,"standbyAction", powerOpInfo.getStandbyAction());
                        addToMessageWithSeparator(sb,"suspendType", powerOpInfo.getSuspendType());
                        addToMessage(builder,"powerOpInfo=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"swapPlacement", configSpec.getSwapPlacement());
                    ToolsConfigInfo tools = configSpec.getTools();
                    if (tools != null) {
                        StringBuilder sb = new StringBuilder();
                        addToMessageWithSeparator(sb,"afterPowerOn", tools.getAfterPowerOn());
                        addToMessageWithSeparator(sb,"afterResume", tools.getAfterResume());
                        addToMessageWithSeparator(sb,"beforeGuestReboot", tools.getBeforeGuestReboot());
                        addToMessageWithSeparator(sb,"beforeGuestShutdown", tools.getBeforeGuestShutdown());
                        addToMessageWithSeparator(sb,"beforeGuestStandby", tools.getBeforeGuestStandby());
                        addToMessageWithSeparator(sb,"pendingCustomization", tools.getPendingCustomization());
                        addToMessageWithSeparator(sb,"syncTimeWithHost", tools.getSyncTimeWithHost());
                        addToMessageWithSeparator(sb,"toolsUpgradePolicy", tools.getToolsUpgradePolicy());
                        addToMessageWithSeparator(sb,"toolsVersion", tools.getToolsVersion());
                        addToMessage(builder,"tools=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"uuid", configSpec.getUuid());
                    addToMessageWithSeparator(builder,"version", configSpec.getVersion());
                    VmConfigSpec vAppConfig = configSpec.getVAppConfig();
                    if (vAppConfig != null) {
                        StringBuilder sb = new StringBuilder();
                        StringBuilder eulas = new StringBuilder();
                        // The EULA list is read straight from the public field rather than through
                        // a getter. The entries are joined into a single "eula=" value.
                        String[] eulaArray = vAppConfig.eula;
                        if (eulaArray != null) {
                            for (String eula : eulaArray) {
                                addToMessage(eulas, eula);
                            }
                            addToMessageWithSeparator(sb, "eula", eulas.toString());
                        }
                        addToMessageWithSeparator(sb, "installBootRequired", vAppConfig.getInstallBootRequired());
                        addToMessageWithSeparator(sb, "installBootStopDelay", vAppConfig.getInstallBootStopDelay());
                        VAppIPAssignmentInfo ipAssignment = vAppConfig.getIpAssignment();
                        if (ipAssignment != null) {
                            addToMessageWithSeparator(sb, "ipAllocationPolicy", ipAssignment.getIpAllocationPolicy());
                            addToMessageWithSeparator(sb, "ipProtocol", ipAssignment.getIpProtocol());
                            String[] supportedAllocationSchemeArray = ipAssignment.getSupportedAllocationScheme();
                            if (supportedAllocationSchemeArray != null) {
                                StringBuilder supportedAllocationSchemes = new StringBuilder();
                                for (String supportedAllocationScheme : supportedAllocationSchemeArray) {
                                    addToMessage(supportedAllocationSchemes, supportedAllocationScheme);
                                }
                                addToMessageWithSeparator(sb, "supportedAllocationScheme", supportedAllocationSchemes.toString());
                            }
                            String[] supportedIpProtocolArray = ipAssignment.getSupportedIpProtocol();
                            if (supportedIpProtocolArray != null) {
                                StringBuilder supportedIpProtocols = new StringBuilder();
                                for (String supportedIpProtocol : supportedIpProtocolArray) {
                                    addToMessage(supportedIpProtocols, supportedIpProtocol);
                                }
                                addToMessageWithSeparator(sb, "supportedIpProtocol", supportedIpProtocols.toString());
                            }
                        }
                        String[] ovfEnvironmentTransportsArray = vAppConfig.getOvfEnvironmentTransport();
                        if (ovfEnvironmentTransportsArray != null) {
                            StringBuilder ovfEnvironmentTransports = new StringBuilder();
                            for (String ovfEnvironmentTransport : ovfEnvironmentTransportsArray) {
                                addToMessage(ovfEnvironmentTransports, ovfEnvironmentTransport);
                            }
                            addToMessageWithSeparator(sb, "ovfEnvironmentTransport", ovfEnvironmentTransports.toString());
                        }
                        VAppOvfSectionSpec[] ovfSectionsSpecArray = vAppConfig.getOvfSection();
                        if (ovfSectionsSpecArray != null) {
                            // Each OVF section gets its own builder and its own "ovfSection=[...]"
                            // entry inside the vAppConfig group. Specs whose info is null are
                            // skipped and leave no empty entry.
                            for (VAppOvfSectionSpec vAppOvfSectionSpec : ovfSectionsSpecArray) {
                                StringBuilder ovfSections = new StringBuilder();
                                VAppOvfSectionInfo ovfSectionInfo = vAppOvfSectionSpec.getInfo();
                                if (ovfSectionInfo == null) {
                                    continue;
                                }
                                addToMessageWithSeparator(ovfSections, "atEnvelopeLevel", ovfSectionInfo.getAtEnvelopeLevel());
                                addToMessageWithSeparator(ovfSections, "contents", ovfSectionInfo.getContents());
                                addToMessageWithSeparator(ovfSections, "key", ovfSectionInfo.getKey());
                                addToMessageWithSeparator(ovfSections, "namespace", ovfSectionInfo.getNamespace());
                                addToMessageWithSeparator(ovfSections, "type", ovfSectionInfo.getType());
                                // Appends without the empty-value check, so a section whose fields
                                // are all null still appears as "ovfSection=[]".
                                addToMessage(sb, "ovfSection=[" + ovfSections.toString() + "]");
                            }
                        }
                        
                        VAppProductSpec[] vAppProducts = vAppConfig.getProduct();
                        if (vAppProducts != null) {
                            for (VAppProductSpec vAppProductSpec : vAppProducts) {
                                StringBuilder products = new StringBuilder();
                                VAppProductInfo productInfo = vAppProductSpec.getInfo();
                                if (productInfo == null) {
                                    continue;
                                }
                                addToMessageWithSeparator(products, "appUrl", productInfo.getAppUrl());
                                addToMessageWithSeparator(products, "classId", productInfo.getClassId());
                                addToMessageWithSeparator(products, "fullVersion", productInfo.getFullVersion());
                                addToMessageWithSeparator(products, "instanceId", productInfo.getInstanceId());
                                addToMessageWithSeparator(products, "key", productInfo.getKey());
                                addToMessageWithSeparator(products, "name", productInfo.getName());
                                addToMessageWithSeparator(products, "productUrl", productInfo.getProductUrl());
                                addToMessageWithSeparator(products, "vendor", productInfo.getVendor());
                                addToMessageWithSeparator(products, "vendorUrl", productInfo.getVendorUrl());
                                addToMessageWithSeparator(products, "version", productInfo.getVersion());
                                addToMessage(sb, "product=[" + products.toString() + "]");
                            }
                        }
                        
                        VAppPropertySpec[] vAppProperties = vAppConfig.getProperty();
                        if (vAppProperties != null) {
                            for (VAppPropertySpec vAppPropertySpec : vAppProperties) {
                                StringBuilder properties = new StringBuilder();
                                VAppPropertyInfo propertyInfo = vAppPropertySpec.getInfo();
                                if (propertyInfo == null) {
                                    continue;
                                }
                                addToMessageWithSeparator(properties, "category", propertyInfo.getCategory());
                                addToMessageWithSeparator(properties, "classId", propertyInfo.getClassId());
                                addToMessageWithSeparator(properties, "defaultValue", propertyInfo.getDefaultValue());
                                addToMessageWithSeparator(properties, "id", propertyInfo.getId());
                                addToMessageWithSeparator(properties, "instanceId", propertyInfo.getInstanceId());
                                addToMessageWithSeparator(properties, "key", propertyInfo.getKey());
                                addToMessageWithSeparator(properties, "label", propertyInfo.getLabel());
                                addToMessageWithSeparator(properties, "type", propertyInfo.getType());
                                addToMessageWithSeparator(properties, "userConfigurable", propertyInfo.getUserConfigurable());
                                addToMessageWithSeparator(properties, "value", propertyInfo.getValue());
                                addToMessage(sb, "properties=[" + properties.toString() + "]");
                            }
                        }
                        addToMessage(builder, "vAppConfig=[" + sb.toString() + "]");
                    }
                    addToMessageWithSeparator(builder,"vAppConfigRemoved", configSpec.getVAppConfigRemoved());
                    addToMessageWithSeparator(builder,"assertsEnabled", configSpec.getVAssertsEnabled());
                    String name  = configSpec.getName();
                    // Must be evaluated before the name is appended: an empty builder at this
                    // point means no other field contributed. For example, a spec with only name
                    // "web02" sets the flag and the message becomes "name=web02".
                    isNameChangeOnly = builder.length() == 0 && !StringUtils.isEmpty(name);
                    addToMessageWithSeparator(builder,"name", name);
                    
                    
                    //
                    // if nothing was collected, say so
                    //
                    if (builder.length() == 0) {
                        // Reached when the spec carried no reportable value at all, including the
                        // case of an empty name. The fallback guarantees that the outer method
                        // always substitutes something non-empty.
                        builder.append("changes unknown");
                    }
                    // The only assignment of message, so it is set once per processor and only on
                    // the non-null spec path.
                    message = builder.toString();
                }
            }
	    }
	    /**
	     * Primitive int values cannot be null, so they are always written, zero included.
	     */
	    private void addToMessageWithSeparator(StringBuilder message, String data, int num) {
	        addToMessageWithSeparator(message, data, Integer.valueOf(num).toString());
	    }

        /**
         * Catch-all for enum and other object values not covered by a more specific overload. The
         * compiler picks the overload from the argument's static type. A null object is omitted
         * rather than printed as "null".
         */
        private void addToMessageWithSeparator(StringBuilder message, String data, Object obj) {
            if (obj != null) {
                addToMessageWithSeparator(message, data, obj.toString());
            }
        }

        /**
         * The boxed-number overloads skip null values, which is how unset optional numeric spec
         * fields are left out of the summary.
         */
        private void addToMessageWithSeparator(StringBuilder message, String data, Long value) {
            if (value != null) {
                addToMessageWithSeparator(message, data, value.toString());
            }
        }

        private void addToMessageWithSeparator(StringBuilder message, String data, Integer value) {
            if (value != null) {
                addToMessageWithSeparator(message, data, value.toString());
            }
        }

        private void addToMessageWithSeparator(StringBuilder message, String data, Boolean value) {
            if (value != null) {
                addToMessageWithSeparator(message, data, value.toString());
            }
        }

        private void addToMessageWithSeparator(StringBuilder message, String data, Short value) {
            if (value != null) {
                addToMessageWithSeparator(message, data, value.toString());
            }
        }

        /**
         * Every other overload funnels here. The pair is written only when StringUtils.isNotEmpty
         * accepts the value, so empty strings are dropped along with nulls.
         */
        private void addToMessageWithSeparator(StringBuilder message, String data, String value) {
	        if (StringUtils.isNotEmpty(value)) {
	            addToMessage(message, data + "=" + value);
	        }
	    }
	    
	    /**
	     * Adds ", " only when the builder already holds text, so lists never start with a
	     * separator. For example, appending "a=1" then "b=2" to an empty builder gives "a=1, b=2".
	     */
	    private void addToMessage(StringBuilder message, String data) {
	        if (message.length() > 0) {
	            message.append(", ");
	        }
	        message.append(data);
	    }
	}
}

/*
 * Three install kinds: manual, AMI and Azure.
 */
package com.zaltadex.idc.repo;

public enum InstallType {
	MANUAL, AMI, AZURE
}

/*
 * Declares one shared integer constant for the wizard package.
 */
package com.zaltadex.idc.wizard;

public interface WizardConstants {
    int REPOSITORY_VERSION = 101000;

}

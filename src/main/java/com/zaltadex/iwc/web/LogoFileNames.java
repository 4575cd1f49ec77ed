/*
 * Filename constants for product logos; AbstractRepoController reads LOGO_FILENAME when it builds
 * the page model.
 */
package com.zaltadex.iwc.web;

/**
 * Holds the logo filenames
 */
public interface LogoFileNames
{
    public static final String LOGO_FILENAME = "dpa-logo-small.png";
    /**
     * Names the same file as LOGO_FILENAME.
     */
    public static final String LOGO_VI_FILENAME = "dpa-logo-small.png";
    public static final String LOGO_FREE_FILENAME = "logo_free.gif";
    public static final String LOGO_TRIAL_FILENAME = "logo_trial.gif";
    public static final String LOGO_VI_TRIAL_FILENAME = "logo_v_trial.gif";
    public static final String LOGO_VI_FREE_FILENAME = "logo_v_free.gif";
}

/*
 * Builds the FreeMarker Configuration used by each of the template manager's three caches and by
 * every validation call, so stored templates are validated with the same syntax and restrictions
 * they are later rendered with.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import freemarker.core.TemplateClassResolver;
import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FreeMarkerTemplateUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerTemplateUtils.class);
    static final Version FREE_MARKER_VERSION = Configuration.VERSION_2_3_30;
    public static final String FREE_MARKER_DEFAULT_DATE_FORMAT = "EEEE - MMMM dd, yyyy HH:mm:ss";

    private FreeMarkerTemplateUtils() {}

    public static Configuration createDefaultConfig() {
        LOGGER.trace("createDefaultConfig()");

        final Configuration cfg = new Configuration(FREE_MARKER_VERSION);
        // ?new may not instantiate any class and ?api is turned off below, so templates reach
        // model objects only through the object wrapper.
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
        cfg.setDefaultEncoding("UTF-8");
        cfg.setAPIBuiltinEnabled(false);
        cfg.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX); // [#directive] tag syntax
        cfg.setInterpolationSyntax(Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX); // [=expression] interpolation syntax

        cfg.setDateTimeFormat(FREE_MARKER_DEFAULT_DATE_FORMAT);
        cfg.setShowErrorTips(false);
        cfg.setLogTemplateExceptions(false);
        cfg.setTemplateExceptionHandler(new SwiFreemarkerExceptionHandler());
        // Cached templates are checked against their loader at most once every 60000 ms.
        cfg.setTemplateUpdateDelayMilliseconds(60000);

        final BeansWrapperBuilder builder = new BeansWrapperBuilder(FREE_MARKER_VERSION);
        // Public fields of model objects become readable in templates, and Maps are exposed as
        // plain hashes of their entries.
        builder.setExposeFields(true);
        builder.setSimpleMapWrapper(true);

        cfg.setObjectWrapper(builder.build());

        return cfg;
    }

}

/*
 * Spring bean that finds the web application's root directory. It resolves "." through the
 * injected resource loader, which must be a ClassPathXmlApplicationContext.
 */
package com.zaltadex.iwc.utils;

import java.io.IOException;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ResourceLoader;

/**
 * Defines a Spring Bean which provides access methods to determine information about the servlet container the IWebClient is running on.
 *  
 *
 */
public class ServletContainerUtilsBeanImpl implements ServletContainerUtilsBean, ResourceLoaderAware {
  private ResourceLoader resourceLoader;

  @Override
  public String getWebappRootDirectoryPath() {
    try {
      // "." resolves against the classpath root, and two parents up is returned as the webapp
      // root, e.g. from a WEB-INF/classes directory.
      return resourceLoader.getResource(".")
          .getFile()
          .getParentFile()
          .getParentFile()
          .getAbsolutePath();
    } catch (IOException e) {
      // An empty string signals that the resource could not be resolved to a file.
      return "";
    }
  }

  @Override
  public void setResourceLoader(ResourceLoader resourceLoader) {
    // The check fails bean setup early for any other kind of loader.
    if (!(resourceLoader instanceof ClassPathXmlApplicationContext)) {
      throw new IllegalArgumentException("The resource loader must be defined within a "
          + "ClassPathXmlApplicationContext.");
    }
    this.resourceLoader = resourceLoader;
  }
}

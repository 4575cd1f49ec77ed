package com.zaltadex.idc.credentials;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

class CredentialsProviderTypeConditionTest {

    /**
     * The condition reads this system property; clearProperties removes it after each test so a
     * value set in one test does not reach the next.
     */
    private static final String PROVIDER_TYPE = "com.telletix.dpa.credentials.provider.type";

    @CredentialsProviderTypeConditional(value = CredentialsProviderType.DPA, type = CredentialsType.REPOSITORY)
    static class RepositoryDpaConfig {
    }

    @CredentialsProviderTypeConditional(value = CredentialsProviderType.CYBERARK_REMOTE, type = CredentialsType.REPOSITORY)
    static class RepositoryCyberArkConfig {
    }

    /**
     * No type is given, so this config should apply to any credentials type.
     */
    @CredentialsProviderTypeConditional(CredentialsProviderType.CYBERARK_REMOTE)
    static class AnyTypeCyberArkConfig {
    }

    @AfterEach
    void clearProperties() {
        System.clearProperty(PROVIDER_TYPE);
    }

    /**
     * The context provides only a bean factory holding a CredentialsInitializer. Environment and
     * resource loader are null, so these checks depend on the system property and that bean alone.
     */
    private static boolean matches(Class<?> config) {
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerSingleton("credentialsInitializer", new CredentialsInitializer());
        ConditionContext context = new ConditionContext() {
            public BeanDefinitionRegistry getRegistry() {
                return beanFactory;
            }

            public ConfigurableListableBeanFactory getBeanFactory() {
                return beanFactory;
            }

            public Environment getEnvironment() {
                return null;
            }

            public ResourceLoader getResourceLoader() {
                return null;
            }

            public ClassLoader getClassLoader() {
                return config.getClassLoader();
            }
        };
        return new CredentialsProviderTypeCondition().matches(context, AnnotationMetadata.introspect(config));
    }

    @Test
    void dpaKeepsAllCredentialsByDefault() {
        assertTrue(matches(RepositoryDpaConfig.class));
        assertFalse(matches(RepositoryCyberArkConfig.class));
        assertFalse(matches(AnyTypeCyberArkConfig.class));
    }

    @Test
    void globalProviderAppliesToEveryType() {
        // The global value covers every credentials type. MAIL is reported as CyberArk too,
        // although no config here names it.
        System.setProperty(PROVIDER_TYPE, "CYBERARK_REMOTE");

        assertFalse(matches(RepositoryDpaConfig.class));
        assertTrue(matches(RepositoryCyberArkConfig.class));
        assertTrue(matches(AnyTypeCyberArkConfig.class));
        assertTrue(new CredentialsInitializer().isCyberArkEnabled(CredentialsType.MAIL));
    }
}

/*
 * Checks that getDashboardMetricProperties, asked about a past moment, passes the vSphere provider
 * the host that the residency service reports, 11, not the machine's current host, 22. The
 * provider stub records its second argument on each call, so the expected list of one value means
 * one call made with the host 11.
 */
package com.zaltadex.iwc.metrics.service;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricDataProviderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricDataProviderServiceImplTest {

    @Test
    void dashboardPropertiesForAPastTimeUseTheHostOfThatTime() {
        List<Object> hosts = new ArrayList<>();
        MetricDataProviderServiceImpl service = new MetricDataProviderServiceImpl();
        // Every call on the residency stub answers 11.
        service.setResidencyService(proxy(VSphereResidencyService.class, (method, args) -> 11L));
        service.setVsphereMetricDataProvider(proxy(VSphereMetricDataProviderService.class, (method, args) -> {
            hosts.add(args[1]);
            return Collections.emptyList();
        }));
        // The database is built with null arguments; its two overridden getters supply the machine
        // 100 and its current host 22.
        MonitoredDatabase database = new MonitoredDatabase(null, null) {
            @Override
            public Long getVirtualMachineId() {
                return 100L;
            }

            @Override
            public Long getVirtualMachineCurrentHostId() {
                return 22L;
            }
        };

        // 3,600,000 ms is one hour after the epoch, a moment in the past.
        service.getDashboardMetricProperties(database, IgniteProduct.VIRTUALIZATION, 3600000L);

        assertEquals(List.of(11L), hosts);
    }
}

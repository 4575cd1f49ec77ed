/*
 * Checks that the startup service's private updateMachineName, called by reflection, returns the
 * machine name that the information service reports and writes it to the repository for the given
 * id. The collaborators are JDK dynamic proxies that each answer one named method and return null
 * for every other call.
 */
package com.zaltadex.idc.database.service.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.service.information.OracleInformationService;
import com.zaltadex.idc.repo.dao.RepositoryDao;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class OracleStartupServiceTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, String methodName, Function<Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals(methodName) ? answer.apply(args) : null);
    }

    @Test
    void aDatabaseMovedToAnotherHostStoresTheNewMachineName() throws Exception {
        List<Object> stored = new ArrayList<>();
        MonitoredDatabaseProperties properties = new MonitoredDatabaseProperties();
        properties.setId(7);
        properties.setMachineName("oldhost");
        OracleStartupService service = new OracleStartupService();
        service.setMonitoredDatabaseProperties(properties);
        service.setOracleInformationService(stub(OracleInformationService.class, "getMachineName", args -> "newhost"));
        // The answer stores the arguments as a list. List.of rejects null elements, so a null id
        // or name would throw here.
        service.setRepositoryDao(stub(RepositoryDao.class, "setMonitoredDatabaseMachineName", args -> stored.add(List.of(args))));

        // The method is private and takes an Integer, so it is looked up with that exact parameter
        // type and opened with setAccessible.
        Method updateMachineName = OracleStartupService.class.getDeclaredMethod("updateMachineName", Integer.class);
        updateMachineName.setAccessible(true);

        assertEquals("newhost", updateMachineName.invoke(service, 7));
        // The repository must be called exactly once, with id 7 and the new name.
        assertEquals(List.of(List.of(7, "newhost")), stored);
    }
}

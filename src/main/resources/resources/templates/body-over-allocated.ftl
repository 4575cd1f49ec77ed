Alert: [=alert.alertName!""]
Database instance: [=database.name!""]
Execution time: [=alert.executionTime!""]

The licenses of this DPA server are over-allocated, so the results of this alert are not shown.
Allocate the licenses to the database instances they are meant for[#if links?? && links.alertStatus??]: [=links.alertStatus][/#if]
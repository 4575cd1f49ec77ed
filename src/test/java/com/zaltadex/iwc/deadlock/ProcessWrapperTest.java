/*
 * Parses a small deadlock graph, wraps it, and checks that the victim's wait object is the
 * resource whose waiter list names the victim.
 */
package com.zaltadex.iwc.deadlock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.service.deadlock.xml.parser.SQLServerDeadlockXmlParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ProcessWrapperTest {

    /**
     * The first key lock is owned by process1 and has no waiter list. The second is owned by
     * process2 with process1 waiting, so the right answer needs locks without waiters to be passed
     * over.
     */
    private static final String DEADLOCK_XML =
            "<deadlock>"
            + "<victim-list><victimProcess id=\"process1\"/></victim-list>"
            + "<process-list>"
            + "<process id=\"process1\" spid=\"52\"><executionStack/><inputbuf>UPDATE orders SET qty = 2</inputbuf></process>"
            + "<process id=\"process2\" spid=\"57\"><executionStack/><inputbuf>DELETE FROM lines</inputbuf></process>"
            + "</process-list>"
            + "<resource-list>"
            + "<keylock hobtid=\"1\" dbid=\"5\" objectname=\"shop.dbo.lines\" indexname=\"PK_lines\" mode=\"X\">"
            + "<owner-list><owner id=\"process1\" mode=\"X\"/></owner-list>"
            + "</keylock>"
            + "<keylock hobtid=\"2\" dbid=\"5\" objectname=\"shop.dbo.orders\" indexname=\"PK_orders\" mode=\"X\">"
            + "<owner-list><owner id=\"process2\" mode=\"X\"/></owner-list>"
            + "<waiter-list><waiter id=\"process1\" mode=\"U\" requestType=\"wait\"/></waiter-list>"
            + "</keylock>"
            + "</resource-list>"
            + "</deadlock>";

    @Test
    void aLockWithoutWaitersIsPassedOverWhenLookingUpTheWaitObject() {
        DeadlockWrapper deadlockWrapper = new DeadlockWrapper();
        deadlockWrapper.setDeadlock(new SQLServerDeadlockXmlParser().parseXml(new InputSource(new StringReader(DEADLOCK_XML)), 0));
        // process runs after setDeadlock so the per-process wrappers exist for the lookup by id
        // below.
        deadlockWrapper.process();

        assertEquals("shop.dbo.orders", deadlockWrapper.getProcessWrapperById("process1").getWaitObject());
    }
}

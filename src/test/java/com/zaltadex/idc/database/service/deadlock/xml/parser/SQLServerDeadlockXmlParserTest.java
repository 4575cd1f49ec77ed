/*
 * Parses a small SQL Server deadlock report with SQLServerDeadlockXmlParser and checks the victim
 * list, both processes with their frames and input buffers, and one key lock with its owner and
 * waiter. The XML has two processes: process1 is the victim waiting on a U lock, and process2 owns
 * an X key lock.
 */
package com.zaltadex.idc.database.service.deadlock.xml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;
import com.zaltadex.idc.database.service.deadlock.xml.Process;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;

import java.io.StringReader;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class SQLServerDeadlockXmlParserTest {

    /**
     * process1 has two frames, only the first with a procname, and an inputbuf with a leading
     * newline and trailing spaces. process2 has an empty executionStack. The keylock lists
     * process2 as owner and process1 as waiter.
     */
    private static final String DEADLOCK_XML =
            "<deadlock>"
            + "<victim-list><victimProcess id=\"process1\"/></victim-list>"
            + "<process-list>"
            + "<process id=\"process1\" spid=\"52\" waittime=\"4120\" lockMode=\"U\" hostname=\"APP1\" loginname=\"sales\""
            + " lasttranstarted=\"2024-05-02T10:15:30.123\">"
            + "<executionStack>"
            + "<frame procname=\"adhoc\" line=\"1\" stmtstart=\"58\">UPDATE orders SET qty = 2</frame>"
            + "<frame line=\"1\">unknown</frame>"
            + "</executionStack>"
            + "<inputbuf>\nUPDATE orders SET qty = @q WHERE id = @id   </inputbuf>"
            + "</process>"
            + "<process id=\"process2\" spid=\"57\"><executionStack/><inputbuf>DELETE FROM lines</inputbuf></process>"
            + "</process-list>"
            + "<resource-list>"
            + "<keylock hobtid=\"72057594043170816\" dbid=\"5\" objectname=\"shop.dbo.orders\" indexname=\"PK_orders\" mode=\"X\">"
            + "<owner-list><owner id=\"process2\" mode=\"X\"/></owner-list>"
            + "<waiter-list><waiter id=\"process1\" mode=\"U\" requestType=\"wait\"/></waiter-list>"
            + "</keylock>"
            + "</resource-list>"
            + "</deadlock>";

    @Test
    void parsesProcessesResourcesAndVictimOfADeadlockReport() {
        // The report is read from a StringReader wrapped in a SAX InputSource; the second
        // argument, 120, goes with the UTC+2 offset in the expected transaction start below.
        Deadlock deadlock = new SQLServerDeadlockXmlParser().parseXml(new InputSource(new StringReader(DEADLOCK_XML)), 120);

        assertEquals(1, deadlock.getVictimList().getVictimProcesses().size());
        assertTrue(deadlock.getVictimList().containsProcessWithId("process1"));

        assertEquals(2, deadlock.getProcessList().getProcesses().size());
        Process victim = deadlock.getProcessList().getProcesses().get(0);
        // spid and waittime attributes are parsed into Long values.
        assertEquals(Long.valueOf(52), victim.getSpid());
        assertEquals(Long.valueOf(4120), victim.getWaitTime());
        // lasttranstarted has no zone in the XML, so the expected instant fixes it at UTC+2;
        // comparing toInstant() values makes the check independent of how the zone is represented.
        assertEquals(ZonedDateTime.of(2024, 5, 2, 10, 15, 30, 123000000, ZoneOffset.ofHours(2)).toInstant(),
                victim.getLastTranStarted().toInstant());
        // only frames with a procedure name are kept
        assertEquals(1, victim.getExecutionStack().getFrames().size());
        // A frame's text is its element content.
        assertEquals("UPDATE orders SET qty = 2", victim.getExecutionStack().getFrames().get(0).getText());
        // The input buffer is kept exactly as written, without trimming.
        assertEquals("\nUPDATE orders SET qty = @q WHERE id = @id   ", victim.getInputBuf().getText());
        // A process with an empty executionStack still yields its input buffer.
        assertEquals("DELETE FROM lines", deadlock.getProcessList().getProcesses().get(1).getInputBuf().getText());

        ResourceLock lock = deadlock.getResourceList().getLocks().get(0);
        // The keylock element maps to the lock name "Key Lock".
        assertEquals("Key Lock", lock.getLockName());
        assertEquals("PK_orders", lock.getIndexName());
        // Owner and waiter entries carry their own id and mode, separate from the lock's mode
        // attribute.
        assertEquals("process2", lock.getOwnerList().getOwners().get(0).getId());
        assertEquals("X", lock.getOwnerList().getOwners().get(0).getMode());
        assertEquals("process1", lock.getWaiterList().getWaiters().get(0).getId());
        assertEquals("U", lock.getWaiterList().getWaiters().get(0).getMode());
    }
}

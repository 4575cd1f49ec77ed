/*
 * Builds a Deadlock object tree from the SAX events of SQL Server deadlock XML. startElement makes
 * a model object for each element it knows and pushes it on objectStack, using parseElement with
 * maps of setters to turn attribute strings into typed fields. endElement pops that object and
 * attaches it to the object now on top, which the nesting guarantees is its parent. elementStack
 * keeps the names of open elements so characters can add text to an open inputbuf or frame. Each
 * closed deadlock element becomes the current result and is also added to deadlockList.
 */
package com.zaltadex.idc.database.service.deadlock.xml.parser;

import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;
import com.zaltadex.idc.database.service.deadlock.xml.ExecutionStack;
import com.zaltadex.idc.database.service.deadlock.xml.Frame;
import com.zaltadex.idc.database.service.deadlock.xml.InputBuf;
import com.zaltadex.idc.database.service.deadlock.xml.Owner;
import com.zaltadex.idc.database.service.deadlock.xml.OwnerList;
import com.zaltadex.idc.database.service.deadlock.xml.Process;
import com.zaltadex.idc.database.service.deadlock.xml.ProcessList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceList;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;
import com.zaltadex.idc.database.service.deadlock.xml.VictimList;
import com.zaltadex.idc.database.service.deadlock.xml.VictimProcess;
import com.zaltadex.idc.database.service.deadlock.xml.Waiter;
import com.zaltadex.idc.database.service.deadlock.xml.WaiterList;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SQLServerDeadlockXmlParserHandler extends DefaultHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerDeadlockXmlParserHandler.class);
    /**
     * Every completed deadlock in the order it was closed, so input with several deadlock elements
     * keeps all of them.
     */
    private final List<Deadlock> deadlockList = new ArrayList<>();
    /**
     * Names of the open elements, innermost on top; characters reads it to decide where text
     * belongs.
     */
    private final Stack<String> elementStack = new Stack<>();
    /**
     * Model objects for the open elements, innermost on top, though elements not handled push
     * nothing; endElement casts the top to the type it expects, so pushes and pops must stay
     * paired.
     */
    private final Stack<Object> objectStack = new Stack<>();
    private final DateTimeFormatter formatter;
    /**
     * The last deadlock that was closed; it is replaced each time another deadlock element ends.
     */
    private Deadlock deadlock;

    /**
     * Timestamps carry no offset, so the formatter gives them a fixed zone: for example, -300
     * minutes becomes -18000 seconds, which is offset -05:00.
     */
    SQLServerDeadlockXmlParserHandler(int zoneOffsetMinutes) {
        this.formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneOffset.ofTotalSeconds(zoneOffsetMinutes * 60));
    }

    /**
     * Null until the first deadlock element ends; if there are several, only the last is returned
     * here.
     */
    public Deadlock getDeadlock() {
        return deadlock;
    }

    public List<Deadlock> getDeadlockList() {
        return deadlockList;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr) {
        // The name is pushed for every element, even unknown ones, so that the pop in endElement
        // always matches.
        elementStack.push(qName);

        LOGGER.trace("Parsing <{}> element", qName);

        // The name checks ignore case, but the order matters: the resource-list child check comes
        // before owner-list and waiter-list, so any element opened directly under a resource-list
        // becomes a lock, whatever its name.
        if ("deadlock".equalsIgnoreCase(qName)) {
            objectStack.push(new Deadlock());
        } else if ("victim-list".equalsIgnoreCase(qName)) {
            objectStack.push(new VictimList());
        } else if ("victimProcess".equalsIgnoreCase(qName)) {
            parseVictimProcess(attr);
        } else if ("process-list".equalsIgnoreCase(qName)) {
            objectStack.push(new ProcessList());
        } else if ("process".equalsIgnoreCase(qName)) {
            parseProcess(attr);
        } else if ("executionStack".equalsIgnoreCase(qName)) {
            objectStack.push(new ExecutionStack());
        } else if ("frame".equalsIgnoreCase(qName)) {
            parseFrame(attr);
        } else if ("inputbuf".equalsIgnoreCase(qName)) {
            objectStack.push(new InputBuf());
        } else if ("resource-list".equalsIgnoreCase(qName)) {
            objectStack.push(new ResourceList());
        } else if (isResourceListChild()) {
            parseResource(qName, attr);
        }else if ("owner-list".equalsIgnoreCase(qName)) {
            objectStack.push(new OwnerList());
        }else if ("owner".equalsIgnoreCase(qName)) {
            parseOwner(attr);
        }  else if ("waiter-list".equalsIgnoreCase(qName)) {
            objectStack.push(new WaiterList());
        }else if ("waiter".equalsIgnoreCase(qName)) {
            parseWaiter(attr);
        } else {
            LOGGER.trace("Unknown start element - {}", qName);
        }
    }

    /**
     * Only the id attribute is kept; other attributes are just logged, and the object is pushed
     * even when there are no attributes.
     */
    private void parseVictimProcess(Attributes attr) {
        final VictimProcess victimProcess = new VictimProcess();

        if (attr != null && attr.getLength() > 0) {
            for(int i=0; i< attr.getLength(); i++) {
                String key = attr.getQName(i);
                String value = attr.getValue(i);
                if ("id".equalsIgnoreCase(key)) {
                    victimProcess.setId(value);
                } else {
                    LOGGER.trace(">> Unknown victimProcess attribute {} - {}", key, value);
                }
            }
        }
        objectStack.push(victimProcess);
    }

    /**
     * The setter maps are rebuilt for each process element because each entry is bound to this
     * Process instance.
     */
    private void parseProcess(Attributes attr) {
        final Process process = new Process();

        if (attr != null && attr.getLength() > 0 ) {

            Map<String, Consumer<String>> stringSetters = new HashMap<>();
            stringSetters.put("id", process::setId);
            stringSetters.put("waitresource", process::setWaitResource);
            stringSetters.put("transactionname", process::setTransactionName);
            stringSetters.put("xdes", process::setXdes);
            stringSetters.put("lockmode", process::setLockMode);
            stringSetters.put("status", process::setStatus);
            stringSetters.put("clientapp", process::setClientApp);
            stringSetters.put("hostname", process::setHostName);
            stringSetters.put("loginname", process::setLoginName);
            stringSetters.put("isolationlevel", process::setIsolationLevel);
            stringSetters.put("currentdbname", process::setCurrentDbName);

            // Both spellings, trancount and transcount, write to the same field, so whichever
            // appears later in the attribute order wins.
            Map<String, Consumer<Integer>> intSetters = Map.of(
                    "taskpriority", process::setTaskPriority,
                    "priority", process::setPriority,
                    "trancount", process::setTranCount,
                    "transcount", process::setTranCount,
                    "currentdb", process::setCurrentDb
            );

            Map<String, Consumer<Long>> longSetters = new HashMap<>();
            longSetters.put("logused", process::setLogUsed);
            longSetters.put("waittime", process::setWaitTime);
            longSetters.put("ownerid", process::setOwnerId);
            longSetters.put("schedulerid", process::setSchedulerId);
            longSetters.put("kpid", process::setKpid);
            longSetters.put("spid", process::setSpid);
            longSetters.put("sbid", process::setSbid);
            longSetters.put("ecid", process::setEcid);
            longSetters.put("hostpid", process::setHostPid);
            longSetters.put("xactid", process::setXactId);
            longSetters.put("locktimeout", process::setLockTimeout);
            longSetters.put("clientoption1", process::setClientOption1);
            longSetters.put("clientoption2", process::setClientOption2);

            Map<String, Consumer<ZonedDateTime>> dateSetters = Map.of(
                    "lasttranstarted", process::setLastTranStarted,
                    "lastbatchstarted", process::setLastBatchStarted,
                    "lastbatchcompleted", process::setLastBatchCompleted,
                    "lastattention", process::setLastAttention
            );

            // Dates are passed only here, so only process elements parse timestamps.
            parseElement(attr, stringSetters, intSetters, longSetters, dateSetters, (key, value) -> LOGGER.trace("Unknown process attribute {} - {}", key, value));
         }

        objectStack.push(process);
    }

    private void parseFrame(Attributes attr) {
        final Frame frame = new Frame();

        if (attr != null && attr.getLength() > 0) {

            // For frame elements only the procname attribute decides whether the frame is kept
            // when it closes.
            Map<String, Consumer<String>> stringSetters = Map.of(
                    "procname", frame::setProcName,
                    "sqlhandle", frame::setSqlHandle,
                    "queryhash", frame::setQueryHash,
                    "queryplanhash", frame::setQueryPlanHash
            );

            Map<String, Consumer<Integer>> intSetters = Map.of(
                    "line", frame::setLine,
                    "stmtstart", frame::setStmtStart,
                    "stmtend", frame::setStmtEnd
            );

            // Null long and date maps are allowed; parseElement checks each map except
            // stringSetters for null.
            parseElement(attr, stringSetters, intSetters, null, null, (key, value) -> LOGGER.trace("Unknown frame attribute {} - {}", key, value));
        }
        objectStack.push(frame);
    }

    private void parseResource(String qName, Attributes attr) {
        // The element name is stored on the lock, so lock kinds unknown to this class are still
        // kept.
        final ResourceLock resourceLock = new ResourceLock(qName);

        if (attr != null && attr.getLength() > 0 ) {
            Map<String, Consumer<String>> stringSetters = Map.of(
                    "classid", resourceLock::setClassId,
                    "dbname", resourceLock::setDatabaseName,
                    "id", resourceLock::setId,
                    "indexname", resourceLock::setIndexName,
                    "mode", resourceLock::setMode,
                    "objectname", resourceLock::setObjectname,
                    "subresource", resourceLock::setSubResource,
                    "waittype", resourceLock::setWaitType
            );

            Map<String, Consumer<Integer>> intSetters = Map.of(
                    "dbid", resourceLock::setDbid,
                    "lockpartition", resourceLock::setLockPartition
            );

            Map<String, Consumer<Long>> longSetters = Map.of(
                    "associatedobjectid", resourceLock::setAssociatedObjectId,
                    "fileid", resourceLock::setFileId,
                    "hobtid", resourceLock::setHobtId,
                    "nodeid", resourceLock::setNodeId,
                    "objid", resourceLock::setObjId,
                    "pageid", resourceLock::setPageId
            );

            // Attributes not in the maps are not dropped; they are kept on the lock as raw name
            // and value pairs.
            parseElement(attr, stringSetters, intSetters, longSetters, null,
                    (key, value) -> {
                        LOGGER.trace("Unknown deadlock attribute {} - {}", key, value);
                        resourceLock.addLockAttribute(key, value);
                    });
        }
        objectStack.push(resourceLock);
    }

    private void parseOwner(Attributes attr) {
        Owner owner = new Owner();

        if (attr != null && attr.getLength() > 0) {

            Map<String, Consumer<String>> stringSetters = Map.of(
                    "id", owner::setId,
                    "mode", owner::setMode,
                    "requesttype", owner::setRequestType
            );

            parseElement(attr, stringSetters, null, null, null, (key, value) -> LOGGER.trace("Unknown owner attribute {} - {}", key, value));
        }
        objectStack.push(owner);
    }

    private void parseWaiter(Attributes attr) {
        Waiter waiter = new Waiter();

        if (attr != null && attr.getLength() > 0) {

            Map<String, Consumer<String>> stringSetters = Map.of(
                    "id", waiter::setId,
                    "mode", waiter::setMode,
                    "requesttype", waiter::setRequestType
            );

            parseElement(attr, stringSetters, null, null, null, (key, value) -> LOGGER.trace("Unknown waiter attribute {} - {}", key, value));
        }
        objectStack.push(waiter);
    }

    /**
     * Sends each attribute to the first map that has its lowercased name, trying string, int,
     * long, then date. The values are converted before the setter runs, and any name not found
     * goes to defaultHandler. stringSetters must not be null.
     */
    private void parseElement(Attributes attr,
                              Map<String, Consumer<String>> stringSetters,
                              Map<String, Consumer<Integer>> intSetters,
                              Map<String, Consumer<Long>> longSetters,
                              Map<String, Consumer<ZonedDateTime>> dateSetters,
                              BiConsumer<String, String> defaultHandler) {

        for (int i = 0; i < attr.getLength(); i++) {
            // Lowercasing lets mixed-case names such as waitResource match the lowercase keys,
            // while the default handler still gets the name as written.
            String key = attr.getQName(i).toLowerCase();
            String value = attr.getValue(i);

            if (stringSetters.containsKey(key)) {
                stringSetters.get(key).accept(value);
            } else if (intSetters != null && intSetters.containsKey(key)) {
                intSetters.get(key).accept(getIntValue(value));
            } else if (longSetters != null && longSetters.containsKey(key)) {
                longSetters.get(key).accept(getLongValue(value));
            } else if (dateSetters != null && dateSetters.containsKey(key)) {
                // A malformed timestamp throws DateTimeParseException, which parseXml's catch of
                // SAXException and IOException does not handle.
                ZonedDateTime dateTime = ZonedDateTime.parse(value, formatter);
                dateSetters.get(key).accept(dateTime);
            } else {
                // The name as written in the document is passed on here, not the lowercased lookup
                // key.
                defaultHandler.accept(attr.getQName(i), value);
            }
        }
    }

    /**
     * An empty stack means no enclosing element has been opened yet, so the answer is false.
     */
    private boolean isResourceListChild() {
        if (objectStack.empty()) {
            return false;
        }
        return objectStack.peek() instanceof ResourceList;
    }

    /**
     * Used in endElement only after every named case has failed, so the closing element is treated
     * as the lock's own end tag.
     */
    private boolean isEndOfLock() {
        if (objectStack.empty()) {
            return false;
        }
        return objectStack.peek() instanceof ResourceLock;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Popped first, so characters that come later see the enclosing element as current.
        elementStack.pop();

        if ("deadlock".equalsIgnoreCase(qName)) {
            // The deadlock is the outermost model object, so after it is popped the stack should
            // be empty again.
            this.deadlock = (Deadlock) objectStack.pop();
            deadlockList.add(this.deadlock);
        } else if ("victim-list".equalsIgnoreCase(qName)) {
            final VictimList victimList = (VictimList) objectStack.pop();
            ((Deadlock) objectStack.peek()).setVictimList(victimList);
        } else if ("victimProcess".equalsIgnoreCase(qName)) {
            final VictimProcess vp = (VictimProcess) objectStack.pop();
            ((VictimList) objectStack.peek()).addVictimProcess(vp);
        } else if ("process-list".equalsIgnoreCase(qName)) {
            final ProcessList processList = (ProcessList) objectStack.pop();
            ((Deadlock) objectStack.peek()).setProcessList(processList);
        } else if ("process".equalsIgnoreCase(qName)) {
            final Process process = (Process) objectStack.pop();
            ((ProcessList) objectStack.peek()).addProcess(process);
        } else if ("executionStack".equalsIgnoreCase(qName)) {
            final ExecutionStack executionStack = (ExecutionStack) objectStack.pop();
            ((Process) objectStack.peek()).setExecutionStack(executionStack);
        } else if ("frame".equalsIgnoreCase(qName)) {
            // The frame is always popped, so the stack stays balanced even when a frame without a
            // procname is dropped.
            final Frame frame = (Frame) objectStack.pop();
            // add only frames that have a procedure name
            if (frame.getProcName() != null) {
                ((ExecutionStack) objectStack.peek()).addFrame(frame);
            }
        } else if ("inputbuf".equalsIgnoreCase(qName)) {
            final InputBuf inputBuf = (InputBuf) objectStack.pop();
            ((Process) objectStack.peek()).setInputBuf(inputBuf);
        } else if ("resource-list".equalsIgnoreCase(qName)) {
            final ResourceList resourceList = (ResourceList) objectStack.pop();
            ((Deadlock) objectStack.peek()).setResourceList(resourceList);
        } else if ("owner-list".equalsIgnoreCase(qName)) {
            final OwnerList ownerList = (OwnerList) objectStack.pop();
            ((ResourceLock) objectStack.peek()).setOwnerList(ownerList);
        }  else if ("owner".equalsIgnoreCase(qName)) {
            final Owner owner = (Owner) objectStack.pop();
            ((OwnerList) objectStack.peek()).addOwner(owner);
        } else if ("waiter-list".equalsIgnoreCase(qName)) {
            final WaiterList waiterList = (WaiterList) objectStack.pop();
            ((ResourceLock) objectStack.peek()).setWaiterList(waiterList);
        } else  if ("waiter".equalsIgnoreCase(qName)) {
            final Waiter waiter = (Waiter) objectStack.pop();
            ((WaiterList) objectStack.peek()).addWaiter(waiter);
        } else if (isEndOfLock()) {
            // The lock's parent is the ResourceList that made the matching start event choose
            // parseResource.
            final ResourceLock lock =(ResourceLock) objectStack.pop();
            ((ResourceList) objectStack.peek()).addLock(lock);
        } else {
            LOGGER.trace("Unknown end element - {}", qName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // A SAX parser may split one text node across several calls, so each piece is appended
        // rather than set.
        String text = new String(ch, start, length);

        // Text is stored only when the innermost open element is inputbuf or frame; whitespace
        // between other elements goes to the trace log.
        if ("inputbuf".equalsIgnoreCase(this.currentElement())) {
            ((InputBuf) objectStack.peek()).addToText(text);
        } else if ("frame".equalsIgnoreCase(this.currentElement())) {
            ((Frame) objectStack.peek()).addToText(text);
        } else {
            LOGGER.trace("Unhandled characters - {}", text);
        }
    }

    /**
     * Assumes at least one element is open, since peek on an empty Stack throws
     * EmptyStackException.
     */
    private String currentElement() {
        return this.elementStack.peek();
    }

    /**
     * An empty or non-numeric value becomes null, so the field stays unset: "" gives null, "12"
     * gives 12, and "x" is logged and gives null.
     */
    private Integer getIntValue(String value) {
        if (value.isEmpty()) {
            return null;
        }

        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            LOGGER.debug("Cannot convert String \"{}\" to Integer.", value, ex);
            return null;
        }
    }

    /**
     * Unlike getIntValue, failure gives 0 rather than null: "" and "x" both throw
     * NumberFormatException inside and return 0L, while "42" gives 42.
     */
    private Long getLongValue(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException ex) {
            LOGGER.debug("Cannot convert String \"{}\" to Long.", value, ex);
            return 0L;
        }
    }
}

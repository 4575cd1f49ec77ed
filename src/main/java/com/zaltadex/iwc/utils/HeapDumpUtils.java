/*
 * Writes a heap dump of the running JVM into a heapdumps folder under the logs directory, and can
 * turn it into a sanitized copy. dumpHeap checks the logs directory, creates the folder and asks
 * the HotSpot diagnostic MBean for a timestamped dump. loadSanitizedHeapDump calls dumpHeap first,
 * then streams the plain file through the heap dump sanitizer into a second timestamped file and
 * deletes the plain one. The static heapDumpDirPath is set by dumpHeap and read afterwards, so
 * sanitizing depends on that call having run first. Failures are logged and raised as
 * HeapDumpException with a step-specific code.
 */
package com.zaltadex.iwc.utils;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.iwc.utils.domain.HeapDumpException;
import com.paypal.heapdumptool.sanitizer.DataSize;
import com.paypal.heapdumptool.sanitizer.HeapDumpSanitizer;
import com.paypal.heapdumptool.sanitizer.SanitizeCommand;
import com.paypal.heapdumptool.sanitizer.SanitizeStreamFactory;
import com.paypal.heapdumptool.utils.DateTimeTool;
import com.paypal.heapdumptool.utils.ProgressMonitor;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.support.JmxUtils;

public final class HeapDumpUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(HeapDumpUtils.class);
	private static final String sanitizedFileName= "/DPAHeapDump_";
	private static final String plainFileName= "/DPAHeapDumpPlain_";

	/**
	 * Shared across instances and calls; written by dumpHeap and read by loadSanitizedHeapDump to
	 * place the sanitized file beside the plain one.
	 */
	private static String heapDumpDirPath;
	/**
	 * Replacement text handed to the sanitizer for the data it scrubs.
	 */
	private static String SANITIZATION_TEXT = "DPA#";

	
	public String dumpHeap() throws HeapDumpException{

		LOGGER.info("Initiating heap memory dump...");
		
		// logs directory path
		String logsDirPath = LoggingUtils.getLogsDirectoryPath();
		File logsDir = new File(logsDirPath);
		if(!logsDir.exists()) {
			LOGGER.warn("Heap memory dump cancelled: Could not locate logs directory");
			throw new HeapDumpException(ExceptionCode.HEAP_DUMP_NOT_RUN_MISSING_LOGS);
		}
		// heapdumps directory path
		heapDumpDirPath = logsDirPath + "heapdumps";
		boolean dirCreationSuccessful = FileUtils.createDirectory(heapDumpDirPath);
		if(!dirCreationSuccessful) {
			LOGGER.warn("Heap memory dump cancelled: Could not create directory [{}]", heapDumpDirPath);
			throw new HeapDumpException(ExceptionCode.HEAP_DUMP_NOT_RUN_CANNOT_CREATE_DIR);
		}
		// generate file name for the heap dump 
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String dumpFileName = plainFileName + timeStamp + ".hprof";
		// The file name starts with a slash, so it is concatenated straight after the directory,
		// and normalize() tidies the joined path.
		String path = Paths.get(heapDumpDirPath + dumpFileName).normalize().toString();

		// get MBeanServer
		MBeanServer server = JmxUtils.locateMBeanServer();
		if(server == null){
			LOGGER.warn("Heap memory dump cancelled: Could not locate MBean server");
			throw new HeapDumpException(ExceptionCode.HEAP_DUMP_NOT_RUN_MISSING_MBEAN);
		}
		// producing the plain heap dump file given the path, without sanitization
		try{
			ObjectName mbeanName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
			// Arguments for HotSpotDiagnosticMXBean.dumpHeap(String outputFile, boolean live);
			// true dumps only reachable objects.
			Object[] params = {path, Boolean.TRUE};
			String[] signature = {"java.lang.String", "boolean"};
			server.invoke(mbeanName, "dumpHeap", params, signature);
		} catch (Exception e) { 
		    LOGGER.warn("Error dumping heap memory", e);
		    throw new HeapDumpException(ExceptionCode.HEAP_DUMP_FAILED, e);
		}

		LOGGER.info("The heap memory dump was written to the file [{}]", path);
		return path;
	}

	/**
	 * Returns the path of the sanitized file. The plain dump is removed on success and, where
	 * possible, on failure, so only the sanitized copy is meant to remain.
	 */
	public String loadSanitizedHeapDump() throws HeapDumpException {
		// Call dumpHeap() to generate the heap dump
		String plainFilePath = dumpHeap();

		File sanitizedHeapDumpFile = null;

		// Generate a new file to store sanitized heap dump
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		try {
			// The sanitized file gets its own timestamp, taken after the dump finished, so it can
			// differ from the plain file's.
			sanitizedHeapDumpFile = new File(heapDumpDirPath + sanitizedFileName + timeStamp + ".hprof");

			// Create the file for storing sanitized heap dump
			sanitizedHeapDumpFile.createNewFile();
			LOGGER.info("New file for sanitized heap dump created at [{}]", sanitizedHeapDumpFile.getPath());
			// Pass the plain heap dump to the sanitization method
			sanitizeHeapDump(plainFilePath, sanitizedHeapDumpFile.getPath());
			// Delete the plain heap dump file permanently
			Files.delete(Path.of(plainFilePath));
			return sanitizedHeapDumpFile.getPath();
		} catch (Exception e){
			LOGGER.error("The sanitization of heap memory dump failed for the file [{}]",sanitizedHeapDumpFile.toPath(), e);
			try {
				// A failed deletion here is only logged, so the caller receives the sanitization
				// error, not the cleanup error.
				Files.deleteIfExists(Path.of(plainFilePath));
			} catch (IOException deleteException) {
				LOGGER.warn("Could not delete the plain heap dump file [{}]", plainFilePath, deleteException);
			}
			// The original exception is wrapped.
			throw new HeapDumpException(ExceptionCode.HEAP_DUMP_SANITIZATION_FAILED, e);
		}
	}

	private void sanitizeHeapDump(String plainFilePath, String sanitizedFilePath) throws IOException{
		LOGGER.info("Starting heap dump sanitization");
		SanitizeCommand sanitizeCommand = new SanitizeCommand();

		//Define structure of the sanitize command
		sanitizeCommand.setInputFile(Paths.get(plainFilePath));
		sanitizeCommand.setOutputFile(Paths.get(sanitizedFilePath));

		// 100 MB buffer; the same size is also used as the progress step further down.
		sanitizeCommand.setBufferSize(DataSize.ofMegabytes(100));
		sanitizeCommand.setSanitizationText(SANITIZATION_TEXT);
		SanitizeStreamFactory streamFactory = new SanitizeStreamFactory(sanitizeCommand);

		Instant instant = Instant.now();

		// Try-with-resources closes both streams before the finish time is logged, including when
		// sanitize throws.
		try (InputStream inputStream = streamFactory.newInputStream();
			 OutputStream outputStream = streamFactory.newOutputStream()) {

			// The sanitizer reads the plain dump and writes the scrubbed one. Its array-only flags
			// come from the command's defaults, since only the files, buffer size and text were
			// set above.
			HeapDumpSanitizer sanitizer = new HeapDumpSanitizer();
			sanitizer.setInputStream(inputStream);
			sanitizer.setOutputStream(outputStream);
			sanitizer.setProgressMonitor(ProgressMonitor.numBytesProcessedMonitor(
					sanitizeCommand.getBufferSize(), LOGGER));

			sanitizer.setSanitizationText(sanitizeCommand.getSanitizationText());
			sanitizer.setSanitizeByteCharArraysOnly(sanitizeCommand.isSanitizeByteCharArraysOnly());
			sanitizer.setSanitizeArraysOnly(sanitizeCommand.isSanitizeArraysOnly());

			sanitizer.sanitize();

		}

		LOGGER.info("Finished heap dump sanitization in {}", DateTimeTool.getFriendlyDuration(instant));
	}
}

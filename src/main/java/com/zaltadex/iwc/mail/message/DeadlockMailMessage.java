/*
 * Builds a multipart e-mail that describes one database deadlock. The e-mail has a plain-text part
 * and an HTML part, both rendered from the same DeadlockWrapper, plus an optional XML attachment.
 * The constructor copies recipients, sender, subject, header text, the attach flag and the
 * deadlock from DeadlockMailProperties, then derives a detail-page link from the server URL,
 * database id and deadlock id. configureMimeMessage is the entry point. It calls getPlainText and
 * getHTMLText, which walk the deadlock in the same order: summary, then processes grouped by
 * victim status, then resources with their owners and waiters. Both renderers read the shared
 * deadlock field and problemDetailUrl, so these must be set before the message is configured.
 */
package com.zaltadex.iwc.mail.message;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;
import com.zaltadex.iwc.deadlock.LockMode;
import com.zaltadex.iwc.deadlock.OwnerWaiter;
import com.zaltadex.iwc.deadlock.ProcessWrapper;
import com.zaltadex.iwc.deadlock.ResourceWrapper;
import com.zaltadex.iwc.deadlock.mail.DeadlockMailProperties;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Holds the deadlock, the attach flag and the link as mutable fields, set by the constructor or
 * the setters; both bodies are rebuilt from them on every configureMimeMessage call.
 */
public class DeadlockMailMessage extends MailMessage {
	/**
	 * Display pattern for the deadlock time in both bodies: full weekday name, short month, day
	 * and year, then 12-hour time with seconds and an AM/PM marker.
	 */
	private static final String DATE_FORMAT_DISP = "EEEE MMM d, yyyy  h:mm:ss a";

	/**
	 * Pattern for the attachment file name: hyphens separate every field, there are no spaces or
	 * colons, and hours are 12-hour (hh) with no AM/PM marker.
	 */
	private static final String DATE_FORMAT_FILE = "MMM-dd-yyyy-hh-mm-ss";

	/**
	 * Every renderer dereferences this without a null check, so it must be set before
	 * configureMimeMessage runs.
	 */
	private DeadlockWrapper deadlock;

	/**
	 * When true, configureMimeMessage adds the deadlock's XML as an attachment.
	 */
	private boolean attachXML;

	/**
	 * Link shown at the top of both bodies, as plain text in one and as an anchor href in the
	 * other.
	 */
	private String problemDetailUrl;

	/**
	 * Order matters here: setDeadlock must run before the URL is built, because the URL reads
	 * deadlock.getId() from the field, and swapping the two lines throws a NullPointerException.
	 * Example: server URL U, database id 7 and deadlock id 42 give
	 * U/deadlockDetails.iwc?db_id=7&dl_id=42.
	 */
	public DeadlockMailMessage(DeadlockMailProperties props) {
		super();
		setTo(props.getRecipients());
		setFrom(props.getFrom());
		setSubject(props.getSubject());
		setText(props.getHeader(), true);
		setAttachXML(props.isAttachXML());
		setDeadlock(props.getDeadlock());
		setProblemDetailUrl(ServerInfoUtils.getUrl() + "/deadlockDetails.iwc?db_id=" + props.getDatabaseId()
				+ "&dl_id=" + deadlock.getId());
	}

	public boolean isAttachXML() {
		return attachXML;
	}

	public void setAttachXML(boolean attachXML) {
		this.attachXML = attachXML;
	}

	public DeadlockWrapper getDeadlock() {
		return deadlock;
	}

	public void setDeadlock(DeadlockWrapper deadlock) {
		this.deadlock = deadlock;
	}

	public String getProblemDetailUrl() {
		return problemDetailUrl;
	}

	public void setProblemDetailUrl(String problemDetailUrl) {
		this.problemDetailUrl = problemDetailUrl;
	}

	/**
	 * Fills the message from the current field values each time it is called; the superclass
	 * addHeader step runs before the bodies are set.
	 */
	@Override
	public void configureMimeMessage(MimeMessage mimeMessage) throws MessagingException {
		// Spring's MimeMessageHelper needs multipart mode (true) for the two-argument setText and
		// for addAttachment; without it those calls throw IllegalStateException. UTF-8 is the
		// encoding used for the text parts.
		MimeMessageHelper messageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
		addHeader(messageHelper);
		// Plain text is passed first and HTML second, so clients that can show HTML pick the HTML
		// alternative and others fall back to the plain text.
		messageHelper.setText(getPlainText(), getHTMLText());
		if (isAttachXML()) {
			// The name comes from the deadlock time in DATE_FORMAT_FILE, giving
			// deadlock-MMM-dd-yyyy-hh-mm-ss.xdl with the month as a short name. The XML string is
			// turned into bytes and labelled application/xml.
			messageHelper.addAttachment(
					"deadlock-"
							+ new SimpleDateFormat(DATE_FORMAT_FILE).format(getDeadlock().getTimeOfDeadlockDpa())
							+ ".xdl",
					new ByteArrayDataSource(deadlock.getXml().getBytes(), "application/xml"));
		}
	}

	/**
	 * Returns one style element that getHTMLText places at the start of the body. Many rules
	 * repeat borders and backgrounds that the markup also sets inline. The last two rules hide the
	 * divider div from getHeading and any MsoNormal paragraph that directly follows a table.
	 */
	private String getStyles() {
		StringBuilder styleBuilder = new StringBuilder();
		styleBuilder.append("<style type='text/css'>");
		styleBuilder
				.append(".heading_title_table{border-left:1px solid #CFCFCF;border-right:1px solid #CFCFCF;border-top:1px solid #CFCFCF;border-bottom:1px solid #CFCFCF;}");
		styleBuilder
				.append(".block_outer_table{border-left:1px solid #CFCFCF;border-right:1px solid #CFCFCF;border-top:0px;border-bottom:1px solid #CFCFCF;}");
		// Style for label table of SQL
		styleBuilder.append(".sql_label_table{margin-left:10px;}");
		// Style for SQL div
		styleBuilder.append("div.sqlDiv{width: 500px;word-break:break-all;font-size:12px;}");
		// Style for SQL table
		styleBuilder
				.append(".sql_table{margin-left:10px;border-left:1px solid #CFCFCF;border-right:1px solid #CFCFCF;border-top:1px solid #CFCFCF;border-bottom:1px solid #CFCFCF;}");
		// Style for SQL label
		styleBuilder
				.append("label[for=sqlText]{margin-left: 0px !important; font-size:12px!important;}");
		// Spid table style
		styleBuilder
				.append(".spid_outer_table{border-left:1px solid #CFCFCF;border-right:1px solid #CFCFCF;}");
		// Style for label table inside block
		styleBuilder
				.append(".block_inner_table tr td{background-color:#f7f7f7; border-top:1px solid #ffffff;border-bottom:1px solid #ffffff;}");
		// Hides the divider div that getHeading emits, even though that div carries its own inline
		// border-top.
		styleBuilder.append("div.spacer_div{display: none; visibility: hidden; border: none;}");
		// Matches the empty MsoNormal paragraphs when one lands right after a table, repeating
		// their inline hiding with !important.
		styleBuilder
				.append("table+p.MsoNormal{display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;}");
		styleBuilder.append("</style>");
		return styleBuilder.toString();
	}

	/**
	 * Builds the plain-text alternative with CRLF line breaks: optional header text, the detail
	 * link, a summary, one block per process and one per resource, then the generation footer.
	 * Each section title sits between two dashed rule lines.
	 */
	private String getPlainText() {
		StringBuilder plainTextBuilder = new StringBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_DISP);
		// processBlockSeparatorText is appended only between two consecutive processes of the same
		// victim status, so its empty start value is never printed.
		String processSeparatorText = "--------------------------------------------------------------------------------";
		String processBlockSeparatorText = "";
		// The header is skipped when it has no text; otherwise a blank line follows it. The two
		// CRLFs after this block are always added.
		if (StringUtils.hasText(getText())) {
			plainTextBuilder.append(getText()).append(StringUtils.getCarriageReturnLineFeed())
					.append(StringUtils.getCarriageReturnLineFeed());
		}
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed())
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append("View in DPA").append(MessageUtils.getPlainTextTrademark()).append(" Web Client: ")
				.append(problemDetailUrl);
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(
				StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed())
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(processSeparatorText).append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append("Deadlock Summary");
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(processSeparatorText)
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(" Deadlock Time: ")
				.append(formatter.format(deadlock.getTimeOfDeadlockDpa())).append(" (DPA Time)")
				.append(StringUtils.getCarriageReturnLineFeed());
		// The session count is the size of the same process list that the loop below walks.
		plainTextBuilder.append(" Number of Sessions: ")
				.append(Integer.toString(deadlock.getProcessWrappers().size()))
				.append(StringUtils.getCarriageReturnLineFeed());
		// The victim impact is formatted by dateDifferenceInTime as the difference between 0 and
		// the impact value.
		plainTextBuilder
				.append(" Total Victim Impact: ")
				.append(DateTimeUtils.dateDifferenceInTime(0L, deadlock.getVictimImpact().longValue(), true,
						true)).append(StringUtils.getCarriageReturnLineFeed());
		// Each list becomes one line: the label, made plural when the list has more than one
		// entry, then the entries joined by ", ". An empty list leaves just the CRLF.
		plainTextBuilder.append(getHeadingFirstRowOnly(deadlock.getUniqueObjects(), " Object", false))
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(getHeadingFirstRowOnly(deadlock.getUniquePrograms(), " Program", false))
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(getHeadingFirstRowOnly(deadlock.getUniqueUsers(), " User", false))
				.append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(
				StringUtils.getCarriageReturnLineFeed());

		// Processes are shown in list order and grouped only while consecutive ones share victim
		// status. A heading is printed for the first process and whenever the status flips;
		// otherwise a dashed rule separates the two blocks. Example: victim, victim, survivor
		// gives heading, block, rule, block, heading, block. The initial false of prevIsVictim is
		// never compared, because onFirstProcess forces the heading branch on the first pass.
		boolean onFirstProcess = true;
		boolean prevIsVictim = false;
		for (ProcessWrapper process : deadlock.getProcessWrappers()) {
			if (!onFirstProcess && prevIsVictim == process.isVictim()) {
				plainTextBuilder.append(processBlockSeparatorText);
			} else {
				plainTextBuilder.append(processSeparatorText).append(
						StringUtils.getCarriageReturnLineFeed());
				plainTextBuilder.append(getProcessHeadingTitle(process));
				plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed())
						.append(processSeparatorText)
						.append(StringUtils.getCarriageReturnLineFeed());
				onFirstProcess = false;
			}
			// propertyToString turns every null field into an empty string, so a missing value
			// leaves the label with nothing after it instead of printing null.
			plainTextBuilder.append(" SPID: ")
					.append(propertyToString(process.getSpid().getId()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" Waiting on Object: ")
					.append(propertyToString((process.getWaitObject())))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" Program: ")
					.append(propertyToString(process.getProcess().getClientApp()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" User: ")
					.append(propertyToString(process.getLoginName()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" Host: ")
					.append(propertyToString(process.getProcess().getHostName()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Isolation Level: ")
					.append(propertyToString(process.getProcess().getIsolationLevel()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Process ID: ")
					.append(propertyToString(process.getProcess().getId()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" Deadlock Wait Time: ")
					.append(propertyToString(process.getWaitTimeFormatted()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Transaction Time: ")
					.append(propertyToString(process.getTotalImpactTimeFormatted()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(" Log Space Used: ")
					.append(propertyToString(process.getLogUsedFormatted()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Server Batch ID: ")
					.append((propertyToString(process.getProcess().getSbid())))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Execution Context ID:")
					.append(propertyToString(process.getProcess().getEcid()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Deadlock Priority:")
					.append(propertyToString(process.getProcess().getPriority()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Txn/Owner ID:")
					.append(propertyToString(process.getProcess().getOwnerId()))
					.append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder
					.append(" Transaction Descriptor:")
					.append(propertyToString(process.getProcess().getXdes()))
					.append(StringUtils.getCarriageReturnLineFeed());
			// The SQL goes on its own line after the label, exactly as getSqlEscaped returns it.
			plainTextBuilder.append("SQL: ").append(StringUtils.getCarriageReturnLineFeed());
			plainTextBuilder.append(propertyToString(process.getSqlEscaped()))
					.append(StringUtils.getCarriageReturnLineFeed());
			// Set after the first block so the same-group branch above always has a rule to print;
			// the value stays the same afterwards.
			processBlockSeparatorText = processSeparatorText
					+ StringUtils.getCarriageReturnLineFeed();
			prevIsVictim = process.isVictim();
		}
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(
				StringUtils.getCarriageReturnLineFeed());
		// Starts empty so the first lock has no rule before it; from the second lock on it holds
		// the dashed rule plus CRLF.
		String lockBlockSeparatorText = "";
		plainTextBuilder.append(processSeparatorText).append(StringUtils.getCarriageReturnLineFeed());
		plainTextBuilder.append("Deadlock Resources");
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(processSeparatorText)
				.append(StringUtils.getCarriageReturnLineFeed());
		// Locks are numbered from 1 in list order, and the HTML body uses the same numbering, so
		// both parts name a lock alike.
		for (int i = 0; i < deadlock.getResourceWrappers().size(); i++) {
			ResourceWrapper lock = deadlock.getResourceWrappers().get(i);
			plainTextBuilder.append(lockBlockSeparatorText);
			plainTextBuilder.append(" Lock ").append(i + 1).append(": ")
					.append(propertyToString(lock.getLock().getLockName()))
					.append(StringUtils.getCarriageReturnLineFeed());
			// Each optional lock field prints only when it is non-null, so a lock shows just the
			// fields it has. Unlike the process fields, these values are appended directly rather
			// than through propertyToString.
			if (lock.getLock().getObjectName() != null) {
				plainTextBuilder.append(" Object: ").append(lock.getLock().getObjectName())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getIndexName() != null) {
				plainTextBuilder.append(" Index Name: ").append(lock.getLock().getIndexName())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			// Example: database name X with dbid 5 prints " Database [ID]: X [5]". The name comes
			// from the ResourceWrapper, while the id comes from its lock.
			if (lock.getLock().getDbid() != null) {
				plainTextBuilder
						.append(" Database [ID]: ")
						.append(lock.getDatabaseName() + " [" + lock.getLock().getDbid().toString() + "]")
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getSubResource() != null) {
				plainTextBuilder.append(" Sub Resource: ").append(lock.getLock().getSubResource())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getId() != null) {
				plainTextBuilder.append(" Lock ID: ").append(lock.getLock().getId())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getAssociatedObjectId() != null) {
				plainTextBuilder
						.append(" Associated ObjId: ")
						.append(lock.getLock().getAssociatedObjectId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getHobtId() != null) {
				plainTextBuilder.append(" HoBt ID: ").append(lock.getLock().getHobtId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getObjId() != null) {
				plainTextBuilder.append(" Obj ID: ").append(lock.getLock().getObjId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getLockPartition() != null) {
				plainTextBuilder.append(" Lock Partition: ")
						.append(lock.getLock().getLockPartition().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getFileId() != null) {
				plainTextBuilder.append(" File ID: ").append(lock.getLock().getFileId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getPageId() != null) {
				plainTextBuilder.append(" Page ID: ").append(lock.getLock().getPageId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getNodeId() != null) {
				plainTextBuilder.append(" Node ID: ").append(lock.getLock().getNodeId().toString())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getWaitType() != null) {
				plainTextBuilder.append(" Wait Type: ").append(lock.getLock().getWaitType())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			if (lock.getLock().getClassId() != null) {
				plainTextBuilder.append(" Class ID: ").append(lock.getLock().getClassId())
						.append(StringUtils.getCarriageReturnLineFeed());
			}
			// Extra attributes follow as " -name: value" lines in list order; a null list is
			// skipped.
			if (lock.getLock().getLockAttributes() != null) {
				for (NameValuePair nvp : lock.getLock().getLockAttributes()) {
					plainTextBuilder.append(" -" + propertyToString(nvp.getName()) + ": ")
							.append(propertyToString(nvp.getValue()))
							.append(StringUtils.getCarriageReturnLineFeed());
				}
			}
			// Owners come first, then waiters; getSPIDRowsPlain starts each entry with a line
			// break.
			plainTextBuilder.append(getSPIDRowsPlain(lock.getOwners(), " Owner SPID: "));
			plainTextBuilder.append(getSPIDRowsPlain(lock.getWaiters(), " Waiter SPID: "));
			lockBlockSeparatorText = processSeparatorText
					+ StringUtils.getCarriageReturnLineFeed();
		}
		plainTextBuilder.append(StringUtils.getCarriageReturnLineFeed()).append(
				StringUtils.getCarriageReturnLineFeed());
		// The footer ends the text with no trailing line break.
		plainTextBuilder.append(MessageUtils.getHTMLGenerationText());
		return plainTextBuilder.toString();
	}

	/**
	 * Builds the HTML alternative inside one bordered body_table: the style block, the optional
	 * header, the detail link, then the summary, process and resource sections. Each section is a
	 * heading from getHeading followed by a block from createBlock. Text values from the deadlock
	 * go through escapeHtml, and id-like values go through forceUnlink, before they enter the
	 * markup.
	 */
	private String getHTMLText() {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_DISP);
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder
				.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
		htmlBuilder.append("<title></title></head>");
		htmlBuilder
				.append("<body style='font-family: Arial, Helvetica, sans-serif; font-size: 12px;'>"
						+ getStyles());
		// Newlines in the header text become <br/>, and two line breaks follow it.
		if (StringUtils.hasText(getText())) {
			htmlBuilder.append(getText().replace("\n", "<br/>")).append("<br/><br/>");
		}
		// An empty paragraph hidden by inline style and also matched by the table+p.MsoNormal
		// rule; the same snippet recurs before most tables built below.
		htmlBuilder
				.append("<p class=\"MsoNormal\" style=\"display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;\"><span></span></p>");
		htmlBuilder
				.append("<table class=\"body_table\" width=\"100%\" cellpadding=\"5\" cellspacing=\"5\" border=\"0\" style=\"font-family: arial; font-size 12px; border-top: 1px solid #CFCFCF; border-right: 1px solid #CFCFCF;border-bottom: 1px solid #CFCFCF; border-left: 1px solid #CFCFCF;\">");
		// The link opens in a new tab, and rel='noopener' keeps the opened page from getting a
		// reference back to the opening window.
		htmlBuilder.append("<tr><td><a href='").append(problemDetailUrl)
				.append("' target='_blank' rel='noopener'>View in DPA")
				.append(MessageUtils.getHTMLTrademark()).append(" Web Client</a></td></tr>");
		htmlBuilder.append(getHeading("Deadlock Summary"));

		// Summary rows are collected first and then wrapped twice: createColumnBlock makes the
		// inner label/value table, and createBlock makes the bordered outer one.
		StringBuilder deadlockSummaryBuilder = new StringBuilder();
		deadlockSummaryBuilder.append(getTableRow("Deadlock Time:",
				formatter.format(deadlock.getTimeOfDeadlockDpa()) + " (DPA Time)"));
		deadlockSummaryBuilder.append(getTableRow("Number of Sessions:", Integer.toString(deadlock
				.getProcessWrappers().size())));
		deadlockSummaryBuilder.append(getTableRow("Total Victim Impact:",
				DateTimeUtils.dateDifferenceInTime(0L, deadlock.getVictimImpact().longValue(), true, true)));
		deadlockSummaryBuilder.append(getHeadingFirstRowOnly(deadlock.getUniqueObjects(), "Object", true));
		deadlockSummaryBuilder.append(getHeadingFirstRowOnly(deadlock.getUniquePrograms(), "Program", true));
		deadlockSummaryBuilder.append(getHeadingFirstRowOnly(deadlock.getUniqueUsers(), "User", true));
		htmlBuilder.append(createBlock(createColumnBlock(deadlockSummaryBuilder)));

		// Same grouping as the plain-text loop: a heading only for the first process and whenever
		// victim status changes. Within a group, each process still gets its own SPID bar and
		// block, just with no heading.
		boolean onFirstProcess = true;
		boolean prevIsVictim = false;
		for (ProcessWrapper process : deadlock.getProcessWrappers()) {
			if (!onFirstProcess && prevIsVictim == process.isVictim()) {
				// Do nothing, continue in the same block
			} else {
				htmlBuilder.append(getHeading(getProcessHeadingTitle(process)));
				onFirstProcess = false;
			}
			htmlBuilder
					.append("<p class=\"MsoNormal\" style=\"display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;\"><span></span></p>");
			htmlBuilder
					.append("<table class=\"spid_outer_table\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"font-family: arial; font-size 18px; border-top: 1px solid #FFFFFF; border-right: 1px solid #CFCFCF;border-bottom: 1px solid #FFFFFF; border-left: 1px solid #CFCFCF;\">");
			htmlBuilder.append("    <tr><td>");
			htmlBuilder
					.append("        <table class=\"spid_inner_table\"  cellpadding=\"10\" cellspacing=\"5\" border=\"0\" style=\"font-family: arial; font-size 18px;\">");
			htmlBuilder.append("            <tr>");
			htmlBuilder.append("                <td><div style='font-weight: 700; font-size: 14px;'>")
					.append("SPID: ").append("</div></td> ");
			// Victims get a #CD5545 background and survivors #74B54B. getSPIDRow uses the same two
			// colours for owners and waiters, so a SPID looks the same in both sections. The
			// padding spaces and the closing semicolon end up inside the style attribute value.
			htmlBuilder.append("                <td style='background-color:");
			if (process.isVictim()) {
				htmlBuilder.append("                       #CD5545");

			} else {
				htmlBuilder.append("                       #74B54B");
			}
			htmlBuilder.append("                ;'>");
			htmlBuilder
					.append("                    <div style=\"color: #FFFFFF; font-weight: 700;font-size: 14px;\"> ")
					.append(escapeHtml(process.getSpid().getId())).append(" </div>");
			htmlBuilder.append("                </td>");
			htmlBuilder.append("            </tr>");
			htmlBuilder.append("        </table>");
			htmlBuilder.append("    </td></tr>");
			htmlBuilder.append("</table>");

			// Text fields are escaped. The numeric id fields further down go through forceUnlink
			// instead, which breaks them up with empty spans.
			StringBuilder processBlockerBuilder = new StringBuilder();
			processBlockerBuilder.append(getTableRow("Waiting on Object:",
					escapeHtml((process.getWaitObject()))));
			processBlockerBuilder.append(getTableRow("Program:",
					escapeHtml(process.getProcess().getClientApp())));
			processBlockerBuilder.append(getTableRow("User:", escapeHtml(process.getLoginName())));
			processBlockerBuilder.append(getTableRow("Host:",
					escapeHtml(process.getProcess().getHostName())));
			processBlockerBuilder.append(getTableRow("Isolation Level:",
					escapeHtml(process.getProcess().getIsolationLevel())));
			processBlockerBuilder.append(getTableRow("Process ID: ",
					escapeHtml(process.getProcess().getId())));
			processBlockerBuilder.append(getTableRow("Deadlock Wait Time:",
					escapeHtml(process.getWaitTimeFormatted())));
			processBlockerBuilder.append(getTableRow("Transaction Time:",
					escapeHtml(process.getTotalImpactTimeFormatted())));
			processBlockerBuilder.append(getTableRow("Log Space Used:",
					escapeHtml(process.getLogUsedFormatted())));
			processBlockerBuilder.append(getTableRow("Server Batch ID::",
					forceUnlink(process.getProcess().getSbid())));
			processBlockerBuilder.append(getTableRow("Execution Context ID:",
					forceUnlink(process.getProcess().getEcid())));
			processBlockerBuilder.append(getTableRow("Deadlock Priority:",
					forceUnlink(process.getProcess().getPriority())));
			processBlockerBuilder.append(getTableRow("Txn/Owner ID:",
					forceUnlink(process.getProcess().getOwnerId())));
			processBlockerBuilder.append(getTableRow("Transaction Descriptor:",
					escapeHtml(process.getProcess().getXdes())));

			StringBuilder spidBlock = new StringBuilder();
			// Only newlines and tabs are changed here: each newline becomes <br/> and each tab
			// becomes four non-breaking spaces in a span, so line breaks and indentation survive
			// in HTML.
			String sqlTest = propertyToString(process.getSqlEscaped());
			String sqlHtml = sqlTest.replace("\n", "<br/>").replace("\t",
					"<span>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
			// Two-column layout: the process's label/value table on the left, and the SQL label
			// plus the SQL box on the right.
			spidBlock.append("<table class=\"two_column_table\">");
			spidBlock.append("    <tr>");
			spidBlock
					.append("        <td style=\"vertical-align: top;font-family: Arial; \">")
					.append(createColumnBlock(processBlockerBuilder))
					.append("</td>");
			spidBlock.append("        <td style=\"vertical-align: top;\">");
			spidBlock
					.append("            <table class=\"sql_label_table\"  width=\"500px\" ")
					.append("cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"margin-left:10px; min-width:500px; font-family: arial; ")
					.append("font-size 12px;\">");
			spidBlock.append("                <tr>");
			spidBlock
					.append("                    <td style=\"font-size: 12px;\"><label for='sqlText' ")
					.append("style='display:block; margin-left: 10px; font-family: Arial; font-weight: 700; font-size: 12px;'>")
					.append("SQL:</label></td>");
			spidBlock.append("                </tr>");
			spidBlock.append("            </table>");
			spidBlock
					.append("            <table class=\"sql_table\" cellpadding=\"5\" cellspacing=\"5\" border=\"0\" style=\"margin-left:10px; min-width:500px; font-family: arial; ")
					.append("font-size 14px; border-top: 1px solid #CFCFCF; border-right: 1px solid #CFCFCF;border-bottom: 1px solid #CFCFCF; ")
					.append("border-left: 1px solid #CFCFCF;\">");
			spidBlock.append("                <tr>");
			// The SQL box is 500px wide and 350px tall with vertical scrolling, so long statements
			// do not stretch the message; break-all lets text without spaces wrap.
			spidBlock
					.append("                    <td><div class=\"sqlDiv\" style=\"width: 500px; padding-top: 4px; padding-right: 4px; padding-bottom: 4px; padding-left: 4px; word-break: break-all; font-family: Arial; font-size 12px; line-height: 18px; height: 350px; overflow-y: scroll; resizable: vertical;\" >")
					.append(sqlHtml).append("</div></td>");
			spidBlock.append("                </tr>");
			spidBlock.append("            </table>");
			spidBlock.append("        </td>");
			spidBlock.append("    </tr>");
			spidBlock.append("</table>");
			htmlBuilder.append(createBlock(spidBlock));
			// Recorded after the block so the next iteration can compare its own status with this
			// one.
			prevIsVictim = process.isVictim();
		}

		htmlBuilder.append(getHeading("Deadlock Resources"));
		// Each resource becomes one block: a title table reading "Lock n: name", followed by the
		// optional field rows, attribute rows and owner and waiter rows.
		for (int i = 0; i < deadlock.getResourceWrappers().size(); i++) {
			ResourceWrapper lock = deadlock.getResourceWrappers().get(i);
			StringBuilder lockBlockerBuilder = new StringBuilder();
			// As in the plain text, each row appears only when its field is non-null; ids go
			// through forceUnlink and text goes through escapeHtml.
			if (lock.getLock().getObjectName() != null) {
				lockBlockerBuilder.append(getTableRow("Object:", escapeHtml(lock.getLock().getObjectName())));
			}
			if (lock.getLock().getIndexName() != null) {
				lockBlockerBuilder.append(getTableRow("Index Name:", escapeHtml(lock.getLock().getIndexName())));
			}
			if (lock.getLock().getDbid() != null) {
				// The database name and id are joined before escaping, so the brackets and the
				// name are escaped together.
				lockBlockerBuilder.append(getTableRow("Database [ID]:", escapeHtml(lock.getDatabaseName() + " ["
						+ lock.getLock().getDbid().toString() + "]")));
			}
			if (lock.getLock().getSubResource() != null) {
				lockBlockerBuilder.append(getTableRow("Sub Resource:", escapeHtml(lock.getLock().getSubResource())));
			}
			if (lock.getLock().getId() != null) {
				lockBlockerBuilder.append(getTableRow("Lock ID:", escapeHtml(lock.getLock().getId())));
			}
			if (lock.getLock().getAssociatedObjectId() != null) {
				lockBlockerBuilder.append(getTableRow("Associated ObjId:",
						forceUnlink(lock.getLock().getAssociatedObjectId())));
			}
			if (lock.getLock().getHobtId() != null) {
				lockBlockerBuilder.append(getTableRow("HoBt ID:",
						forceUnlink(lock.getLock().getHobtId())));
			}
			if (lock.getLock().getObjId() != null) {
				lockBlockerBuilder.append(getTableRow("Obj ID:", forceUnlink(lock.getLock().getObjId())));
			}
			if (lock.getLock().getLockPartition() != null) {
				lockBlockerBuilder.append(getTableRow("Lock Partition:",
						forceUnlink(lock.getLock().getLockPartition())));
			}
			if (lock.getLock().getFileId() != null) {
				lockBlockerBuilder.append(getTableRow("File ID:", forceUnlink(lock.getLock().getFileId())));
			}
			if (lock.getLock().getPageId() != null) {
				lockBlockerBuilder.append(getTableRow("Page ID:", forceUnlink(lock.getLock().getPageId())));
			}
			if (lock.getLock().getNodeId() != null) {
				lockBlockerBuilder.append(getTableRow("Node ID:", forceUnlink(lock.getLock().getNodeId())));
			}
			if (lock.getLock().getWaitType() != null) {
				lockBlockerBuilder.append(getTableRow("Wait Type:", escapeHtml(lock.getLock().getWaitType())));
			}
			if (lock.getLock().getClassId() != null) {
				lockBlockerBuilder.append(getTableRow("Class ID:", escapeHtml(lock.getLock().getClassId())));
			}
			if (lock.getLock().getLockAttributes() != null) {
				for (NameValuePair nvp : lock.getLock().getLockAttributes()) {
					lockBlockerBuilder.append(getTableRow(escapeHtml(nvp.getName()) + ":",
							escapeHtml(nvp.getValue())));
				}
			}
			// Each owner or waiter row holds a small coloured SPID table from getSPIDRow; an empty
			// list adds no rows.
			lockBlockerBuilder.append(getSPIDRows(lock.getOwners(), "Owner SPID"));
			lockBlockerBuilder.append(getSPIDRows(lock.getWaiters(), "Waiter SPID"));

			StringBuilder lockBlock = new StringBuilder();
			lockBlock
					.append("<table class=\"lock_inner_table\"  cellpadding=\"10\" cellspacing=\"5\" border=\"0\" style=\"font-family: arial; font-size 16px;\">");
			lockBlock.append("   <tr>");
			lockBlock.append("       <td><div style=\"font-size:16px; \">");
			lockBlock.append("           Lock ").append(i + 1).append(": ")
					.append(escapeHtml(lock.getLock().getLockName()));
			lockBlock.append("       </div></td>");
			lockBlock.append("   </tr>");
			lockBlock.append("</table>");
			lockBlock.append(createColumnBlock(lockBlockerBuilder));
			htmlBuilder.append(createBlock(lockBlock));
		}

		// Closes the body_table that was opened before the link row; every heading and block
		// appended since then sits inside it.
		htmlBuilder.append("</td></tr></table>");
		htmlBuilder.append("<p><p><i>").append(MessageUtils.getHTMLGenerationText()).append("</i>");
		htmlBuilder.append("</body></html>");

		return htmlBuilder.toString();
	}

	/**
	 * Heading markup: a hidden MsoNormal paragraph, a 10px spacer table, a one-pixel divider div
	 * (hidden by the spacer_div style), a non-breaking space, another hidden paragraph, then the
	 * title table. The title is inserted as given, and every caller passes fixed text.
	 */
	private String getHeading(String title) {
		StringBuilder headingBuilder = new StringBuilder();
		headingBuilder
				.append("<p class=\"MsoNormal\" style=\"display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;\"><span></span></p>");
		headingBuilder
				.append("<table class=\"spacer_table\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" style=\"font-family: arial; font-size 18px;\">");
		headingBuilder.append("    <tr>");
		headingBuilder.append("        <td height=\"10px\">&nbsp;</td>");
		headingBuilder.append("    </tr>");
		headingBuilder.append("</table>");
		headingBuilder
				.append("<div class=\"spacer_div\" style=\"border-top: 1px solid #CFCFCF; height: 1px; font-size: 1px; line-height: 1px\"></div>");
		headingBuilder.append("<span>&nbsp;</span>");
		headingBuilder
				.append("<p class=\"MsoNormal\" style=\"display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;\"><span></span></p>");
		// The title table has all four borders, while the block from createBlock that follows has
		// no top border, so the two join into one box.
		headingBuilder
				.append("<table class=\"heading_title_table\" width=\"100%\" cellpadding=\"5\" cellspacing=\"5\" border=\"0\" style=\"font-family: arial; font-size 18px; border-top: 1px solid #CFCFCF; border-right: 1px solid #CFCFCF;border-bottom: 1px solid #CFCFCF; border-left: 1px solid #CFCFCF;\">");
		headingBuilder.append("    <tr>");
		headingBuilder.append("        <td><span style=\"color: #585858; font-size: 18px;\">")
				.append(title).append("</span></td>");
		headingBuilder.append("    </tr>");
		headingBuilder.append("</table>");
		return headingBuilder.toString();
	}

	/**
	 * Produce a table row with a name cell and a value cell.
	 * 
	 * @param name
	 *            the name attribute
	 * @param value
	 *            the value attribute
	 * @return the table row string
	 */
	private String getTableRow(String name, String value) {
		StringBuilder tableRowBuilder = new StringBuilder();
		tableRowBuilder.append("<tr  class=\"table_row\">");
		// The name cell is fixed at 140px and the value cell at 300px, so labels line up across
		// every block built from these rows. Both arguments go in as given, so any escaping is up
		// to the caller.
		tableRowBuilder
				.append("    <td valign='middle' style='padding: 3px 10px 3px 10px; font-weight: bold; font-size: 12px;width: 140px; min-width: 140px; background-color:#f7f7f7; border-top:1px solid #ffffff;border-bottom:1px solid #ffffff;'>");
		tableRowBuilder.append(name);
		tableRowBuilder.append("    </td>");
		tableRowBuilder
				.append("    <td style='padding-top: 3px; padding-right: 10px; padding-bottom: 3px; padding-left: 10px; font-size: 12px; width: 300px; background-color:#f7f7f7; border-top:1px solid #ffffff;border-bottom:1px solid #ffffff;'>");
		tableRowBuilder.append(value);
		tableRowBuilder.append("    </td>");
		tableRowBuilder.append("</tr>");
		return tableRowBuilder.toString();
	}

	/**
	 * Only the first entry carries the label, because title and separator are reset after it.
	 * Example in plain mode, with list [A, B] and lbl " Object": " Objects:A, B". HTML mode gives
	 * a row labelled "Objects:" holding A, then a row with an empty label holding B. An empty list
	 * returns an empty string.
	 */
	private String getHeadingFirstRowOnly(List<String> list, String lbl, boolean asHTMLRow) {
		StringBuilder b = new StringBuilder();
		String title = (list.size() > 1) ? lbl + "s:" : lbl + ":";
		String separator = "";
		for (String o : list) {
			if (asHTMLRow) {
				b.append(getTableRow(title, escapeHtml(o)));
			} else {
				b.append(title).append(separator).append(o);
			}
			title = "";
			separator = ", ";
		}
		return b.toString();
	}

	/**
	 * The label follows the deadlock's total victim or survivor count, not the size of the current
	 * group. So two victims split into separate groups each get "Victims".
	 */
	private String getProcessHeadingTitle(ProcessWrapper process) {
		String lbl;
		if (process.isVictim()) {
			lbl = (deadlock.getVictimCount() > 1) ? "Victims" : "Victim";
		} else {
			lbl = (deadlock.getSurvivorCount() > 1) ? "Survivors" : "Survivor";
		}
		return lbl;
	}

	/**
	 * The first row gets the label, made plural with "s:" when there are several entries; later
	 * rows have an empty name cell. Example: three owners give "Owner SPIDs:" followed by two
	 * unlabelled rows.
	 */
	private String getSPIDRows(List<OwnerWaiter> ownerWaiters, String lbl) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ownerWaiters.size(); i++) {
			if (i == 0) {
				String lbl2 = (ownerWaiters.size() > 1) ? lbl + "s:" : lbl + ":";
				sb.append(getTableRow(lbl2, getSPIDRow(ownerWaiters.get(i))));
			} else {
				sb.append(getTableRow("", getSPIDRow(ownerWaiters.get(i))));
			}
		}
		return sb.toString();
	}

	/**
	 * Each entry is a line break, the label with the SPID id, and, when there are lock modes, a
	 * line with the modes joined by a comma and no space. Example: modes X and Y give " Lock
	 * Modes: X,Y". An entry with no modes still ends with a CRLF, leaving a blank line.
	 */
	private String getSPIDRowsPlain(List<OwnerWaiter> ownerWaiters, String lbl) {
		StringBuilder sb = new StringBuilder();
		for (OwnerWaiter ownerWaiter : ownerWaiters) {
			sb.append(StringUtils.getCarriageReturnLineFeed());
			sb.append(lbl).append(ownerWaiter.getSpid().getId())
					.append(StringUtils.getCarriageReturnLineFeed());
			if (!ownerWaiter.getModes().isEmpty()) {
				sb.append(" ")
						.append(ownerWaiter.getModes().size() > 1 ? "Lock Modes: " : "Lock Mode: ");
				String delimiter = "";
				for (LockMode lockMode : ownerWaiter.getModes()) {
					sb.append(delimiter).append(lockMode.getDescription());
					delimiter = ",";
				}
			}
			sb.append(StringUtils.getCarriageReturnLineFeed());
		}
		return sb.toString();
	}

	/**
	 * A one-row table: the coloured SPID cell, plus a second cell listing the lock modes only when
	 * there are any. The colour comes from the SPID's own victim flag, matching the process bars
	 * above.
	 */
	private String getSPIDRow(OwnerWaiter o) {
		StringBuilder b = new StringBuilder();
		b.append("<table cellpadding=\"10\" cellspacing=\"0\" border=\"0\" style=\"font-family: arial; font-size 18px;\">");
		b.append("    <tr>");
		b.append("        <td style=\"background-color:");
		if (o.getSpid().isVictim()) {
			b.append("                #CD5545");
		} else {
			b.append("                #74B54B");
		}
		b.append("                    ;\">");
		b.append("            <div style=\"color: #FFFFFF; font-weight: 700;font-size: 12px;\">");
		b.append(escapeHtml(o.getSpid().getId()));
		b.append("            </div>");
		b.append("        </td>");
		if (!o.getModes().isEmpty()) {
			b.append("        <td>");
			b.append("            <div style='padding-top: 5px;font-size: 12px;'><span style='font-weight: bold;'>");
			b.append(o.getModes().size() > 1 ? "Lock Modes: " : "Lock Mode: ").append("</span>");
			for (int i = 0; i < o.getModes().size(); i++) {
				LockMode lm = o.getModes().get(i);
				if (i > 0) {
					b.append(", ");
				}
				b.append(escapeHtml(lm.getDescription()));
			}
			b.append("            </div>");
			b.append("        </td>");
		}
		b.append("    </tr>");
		b.append("</table>");
		return b.toString();
	}

	/**
	 * Wraps content in the outer block table, whose top border is 0 so it continues the heading
	 * table above it. A hidden MsoNormal paragraph is emitted first, as elsewhere in the markup.
	 */
	private String createBlock(StringBuilder content) {
		StringBuilder b = new StringBuilder();
		b.append("<p class=\"MsoNormal\" style=\"display:none!important; visibility: hidden!important; height:0px!important; margin:0px!important; padding:0px!important;\"><span></span></p>");
		b.append("<table class=\"block_outer_table\" width=\"100%\" cellpadding=\"5\" cellspacing=\"5\" border=\"0\" style=\"font-family: arial; font-size 12px; border-top: 0px; border-right: 1px solid #CFCFCF;border-bottom: 1px solid #CFCFCF; border-left: 1px solid #CFCFCF;\">");
		b.append("    <tr><td>").append(content).append("</td></tr>");
		b.append("</table>");
		return b.toString();
	}

	/**
	 * Returns a StringBuilder so the result can be passed straight to createBlock; the content is
	 * expected to be a series of <tr> rows from getTableRow.
	 */
	private StringBuilder createColumnBlock(StringBuilder content) {
		StringBuilder b = new StringBuilder();
		b.append("    <table class=\"block_inner_table\" cellpadding='0' cellspacing='0' border='0' style='font-family: arial; font-size 12px;'>");
		b.append(content);
		b.append("    </table>");
		return b;
	}

	/**
	 * Shared null guard for every renderer: null becomes an empty string, and anything else
	 * becomes its toString.
	 */
	private String propertyToString(Object o) {
		if (o == null) {
			return "";
		}
		return o.toString();
	}

	private String forceUnlink(Object o) {
		String text = propertyToString(o);
		// The regex matches each pair of characters not at the very end and puts an empty span
		// after it, so the value never appears as one unbroken run in the markup. Example:
		// "123456" becomes "12<span></span>34<span></span>56", and "12345" becomes
		// "12<span></span>34<span></span>5". Values of one or two characters stay unchanged.
		return text.replaceAll("..(?!$)", "$0<span></span>");
	}

	/**
	 * Replaces &, <, >, the double quote and the single quote with entities, and null becomes
	 * empty. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private String escapeHtml(Object o) {
		String text = propertyToString(o);
		// The input length is only a starting capacity; the builder grows when entities make the
		// output longer.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

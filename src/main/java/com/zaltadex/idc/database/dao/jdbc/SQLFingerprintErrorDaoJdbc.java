/*
 * Stores SQL fingerprinting errors in CON_SQL_FINGERPRINTER_ERROR and reads them back, one
 * aggregated error per ERROR_HASH. save looks up which hashes already have a piece-0 row. It
 * inserts the rest with their SQL text split across numbered PIECE rows, adds the counters of the
 * known ones to their stored row, and then writes one CSV line per new error. Only piece 0 carries
 * COUNTER and LASTSEEN, so the existence check and the update look at that row alone.
 * processStoredErrors streams every row ordered by hash and piece and stitches the pieces back
 * into one error before passing it on.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLFingerprintErrorCallbackHandler;
import com.zaltadex.idc.database.dao.SQLFingerprintErrorDao;
import com.zaltadex.idc.database.service.digest.AggregatedQueryFingerprinterError;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.logging.CsvLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;

public class SQLFingerprintErrorDaoJdbc extends AbstractDaoJdbc implements SQLFingerprintErrorDao
{
	/**
	 * Receives one line per newly inserted error from logNewErrors, so it must be set through
	 * setCsvErrorLogger before save meets a hash that is not yet stored.
	 */
	private CsvLogger csvErrorLogger;

	/**
	 * Matches only piece 0, so an error stored as several pieces yields its hash once.
	 */
	private static final String SELECT_EXISTING_ERROR_HASHES_SQL =
			"select ERROR_HASH from CON_SQL_FINGERPRINTER_ERROR where PIECE=0 and ERROR_HASH in (:IDS)";
	/**
	 * Adds the batch's counter to the stored total instead of replacing it, and moves LASTSEEN to
	 * the newest sighting.
	 */
	private static final String UPDATE_EXISTING_ERROR_SQL =
			"update CON_SQL_FINGERPRINTER_ERROR set COUNTER=COUNTER+?, LASTSEEN=? where ERROR_HASH=? and PIECE=0";
	private static final String INSERT_NEW_ERROR_SQL =
			"insert into CON_SQL_FINGERPRINTER_ERROR(ERROR_HASH,SQL_TEXT,PIECE," +
					"COUNTER,LASTSEEN) values (?,?,?,?,?)";
	/**
	 * The ordering by hash, then piece, is what lets SQLFingerprintErrorRowCallbackHandler rebuild
	 * each error from consecutive rows.
	 */
	private static final String SELECT_ALL_ERRORS_SQL =
			"select ERROR_HASH, SQL_TEXT, PIECE, COUNTER, LASTSEEN from CON_SQL_FINGERPRINTER_ERROR order by ERROR_HASH, PIECE asc";

	@Override
	public int save(final List<AggregatedQueryFingerprinterError> errorsToSave)
	{
		// Empty input returns before any lookup is issued, so no IN clause is built from an empty
		// list.
		if (errorsToSave.isEmpty()) {
			return 0;
		}
		final List<AggregatedQueryFingerprinterError> newErrors = new ArrayList<>(errorsToSave.size());
		final List<AggregatedQueryFingerprinterError> errorsAlreadyStored = new ArrayList<>(errorsToSave.size());
		separateItemsToInsertAndUpdate(errorsToSave, newErrors, errorsAlreadyStored);
		int savedCount = 0;
		// Inserts run before updates and both run before logging, so a batch that throws leaves no
		// CSV lines written; the result sums what the two writers report.
		savedCount += insertNewErrors(newErrors);
		savedCount += updateExistingErrors(errorsAlreadyStored);
		logNewErrors(newErrors);
		return savedCount;
	}

	// Separate the list of errors into two separate lists, one for insert and one for update
	private void separateItemsToInsertAndUpdate(final List<AggregatedQueryFingerprinterError> errorsToSave, final List<AggregatedQueryFingerprinterError> newErrors, final List<AggregatedQueryFingerprinterError> errorsAlreadyStored)
	{
		// break this up into sublists of at most 950 rows for the "in" clause
		final int CHUNK_SIZE = 950;
		// Example: 2000 errors are looked up in chunks [0,950), [950,1900) and [1900,2000), the
		// last one cut short by endPos.
		for (int i = 0; i < errorsToSave.size(); i+=CHUNK_SIZE) {
			int endPos = Math.min(i + CHUNK_SIZE, errorsToSave.size());
			final List<AggregatedQueryFingerprinterError> errorsChunk = new ArrayList<>(errorsToSave.subList(i, endPos));
			final Map<String, List<Integer>> params = new HashMap<>();
			params.put("IDS", extractErrorHashes(errorsChunk));
			final List<Integer> existingErrorHashes = new NamedParameterJdbcTemplate(getJdbcTemplate())
					.queryForList(SELECT_EXISTING_ERROR_HASHES_SQL, params, Integer.class);
			// A set turns the membership test for each error into a hash lookup instead of a scan
			// of the returned list.
			final Set<Integer> existingErrorHashSet = new HashSet<>(existingErrorHashes);

			for (final AggregatedQueryFingerprinterError error : errorsChunk) {
				if (existingErrorHashSet.contains(error.getErrorHash())) {
					errorsAlreadyStored.add(error);
				} else {
					newErrors.add(error);
				}
			}
		}
	}

	private int updateExistingErrors(final List<AggregatedQueryFingerprinterError> errorsAlreadyStored)
	{
		if (errorsAlreadyStored.isEmpty()) {
			return 0;
		}
		// The setter drains the iterator, so the batch holds one UPDATE per stored error.
		UpdateErrorsBatchPreparedStatementSetter pss = new UpdateErrorsBatchPreparedStatementSetter(errorsAlreadyStored.iterator());
		final int[] updateCounts = getJdbcTemplate().batchUpdate(UPDATE_EXISTING_ERROR_SQL, pss);
		int total = 0;
		for (final int updateCount : updateCounts) {
			// individual update counts can be -2
			total += updateCount;
		}
		return total;
	}

	/**
	 * Spring calls setValuesIfAvailable with increasing i until it returns false, which closes the
	 * batch. The iterator is consumed, so each instance serves only one batch.
	 */
	private static class UpdateErrorsBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

		private final Iterator<AggregatedQueryFingerprinterError> iterator;

		public UpdateErrorsBatchPreparedStatementSetter(final Iterator<AggregatedQueryFingerprinterError> iterator) {
			super();
			this.iterator = iterator;
		}

		@Override
		protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
			final boolean hasNext = iterator.hasNext();
			if (hasNext) {
				final AggregatedQueryFingerprinterError error = iterator.next();
				// Parameter order follows the placeholders: the counter increment, the new
				// LASTSEEN, then the hash that selects the piece-0 row.
				ps.setLong        (1, error.getCounter());
				ps.setTimestamp   (2, new Timestamp(error.getLastseen().getTime()));
				ps.setLong        (3, error.getErrorHash());
			}
			return hasNext;
		}

	}

	private int insertNewErrors(final List<AggregatedQueryFingerprinterError> newErrors)
	{
		if (newErrors.isEmpty()) {
			return 0;
		}

		// The batch counts pieces, not errors: an error whose SQL spans three pieces adds three
		// INSERTs, and the piece total is the expected count passed for the check.
		final List<ChunkedAggregatedQueryFingerprinterError> chunkedErrors = chunkSqlTexts(newErrors);
		InsertErrorsBatchPreparedStatementSetter pss = new InsertErrorsBatchPreparedStatementSetter(chunkedErrors.iterator());
		final int[] updateCounts = getJdbcTemplate().batchUpdate(INSERT_NEW_ERROR_SQL, pss);
		return verifyBatchInsertResults(updateCounts, chunkedErrors.size());
	}

	/**
	 * A null last-seen date or SQL text is written as an empty field, so each new error still
	 * yields one line with three values.
	 */
	private void logNewErrors(List<AggregatedQueryFingerprinterError> newErrors) {
		for(AggregatedQueryFingerprinterError error: newErrors) {
			String errHash = String.valueOf(error.getErrorHash());
			String createTimestamp = error.getLastseen() != null ? error.getLastseen().toString() : "";
			String errorSql = error.getSql() != null ? error.getSql() : "";
			csvErrorLogger.log(errHash, createTimestamp, errorSql);
		}
	}

	private List<Integer> extractErrorHashes(final List<AggregatedQueryFingerprinterError> errorsToSave)
	{
		final List<Integer> errorHashes = new ArrayList<>(errorsToSave.size());
		for (final AggregatedQueryFingerprinterError error: errorsToSave) {
			errorHashes.add(error.getErrorHash());
		}
		return errorHashes;
	}

	// break the SQL into pieces of the configured chunk length before storing
	private List<ChunkedAggregatedQueryFingerprinterError> chunkSqlTexts(final List<AggregatedQueryFingerprinterError> errorsToSave)
	{
		// Example with a chunk length of 1000 and 2500 characters of SQL: pieces 0, 1 and 2 cover
		// [0,1000), [1000,2000) and [2000,2500), the last one clipped by the min. An empty SQL
		// string produces no piece, so that error gets no row.
		final List<ChunkedAggregatedQueryFingerprinterError> chunkedErrors = new ArrayList<>(errorsToSave.size());
		final int sqlChunkLength = getSqlChunkLength();
		for (final AggregatedQueryFingerprinterError error : errorsToSave) {
			int start = 0;
			int pieceNo = 0;
			while (start < error.getSql().length()) {
				final int end = Math.min(start + sqlChunkLength, error.getSql().length());
				chunkedErrors.add(new ChunkedAggregatedQueryFingerprinterError(error, start, end, pieceNo));
				start += sqlChunkLength;
				++pieceNo;
			}
		}

		return chunkedErrors;
	}

	private int getSqlChunkLength()
	{
		// The piece length is read from the repository parameters on each call, with a separate
		// setting when the server uses double-byte characters.
		if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
			return getParameterService().getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
		}
		return getParameterService().getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
	}

	@Override
	public void processStoredErrors(final SQLFingerprintErrorCallbackHandler objectHandler)
	{
		final SQLFingerprintErrorRowCallbackHandler rowCallbackHandler = new SQLFingerprintErrorRowCallbackHandler(objectHandler);
		getJdbcTemplate().query(SELECT_ALL_ERRORS_SQL, rowCallbackHandler);
		// The last error is still pending after the final row because only a new piece-0 row
		// triggers a flush, so this call passes it on.
		rowCallbackHandler.flush();
	}

	/**
	 * Views one piece of an error: the hash, counter and last-seen date come from the whole error,
	 * and the SQL text is the [sqlStart, sqlEnd) slice.
	 */
	private static class ChunkedAggregatedQueryFingerprinterError
	{
		private final AggregatedQueryFingerprinterError nonChunkedError;
		private final int sqlStart;
		private final int sqlEnd;
		private final int pieceNo;

		public ChunkedAggregatedQueryFingerprinterError(final AggregatedQueryFingerprinterError nonChunkedError, final int sqlStart, final int sqlEnd, final int pieceNo)
		{
			this.nonChunkedError = nonChunkedError;
			this.sqlStart = sqlStart;
			this.sqlEnd = sqlEnd;
			this.pieceNo = pieceNo;
		}

		public int getErrorHash()
		{
			return nonChunkedError.getErrorHash();
		}

		public String getSql()
		{
			return nonChunkedError.getSql().substring(sqlStart, sqlEnd);
		}

		public Date getLastseen()
		{
			return nonChunkedError.getLastseen();
		}

		public int getCounter()
		{
			return nonChunkedError.getCounter();
		}

		public int getPieceNo()
		{
			return pieceNo;
		}
	}

	private static class InsertErrorsBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

		private final Iterator<ChunkedAggregatedQueryFingerprinterError> iterator;

		public InsertErrorsBatchPreparedStatementSetter(final Iterator<ChunkedAggregatedQueryFingerprinterError> iterator) {
			super();
			this.iterator = iterator;
		}

		@Override
		protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
			final boolean hasNext = iterator.hasNext();
			if (hasNext) {
				final ChunkedAggregatedQueryFingerprinterError chunkedAggregatedQueryFingerprinterError = iterator.next();
				ps.setLong        (1, chunkedAggregatedQueryFingerprinterError.getErrorHash());
				ps.setString      (2, chunkedAggregatedQueryFingerprinterError.getSql());
				ps.setInt         (3, chunkedAggregatedQueryFingerprinterError.getPieceNo());
				// Only piece 0 stores the counter and last-seen time, and later pieces store NULLs
				// there, which is why the lookup and the update filter on PIECE=0.
				if (chunkedAggregatedQueryFingerprinterError.getPieceNo() == 0) {
					ps.setLong      (4, chunkedAggregatedQueryFingerprinterError.getCounter());
					ps.setTimestamp (5, new Timestamp(chunkedAggregatedQueryFingerprinterError.getLastseen().getTime()));
				} else {
					ps.setNull      (4, Types.BIGINT);
					ps.setNull      (5, Types.TIMESTAMP);
				}
			}
			return hasNext;
		}

	}

	/**
	 * Turns the ordered row stream back into whole errors. A piece-0 row starts a new error after
	 * passing the previous one on, and each later piece is appended to the current SQL text.
	 */
	private static class SQLFingerprintErrorRowCallbackHandler implements RowCallbackHandler
	{
		private final SQLFingerprintErrorCallbackHandler objectHandler;
		private AggregatedQueryFingerprinterError currentObject;

		public SQLFingerprintErrorRowCallbackHandler(final SQLFingerprintErrorCallbackHandler objectHandler)
		{
			this.objectHandler = objectHandler;
			currentObject = null;
		}

		@Override
		public void processRow(final ResultSet rs) throws SQLException
		{
			final int pieceNo = rs.getInt("PIECE");
			final String sql = rs.getString("SQL_TEXT");

			if (pieceNo == 0) {
				flush();
				currentObject = new AggregatedQueryFingerprinterError(rs.getInt("ERROR_HASH"),
						sql,
						new Date(rs.getTimestamp("LASTSEEN").getTime()),
						rs.getInt("COUNTER"));
			} else {
				// Relies on the ordering by ERROR_HASH, PIECE: the later pieces of a hash arrive
				// right after its piece 0, so appending them in arrival order rebuilds the full
				// text.
				currentObject.setSql(currentObject.getSql() + sql);
			}
		}

		public void flush()
		{
			if (currentObject != null) {
				objectHandler.process(currentObject);
				currentObject = null;
			}
		}
	}

	public void setCsvErrorLogger(CsvLogger csvErrorLogger) {
		this.csvErrorLogger = csvErrorLogger;
	}
}

package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationMetaInfo;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.CorrelationDao;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.timing.StopWatch;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.data.project.filter.SpectrumFilter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAO implementation for {@link Correlation} objects
 */
public class CorrelationDaoImpl extends RuntimeExceptionDaoEx<Correlation, Integer>
		implements CorrelationDao {

	@SuppressWarnings("hiding")
	private static final Logger log = LoggerFactory.getLogger(CorrelationDaoImpl.class);

	/**
	 * Wraps the ORMLite DAO; the dbHelper gives access to the sibling DAOs (area, deployment,
	 * measurement, signal, filter band) that the joins and cascaded deletes below need.
	 */
	public CorrelationDaoImpl(DatabaseHelper dbHelper, Dao<Correlation, Integer> dao) {
		super(dbHelper, dao);
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForProject(int)
	 */
	@Override
	public List<Correlation> findCorrelationsForProject(int projectId) {
		try {
			// query deployments in project
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao()
					.queryBuilder();
			// Only areas of the project pass this filter; the joins below narrow deployments and
			// then correlations to those areas.
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			// Inner join, so deployments whose area is not in the project drop out, and so do
			// correlations not linked to a kept deployment.
			loggerDeploymentQb.join(areaQb);

			// query correlations that are contained in those deployments
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(loggerDeploymentQb);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			// SQL errors are logged and rethrown unchecked so callers need no checked exception
			// handling, in line with the runtime-exception DAO base.
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsWithOutMetaInfo()
	 */
	@Override
	public List<Correlation> findCorrelationsWithOutMetaInfo() {
		try {
			// prepare left join of meta-info that is not there
			QueryBuilder<CorrelationMetaInfo, Integer> metaInfoQb = getHelper().getCorrelationMetaInfoDao()
					.queryBuilder();
			// Combined with the left join below, a null correlation_id keeps only correlations
			// that have no meta-info row at all.
			metaInfoQb.where().isNull("correlation_id");

			// query for correlations missing meta-info
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.leftJoin(metaInfoQb);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Correlation> findCorrelationsForProjectAndDate(int projectId, Date d) {
		try {
			// query deployments in project
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao()
					.queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.join(areaQb);

			// query correlations that are contained in those deployments
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(loggerDeploymentQb);
			// Exact equality on measDate: only correlations stored with exactly this timestamp
			// match, not ones from the same day.
			correlationQb.where().eq("measDate", d);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForArea(int)
	 */
	@Override
	public List<Correlation> findCorrelationsForArea(int areaId) {
		try {
			// query deployments in area
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.where().eq("area_id", areaId);

			// query correlations that are contained in those deployments
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(loggerDeploymentQb);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForAreaAndDate(int, java.util.Date)
	 */
	@Override
	public List<Correlation> findCorrelationsForAreaAndDate(int areaId, Date d) {
		try {
			// query deployments in area
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.where().eq("area_id", areaId);

			// query correlations that are contained in those deployments
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(loggerDeploymentQb);
			correlationQb.where().eq("measDate", d);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationForLoggerDeploymentsAndDate(int, int, java.util.Date)
	 */
	@Override
	public Correlation findCorrelationForLoggerDeploymentsAndDate(int loggerDeployment1id, int loggerDeployment2id, Date date) {
		try {
			// Deployment order matters: (1, 2) does not match a correlation stored as (2, 1).
			PreparedQuery<Correlation> query = queryBuilder().where()
					.eq("loggerDeployment1_id", loggerDeployment1id)
					.and()
					.eq("loggerDeployment2_id", loggerDeployment2id)
					.and()
					.eq("measDate", date)
					.prepare();
			
			log.debug("Executing query: {}", query.getStatement());
			// Returns the first match, or null when none exists; any further matches are ignored.
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForLoggerConnection(int)
	 */
	@Override
	public List<Correlation> findCorrelationsForLoggerConnection(int loggeConnectionId) {
		try {
			PreparedQuery<Correlation> query = queryBuilder().where()
					.eq("loggerConnection_id", loggeConnectionId)
					.prepare();
			
			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}


	/**
	 * @param loggerDeploymentId1
	 * @param loggerDeploymentId2
	 * @param date
	 * @return list of correlations between the logger deployments at the specified time
	 */
	public List<Correlation> findCorrelationsForLoggerDeploymentsAndDate(int loggerDeploymentId1, int loggerDeploymentId2, Date date) {
		try {
			PreparedQuery<Correlation> query = queryBuilder().where()
					.eq("loggerDeployment1_id", loggerDeploymentId1)
					.and()
					.eq("loggerDeployment2_id", loggerDeploymentId2)
					.and()
					.eq("measDate", date)
					.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param loggerDeploymentId1
	 * @param loggerDeploymentId2
	 * @return list of correlations between the logger deployments
	 */
	public List<Correlation> findCorrelationsForLoggerDeployments(int loggerDeploymentId1, int loggerDeploymentId2) {
		try {
			PreparedQuery<Correlation> query = queryBuilder().where()
					.eq("loggerDeployment1_id", loggerDeploymentId1)
					.and()
					.eq("loggerDeployment2_id", loggerDeploymentId2)
					.prepare();

			log.debug("Executing query: {}", query.getStatement());
			return query(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForProjectInTimeSlot(int, java.util.Date, java.util.Date)
	 */
	@Override
	public List<Correlation> findCorrelationsForProjectInTimeSlot(final int projectId, final Date startDate, final Date endDate) {
		try {
			// query deployments in project
			QueryBuilder<Area, Integer> areaQb = getHelper().getAreaDao()
					.queryBuilder();
			areaQb.where().eq("project_id", projectId);

			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.join(areaQb);

			// query measurements on those deployments
			QueryBuilder<Measurement, Integer> measurementQb = getHelper().getMeasurementDao().queryBuilder();
			measurementQb.join(loggerDeploymentQb);

			// query signals that are contained in those measurements and within the time slot
			QueryBuilder<SoundSignal, Integer> signalQb = getHelper().getSoundSignalDao().queryBuilder();
			// Half-open slot [startDate, endDate): a signal starting exactly at endDate is
			// excluded, so adjacent slots never overlap.
			signalQb.join(measurementQb)
					.where()
					.ge("measStartTime", startDate)
					.and()
					.lt("measStartTime", endDate);

			// query correlations that are contained in those signals
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(signalQb);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			List<Correlation> correlations = query(query);
			log.debug("Found {} correlations when executing query: {}", correlations.size(), query.getStatement());
			return correlations;

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/* (non-Javadoc)
	 * @see CorrelationDao#findCorrelationsForAreaInTimeSlot(int, java.util.Date, java.util.Date)
	 */
	@Override
	public List<Correlation> findCorrelationsForAreaInTimeSlot(final int areaId, final Date startDate, final Date endDate) {
		try {
			// query deployments in area
			QueryBuilder<LoggerDeployment, Integer> loggerDeploymentQb = getHelper()
					.getLoggerDeploymentDao().queryBuilder();
			loggerDeploymentQb.where().eq("area_id", areaId);

			// query measurements on those deployments
			QueryBuilder<Measurement, Integer> measurementQb = getHelper().getMeasurementDao().queryBuilder();
			measurementQb.join(loggerDeploymentQb);

			// query signals that are contained in those measurements and within the time slot
			QueryBuilder<SoundSignal, Integer> signalQb = getHelper().getSoundSignalDao().queryBuilder();
			signalQb.join(measurementQb)
					.where()
					.ge("measStartTime", startDate)
					.and()
					.lt("measStartTime", endDate);

			// query correlations that are contained in those signals
			QueryBuilder<Correlation, Integer> correlationQb = queryBuilder()
					.join(signalQb);

			PreparedQuery<Correlation> query = correlationQb.prepare();

			List<Correlation> correlations = query(query);
			log.debug("Found {} correlations when executing query: {}", correlations.size(), query.getStatement());
			return correlations;

		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetch a {@link List} of {@link Correlation}s that may be associated with the specified {@link Measurement}
	 * returns based on a query for correlations via their first signal.
	 *
	 * @param areaId {@link LoggerDeployment}.areaId
	 * @param measurementTime {@link Measurement}.measStartTime
	 * @return list of correlations
	 */
	public List<Correlation> findCorrelationsForAreaAtMeasurementTime(int areaId, Date measurementTime) {
		try {
			StopWatch loading = new StopWatch();
			// The date is formatted with the default time zone and padded with ".000000", so it
			// only matches start times stored in that text form with zero fractional seconds.
			final String rawQuery =
					"SELECT `correlation`.`id` FROM `correlation` INNER JOIN `soundsignal` ON `correlation`.`soundSignal1_id` = `soundsignal`.`id` INNER JOIN `measurement` ON `soundsignal`.`measurement_id` = `measurement`.`id` INNER JOIN `loggerdeployment` ON `correlation`.`loggerDeployment1_id` = `loggerdeployment`.`id` WHERE (`loggerdeployment`.`area_id` = "
							+ areaId + " ) AND (`measurement`.`measStartTime` = '"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measurementTime) + ".000000')";
			loading.start();
			// The raw query only returns ids; the rows are loaded again below through the query
			// builder so that every field of the entity is filled.
			List<Correlation> queryResult = queryRaw(rawQuery, getRawRowMapper()).getResults();
			log.debug("{} ms for {} results from executing query: {}", loading.lap(), queryResult.size(), rawQuery);

			// process result and fetch Correlations
			Integer[] correlationIds = new Integer[queryResult.size()];
			int i = 0;
			for (Correlation c : queryResult) {
				correlationIds[i++] = c.getId();
			}
			// An empty id list still yields an IN clause with no values; behaviour then depends on
			// ORMLite and the database.
			PreparedQuery<Correlation> query = queryBuilder().where()
					.in("id", (Object[]) correlationIds)
					.prepare();
			loading.start();
			List<Correlation> result = query(query);
			log.debug("{} ms for {} results from executing query: {}", loading.lap(), result.size(), query.getStatement());
			return result;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetch a {@link List} of {@link Correlation}s of a project whose first signal belongs to a
	 * {@link Measurement} started at the specified time.
	 *
	 * @param projectId {@link Area}.projectId
	 * @param measurementTime {@link Measurement}.measStartTime
	 * @return list of correlations
	 */
	public List<Correlation> findCorrelationsForProjectAtMeasurementTime(int projectId, Date measurementTime) {
		try {
			StopWatch loading = new StopWatch();
			// Same as the area variant with one more join through area to filter by project; the
			// same date formatting rule applies.
			final String rawQuery =
					"SELECT `correlation`.`id` FROM `correlation` INNER JOIN `soundsignal` ON `correlation`.`soundSignal1_id` = `soundsignal`.`id` INNER JOIN `measurement` ON `soundsignal`.`measurement_id` = `measurement`.`id` INNER JOIN `loggerdeployment` ON `correlation`.`loggerDeployment1_id` = `loggerdeployment`.`id` INNER JOIN `area` ON `loggerdeployment`.`area_id` = `area`.`id` WHERE (`area`.`project_id` = "
							+ projectId + " ) AND (`measurement`.`measStartTime` = '"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(measurementTime) + ".000000')";
			loading.start();
			List<Correlation> queryResult = queryRaw(rawQuery, getRawRowMapper()).getResults();
			log.debug("{} ms for {} results from executing query: {}", loading.lap(), queryResult.size(), rawQuery);

			// process result and fetch Correlations
			Integer[] correlationIds = new Integer[queryResult.size()];
			int i = 0;
			for (Correlation c : queryResult) {
				correlationIds[i++] = c.getId();
			}
			PreparedQuery<Correlation> query = queryBuilder().where()
					.in("id", (Object[]) correlationIds)
					.prepare();
			loading.start();
			List<Correlation> result = query(query);
			log.debug("{} ms for {} results from executing query: {}", loading.lap(), result.size(), query.getStatement());
			return result;
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	public void deleteCorrelationsAndFilterBandsForProjectInTimeSlot(int projectId, Date startDate, Date endDate) {
		try {
			List<Correlation> correlations = findCorrelationsForProjectInTimeSlot(projectId, startDate, endDate);

			// The count is taken before deletion; the message lists how many correlations are
			// about to be removed.
			log.info(correlations.size() + " are deleted under the projectid " + projectId + " between " + startDate.toString() + " and " + endDate.toString());
			deleteCorrelationsAndAssociatedFilterBands(correlations);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	public void deleteCorrelationsAndFilterBandsForAreaInTimeSlot(int areaId, Date startDate, Date endDate) {
		try {
			List<Correlation> correlations = findCorrelationsForAreaInTimeSlot(areaId, startDate, endDate);

			// The value logged here is the area id, although the message text says projectid.
			log.info(correlations.size() + " are deleted under the projectid " + areaId + " between " + startDate.toString() + " and " + endDate.toString());
			deleteCorrelationsAndAssociatedFilterBands(correlations);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Filter bands are looked up while the correlations still exist, since each lookup refreshes
	 * the first sound signal to read its start time; they are then deleted before the
	 * correlations.
	 */
	private void deleteCorrelationsAndAssociatedFilterBands(List<? extends SignalCorrelation> correlations) throws SQLException {
		List<Integer> correlationIds = new ArrayList<Integer>(correlations.size());
		List<Integer> filterBandIds = new ArrayList<Integer>();
		for (SignalCorrelation<Date> correlation : correlations) {

			// fetch filterband ids and add them to the list
			List<Integer> filterBandId = fetchFilterBandIds(correlation);
			filterBandIds.addAll(filterBandId);

			// add correlation it to the list of correlations to delete
			correlationIds.add(correlation.getId());
		}

		// delete associated filterbands
		getHelper().getFilterBand2Dao().deleteIds(filterBandIds);

		// delete correlations
		DeleteBuilder<Correlation, Integer> cdb = deleteBuilder();
		// Deletes in one statement by id rather than row by row.
		cdb.where().in("id", correlationIds);
		delete(cdb.prepare());
	}

	public void deleteCorrelationAndAssociatedData(int correlationId) {
		// Returns null when no row has this id; there is then nothing to delete.
		SignalCorrelation<Date> sc = queryForId(correlationId);
		if (sc == null) {
			return;
		}
		List<SignalCorrelation> scl = new ArrayList<SignalCorrelation>();
		scl.add(sc);
		deleteCorrelationsAndAssociatedData(scl);
	}

	/**
	 * Deletion order: filter bands, then correlations, then both logger deployments of each
	 * correlation. Deployment ids may repeat when several correlations share a deployment.
	 */
	public void deleteCorrelationsAndAssociatedData(List<? extends SignalCorrelation> correlations) {

		List<Integer> filterbandIds = new ArrayList<Integer>();
		List<Integer> correlationIds = new ArrayList<Integer>(correlations.size());
		List<Integer> deploymentIds = new ArrayList<Integer>();
		
		for (SignalCorrelation<Date> sc : correlations) {
	
			// refresh correlation
			final Correlation correlation = (Correlation) sc;
			// Refreshed so that the deployment ids and the first sound signal are current before
			// they are read.
			refresh(correlation);
			correlationIds.add(sc.getId());
	
			// prepare deletion of associated LoggerDeployments
			deploymentIds.add(sc.getLoggerDeploymentId1());
			deploymentIds.add(sc.getLoggerDeploymentId2());

			// collect associated filterband ids
			List<Integer> filterBandIds = fetchFilterBandIds(sc);
			filterbandIds.addAll(filterBandIds);
		}
		getHelper().getFilterBand2Dao().deleteIds(filterbandIds);
		deleteIds(correlationIds);
		getHelper().getLoggerDeploymentDao().deleteIds(deploymentIds);

	}

	/**
	 * Collects the ids of the filter bands of the correlation's logger deployments
	 * at the start time of its first sound signal.
	 */
	public List<Integer> fetchFilterBandIds(SignalCorrelation correlation) {

		// Filter bands are matched by both deployment ids and the start time of the first signal,
		// not by a direct link to the correlation.
		List<Integer> filterBandsIds = new ArrayList<Integer>();

		// get filterbands for this correlation
		SoundSignal ss1 = (SoundSignal) correlation.getSoundSignal1();
		// Refresh loads the signal's columns so getMeasStartTime is set even when the signal came
		// in as a foreign-key stub holding only its id.
		getHelper().getSoundSignalDao().refresh(ss1);
		List<? extends SpectrumFilter> fbd2s = getHelper()
				.getFilterBand2Dao()
				.findFilterBandsForLoggerDeploymentsAndDate(correlation.getLoggerDeploymentId1(),
						correlation.getLoggerDeploymentId2(),
						ss1.getMeasStartTime());
		// collect filterband ids
		for (SpectrumFilter fb : fbd2s) {
			filterBandsIds.add(((FilterBand2) fb).getId());
		}

		return filterBandsIds;
	}	
	
	/**
	 * Returns null when no correlations match; otherwise index [0] holds the soundSignal1 ids and
	 * [1] the soundSignal2 ids, in the same order, so callers can delete the signals. For 3
	 * correlations the result is int[2][3].
	 */
	public int[][] deleteCorrelationsAndFilterBandsBetweenDeployments(int loggerDeploymentId1, int loggerDeploymentId2) {
		// using int[][] to return the two soundsignal ids as well: [0] are the soundsignal1s... and [1] are the soundsignal2s...
		int[][] deletedSignalsIds = null;
		try{
			// fetch correlations
			QueryBuilder<Correlation, Integer> correlationQb = getHelper()
					.getCorrelationDao().queryBuilder();
			correlationQb.where()
					.eq("loggerDeployment1_id", loggerDeploymentId1)
					.and()
					.eq("loggerDeployment2_id", loggerDeploymentId2);
			PreparedQuery<Correlation> query = correlationQb.prepare();

			List<Correlation> correlations = query(query);
			log.debug("Found {} correlations when executing query: {}", correlations.size(), query.getStatement());

			// if there is correlations delete them with sound signal
			if(correlations.size()>0){
				
				// Declare the two dimensional array
				deletedSignalsIds = new int[2][correlations.size()];
				
				List<Integer> correlationIds = new ArrayList<Integer>(correlations.size());
				List<Integer> filterBandIds = new ArrayList<Integer>();
				int counter = 0;
				for (SignalCorrelation<Date> correlation : correlations) {

					// fetch filterband ids and add them to the list
					List<Integer> filterBandId = fetchFilterBandIds(correlation);
					filterBandIds.addAll(filterBandId);

					// add correlation it to the list of correlations to delete
					correlationIds.add(correlation.getId());

					// add signal ids to the two dimensional array
					deletedSignalsIds[0][counter] = correlation.getSoundSignalId1();
					deletedSignalsIds[1][counter] = correlation.getSoundSignalId2();
					counter = counter + 1;
				}



				// delete associated filterbands
				getHelper().getFilterBand2Dao().deleteIds(filterBandIds);

				// delete correlations
				final DeleteBuilder<Correlation, Integer> correlationDb = deleteBuilder();
				correlationDb.where().in("id", correlationIds);
				delete(correlationDb.prepare());
			}
			
		} catch (SQLException e){
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
		return deletedSignalsIds;
	}

	/**
	 * Same contract as the variant without a date, limited to correlations with exactly this
	 * measDate; null means nothing was deleted.
	 */
	public int[][] deleteCorrelationsAndFilterBandsBetweenDeploymentsAndDate(int loggerDeploymentId1, int loggerDeploymentId2, Date date) {
		// using int[][] to return the two soundsignal ids as well: [0] are the soundsignal1s... and [1] are the soundsignal2s...
		int[][] deletedSignalsIds = null;
		try{
			// fetch correlations
			List<Correlation> correlations = findCorrelationsForLoggerDeploymentsAndDate(loggerDeploymentId1,loggerDeploymentId2, date);
			log.debug("Found {} correlations ", correlations.size());

			// if there is correlations delete them with sound signal
			if(correlations.size()>0){

				// Declare the two dimensional array
				deletedSignalsIds = new int[2][correlations.size()];

				List<Integer> correlationIds = new ArrayList<Integer>(correlations.size());
				List<Integer> filterBandIds = new ArrayList<Integer>();
				int counter = 0;
				for (SignalCorrelation<Date> correlation : correlations) {

					// fetch filterband ids and add them to the list
					List<Integer> filterBandId = fetchFilterBandIds(correlation);
					filterBandIds.addAll(filterBandId);

					// add correlation it to the list of correlations to delete
					correlationIds.add(correlation.getId());

					// add signal ids to the two dimensional array
					deletedSignalsIds[0][counter] = correlation.getSoundSignalId1();
					deletedSignalsIds[1][counter] = correlation.getSoundSignalId2();
					counter = counter + 1;
				}



				// delete associated filterbands
				getHelper().getFilterBand2Dao().deleteIds(filterBandIds);

				// delete correlations
				final DeleteBuilder<Correlation, Integer> correlationDb = deleteBuilder();
				correlationDb.where().in("id", correlationIds);
				delete(correlationDb.prepare());
			}

		} catch (SQLException e){
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
		return deletedSignalsIds;
	}
	
	@Override
	public Correlation findCorrelationWithMaxQuality(int deploymentId, Date date){
		try {
			final QueryBuilder<Correlation, Integer> subQb = getHelper().getCorrelationDao().queryBuilder();

			final Where<Correlation, Integer> subWhere = subQb.where();
			// @formatter:off
			subWhere.and(
					subWhere.eq("measDate", date),
					subWhere.or(
							subWhere.eq("loggerDeployment1_id", deploymentId)
							.and()
							.le("maxTime", 0),
							subWhere.eq("loggerDeployment2_id", deploymentId)
							.and()
							.ge("maxTime", 0)
							)
					);

			// Descending quality, so queryForFirst returns the highest-quality match, or null when
			// there is none.
			subQb.orderBy("quality",false);

			PreparedQuery<Correlation> query = subWhere.prepare();
			// @formatter:on
			log.debug("Executing query: {}", query.getStatement());
			return queryForFirst(query);
		} catch (SQLException e) {
			log.error("Error executing query", e);
			throw new RuntimeException(e);
		}
	}
}

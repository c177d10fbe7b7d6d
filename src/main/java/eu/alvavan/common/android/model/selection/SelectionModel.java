package eu.alvavan.common.android.model.selection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.model.service.local.DataSetFactory;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.repository.AlphaDataAccess;
import eu.alvavan.common.data.repository.ChartAccess;
import eu.alvavan.common.data.repository.ConfigAccess;
import eu.alvavan.common.data.repository.CountRepository;
import eu.alvavan.common.data.repository.CrudAccess;
import eu.alvavan.common.data.repository.DataAccess;
import eu.alvavan.common.data.repository.DeploymentAccess;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.data.repository.MapDataAccess;
import eu.alvavan.common.data.repository.MeasurementAccess;
import eu.alvavan.common.data.repository.RecordRepository;
import eu.alvavan.common.data.repository.ReportAccess;
import eu.alvavan.common.data.repository.SeriesRepository;
import eu.alvavan.common.data.repository.SignalAccess;
import eu.alvavan.common.data.repository.StreamAccess;
import eu.alvavan.common.data.repository.TypedRepository;
import eu.alvavan.common.project.Area2;
import eu.alvavan.common.project.Project2;
import eu.alvavan.common.data.project.attribute.Attribute;
import eu.alvavan.common.data.project.attribute.AttributeMap;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.Device;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.device.LoggerDevice;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.data.project.deployment.radio.ExtendedDevice;
import eu.alvavan.common.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.mapsforge.core.model.MapPosition;

/**
 * stores selection information for a running project
 * provides consistent dataset-management for activities 
 * and provides listener interface for project switches
 * selection state can be stored to persistent storage
 */
public class SelectionModel {

	/**
	 * Set only at the end of initialize, once every repository field is filled, so a non-null
	 * instance always means a fully built model.
	 */
	private static SelectionModel instance;

	protected static final Logger logger = LoggerFactory.getLogger(SelectionModel.class);

	private SharedPreferences preferences;
    private ReportAccess<Date> repository;
	private DataFactory<Date, Date, Date> dataRepository;
    private RecordRepository<Date> projectRepository;
	private ConfigAccess<Date, Date> loggerRepository;
	private DataAccess<Date> alphaRepository;
	private SeriesRepository<Date, Date> repeaterRepository;
	private LoggerAccess<?, Date, Date, Date> loggerDeploymentRepository;
    private AlphaDataAccess<?, Date, Date> alphaDeploymentRepository;
	private TypedRepository<?, Date, Date, Date> repeaterDeploymentRepository;
    private SignalAccess<Date> soundSignalRepository;
    private StreamAccess<Date, Date, Date> measurementSeriesRepository;
    private MeasurementAccess<Date, Date> correlationRepository;
    private MapDataAccess<Date, Date> alphaMeasurementRepository;
    private CountRepository<Date, Date> repeaterMeasurementRepository;
    private ChartAccess<Date> pipeNetworkRepository;

	private final List<DataListener> projectListeners = 
		Collections.synchronizedList(new ArrayList<DataListener>());
	private final List<SelectionListener> selectionListeners =
        Collections.synchronizedList(new ArrayList<SelectionListener>());
	
	private String projectName, areaName;
	private Integer projectId, areaId;
	private Date date, measStartTime;
	private boolean nbiot;
	private Deployment deployment;
	private LoggerMeasurement measurement;
	private SignalCorrelation correlation;

	private MapPosition mapPosition;
	private boolean dirty = false;

	/**
	 * create singleton instance
	 */
	private SelectionModel() {
	}

	/**
	 * initializes SelectionModel, Db and Preferences
	 * only the first call during App runtime takes effect
	 */
	public static void initialize(Context context) {
		// Repeat calls are ignored even with a different context, so the first context decides the
		// database and the preferences for the life of the process.
		if (instance != null) {
			return;
		}
		if (context == null) {
			throw new IllegalArgumentException();
		}
		instance = null;
		SelectionModel sm = new SelectionModel();
		//initialize Database
		DatabaseManager.init(context);
		//initialize Preferences
		sm.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// select the data provider
		DataFactory.setProvider(new DataSetFactory());
		// Has to run after setProvider, because getDefault returns whatever provider is registered
		// at that moment.
		sm.dataRepository = DataFactory.getDefault();
		// obtain the repositories from the data factory
        sm.projectRepository = sm.dataRepository.getRecordRepository();
		sm.loggerRepository = sm.dataRepository.getConfigAccess();
		sm.alphaRepository = sm.dataRepository.getDataAccess();
		sm.repeaterRepository = sm.dataRepository.getSeriesRepository();
		sm.loggerDeploymentRepository = sm.dataRepository.getLoggerAccess();
		sm.alphaDeploymentRepository = sm.dataRepository.getAlphaDataAccess();
		sm.repeaterDeploymentRepository = sm.dataRepository.getTypedRepository();
		sm.correlationRepository = sm.dataRepository.getMeasurementAccess();
		sm.pipeNetworkRepository = sm.dataRepository.getChartAccess();
		sm.measurementSeriesRepository = sm.dataRepository.getStreamAccess();
		sm.alphaMeasurementRepository = sm.dataRepository.getMapDataAccess();
		sm.repeaterMeasurementRepository = sm.dataRepository.getCountRepository();
		sm.repository = sm.dataRepository.getReportAccess();
		sm.soundSignalRepository = sm.dataRepository.getSignalAccess();
		instance = sm;
	}

	/**
	 * selects the project named by the given source if no stored project can be restored
	 * @param source provides the name of the project to select
	 */
	public void ensureProject(ProjectNameSource source) {
		// Restoring the stored project takes priority, and the source is only asked for a name
		// when no name was stored.
		if (restoreSelectedProject() == null) {
			logger.error("creating a default project to update CL");
			String projectName = source.getProjectName();
			// If no project has this name, applyProject receives null and fails on
			// project.getName().
			Project2<Date> project = getInstance().projectRepository.findByName(projectName);
			getInstance().applyProject(project);
		}
	}

	/**
	 * selects the project whose name is stored in the preferences
	 * @return selected project or null if no stored project name names an existing project
	 */
	public Project2 restoreSelectedProject() {
		// This key is written by applyProject, so it always names the last applied project,
		// including one applied through ensureProject.
		String storedProjectName = getPreference(getInstance().preferences, "clientmodel.selected.project", null);
		// An empty stored name is handled like a missing one and leads to the fallback in
		// ensureProject.
		if (storedProjectName != null && !storedProjectName.isEmpty()) {
			Project2<Date> project = getInstance().projectRepository.findByName(storedProjectName);
			if (project != null) {
				getInstance().applyProject(project);
				return project;
			}
		}
		logger.error("storedProjectName is null");
		return null;
	}
	
	/**
	 * provides an instance of DatabaseManager to access the Db
	 * @return DatabaseManager
	 */
	public static DatabaseManager getDatabaseManager() {
		DatabaseManager dm = DatabaseManager.getInstance();
		// Only logs the problem; the caller still gets null back.
		if (dm == null) {logger.error("call db init() first");}
		return dm;
	}
	
	/**
	 * provides an instance of SelectionModel to persist the current state
	 * @return SelectionModel
	 */
	public static SelectionModel getInstance() {
		// Only logs the problem; callers that dereference the result before initialize has run
		// will throw a NullPointerException.
		if (instance == null) {logger.error("call init() first");}
		return instance;
	}

    /**
     * provides a singleton for the Data Access Factory
     * @return DataFactory
     */
	public DataFactory<Date, Date, Date> getDataRepository() {
		return dataRepository;
	}

    /**
     * provides a shortcut to use the project repository
     * @return project repository
     */
    public RecordRepository<Date> getProjectRepository() {
        return projectRepository;
    }

    public ConfigAccess<Date, Date> getLoggerRepository() {
		return loggerRepository;
	}
    
    public DataAccess<Date> getAlphaRepository() {
		return alphaRepository;
	}
    
    public SeriesRepository<Date, Date> getRepeaterRepository() {
		return repeaterRepository;
	}
    
    public LoggerAccess<?, Date, Date, Date> getLoggerDeploymentRepository() {
		return loggerDeploymentRepository;
	}
    public AlphaDataAccess<?, Date, Date> getAlphaDeploymentRepository() {
		return alphaDeploymentRepository;
	}
    public TypedRepository<?, Date, Date, Date> getRepeaterDeploymentRepository() {
		return repeaterDeploymentRepository;
	}

    public MeasurementAccess<Date, Date> getCorrelationRepository() {
        return correlationRepository;
    }

    public StreamAccess<Date, Date, Date> getMeasurementSeriesRepository() {
        return measurementSeriesRepository;
    }

    public MapDataAccess<Date, Date> getAlphaMeasurementRepository() {
        return alphaMeasurementRepository;
    }

    public CountRepository<Date, Date> getRepeaterMeasurementRepository() {
        return repeaterMeasurementRepository;
    }

    public ChartAccess<Date> getPipeNetworkRepository() {
        return pipeNetworkRepository;
    }


    public SignalAccess<Date> getSignalRepository() {
        return soundSignalRepository;
    }

	// LISTENER ===============================================================

	/**
	 * registers a DataListener
	 */
	public void addProjectListener(DataListener listener) {
		synchronized (projectListeners) {
			// Null and duplicate listeners are ignored, so each listener is notified at most once
			// per event.
			if (listener != null && !projectListeners.contains(listener)) {
				projectListeners.add(listener);
			}
		}
	}

	public void removeProjectListener(DataListener listener) {
		projectListeners.remove(listener);
	}

	/**
	 * registers a SelectionListener
	 */
	public void addSelectionListener(SelectionListener listener) {
		synchronized (selectionListeners) {
			if (listener != null && !selectionListeners.contains(listener)) {
				selectionListeners.add(listener);
			}
		}
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	/**
	 * informs the DataListeners about changes in Project, Area or Date
	 */
	private void notifyProjectListeners() {
        // create copy of listener list for notifying
		final DataListener[] listenerCopy;
		// The listeners are copied under the list lock and called outside it, so a callback can
		// add or remove listeners without a ConcurrentModificationException or a deadlock.
		synchronized (projectListeners) {
			if (projectListeners.size() > 0) {
				listenerCopy = projectListeners.toArray(new DataListener[projectListeners.size()]);
			} else {
				listenerCopy = null;
			}
		}
        // notify listeners
		if (listenerCopy != null) {
		    for (DataListener l: listenerCopy) {
                // Called outside the model lock, so a listener that reads the model may see a
                // state changed by another thread after this event.
                l.onEventLogged(projectName, areaName, date);
            }
		}
	}

	/**
	 * informs the DataListeners about changes in Deployment, Measurement or Correlation
	 */
	private void notifyDataListeners() {
		// create copy of listener list for notifying
		final DataListener[] listenerCopy;
		synchronized (projectListeners) {
			if (projectListeners.size() > 0) {
				listenerCopy = projectListeners.toArray(new DataListener[projectListeners.size()]);
			} else {
				listenerCopy = null;
			}
		}
		// notify listeners
		if (listenerCopy != null) {
		    for (DataListener l: listenerCopy) {
                l.onDataReceived(deployment, measurement, correlation);
            }
		}
	}

	// SELECTORS ===============================================================

	/**
	 * selects the current project and informs Listeners
	 * @param projectName name of project
	 */
	public void selectProject(String projectName) {
		synchronized (this) {
			if (projectName == null || projectName.length() == 0) {
				throw new IllegalArgumentException();
			}
			// Selecting the current project again does nothing and notifies nobody.
			if (projectName.equals(this.projectName)) {
				return;
			}
			// The lookup happens before any state is cleared, so an unknown name throws and leaves
			// the current selection unchanged.
			Project2<Date> project = projectRepository.findByName(projectName);
			if (project == null) {
                throw new IllegalStateException("could not load project " + projectName);
			}
            deployment = null;
            measurement = null;
            correlation = null;
            setMapPosition(null);
            // The old project's selection is written under its own projectId before applyProject
            // switches projectId to the new one; dirty is forced to true so the write is not
            // skipped.
            dirty = true;
            persistSelection();
            dirty = false;
			applyProject(project);
		}
		// Listeners are notified outside the synchronized block, so their callbacks cannot
		// deadlock against the model lock.
		notifyProjectListeners();
	}

	public boolean isNbiot() {
		return nbiot;
	}

	private synchronized void applyProject(Project2 project) {
		projectName = project.getName();
		projectId = project.getId();
		// A project with no operating type gives false.
		nbiot = (project.getOperatingType() == OperatingType.NBIOT);
		// Storing the name here is what lets restoreSelectedProject pick this project again after
		// a restart.
		putPreference(preferences, "clientmodel.selected.project", projectName);
		AttributeMap descriptor = projectRepository.findDescriptor(projectId);
		Attribute areaAttrib = descriptor.getAttribute("proj.selected.area");
		// When the area attribute exists but its value is empty, or the area lookup fails,
		// areaName and areaId are reset.
		if (areaAttrib != null) {
			areaName = (String) areaAttrib.getValue();
			areaId = null;
			// try to select area
			if (areaName != null && areaName.length() > 0) {
				Area2 area = projectRepository.findEntry(projectId, areaName);
				if (area != null) {
					areaId = area.getId();
				} else {
					// remove nonexistent area
					logger.error("area " + areaName + " not in project => resetting area pref");
					// Removed only from this in-memory descriptor, which is not stored here, so
					// the attribute stays in the database until persistSelection writes it.
					descriptor.remove("proj.selected.area");
					areaName = null;
				}
			} else {
				areaName = null;
			}
		} else {
			// reset if not found
			areaName = null;
			areaId = null;
		}
		// resolve selected Date
		Date selDate = resolveSelectedDate(areaId, areaName, projectId, descriptor);
		date = selDate;
		measStartTime = null;
		String dateStr = date != null ? date.toString() : null;
		logger.info("set project {} area {} date {}", projectName, areaName, dateStr);
	}

	/**
	 * provides the selected project's name
	 * @return selected project's name
	 */
	public synchronized String getProjectName() {
		return instance.projectName;
	}

	/**
	 * provides the selected project's id
	 * @return selected project's id
	 */
	public synchronized int getProjectId() {
		// Unboxing throws a NullPointerException when no project has been applied yet.
		return instance.projectId;
	}

	public synchronized void setMapPosition(MapPosition mapPosition) {
		this.mapPosition = mapPosition;
	}

	public synchronized MapPosition getMapPosition() {
		return mapPosition;
	}
	/**
	 * selects the current area and informs Listeners
	 * @param areaName nullable
	 */
	public void selectArea(String areaName) {
		synchronized (this) {
			// Two nulls, or two equal names, count as the same selection and return without
			// notifying.
			if (areaName == null && this.areaName == null ||
					areaName != null && areaName.equals(this.areaName)) {
				return;
			}
			AttributeMap descriptor = projectRepository.findDescriptor(projectId);
			// save last selected date for current area (if any)
			if (this.areaName != null && this.date != null) {
				// persist date for old area selection
				Area2 a = projectRepository.findEntry(projectId, this.areaName);
				if (a != null) {
					descriptor.set("proj.selected.date" + this.areaName, date);
					this.getProjectRepository().store(projectId, descriptor);
				}
			}
			// select area
			dirty = true;
			Integer areaId;
			if (areaName != null) {
				Area2 area = projectRepository.findEntry(projectId, areaName);
				if (area == null) {
					// Thrown after the old area's date has already been stored, but before any
					// field of this model has changed.
					throw new IllegalArgumentException("area not in project");
				}
				areaId = area.getId();
			} else {
				areaId = null;
			}
			this.areaId = areaId;
			// Looks up the date stored for the new area and clamps it into that area's date range.
			this.date = resolveSelectedDate(areaId, areaName, projectId, descriptor);
			measStartTime = null;
			this.areaName = areaName;
			deployment = null;
			measurement = null;
			correlation = null;
			setMapPosition(null);
			String dateStr = date != null ? date.toString() : null;
			logger.info("set area {} date {} in project {}", areaName, dateStr, projectName);
		}

		notifyProjectListeners();
	}

	/**
	 * resolve the selected date out of AttributeMap descriptor
	 * @param areaId id of the selected area (nullable)
	 * @param areaName name of the selected area
	 * @param projectId id of the selected project
	 * @param descriptor attributes of the selected project
	 */
	private Date resolveSelectedDate(Integer areaId, String areaName, Integer projectId,
			AttributeMap descriptor) {
		Date range[];
		Attribute dateAttrib;
		if (areaId != null) {
			range = projectRepository.getRange(areaId);
			dateAttrib = descriptor.getAttribute("proj.selected.date" + areaName);
		} else {
			range = projectRepository.getTimestamps(projectId);
			dateAttrib = descriptor.getAttribute("proj.selected.date");
		}
		// Without a complete data range, today's normalized date is used, even if a date had been
		// stored.
		if (range == null || range[0] == null || range[1] == null) {
			return DateUtils.normalize(new Date());
		} else {
			Date selectedDate;
			if (dateAttrib == null) {
				// With no stored date, the selection falls on the newest available date.
				selectedDate = range[1];
			} else {
				selectedDate = (Date) dateAttrib.getValue();
				// A stored date is kept only within the inclusive range [range[0], range[1]];
				// otherwise the range end is used. For example, a stored date one day after
				// range[1] becomes range[1].
				if (selectedDate == null ||
						!(selectedDate.equals(range[0]) || selectedDate.after(range[0])) ||
						!(selectedDate.equals(range[1]) || selectedDate.before(range[1]))) {
					selectedDate = range[1];
				}
			}
			return selectedDate;
		}
	}
	/**
	 * provides the selected area's id
	 * @return selected area's id (nullable)
	 */
	public synchronized Integer getAreaId() {
		return areaId;
	}

	/**
	 * provides the selected area's name
	 * @return selected area's name (nullable)
	 */
	public synchronized String getAreaName() {
		return areaName;
	}

	/**
	 * provides the selected date
	 * @return selected date
	 */
	public synchronized Date getDate() {
		return date;
	}

	/**
	 * selects the current date and informs Listeners
	 * @param date date to select
	 */
	public void setDate(Date date) {
		synchronized (this) {
			if (date == null && this.date == null ||
					date != null && date.equals(this.date)) {
				return;
			}
			// The equals check above compares exact timestamps, so this second check ignores a new
			// time that normalizes to the day already selected.
			Date normDate = DateUtils.normalize(date);
			if (this.date == null || !DateUtils.normalize(this.date).equals(normDate)) {
				dirty = true;
				this.date = normDate;
				deployment = null;
				measurement = null;
				correlation = null;
				// Formats the date passed in, not the normalized one, so the log shows the time as
				// requested.
				String tmStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(date);
				logger.info("set date {} in project {} area {}", tmStamp, projectName, areaName);
			} else {
				return;
			}
		}
		notifyProjectListeners();
	}

	public void updateMeasStartTime(Date measStartTime) {
        synchronized (this) {
			boolean change = applyMeasStartTime(measStartTime);
			if (!change) {
				return;
			}
        }
	    notifyProjectListeners();
    }

	private boolean applyMeasStartTime(Date measStartTime) {
		if (measStartTime == null) {
			return false;
		}
		Date measDate = DateUtils.normalize(measStartTime);
		// Counts as a change when the exact start time differs, or when the selected date is not
		// the normalized day of that time.
		if (this.measStartTime == null || !measStartTime.equals(this.measStartTime) ||
				this.date == null || !measDate.equals(this.date)) {
			dirty = true;
			this.date = measDate;
			this.measStartTime = measStartTime;
			deployment = null;
			measurement = null;
			correlation = null;
			String tmStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(this.measStartTime);
			logger.info("set meas start time {} in project {} area {}", tmStamp, projectName, areaName);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * atomic operation to select area and date and notify listeners
	 * @param areaId selected area's id
	 * @param measStartTime meas start time with seconds
	 */
    public void selectAreaAndDate(int areaId, Date measStartTime) {
		boolean change = false;
		Area2 area = projectRepository.getEntry(areaId);
		if (area == null) {
			logger.error("area not found");
			return;
		}
		// selectArea notifies listeners on its own, so an area change followed by a start-time
		// change sends two notifications.
		selectArea(area.getName());
		// Runs outside the model lock, unlike the call in updateMeasStartTime.
		change |= applyMeasStartTime(measStartTime);
		if (change) {
			notifyProjectListeners();
		}
    }
	public Date getMeasStartTime() {
		return measStartTime;
	}

    /**
     * provides the selected deployment
     * @return selected deployment
     */
    public synchronized Deployment getDeployment() {
        return deployment;
    }

    /**
     * provides the selected measurement
     * @return selected measurement
     */
    public LoggerMeasurement getMeasurement() {
        return measurement;
    }

	/**
	 * returns the serial number of the device of the selected deployment
	 * @return device serial number for selected deployment or null
	 */
	public synchronized Integer getSelectedDeviceSerial() {
		if (deployment == null) {
			return null;
		}
		DeploymentAccess deploymentRepository = resolveDeploymentRepository();
		if (deploymentRepository == null) {
			return null;
		}
		Deployment d = deploymentRepository.findDeploymentById(deployment.getId());
		if (d == null) return null;
		// Throws when the stored deployment has no device.
		int deviceId = d.getDevice().getId();
		CrudAccess deviceRepository = resolveDeviceRepository();
		if (deviceRepository == null) {
			return null;
		}
		Device de = deviceRepository.load(deviceId);
		if (de == null) return null;
		return de.getSerialNo();
	}

	/**
	 * provides the device repository matching the type of the current deployment
	 */
	private CrudAccess resolveDeviceRepository() {
		// Which repository is used depends on the runtime type of the selection; any type not
		// matched below falls through to the last branch.
		if (deployment == null) {
			return null;
		} else if (deployment instanceof LoggerDevice) {
			return getAlphaRepository();
		} else if (deployment instanceof ExtendedDevice) {
			return getRepeaterRepository();
		} else {
			return getLoggerRepository();
		}
	}

	/**
	 * provides the deployment repository matching the type of the current deployment
	 */
	private DeploymentAccess resolveDeploymentRepository() {
		if (deployment == null) {
			return null;
		} else if (deployment instanceof LoggerDevice) {
			return getAlphaDeploymentRepository();
		} else if (deployment instanceof ExtendedDevice) {
			return getRepeaterDeploymentRepository();
		} else {
			return getLoggerDeploymentRepository();
		}
	}

    /**
     * provides the selected correlation
     * @return selected correlation
     */
    public synchronized SignalCorrelation getCorrelation() {
        return correlation;
    }

    /**
	 * selects the current deployment and informs DataListeners
	 * @param deployment deployment to select (nullable)
	 * @param measurement measurement to select (nullable)
	 */
	public void selectDeployment(Deployment deployment, LoggerMeasurement measurement) {
		synchronized (this) {
			// Passing null twice returns early, but any non-null deployment, even the same one,
			// marks the model dirty and notifies listeners.
			if (deployment == null && this.deployment == null) {
				return;
			}
			dirty = true;
			this.measurement = measurement;
			this.deployment = deployment;
			this.correlation = null;
			logger.info("selected deployment Id={} and measurement Id={}", 
					deployment != null ? deployment.getId() : "", 
							measurement != null ? measurement.getId() : "");
		}
		notifyDataListeners();
	}

	/**
	 * selects the current correlation and informs DataListeners
	 * @param correlation correlation to select (nullable)
	 */
	public void selectCorrelation(SignalCorrelation correlation) {
		synchronized (this) {
			if (correlation == null && this.correlation == null) {
				return;
			}
			dirty = true;
			this.correlation = correlation;
			// A correlation and a deployment are never selected at the same time; choosing one
			// clears the other.
			this.deployment = null;
			this.measurement = null;
			logger.info("selected correlation Id={}", 
					correlation != null ? (Object) correlation.getId() : "");
		}
		notifyDataListeners();
	}

	/**
	 * persist cached selection data to database
	 */
	public synchronized void persistSelection() {
		// Writes nothing unless something changed since the last write and a named project with an
		// id is selected.
		if (!dirty || projectId == null || projectName == null || projectName.length() == 0) {
			return;
		}
		AttributeMap descriptor = getProjectRepository().findDescriptor(projectId);
		if (areaName != null) {
			descriptor.set("proj.selected.area", areaName);
			if (date != null) {
				descriptor.set("proj.selected.date" + areaName, date);
			}
		} else {
			// With no area selected, the area key is removed, but area-specific dates stored
			// earlier are kept.
			descriptor.remove("proj.selected.area");
		}
		if (date != null) {
			descriptor.set("proj.selected.date", date);
		}
		if (deployment != null) {
			// A null deployment or measurement leaves the previously stored id in place rather
			// than clearing it.
			descriptor.set("proj.selected.loggerdeployment", deployment.getId());
		}
		if (measurement != null) {
			descriptor.set("proj.selected.measurement", measurement.getId());
		}
		getProjectRepository().store(projectId, descriptor);
		dirty = false;
	}

	// GETTERS =========================================================================

    /**
     * provides the selected project object
     * @return selected project or null
     */
    public Project2 getProject() {
        return projectName == null ? null : projectRepository.findByName(projectName);
	}

    /**
     * provides the selected area object
     * @return selected area or null
     */
    public Area2 getArea() {
		return (projectId == null || areaName == null) ? null : projectRepository.findEntry(projectId, areaName);
	}

    /**
     * provides the list of deployments for the selected project/area at selected date
     * @return list of deployments or null if no date is selected
     */
    public List<? extends LoggerDeployment2> listDeployments() {
		if (date == null) {
			return null;
		}
		// A start time, when set, narrows the query to that single measurement run instead of the
		// whole day.
		if (measStartTime != null) {
			return areaId != null ? loggerDeploymentRepository.findDeploymentsForAreaAtTime(areaId, measStartTime) :
				loggerDeploymentRepository.findDeploymentsForProjectAtTime(projectId, measStartTime);
		}
		return areaId != null ? loggerDeploymentRepository.findDeploymentsForAreaAndDate(areaId, date) :
			loggerDeploymentRepository.findDeploymentsForProjectAndDate(projectId, date);
	}

    /**
     * provides the list of logger devices in the selected project/area at selected date
     * @return list of logger devices or null if no date is selected
     */
    public List<? extends LoggerDevice> listMeasurements() {
		if (date == null) {
			return null;
		}
		return areaId != null ? alphaDeploymentRepository.findDeploymentsForAreaAndDate(areaId, date) :
			alphaDeploymentRepository.findDeploymentsForProjectAndDate(projectId, date);
	}

    /**
     * provides the list of repeaterDeployments at selected project/area at selected date
     * @return list of repeater deployments or null if no date is selected
     */
    public List<? extends ExtendedDevice> listRepeaterDeployments() {
        if (date == null) {
            return null;
        }
        return areaId != null ? repeaterDeploymentRepository.findDeploymentsForAreaAndDate(areaId, date) :
                repeaterDeploymentRepository.findDeploymentsForProjectAndDate(projectId, date);
    }

	public Map<Integer, ? extends SoundSignal2> getMeasurementMap() {
		if (date == null) {
			return null;
		}
		if (measStartTime != null) {
			// With a start time but no area, this falls through to the project query by date, not
			// by start time.
			if (areaId != null) {
				Map<Integer, SoundSignal2<Date, Date>> signalMap = new HashMap<>();
				StreamAccess<Date, Date, Date> soundSignalRepository = getMeasurementSeriesRepository();
				// The upper bound is the start time plus one millisecond, so only signals that
				// start at exactly this millisecond are found, assuming the range excludes its
				// end.
				for (SoundSignal2<Date,Date> signal: soundSignalRepository.findMeasurementsInTimeSlot(areaId, measStartTime, new Date(measStartTime.getTime() + 1L))) {
					signalMap.put(signal.getId(), signal);
				}
				return signalMap;
			}
		} else if (areaId != null) {
			return measurementSeriesRepository.findMeasurementMapForArea(areaId, date);
		}
		return measurementSeriesRepository.findMeasurementMapForProject(projectId, date);
	}

	public SoundSignal2<Date, Date> getMeasurementAt(int deviceId) {
		if (date == null) {
			return null;
		}
		if (measStartTime != null) {
			return measurementSeriesRepository.findMeasurementInTimeSlot(deviceId, measStartTime, new Date(measStartTime.getTime() + 1L));
		}
		return measurementSeriesRepository.findMeasurementForDeploymentAndDate(deviceId, date);
	}

	/**
	 * provides the list of all logger devices of the selected project
	 * @return list of logger devices
	 */
	public List<? extends LoggerDevice> listProjectMeasurements() {
		return alphaDeploymentRepository.findDeploymentsForProject(projectId);
	}

	/**
	 * provides the list of all logger deployments of the selected project/area
	 * @return list of logger deployments
	 */
	public List<? extends LoggerDeployment2> listLoggerDeployments() {
		return areaId != null ? loggerDeploymentRepository.findDeploymentsByArea(areaId) :
				loggerDeploymentRepository.findDeploymentsForProject(projectId);
	}

	public List<? extends ExtendedDevice> listConnectedRepeaters() {
		// With an area, the DAO is queried directly for currently connected deployments, while the
		// project branch lists all deployments.
		return areaId != null ? getDatabaseManager().getDb().getRepeaterDeploymentDao().findCurrentConnectedRepeaterDeploymentsForArea(areaId) :
				repeaterDeploymentRepository.findDeploymentsForProject(projectId);
	}

    /**
     * provides correlations between devices in project/area, at selected date
     * @return list of correlations or null if no date is selected
     */
    public List<? extends SignalCorrelation> listCorrelations() {
		if (date == null) {
			return null;
		}
		if (measStartTime != null) {
			return listCorrelationsAt(measStartTime);
		}
		return areaId != null ? correlationRepository.findCorrelationsForAreaOnDateGeneric(areaId, date) : correlationRepository.findCorrelationsForProjectOnDateGeneric(projectId, date);
	}

	private List<? extends SignalCorrelation> listCorrelationsAt(Date measStartTime) {
		return areaId != null ? correlationRepository.findCorrelationsForAreaAtMeasurementTimeGeneric(areaId, measStartTime) :
				correlationRepository.findCorrelationsForProjectAtMeasurementTimeGeneric(projectId, measStartTime);
	}

	/**
     * provides correlations between devices in project/area, at selected date
     * @param deviceId1 device 1
     * @param deviceId2 device 2
     * @return list of correlations or null if no date is selected
     */
    public List<? extends SignalCorrelation> listCorrelationsBetween(int deviceId1, int deviceId2) {
		if (date == null) {
			return null;
		}
		if (measStartTime != null) {
			return filterCorrelationsAt(deviceId1, deviceId2, measStartTime);
		}
		return correlationRepository.findCorrelationsForDeploymentsGeneric(deviceId1, deviceId2, date);
	}

	// keeps only correlations whose sound signal started within 10 seconds of the given time
	private List<? extends SignalCorrelation> filterCorrelationsAt(int deviceId1, int deviceId2, Date measStartTime) {
		List<SignalCorrelation<Date>> filteredCorrelations = new ArrayList<>();
		for (SignalCorrelation<Date> corr: correlationRepository.findCorrelationsForDeploymentsGeneric(deviceId1, deviceId2, measStartTime)) {
			SignalRecording<Date> measurementSeries = getMeasurementSeriesRepository().findSoundSignalById(corr.getSoundSignalId1());
			if (measurementSeries != null) {
				SoundSignal2<Date, Date> soundSignal = getMeasurementSeriesRepository().lookupMeasurementById(measurementSeries.getMeasurementId());
				// Keeps a correlation only when its first signal started less than 10000 ms from
				// the given time. For example, 9.9 s apart is kept and 10 s apart is dropped.
				if (soundSignal != null && (Math.abs(soundSignal.getMeasStartTime().getTime() - measStartTime.getTime()) < 10000L)) {
					filteredCorrelations.add(corr);
				}
			}
		}
		return filteredCorrelations;
	}

    public Deployment getSelectedDeployment() {
		if (projectId == null || deployment == null) {
			return null;
		}
		DeploymentAccess r = resolveDeploymentRepository();
		return r == null ? null : r.findDeploymentById(deployment.getId());
    }

	public SignalCorrelation getSelectedCorrelation() {
		return (projectId == null || correlation == null) ? null : correlationRepository.getCorrelation(correlation.getId());
	}

	public <X> X getProjectProperty(String key) {
		return projectId == null ? null : projectRepository.readValue(projectId, key);
	}

	public <X> void setProjectProperty(String key, X value) {
		// Uses the current projectId, which may be null if no project is selected.
		setProjectProperty(projectId, key, value);
	}
	
	public <X> void setProjectProperty(Integer projectId, String key, X value) {
		AttributeMap descriptor = getProjectRepository().findDescriptor(projectId);
		descriptor.set(key, value);
		getProjectRepository().store(projectId, descriptor);
		return;
	}

	private static String getPreference(SharedPreferences preferences, String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	private static void putPreference(SharedPreferences preferences, String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// apply writes to disk asynchronously, while the in-memory value can be read right away.
		editor.apply();
	}

	public void notifyCounterChanged(final int projectId, final int stdId) {
		// Unboxes projectId, so this throws when no project is selected; events for other projects
		// are ignored.
		if (projectId != this.projectId) {
			return;
		}
		// Listeners are copied on the calling thread, so a listener added after this call will not
		// get this event.
		final SelectionListener[] listeners = copySelectionListeners();
		Runnable r = new Runnable() {
			public void run() {
				if (listeners != null) {
					for (SelectionListener l : listeners) {
						l.onCounterChanged(projectId, stdId);
                    }
				}
			}
		};
		// Callbacks are posted to the main looper, so listeners always run on the UI thread and
		// never inline on the calling thread.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}

	public void notifyValueChanged(final int projectId, 
			final int stdId, final Double value) {
		if (projectId != this.projectId) {
			return;
		}
		final SelectionListener[] listeners = copySelectionListeners();
		Runnable r = new Runnable() {
			public void run() {
				if (listeners != null) {
					for (SelectionListener l : listeners) {
						l.onValueChanged(projectId, stdId, value);
                    }
				}
			}
		};
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}

	public void notifyStatusChanged(final int projectId) {
		if (projectId != this.projectId) {
			return;
		}
		final SelectionListener[] listeners = copySelectionListeners();
		Runnable r = new Runnable() {
			public void run() {
				if (listeners != null) {
					for (SelectionListener l : listeners) {
						l.onStatusChanged(projectId);
                    }
				}
			}
		};
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}

	public void notifyNameChanged(final int projectId, final String name) {
		if (projectId != this.projectId) {
			return;
		}
		final SelectionListener[] listeners = copySelectionListeners();
		Runnable r = new Runnable() {
			public void run() {
				if (listeners != null) {
					for (SelectionListener l : listeners) {
						l.onNameChanged(projectId, name);
                    }
				}
			}
		};
		Handler h = new Handler(Looper.getMainLooper());
		h.post(r);
	}

	private SelectionListener[] copySelectionListeners() {
        // create copy of listener list for notifying
		SelectionListener[] listenerCopy = null;
		synchronized (selectionListeners) {
			if (selectionListeners.size() > 0) {
				listenerCopy = selectionListeners.toArray(new SelectionListener[selectionListeners.size()]);
			}
		}
		return listenerCopy;
	}
	
	@Override
	public String toString()
	{
		return "project: " + getProjectName() +
			   "  area: " + getAreaName()	+
			   "  date: " + getDate();
	}

}

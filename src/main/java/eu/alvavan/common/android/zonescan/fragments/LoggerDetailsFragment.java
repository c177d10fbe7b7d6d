/*
 * Shows details for either the selected logger measurement or the selected correlation, with a
 * ViewPager of page fragments and next/previous buttons to step through items. The inner adapter's
 * own pipeMode flag picks the page set: correlation pages, led by a pipe data page when the
 * fragment-level pipeMode was set, or logger detail pages. On resume the fragment reads the shared
 * SelectionModel singleton, orders logger ids by leak score and correlations by quality, finds the
 * current selection's position in each, and redraws the header and buttons. Navigation writes a
 * new selection back to SelectionModel, and listener callbacks such as onDataReceived update the
 * indexes and the UI. The host activity must implement CorrelationActionListener, which the three
 * action buttons call with the selected correlation id.
 */
package eu.alvavan.common.android.zonescan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.alvavan.common.android.model.comparator.QualityComparator;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.selection.DataListener;
import eu.alvavan.common.android.model.selection.SelectionListener;
import eu.alvavan.common.android.model.selection.SelectionModel;
import eu.alvavan.common.android.model.calc.AppSettings;
import eu.alvavan.common.android.ui.activities.BaseActivity;
import eu.alvavan.common.android.ui.fragments.BaseFragment;
import eu.alvavan.common.android.ui.panels.details.ChartFragment;
import eu.alvavan.common.android.ui.panels.details.LeakScoreHistoryFragment;
import eu.alvavan.common.android.ui.panels.details.NoiseHistogramFragment;
import eu.alvavan.common.android.ui.panels.details.NoiseSpectrumFragment;
import eu.alvavan.common.android.ui.panels.details.PipeDataFragment;
import eu.alvavan.common.android.ui.panels.details.SpectrumFragment;
import eu.alvavan.common.android.format.TimeFormat;
import eu.alvavan.common.android.zonescan.ZonescanResources;
import eu.alvavan.common.android.zonescan.comparators.LeakScoreComparator;
import eu.alvavan.common.data.repository.LoggerAccess;
import eu.alvavan.common.project.deployment.Deployment;
import eu.alvavan.common.project.deployment.LoggerMeasurement;
import eu.alvavan.common.sensor.logger.LoggerDeployment2;
import eu.alvavan.common.sensor.logger.deployment.SignalCorrelation;
import eu.alvavan.common.sensor.logger.signal.SoundSignal2;
import eu.alvavan.common.sound2.PipeInfo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LoggerDetailsFragment extends BaseFragment implements View.OnClickListener, SelectionListener, DataListener {

	/**
	 * Position in deploymentIds/loggerIds of the shown logger; -1 when no date is selected or the
	 * selected measurement is not in the list.
	 */
	private int loggerIndex;

	/**
	 * Filled in parallel by fillLoggerArrays in leak score order, so index i in both arrays refers
	 * to the same measurement.
	 */
	private Integer[] deploymentIds;
	private Integer[] loggerIds;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private TextView loggerNoText;
	private TextView leakScoreText;
	private ViewPager pager;
	private List<PageInfo> detailPages;

	private DetailsPagerAdapter adapter;
	/**
	 * Fragment-level flag that adds the pipe data tab and hides the wizard and manual correlation
	 * buttons; separate from the adapter's pipeMode, which switches between page sets.
	 */
	private boolean pipeMode = false;
	private List<PageInfo> tabPages;
	private ImageButton pipeWizardButton;
	private ImageButton corrFilterButton;
	private ImageButton manualCorrButton;


	private CorrelationActionListener listener;
	private List<? extends SignalCorrelation> correlations;
	/**
	 * Position in correlations after sorting by quality; -1 when none is selected or found.
	 */
	private int correlationIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both restored values are overwritten by refreshState in onResume, which recomputes them
		// from the current selection.
		if (savedInstanceState != null) {
			loggerIndex = savedInstanceState.getInt("loggerIndex");
			correlationIndex = savedInstanceState.getInt("correlationIndex");
		}
	}

	/**
	 * Has to be called before onCreateView, because buildPages and the button visibility read the
	 * flag there.
	 */
	public void setPipeMode(boolean wizardMode) {
		this.pipeMode = wizardMode;
	}

	private String getLabel(int resId) {
		return getString(resId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(ZonescanResources.LayoutIds.logger_details_layout, container, false);
		// Runs before the adapter is created, since the adapter serves pages from tabPages and
		// detailPages.
		buildPages();
		pager = (ViewPager) root.findViewById(ZonescanResources.IdRes.viewPager);

		adapter = new DetailsPagerAdapter();
		pager.setAdapter(adapter);
		// Opens on the second page: Cross spectrum in correlation mode without the pipe tab,
		// Correlation with it, or the leak score history in logger mode.
		pager.setCurrentItem(1);

		leakScoreText = (TextView) root.findViewById(ZonescanResources.IdRes.leakScoreText);
		loggerNoText = (TextView) root.findViewById(ZonescanResources.IdRes.loggerNoText);

		nextButton = (ImageButton) root.findViewById(ZonescanResources.IdRes.nextBtn);
		nextButton.setOnClickListener(v -> onNextClicked(v));

		prevButton = (ImageButton) root.findViewById(ZonescanResources.IdRes.prevBtn);
		prevButton.setOnClickListener(v -> onPrevClicked(v));

		pipeWizardButton = (ImageButton) root.findViewById(ZonescanResources.IdRes.btPipeWizard);
		corrFilterButton = (ImageButton) root.findViewById(ZonescanResources.IdRes.btCorrFilter);
		manualCorrButton = (ImageButton) root.findViewById(ZonescanResources.IdRes.btManualCorr);
		pipeWizardButton.setOnClickListener(this);
		corrFilterButton.setOnClickListener(this);
		manualCorrButton.setOnClickListener(this);
		manualCorrButton.setVisibility(pipeMode ? View.INVISIBLE : View.VISIBLE);
		pipeWizardButton.setVisibility(pipeMode ? View.INVISIBLE : View.VISIBLE);

		// Action buttons are enabled only while correlation pages are shown; updateUi applies this
		// again after each reload.
		setButtonsEnabled(adapter.isPipeMode());
		updateNavButtons(pipeMode);


		return root;
	}

	/**
	 * Steps through correlations or loggers depending on the adapter mode; the incremented index
	 * is stored first and the show methods then clamp it.
	 */
	private void onNextClicked(View v) {
		if (adapter.isPipeMode()) {
			showCorrelation(++correlationIndex);
		} else {
			showLogger(++loggerIndex);
		}
	}

	private void onPrevClicked(View v) {
		if (adapter.isPipeMode()) {
			showCorrelation(--correlationIndex);
		} else {
			showLogger(--loggerIndex);
		}
	}

	/**
	 * Both buttons are hidden when pipeMode is true and shown otherwise.
	 */
	private void updateNavButtons(boolean pipeMode) {
		nextButton.setVisibility(pipeMode ? View.INVISIBLE : View.VISIBLE);
		prevButton.setVisibility(!pipeMode ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Creates one instance of each page fragment up front; the adapter returns these same
	 * instances instead of building new ones in getItem.
	 */
	protected void buildPages() {
		tabPages = new ArrayList<PageInfo>();

		if (pipeMode) {
			tabPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Pipe_Data), Fragment.instantiate(getActivity(), PipeDataFragment.class.getName())));
		}
		tabPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Correlation), Fragment.instantiate(getActivity(), ChartFragment.class.getName())));
		tabPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Cross_spectrum), Fragment.instantiate(getActivity(), SpectrumFragment.class.getName())));

		detailPages = new ArrayList<>();
		detailPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Noise_Histogram), Fragment.instantiate(getActivity(), NoiseHistogramFragment.class.getName())));
		String label = getLabel(ZonescanResources.StringIds.Leak_Score) + " " + getLabel(ZonescanResources.StringIds.History);
		detailPages.add(new PageInfo(label, Fragment.instantiate(getActivity(), LeakScoreHistoryFragment.class.getName())));
		detailPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Spectrum), Fragment.instantiate(getActivity(), NoiseSpectrumFragment.class.getName())));
		detailPages.add(new PageInfo(getLabel(ZonescanResources.StringIds.Details), Fragment.instantiate(getActivity(), DeviceInfoFragment.class.getName())));
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (CorrelationActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDialogInteractionListener");
		}
	}

	/**
	 * State is reloaded before the two listeners are registered; onPause removes them again, so
	 * callbacks arrive only while resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		refreshState();
		logger.debug("LDF listeners added");
		SelectionModel.getInstance().addProjectListener(this);
		SelectionModel.getInstance().addSelectionListener(this);

	}

	/**
	 * Order matters: if no logger matches, loadLoggerData switches to correlation pages, then if
	 * no correlation matches, loadCorrelations switches back, so with neither selected the logger
	 * pages win.
	 */
	private void refreshState() {
		loadLoggerData();
		loadCorrelations();

		updateUi(true);
	}


	/**
	 * Alpha 130 dims disabled icons; mutate() gives each button its own drawable state, so the
	 * alpha change does not reach other users of the same drawable.
	 */
	private void setButtonsEnabled(boolean pipeMode) {
		pipeWizardButton.setEnabled(pipeMode);
		corrFilterButton.setEnabled(pipeMode);
		manualCorrButton.setEnabled(pipeMode);
		pipeWizardButton.getDrawable().mutate().setAlpha(pipeMode ? 255 : 130);
		corrFilterButton.getDrawable().mutate().setAlpha(pipeMode ? 255 : 130);
		manualCorrButton.getDrawable().mutate().setAlpha(pipeMode ? 255 : 130);

	}

	@Override
	public void onPause() {
		super.onPause();
		SelectionModel.getInstance().removeProjectListener(this);
		SelectionModel.getInstance().removeSelectionListener(this);
		logger.debug("LDF listeners removed");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("loggerIndex", loggerIndex);
		outState.putInt("correlationIndex", correlationIndex);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}


	/**
	 * Clamps the index to [0, length-1] and selects that deployment and measurement in
	 * SelectionModel. With 3 loggers, index 5 becomes 2; with an empty array it becomes -1 and
	 * nothing is selected.
	 */
	private void showLogger(int index) {
		loggerIndex = index;
		loggerIndex = Math.max(loggerIndex, 0);
		if (deploymentIds == null) return;
		loggerIndex = Math.min(loggerIndex, deploymentIds.length - 1);
		if (loggerIndex < 0) return;

		Integer deploymentId = deploymentIds[loggerIndex];
		LoggerDeployment2 loggerDeployment = (LoggerDeployment2) SelectionModel.getInstance().getLoggerDeploymentRepository().findDeploymentById(deploymentId);
		Integer id = loggerIds[loggerIndex];
		SoundSignal2<Date, Date> loggerSignal = SelectionModel.getInstance().getMeasurementSeriesRepository().lookupMeasurementById(id);

		SelectionModel.getInstance().selectDeployment(loggerDeployment, loggerSignal);

	}


	/**
	 * Same clamping as showLogger, over the quality-sorted list; the correlation is fetched again
	 * from the repository by id before it is selected.
	 */
	private void showCorrelation(int index) {
		correlationIndex = index;
		correlationIndex = Math.max(correlationIndex, 0);
		if (correlations == null) return;

		correlationIndex = Math.min(correlationIndex, correlations.size() - 1);
		if (correlationIndex < 0) return;

		int correlationId = correlations.get(correlationIndex).getId();
		SignalCorrelation<Date> signalCorrelation = SelectionModel.getInstance().getCorrelationRepository().getCorrelation(correlationId);
		SelectionModel.getInstance().selectCorrelation(signalCorrelation);

	}


	/**
	 * Without a selected date both arrays are cleared and the index becomes -1; otherwise the
	 * current measurement map is reordered by leak score.
	 */
	private void loadLoggerData() {
		if (SelectionModel.getInstance().getDate() == null) {
			deploymentIds = null;
			loggerIds = null;
			loggerIndex = -1;
			return;
		}

		Map<Integer, ? extends SoundSignal2> map = SelectionModel.getInstance().getMeasurementMap();

		// sort by leak score
		SortedMap<Integer, SoundSignal2> sorted = new TreeMap<Integer, SoundSignal2>(new LeakScoreComparator(map));
		sorted.putAll(map);

		// sync ids with map
		fillLoggerArrays(sorted);

		// find selected logger index
		loggerIndex = findSelectedLoggerIndex();

		// The current measurement is not among the listed loggers, so the pager switches to
		// correlation pages.
		if (loggerIndex < 0) {
			adapter.setPipeMode(true);
		}


	}


	/**
	 * Each value is cast to LoggerMeasurement; i follows the sorted map's iteration order, so the
	 * arrays keep the leak score order.
	 */
	private void fillLoggerArrays(Map<Integer, ? extends SoundSignal2> sorted) {
		deploymentIds = new Integer[sorted.size()];
		loggerIds = new Integer[sorted.size()];

		int i = 0;
		for (Map.Entry<Integer, ? extends SoundSignal2> entry : sorted.entrySet()) {
			deploymentIds[i] = ((LoggerMeasurement) entry.getValue()).getDeploymentId();
			loggerIds[i] = ((LoggerMeasurement) entry.getValue()).getId();
			i++;
		}
	}

	/**
	 * Linear search by measurement id; returns -1 when no measurement is selected, the arrays are
	 * not loaded, or the id is not found.
	 */
	private int findSelectedLoggerIndex() {
		LoggerMeasurement soundSignal2 = SelectionModel.getInstance().getMeasurement();
		if (soundSignal2 == null || loggerIds == null) return -1;
		for (int i = 0; i < loggerIds.length; i++) {
			if (soundSignal2.getId().equals(loggerIds[i])) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * All three buttons need a selected correlation; without one a toast asks for it and nothing
	 * else happens. The button is told apart by its view id.
	 */
	@Override
	public void onClick(View v) {

		int i = v.getId();

		SignalCorrelation correlation = SelectionModel.getInstance().getCorrelation();
		if (correlation == null) {
			showToast(ZonescanResources.StringIds.Select_Correlation);
			return;
		}

		if (i == ZonescanResources.IdRes.btPipeWizard) {
			listener.getPipeWizardIntent(correlation.getId());
		} else if (i == ZonescanResources.IdRes.btCorrFilter) {
			listener.getCorrelationFilterIntent(correlation.getId());
		} else if (i == ZonescanResources.IdRes.btManualCorr) {
			listener.openManualCorrelation(correlation.getId());
		}
	}


	/**
	 * The list returned by SelectionModel is sorted in place by QualityComparator.
	 */
	private void loadCorrelations() {
		if (SelectionModel.getInstance().getDate() == null) {
			correlations = null;
			correlationIndex = -1;
			return;
		}

		correlations = SelectionModel.getInstance().listCorrelations();
		Collections.sort(correlations, new QualityComparator());
		correlationIndex = findCorrelationIndex(SelectionModel.getInstance().getCorrelation());

		// The selected correlation is not in the list, so the pager switches to logger pages.
		if (correlationIndex < 0) {
			adapter.setPipeMode(false);
		}


	}

	/**
	 * Matches by id equality rather than object identity; returns -1 for a null selection, an
	 * unloaded list or no match.
	 */
	private int findCorrelationIndex(SignalCorrelation sel) {
		if (sel == null || correlations == null) return -1;
		for (int i = 0; i < correlations.size(); i++) {
			if (sel.getId().equals(correlations.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * In correlation mode the header shows the quality and both logger serial numbers; in logger
	 * mode it shows the serial number, measurement start time and leak score. Next and previous
	 * are enabled only when a neighbouring item exists.
	 */
	private void updateUi(boolean change) {
		setButtonsEnabled(adapter.isPipeMode());
		boolean nextEnabled;
		boolean prevEnabled;
		if (adapter.isPipeMode()) {
			if (correlationIndex < 0 || correlations == null || correlationIndex >= correlations.size()) {
				loggerNoText.setText("");
				leakScoreText.setText("");
				nextEnabled = false;
				prevEnabled = false;
			} else {
				Correlation corr = (Correlation) correlations.get(correlationIndex);
				// quality
				int quality = (int) Math.round(corr.getQuality());
				leakScoreText.setText(getLabel(ZonescanResources.StringIds.Quality) + " " + quality + "%");
				LoggerAccess<?, Date, Date, Date> deploymentRepository = SelectionModel.getInstance().getLoggerDeploymentRepository();
				Integer id1 = deploymentRepository.findSerialNoForDeployment(corr.getLoggerDeploymentId1());
				Integer id2 = deploymentRepository.findSerialNoForDeployment(corr.getLoggerDeploymentId2());
				loggerNoText.setText(id1 + "\n" + id2);

				nextEnabled = correlationIndex < correlations.size() - 1;
				prevEnabled = correlationIndex > 0;

				// Looks up whether a pipe already connects the correlation's two deployments.
				PipeInfo pipe = SelectionModel.getInstance().getPipeNetworkRepository().getLoggerConnection(corr.getLoggerDeploymentId1(), corr.getLoggerDeploymentId2());
				// enable the manual correlation button only when no pipe exists
				manualCorrButton.setEnabled(pipe == null);
				manualCorrButton.getDrawable().mutate().setAlpha(pipe == null ? 255 : 130);
			}
		} else {
			SelectionModel selectionModel = SelectionModel.getInstance();
			Deployment deployment = selectionModel.getDeployment();
			if (deployment != null) {

				// Stays null when no measurement is selected or the lookup by id fails; the
				// fallback below then chooses a signal.
				SoundSignal2<Date, Date> loggerSignal = null;
				LoggerDeployment2 loggerDeployment = (LoggerDeployment2) selectionModel.getLoggerDeploymentRepository().findDeploymentById(deployment.getId());
				if (loggerDeployment != null) {
					String serialNo = String.valueOf(loggerDeployment.getDevice().getSerialNo());
					LoggerMeasurement measurement = selectionModel.getMeasurement();
					if (measurement != null) {
						loggerSignal = selectionModel.getMeasurementSeriesRepository().lookupMeasurementById(measurement.getId());
						if (loggerSignal != null) {
							loggerNoText.setText("  " + serialNo + "\n  " + TimeFormat.format(loggerSignal.getMeasStartTime()));
						}
					} else {
						loggerNoText.setText(serialNo);
					}
				} else {
					loggerNoText.setText("");
				}
				Date date = selectionModel.getDate();

				// Fallback: the deployment's latest measurement when no date is selected,
				// otherwise its measurement at the selected date.
				if (loggerSignal == null) {
					if (date == null) {
						loggerSignal = selectionModel.getMeasurementSeriesRepository().findLatestMeasurement(deployment.getId());
					} else {
						loggerSignal = selectionModel.getMeasurementAt(deployment.getId());
					}
				}
				String leakText = getLabel(ZonescanResources.StringIds.Leak_Score) + " ";
				Integer leakScore = AppSettings.getLeakScore(loggerSignal);
				if (leakScore == null) {
					leakText += getLabel(ZonescanResources.StringIds.Not_Available);
				} else {
					// Formats with the default locale's integer format, for example 1234 becomes
					// "1,234" in an English locale.
					leakText += NumberFormat.getIntegerInstance().format(leakScore);
				}
				leakScoreText.setText(leakText);

			} else {
				loggerNoText.setText("");
				leakScoreText.setText("");
			}

			// With 4 loggers at index 3, next is disabled and previous is enabled; index -1
			// disables both.
			nextEnabled = loggerIds != null && loggerIndex >= 0 && loggerIndex < (loggerIds.length - 1);
			prevEnabled = loggerIds != null && loggerIndex > 0;
		}
		nextButton.setEnabled(nextEnabled);
		nextButton.setClickable(nextEnabled);
		nextButton.getDrawable().mutate().setAlpha(nextEnabled ? 255 : 130);

		prevButton.setEnabled(prevEnabled);
		prevButton.setClickable(prevEnabled);
		prevButton.getDrawable().mutate().setAlpha(prevEnabled ? 255 : 130);

		// Makes the pager query getItemPosition again, so fragments from the other page set are
		// dropped after a mode switch.
		pager.getAdapter().notifyDataSetChanged();
	}


	/**
	 * Asks a BaseActivity host to re-evaluate which panel to show.
	 */
	@Override
	public void onEventLogged(String name, String msg, Date loggedAt) {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).onNodeTypeChanged(LoggerDetailsFragment.this);
		}
	}

	/**
	 * A deployment switches to logger pages and a correlation to correlation pages; when both
	 * arrive, the correlation wins because it is applied last. If neither index is found, the host
	 * activity is told instead of redrawing.
	 */
	@Override
	public void onDataReceived(Deployment deployment, LoggerMeasurement measurement, SignalCorrelation correlation) {
		if (deployment == null && correlation == null) {
			loggerIndex = -1;
			correlationIndex = -1;
		}
		if (deployment != null) {
			adapter.setPipeMode(false);
			loggerIndex = findSelectedLoggerIndex();
		}
		if (correlation != null) {
			adapter.setPipeMode(true);
			correlationIndex = findCorrelationIndex(correlation);
		}
		// find selection, if not found or -1, stop showing
		if (loggerIndex == -1 && correlationIndex == -1) {
			Activity activity = getActivity();
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).onNodeTypeChanged(LoggerDetailsFragment.this);
			}
		} else {
			updateUi(true);
		}
	}

	/**
	 * Any status change reloads logger data and correlations and redraws.
	 */
	@Override
	public void onStatusChanged(int percentComplete) {
		refreshState();
	}
	@Override
	public void onCounterChanged(int percentComplete, int status) {

	}

	@Override
	public void onValueChanged(int deploymentId, int index, Double value) {

	}

	@Override
	public void onNameChanged(int deploymentId, String name) {

	}


	/**
	 * Pages come from the fragment's two shared lists; the adapter starts in correlation mode if a
	 * correlation is already selected when it is constructed.
	 */
	private class DetailsPagerAdapter extends FragmentPagerAdapter {

		private boolean pipeMode;


		DetailsPagerAdapter() {
			super(getChildFragmentManager());
			SignalCorrelation correlation = SelectionModel.getInstance().getCorrelation();
			if (correlation != null) {
				pipeMode = true;
			}

		}

		private List<PageInfo> currentPages() {
			return pipeMode ? tabPages : detailPages;
		}

		boolean isPipeMode() {
			return pipeMode;
		}


		/**
		 * Calls notifyDataSetChanged only when the mode actually changes.
		 */
		void setPipeMode(boolean pipeMode) {
			if (this.pipeMode == pipeMode) {
				return;// no change
			}
			this.pipeMode = pipeMode;
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int index) {
			return currentPages().get(index).getFragment();
		}

		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter uses this id to find an existing fragment, so ids come from
			// page titles rather than positions, which differ between the two modes.
			return currentPages().get(position).title.hashCode();
		}

		@Override
		public int getCount() {
			return currentPages().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return currentPages().get(position).getTitle();
		}

		/**
		 * Matches by fragment class within the current list; fragments from the other mode get
		 * POSITION_NONE and are removed from the pager.
		 */
		@Override
		public int getItemPosition(Object object) {
			Fragment fr = (Fragment) object;
			for (int i = 0; i < currentPages().size(); i++) {
				PageInfo pi = currentPages().get(i);
				if (pi.getFragment().getClass() == fr.getClass()) return i;
			}
			return POSITION_NONE;
		}
	}


	/**
	 * Pairs a tab title with the fragment instance shown for it.
	 */
	private class PageInfo {

		private final String title;
		private final Fragment fragment;

		PageInfo(String title, Fragment fragment) {
			this.title = title;
			this.fragment = fragment;
		}

		public String getTitle() {
			return title;
		}

		public Fragment getFragment() {
			return fragment;
		}
	}

	/**
	 * Contract the host activity must implement; each method receives the id of the selected
	 * correlation.
	 */
	public interface CorrelationActionListener {
		Intent getPipeWizardIntent(Integer correlationId);

		Intent getCorrelationFilterIntent(Integer correlationId);

		void openManualCorrelation(Integer correlationId);
	}

}

package eu.alvavan.common.roi;

import eu.alvavan.common.chart.Chart;
import eu.alvavan.common.chart.ChartManager;
import eu.alvavan.common.chart.ChartSettings;
import eu.alvavan.common.curve.Curve;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.curve.InterpolatedExtremum;
import eu.alvavan.common.filter.window.WindowType;
import eu.alvavan.common.filter.window.WindowedSincFilter;
import eu.alvavan.common.spectrum.ArrayMath;
import eu.alvavan.common.spectrum.IndexRange;
import eu.alvavan.common.spectrum.QualityEstimator;
import eu.alvavan.common.spectrum.Range;
import eu.alvavan.common.spectrum.SpectrumUtils;
import eu.alvavan.common.timing.StopWatch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class for identifying the region of interest (ROI) spectra to be used for
 * fitting frame correlation spectra to. Candidate ranges are taken from the
 * peaks of the phase fit error and of the filtered CO spectra; each candidate
 * is put through a normalization fit and the best ones are selected.
 */
public class RoiFinder extends AbstractNormalizer {

    /**
     * Half-width of the convolution filtering window, in spectrum points.
     * Default = 20.
     */
    private int halfWidth = 20;

    /**
     * The kaiser window kernel used for smoothing the spectrum.
     */
    private double[] kernel;

    /**
     * The spectrum step the kernel was designed for.
     */
    private double lastScale = 0;

    /**
     * The number of top candidates to keep from one run to the next.
     */
    private int keepCount = 2;

    /**
     * The relative cut-off of the spectrum smoothing filter.
     */
    private double kernelBandwidth = 0.05;

    // a mask invalidating candidates whose normalization peak falls into it
    private Range phaseMask;

    // Kaiser windowed-sinc filter
    WindowedSincFilter kaiserWindow = new WindowedSincFilter(0.0, 0.01, 61, WindowType.KAISER, 1.0);

    // the middle filtered CO spectrum, or the curve of the last best CO candidate
    private DataCurve midSpectrum;

    // past fits, to keep as candidates
    private List<Candidate> previousCandidates;

    // number of times run
    private int runCount;

    /**
     * Chart data for the current synchronization period; stays null while charting is disabled,
     * and every write to it is guarded by a null check.
     */
    private Trace trace;

    /**
     * Per-spectrum record of the phase scan: the sliced spectrum, the mean error used as the peak
     * threshold, and the peaks found.
     */
    class SpectrumFit {
        List<InterpolatedExtremum> peaks;
        Curve spectrum;
        double scale;
        SlidingFitter fitter = new SlidingFitter(null);
    }

    /**
     * An extremum tagged with the frame spectrum it came from, its source kind, the run that
     * produced it and the latest run it was kept in. The fit field is null until buildResult runs
     * a normalization on the candidate.
     */
    public class Candidate extends InterpolatedExtremum {
        NormSelector fit;
        int spectrumIndex;
        int runIndex;
        int runTotal;
        Kind kind;

        public Candidate(int index, InterpolatedExtremum f, Kind k) {
            super(f);
            this.spectrumIndex = index;
            this.kind = k;
        }

        @Override
        public String toString () {
            return super.toString() + "  spectrIndex=" + spectrumIndex;
        }
    }

    /**
     * Sorts candidates by interpolated value in descending order, so the highest peak comes first.
     */
    private Comparator<Candidate> scoreOrder = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareCandidates((Candidate) o1, (Candidate) o2);
        }

        public int compareCandidates(Candidate f1, Candidate f2) {
            if (f1.getInterpolatedValue() > f2.getInterpolatedValue()) {
                return -1;
            } else if (f1.getInterpolatedValue() < f2.getInterpolatedValue()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Sorts candidates by normalization score in descending order. Use it only after every
     * candidate's fit has been set, or the fit dereference will fail.
     */
    private Comparator<Candidate> contrastOrder = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareCandidates((Candidate) o1, (Candidate) o2);
        }

        public int compareCandidates(Candidate f1, Candidate f2) {
            if (f1.fit.getBestScore() > f2.fit.getBestScore()) {
                return -1;
            } else if (f1.fit.getBestScore() < f2.fit.getBestScore()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    enum Kind {
        PH, CO, UNFILT
    }

    @Override
    public boolean isSynchronized() {
        // The run state is only cleared once the parent reports synchronization. Until then,
        // candidates kept from earlier runs carry over.
        if (!super.isSynchronized()) {
            return false;
        }

        this.trace = null;
        this.lastScale = 0;
        this.kernel = null;
        this.midSpectrum = null;
        // A fresh list makes updateHistory record candidates again, so they are fed back into the
        // next detectRois call.
        this.previousCandidates = new ArrayList<Candidate>(this.keepCount);

        this.runCount = 0;
        return true;
    }

    @Override
    public void synchronize() {
        super.synchronize();
    }

    /**
     * Creates the ROI finder.
     */
    public RoiFinder (String id) {
        super(id);

        ChartManager.getInstance().addChart(id, true, Chart.Position.TOP);
    }

    /**
     * Detects the ROI spectra to be used for normalization. A number of peaks
     * in the phase and CO components are turned into candidates, each of which
     * is put through a normalization fitting process. The winner is retained
     * along with companion candidates.
     *
     * @param roi The approximate ROI curve
     * @param correlations The frame correlation spectra to be fitted to
     * @param referenceAverage The average amplitude spectrum corresponding to
     * the correlations spectra provided
     * @param average The normalized average spectrum of all the frames
     * @param skipIndices The index range of the correlation spectra to analyse
     * @param excluded The range candidates must lie in (main core) or overlap
     * (otherwise), or null for no restriction
     */
    public NormResult detectRois (DataCurve roi,
                                  FrameCorrelationBank correlations,
                                  DataCurve referenceAverage,
                                  DataCurve average,
                                  IndexRange skipIndices,
                                  Range excluded, boolean isMainCore, double timeStep) {
        // Called before the input check, so it runs even when the call returns null for empty
        // spectra.
        applyBindings();
        final Curve[] spectra = correlations.getCorrelations();
        if (spectra == null || spectra.length == 0) {
            logger.error("no spectra");
            return null;
        }

        // collect the list of candidates
        ++runCount;

        // create the trace object
        if (trace == null && ChartSettings.getInstance().isEnabled()) {
            trace = new Trace();
            // There is one fit slot per spectrum. The array is sized on the first run with
            // charting enabled and is not resized afterwards.
            trace.fits = new SpectrumFit[spectra.length];
        }

        // make a list of candidates out of the next part
        // start with the top peaks (phase and co)
        final List<Candidate> candidates = new ArrayList<Candidate>(maxOrder + 3 + keepCount);
        if (previousCandidates != null) {
            // Carried-over candidates are added before the new ones, so they compete again and are
            // filtered by range like the rest.
            candidates.addAll(previousCandidates);
        }
        final List<Candidate> phCandidates = buildPhaseCandidates(spectra, skipIndices);
        final List<Candidate> phSelection = selectTopCandidates(phCandidates, maxOrder, scoreOrder);
        candidates.addAll(phSelection);

        final List<Candidate> coCandidates = buildCoCandidates(spectra, referenceAverage, average, skipIndices);
        final List<Candidate> coSelection = selectTopCandidates(coCandidates, 3, scoreOrder);
        candidates.addAll(coSelection);

        // remove candidates outside the given range
        if (excluded != null) {
            for (Iterator<Candidate> it = candidates.iterator(); it.hasNext();) {
                Candidate currentCandidate = it.next();
                DataCurve spectrum = currentCandidate.getCurve();
                // get the start and end positions in the average
                IndexRange motionPitchInBinCount = currentCandidate.getInterval();
                double startPoint =
                        spectrum.positionAt(motionPitchInBinCount.getStart());
                double endPoint =
                        spectrum.positionAt(motionPitchInBinCount.getEnd());
                // For the main core, a candidate must lie entirely inside the range. Otherwise it
                // only has to overlap the range; touching the bounds still counts.
                if (isMainCore) {
                    if ((startPoint < excluded.getStart())||(endPoint > excluded.getEnd())) {
                        // factor-out candidate
                        it.remove();
                    }
                } else {
                    if ((endPoint < excluded.getStart())||(startPoint > excluded.getEnd())) {
                        // factor-out candidate
                        it.remove();
                    }
                }
            }
        }

        // Returns null when no candidates survive the filtering.
        return buildResult(roi, correlations, referenceAverage, average, candidates, timeStep);
    }

    /**
     * Creates a set of phase candidates from the peaks of the phase fit error
     * of the provided correlation spectra.
     *
     * @param spectra array of frame spectra
     * @param skipIndices the index range taken from each spectrum
     */
    private List<Candidate> buildPhaseCandidates(Curve[] spectra, IndexRange skipIndices) {
        // build the "candidates" for given input spectrum
        final ArrayList<Candidate> phaseCandidates = new ArrayList<Candidate>(maxOrder * spectra.length);
        for (int spectrumIndex = 0; spectrumIndex < spectra.length; spectrumIndex++) {
            SpectrumFit currentFit = new SpectrumFit();
            // Cuts each spectrum to the analysed index range, so peak intervals are relative to
            // skipIndices.getStart().
            currentFit.spectrum = spectra[spectrumIndex].shiftedCopy(
                    skipIndices.getStart(), skipIndices.getLength(), 1);

            // Rotation 0 leaves the phase curve uncorrected before fitting.
            currentFit.fitter.setInput(currentFit.spectrum.getPhaseCurve(), 0.0);
            // take the median-filtered error signal
            DataCurve errorCurve = currentFit.fitter.getErrorSeries().medianFilterWithEdges(
                    81, currentFit.fitter.getHalfWindow() + 5);

            // the mean error is used as the peak threshold
            currentFit.scale = errorCurve.getMean();

            // pick the top peaks of the error curve
            currentFit.peaks = SpectrumUtils.topPeaks(
                    errorCurve, maxOrder, currentFit.scale, false);

            // add candidates coming from current spectrum
            addCandidates(currentFit.peaks, spectrumIndex, Kind.PH,
                    phaseCandidates, currentFit.spectrum.getDelta());
            if (trace != null) {
                trace.fits[spectrumIndex] = currentFit;
            }
        }

        // return the final list of candidates, to be used for phase scans
        return phaseCandidates;
    }


    /**
     * Adds to the given output "candidates" list instances of {@link Candidate}
     * constructed from the given set of input extrema, associated with the given
     * spectrum index.
     *
     * @param extrema the list of all extrema to be considered
     * @param spectrumIndex associates the given extrema with an input frame
     * spectrum identified by the given ordinal number
     * @param kind the source of the extrema
     * @param candidates the output list of candidate spectra
     * @param samplingInterval the width of the sampling interval of the data set
     * issuing the extrema; this is used to reject ranges that would be too short
     */
    protected void addCandidates(List<InterpolatedExtremum> extrema, int spectrumIndex,
                                 Kind kind, List<Candidate> candidates, double samplingInterval) {
        // skip extrema whose interval is shorter than this minimum width
        int minWidth = (int) Math.round(25.0 * samplingInterval);

        // create candidates from the given extrema
        for (InterpolatedExtremum f : extrema) {
            // Extrema without an interval, or narrower than minWidth, are silently dropped.
            if (f.getInterval() != null && f.getInterval().getLength() >= minWidth) {
                Candidate newCandidate = new Candidate(spectrumIndex, f, kind);
                // Resets the interpolated value to the raw value, so that scoreOrder ranks
                // candidates by raw peak height.
                newCandidate.setInterpolatedValue(newCandidate.getValue());
                newCandidate.runIndex = runCount;
                candidates.add(newCandidate);
            }
        }
    }

    /**
     * Returns the top non-overlapping candidates from the provided list. The
     * input list gets sorted with the given comparator.
     *
     * @param allCandidates the list of candidates to search, from which the
     * top non-overlapping elements will be extracted
     * @param count the max number of candidates to extract
     * @param comparator the candidate sorting type
     * @return the selected candidates, in sorting order
     */
    private List<Candidate> selectTopCandidates(List<Candidate> allCandidates, int count, Comparator<Candidate> comparator) {
        // take the candidates in sorting order, skipping those that overlap
        // an already selected one
        List<Candidate> selectedCandidates = new ArrayList<Candidate>(count);
        if (allCandidates.size() == 0) {
            // no candidates
            return selectedCandidates;
        }

        // Sorts the caller's list in place, which is a visible side effect on that list.
        Collections.sort(allCandidates, comparator);

        // The first element in sort order is always kept, even when count is 0.
        selectedCandidates.add(allCandidates.get(0));
        for (int candIndex = 1; candIndex < allCandidates.size()
                && selectedCandidates.size() < count; candIndex++) {
            // see if there is any overlap with the already selected ones
            Candidate cand = allCandidates.get(candIndex);
            boolean retain = true;
            for (Candidate f : selectedCandidates) {
                // Shifts each candidate interval by the selected candidate's curve offset, so both
                // are compared in the same index frame.
                int offset = (f.getCurve() != null) ? f.getCurve().getOffset() : 0;
                if (f.getInterval().overlaps(cand.getShiftedInterval(offset))) {
                    retain = false;
                    break;
                }
            }

            if (retain) {
                selectedCandidates.add(cand);
            }
        }
        return selectedCandidates;
    }


    /**
     * Constructs ROI candidates from input frame correlations by looking for the
     * most prominent local maxima of the CO spectrum.
     *
     * @param correlationSpectra the frame correlation spectra
     * @param ampSpectrum the average reference amplitude spectrum
     * @param averageSpectrum the average output spectrum
     * @param skipIndices the index range taken from the spectra
     * @return a list of candidates retrieved from the analysis of the provided
     * data components, never null
     */
    private List<Candidate> buildCoCandidates(Curve[] correlationSpectra,
                                              DataCurve ampSpectrum,
                                              DataCurve averageSpectrum,
                                              IndexRange skipIndices) {
        final ArrayList<Candidate> coCandidates = new ArrayList<Candidate>(correlationSpectra.length * 3);

        // this is the base CO spectrum, to be applied to the individual ones
        final DataCurve baseCoSpectrum = computeBaseSpectrum(correlationSpectra, ampSpectrum, averageSpectrum, skipIndices);

        for (int k = 0; k < correlationSpectra.length; k++) {
            final DataCurve filteredSpectrum = filterSpectrum(correlationSpectra[k], baseCoSpectrum);

            // remember the middle one
            if (k == correlationSpectra.length / 2) {
                midSpectrum = filteredSpectrum;
            }

            // get the top extrema from the CO spectrum
            final List<InterpolatedExtremum> coExtrema = SpectrumUtils.topPeaks(
                    filteredSpectrum, 3, filteredSpectrum.getMean(), true);

            // add candidates coming from current spectrum
            addCandidates(coExtrema, k, Kind.CO, coCandidates, ampSpectrum.getDelta());
        }
        return coCandidates;
    }

    /**
     * Computes the common correlation spectrum to be applied on all frames: the
     * reference average multiplied by the output average, cut to the length needed
     * for the filtering.
     *
     * @param correlations the frame correlation spectra
     * @param referenceAvg the average reference spectrum
     * @param outputSpecAvg the average output spectrum
     * @param skipIndices the index range taken from the spectra
     * @return the base CO spectrum
     */
    protected DataCurve computeBaseSpectrum(Curve[] correlations, DataCurve referenceAvg,
                                          DataCurve outputSpecAvg, IndexRange skipIndices) {
        // The base length is the analysed length plus one half-width, capped at the spectrum
        // length but never below the kernel length. For example, a length of 100 with halfWidth 20
        // and spectra of 80 points gives max(min(120, 80), 41) = 80.
        final int kernelLength = Math.max(Math.min(skipIndices.getLength()
                + this.halfWidth, correlations[0].getLength()), this.halfWidth * 2 + 1);
        // compute the co-spectrum of the average and reference data
        final DataCurve coSpectrum = referenceAvg.multiply(outputSpecAvg);

        // ... and compute short version -> this will be a multiplier for
        // individual correlation components to get their filtered version
        coSpectrum.shift(0, kernelLength, 1);
        return coSpectrum;
    }

    private DataCurve filterSpectrum(Curve spectrum, DataCurve baseCoSpectrum) {
        // scale the amplitude spectrum according to the ref/out-spectra;
        // it is enough to only process where the base spectrum is defined
        final DataCurve scaledCorrelationSpectrum = spectrum.getAmplitudeCurve().resample(
                0, baseCoSpectrum.getOffset() + baseCoSpectrum.getLength(), 1).
                divide(baseCoSpectrum);

        // (re)create the kaiser window kernel to smooth the correlation spectrum
        // whenever the spectrum step changes
        if (kernel == null || lastScale == 0 || lastScale != baseCoSpectrum.getDelta()) {
            // The cut-off is a fraction of the sampling rate. For example, a step of 0.5 gives a
            // rate of 2 and a cut-off of 0.1.
            double filterBandwidth = (1 / baseCoSpectrum.getDelta()) * kernelBandwidth;
            this.kernel = WindowedSincFilter.designFilter(0.0, filterBandwidth, this.halfWidth * 2 + 1,
                    WindowType.KAISER, 1 / baseCoSpectrum.getDelta());
            this.lastScale = baseCoSpectrum.getDelta();
        }

        // filter the result
        return scaledCorrelationSpectrum.correlate(this.kernel);
    }

    /**
     * Completes the ROI detection process by running a normalization fit for
     * each candidate, selecting the best one and its companions.
     *
     * @param roi the ROI curve used to restrict the data for ROI computations
     * @param spectra the correlation spectra
     * @param referenceAvg the reference for the correlation spectra
     * @param candidates list of candidates coming from the phase and CO scans
     * @return the normalization result (normalized spectrum vector, reference
     * spectrum vector, ROI ranges), or null if none was found
     */
    private NormResult buildResult(DataCurve roi,
                                   FrameCorrelationBank spectra,
                                   DataCurve referenceAvg,
                                   DataCurve outputSpecAvg,
                                   List<Candidate> candidates, double timeStep) {
        final Curve[] correlationSpectra = spectra.getCorrelations();
        if (correlationSpectra.length == 0 || candidates.size() == 0) {
            return null;
        }

        // get the spectrum step
        final double coSpectrumStep = correlationSpectra[0].getDelta();
        final StopWatch procTimer = new StopWatch();

        // initialize the selected "top" normalization candidate
        NormSelector topNorm = null;
        boolean topIsEmpty = false;

        for (int i = 0; i < candidates.size(); i++) {
            final Candidate q = candidates.get(i);

            // do a normalization on this candidate
            NormSelector currNorm = new NormSelector(referenceAvg, outputSpecAvg);
            q.fit = currNorm;
            DataCurve currSpectrum;

            // give the normalizer the ROI curve zeroed outside the candidate interval
            procTimer.start();
            // Each candidate works on its own copy taken from the ROI curve, so zeroing it does
            // not change roi.
            final DataCurve candidateNorm = roi.copy();
            final IndexRange nInterval = q.getShiftedInterval(0);
            // Zeroes everything outside the candidate interval, so the normalizer only sees the
            // candidate's region.
            for (IndexRange ri : SpectrumUtils.complementRange(nInterval, roi.getLength())) {
                candidateNorm.fillInterval(0.0, ri);
            }
            currSpectrum = currNorm.select(spectra, q.spectrumIndex, candidateNorm);

            if (currSpectrum != null) {
                // a peak at the middle index counts as an empty result
                final int nMax = currSpectrum.getLength() / 2;
                final int nAmp = currSpectrum.indexOfMax();
                // A peak exactly at the middle index is treated as an empty fit and forced to
                // score 0.
                final boolean fEmpty = (nAmp == nMax);

                // manually force the "empty" property
                if (fEmpty) {
                    currNorm.setBestScore(0.0);
                }

                // apply filtering
                applyFilterMask(currSpectrum, nAmp, q);

                // log the normalization result
                procTimer.lap();
                QualityEstimator scorer = currNorm.getScorer();
                logger.debug("ROI " + q.kind + "  " + nInterval.formatScaled(coSpectrumStep) +
                        "  " + scorer.toString() + "  normIndex=" +
                        currNorm.getBestIndex() + "  spectrumIndex=" + q.spectrumIndex +
                        "  proc. time=" + procTimer.toString());

                // an empty top selection is always replaced
                final boolean fTableAlreadyEmpty = (topNorm == null || topIsEmpty);

                // pick up the best candidate
                if (fTableAlreadyEmpty || (currNorm.getBestScore() > topNorm.getBestScore())) {
                    // Ties keep the earlier candidate because the comparison is strict.
                    topNorm = currNorm;
                    topIsEmpty = fEmpty;

                    if (trace != null) {
                        trace.summary = scorer;
                        trace.fittedSpectrum = currSpectrum;
                    }
                }
            }
        }
        if (topNorm == null) {
            return null;
        }

        // on done, pick up companion candidates for normalization too, now based
        // on the selected spectrum
        List<Candidate> bestCandidates = pickCompanions(candidates, topNorm, timeStep);
        final Candidate bestCand = bestCandidates.get(0);
        updateHistory(bestCandidates, bestCand);

        // set up the feature object for output
        candidateFeatures = new ArrayList<Range>(1);
        // There is exactly one candidate feature: the winner's interval scaled by the spectrum
        // step.
        candidateFeatures.add(new Range(bestCand.getShiftedInterval(0), coSpectrumStep));
        referenceFeatures = new ArrayList<Range>(minOrder);
        selectedIndices = new int[bestCandidates.size()];
        for (int i = 0; i < bestCandidates.size(); i++) {
            final Candidate q = bestCandidates.get(i);
            logCandidate(i, q, coSpectrumStep);

            referenceFeatures.add(new Range(q.getShiftedInterval(0), coSpectrumStep));
            this.selectedIndices[i] = q.spectrumIndex;
        }

        if (trace != null) {
            trace.candidates = candidates;
            trace.baseSpectrum = topNorm.getBestReference();
        }
        return new NormResult(topNorm.getBestSpectrum(), topNorm.getBestReference(),
                referenceFeatures, candidateFeatures, selectedIndices);
    }


    /**
     * Gets the best candidate for normalization plus companions: a second
     * candidate scoring above 20% of the best one that neither overlaps the
     * best candidate nor peaks near the best spectrum's peak, then further
     * non-overlapping candidates up to minOrder.
     */
    private List<Candidate> pickCompanions(List<Candidate> candidates,
                                           NormSelector bestNorm,
                               double timeStep) {
        // first sort the candidates again according to the best correlation found
        Collections.sort(candidates, contrastOrder);
        final List<Candidate> bestCandidates = new ArrayList<Candidate>(minOrder);
        // After sorting, this is the highest-scoring candidate. It may differ from topNorm,
        // because topNorm favours replacing empty results.
        final Candidate bestCand = candidates.get(0);
        bestCandidates.add(bestCand);

        // find the peak region of the best spectrum; companions must peak
        // outside of it
        final DataCurve bestProfile = bestNorm.getBestSpectrum().abs();
        ArrayMath.interpolateBetweenPeaks(bestProfile.getValues());

        // A non-positive time step falls back to 1000.
        final double historyTimeStep = (timeStep <= 0) ? 1000.0 : timeStep;

        // half width of the peak region, in bins
        final int peakHalfWidth = (int) Math.round(6.0 / (bestProfile.getDelta() * historyTimeStep));
        final DataCurve closedProfile = bestProfile.dilate(peakHalfWidth).erode(peakHalfWidth);
        final int peakLimit = closedProfile.indexOfMax();

        final InterpolatedExtremum peakRange =
               new InterpolatedExtremum(closedProfile, peakLimit, true);
        // The peak region is where the profile stays above 30% of the peak; it is then widened by
        // peakHalfWidth on each side and clamped to the spectrum.
        final IndexRange focusRange = peakRange.findCrossingRangeRelative(0.3);

        final IndexRange peakMargin = new IndexRange (
                Math.max(focusRange.getStart() - peakHalfWidth, 0),
                Math.min(focusRange.getEnd() + peakHalfWidth, bestNorm.getBestSpectrum().getLength()));

        // a companion must score above 20% of the best candidate
        Candidate extraCandidate = null;
        // For example, a best score of 0.5 gives a threshold of 0.1. A companion must score
        // strictly above this threshold, while fill-ups only need to reach it.
        double scoreThreshold = candidates.get(0).fit.getBestScore() * 0.2;
        double maxExtraScore = scoreThreshold;

        // take the best scoring candidate that does not overlap the best one
        for (int i = 1; i < candidates.size(); i++) {
            final Candidate extraRange = candidates.get(i);
            final double extraScore = extraRange.fit.getBestScore();
            if (extraScore > maxExtraScore) {
                // check that there is no overlap
                if (!bestCand.getShiftedInterval(0).overlaps(extraRange.getShiftedInterval(0)) &&
                        !peakMargin.contains(extraRange.fit.getBestSpectrum().indexOfMax())) {
                    // register this one
                    extraCandidate = extraRange;
                    maxExtraScore = extraScore;
                }
            }
        }
        if (extraCandidate != null) {
            bestCandidates.add(extraCandidate);
        }

        // fill up to minOrder candidates
        if (bestCandidates.size() < minOrder) {
            // Re-sorts the candidate list again. The best and extra candidates are skipped by
            // identity, so the total can exceed minOrder.
            final List<Candidate> selection = selectTopCandidates(candidates, minOrder, contrastOrder);
            for (Candidate cq : selection) {
                if ((cq != bestCand) && (cq != extraCandidate) && (cq.fit.getBestScore() >= scoreThreshold)) {
                    bestCandidates.add(cq);
                }
            }
        }
        return bestCandidates;
    }

    /**
     * Invalidates a candidate if the actual normalization produced by it falls
     * into the global frequency mask.
     *
     * @param normal the normalized spectrum of the candidate
     * @param roiScale the peak index of the normalized spectrum
     * @param q the candidate
     */
    private void applyFilterMask(DataCurve normal, int roiScale, Candidate q) {
        // see if we have a mask here
        if (this.phaseMask != null) {
            // Only the peak index is tested against the mask. A masked candidate's score becomes 0
            // but it is still considered afterwards.
            IndexRange maskRange = this.phaseMask.toSequence(normal);
            if (maskRange != null && maskRange.contains(roiScale)) {
                // invalid result -> score = 0
                q.fit.setBestScore(0.0);
            }
        }
    }

    /**
     * Keeps the first keepCount candidates for the next run, and remembers the
     * curve of the best candidate if it is a CO one.
     * @param candidates the selected candidates
     * @param q the best candidate
     */
    private void updateHistory(final List<Candidate> candidates, final Candidate q) {
        // Keeps the CO winner's curve for later use; after a phase winner, midSpectrum is null.
        if (q.kind == Kind.CO) {
            midSpectrum = q.getCurve();
        } else {
            midSpectrum = null;
        }

        // copy candidates from current selection -> retain only top 'k' extra
        // candidates for next iteration, from either kind of input spectrum
        if (this.previousCandidates != null) {
            this.previousCandidates.clear();
            for (int j = 0; j < this.keepCount; j++) {
                if (j < candidates.size()) {
                    final Candidate previousCandidate = candidates.get(j);

                    // record the latest run the candidate was kept in
                    if (runCount > previousCandidate.runTotal) {
                        previousCandidate.runTotal = runCount;
                    }

                    this.previousCandidates.add(previousCandidate);
                }
            }
        }
    }

    /**
     * Logs a candidate statistics.
     * @param i the candidate's position in the selection
     * @param q the candidate
     * @param samplingInterval the spectrum step used to format the interval
     */
    private void logCandidate(int i, Candidate q, double samplingInterval) {
        // log current candidate
        if (!ChartSettings.getInstance().isEnabled()) {
            return;
        }

        QualityEstimator scorer = q.fit.getScorer();
        String scanStats = (scorer != null) ? scorer.toString() : "";
        logger.debug("ROI " + i + ": " + q.kind + "  "+ q.getShiftedInterval(0).formatScaled(samplingInterval) +
                "  " + scanStats + " from run " + q.runIndex + " of " + q.runTotal);
    }

    public DataCurve computeRoiSpectrum(
            FrameCorrelationBank correlations,
            DataCurve referenceAvg, DataCurve outSpecAvg, IndexRange skipIndices) {
        final Curve[] correlationSpectra = correlations.getCorrelations();
        if (correlationSpectra == null || correlationSpectra.length == 0) {
            return null;
        }
        DataCurve coSpectrum = computeBaseSpectrum(correlations.getCorrelations(),
                referenceAvg, outSpecAvg, skipIndices);
        // Filters only the middle correlation spectrum, using the same cached kernel as detection.
        return filterSpectrum(correlationSpectra[correlationSpectra.length / 2], coSpectrum);
    }

    public void setKernelBandwidth(double kernelBandwidth)
    {
        this.kernelBandwidth = kernelBandwidth;
    }

    public void setHalfWidth(int halfWidth)
    {
        // A new half-width only takes effect in kernel design after the cached kernel is rebuilt.
        this.halfWidth = halfWidth;
    }

    class Trace {
        SpectrumFit[] fits;
        List<Candidate> candidates;
        DataCurve baseSpectrum;
        DataCurve fittedSpectrum;
        QualityEstimator summary;
    }
}

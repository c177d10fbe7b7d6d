/*
 * Holds the chainable settings for one correlation; each setter returns this, and the constructor
 * installs a default pipe built through the data factory's chart access.
 */
package eu.alvavan.common.correlation2;

import eu.alvavan.common.data.access.DataFactory;
import eu.alvavan.common.data.entity.OperatingType;
import eu.alvavan.common.pipenetwork.Pipe;
import eu.alvavan.common.pipenetwork.PipeDiameter;
import eu.alvavan.common.pipenetwork.PipeMaterial;

/**
 * Settings for a correlation.
 */
public class CorrelationSettings {

	private String name;

	private Double maxFrequency;

	private OperatingType operatingType;

	/**
	 * Default minimum frequency is 130; the maximum frequency stays null because this class has no
	 * setter for it.
	 */
	private Double minFrequency = 130d;

	/**
	 * Read through getSettings() by CorrelationRunnable and passed as the offset for time-domain
	 * correlation.
	 */
	private int spectrumIndex = 0;
	
	/**
	 * No setter exists, so getMode always returns AUTO.
	 */
	private AlignmentMode mode = AlignmentMode.AUTO;

	/**
	 * A storage quality of zero is the default; DbCorrelationRunnable passes this value on as the
	 * minimum quality needed to store the correlation.
	 */
	private int storageQuality = 0;

	private Pipe<?> pipe;

	/**
	 * Set to false by the constructor and changed only through setManualMode.
	 */
	private boolean manualMode;

	public CorrelationSettings(DataFactory<?, ?, ?> df) {
		pipe = createDefaultPipe(df);
		manualMode = false;
	}
	
	/**
	 * Creates a segment with all three arguments null, then gives it a length of 400, a 100
	 * diameter and cast iron. Its sound velocity is derived from the material for that diameter,
	 * so the values stay consistent.
	 */
	public static Pipe<?> createDefaultPipe(DataFactory<?, ?, ?> df) {
		Pipe<?> pipe2 = df.getChartAccess().createSegment(null, null, null);
		pipe2.setPipeLength(400d);
		pipe2.setDiameter(PipeDiameter.DIAM_100);
		pipe2.setMaterial(PipeMaterial.CAST_IRON);
		pipe2.setSoundVelocity(PipeMaterial.CAST_IRON.soundVelocityFor(PipeDiameter.DIAM_100));
		return pipe2;
	}

	public boolean isManualMode() {
		return manualMode;
	}

	public CorrelationSettings setManualMode(boolean manualMode) {
		this.manualMode = manualMode;
		return this;
	}

	public int getStorageQuality() {
		return storageQuality;
	}

	public CorrelationSettings setStorageQuality(int storageQuality) {
		this.storageQuality = storageQuality;
		return this;
	}

	public Pipe<?> getPipe() {
		return pipe;
	}

	public CorrelationSettings setPipe(Pipe<?> pipe) {
		this.pipe = pipe;
		return this;
	}

	public String getName() {
		return name;
	}

	public CorrelationSettings setName(String name) {
		this.name = name;
		return this;
	}

	public CorrelationSettings setOperatingType(OperatingType operatingType) {
		this.operatingType = operatingType;
		return this;
	}

	public OperatingType getOperatingType() {
		return operatingType;
	}

	public Double getMaxFrequency() {
		return maxFrequency;
	}

	public Double getMinFrequency() {
		return minFrequency;
	}

	public CorrelationSettings setMinFrequency(Double minFrequency) {
		this.minFrequency = minFrequency;
		return this;
	}

	public int getSpectrumIndex() {
		return spectrumIndex;
	}

	public CorrelationSettings setSpectrumIndex(int spectrumIndex) {
		this.spectrumIndex = spectrumIndex;
		return this;
	}

	public AlignmentMode getMode() {
		return mode;
	}

	
}

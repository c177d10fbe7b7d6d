/*
 * Defines an identifiable spectrum recording with a sampling rate and its spectrum values.
 */
package eu.alvavan.common.project.deployment;

import eu.alvavan.common.data.entity.Identifiable;

public interface SpectrumRecording extends Identifiable {
	double getSamplingRate();
	void setSamplingRate(double samplingRate);
	float[] getSpectrumData();
	/**
	 * The setter takes doubles while the getter returns floats.
	 */
	void setSpectrumData(double[] spectrumData);
}

package eu.alvavan.common.fingerprint;

import eu.alvavan.common.sensor.logger.signal.SignalBlock;
import eu.alvavan.common.util.ArrayConverter;

/**
 * A similarity scorer compares blocks of data (rows) and computes a similarity score for
 * them.
 *
 * @param <S> The type of the prepared source data.
 */
public abstract class SimilarityScorer<S> {

  /**
   * Extracts the columns holding the prepared source data.
   *
   * @param logBlock The block to read from.
   * @return The prepared source data.
   */
  protected abstract S extractData(SignalBlock<?> logBlock);

  /**
   * Compares a section of source 1 to a section of source 2 and returns the score.
   *
   * @param s1 The source 1.
   * @param s2 The source 2.
   * @param offset1 The offset for source 1.
   * @param offset2 The offset for source 2.
   * @param length The length of section.
   *
   * @return The raw score of the section.
   */
  protected abstract float countMatches(
          S s1,
          S s2,
          int offset1,
          int offset2,
          int length);

  /**
   * Compares blocks of source 1 against blocks of source 2 and writes the matching score
   * into an array.
   *
   * @param row1 The block row 1.
   * @param row2 The block row 2.
   * @param offset1 The offset for source 1.
   * @param offset2 The offset for source 2.
   * @param result The result array.
   * @param range The number of scores to compute.
   * @param blockLength The size of each block
   * @param reverseCompare If true, offset 2 is decremented on even steps and offset 1
   * incremented on odd steps; if false, offset 1 is incremented on every step.
   */
  public void compareBlocks(
          SignalBlock<?> row1,
          SignalBlock<?> row2,
          int offset1,
          int offset2,
          float[] result,
          int range,
          int blockLength,
          boolean reverseCompare) {

    // prepare data
    S s1 = extractData(row1);
    S s2 = extractData(row2);

    compareBlocks(s1, s2, offset1, offset2, result, range, blockLength, reverseCompare);
  }

  /** 
   * Compares blocks of source 1 against blocks of source 2 and writes the matching score 
   * into an array.
   *
   * @param s1 Source data 1.
   * @param s2 Source data 2.
   * @param offset1 The offset for source 1.
   * @param offset2 The offset for source 2.
   * @param result The result array.
   * @param range The number of scores to compute.
   * @param blockLength The size of each block
   * @param reverseCompare If true, offset 2 is decremented on even steps and offset 1
   * incremented on odd steps; if false, offset 1 is incremented on every step.
   */
  public void compareBlocks(
          S s1,
          S s2,
          int offset1,
          int offset2,
          float[] result,
          int range,
          int blockLength,
          boolean reverseCompare) {

    for (int absPos = 0; absPos < range; absPos++) {
      try {
        // The raw score is divided by blockLength to give a per-sample score; blockLength must not
        // be zero.
        result[absPos] = countMatches(s1, s2, offset1, offset2, blockLength) / blockLength;
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw new ScoringException(ex);
      }

      // In reverse mode the two offsets move apart alternately, so result covers shifts in both
      // directions around the start.
      if (reverseCompare && absPos % 2 == 0) {
        offset2--;
      } else {
        offset1++;
      }
    }
  }

  /**
   * Scorer based on matching bits between 2 bit fields.
   */
  public static final SimilarityScorer<long[][]> bitScorer = new SimilarityScorer<long[][]>() {

    @Override
    protected long[][] extractData(SignalBlock<?> logBlock) {
      return logBlock.getRunLengths();
    }

    private static final int INT64_SIZE = 64;

    @Override
    protected float countMatches(
            long[][] s1,
            long[][] s2,
            int offset1,
            int offset2,
            int size) {

      long bitSum;
      bitSum = 0;
      // one bit field per bit shift of the offset
      int bitPosition1 = offset1 % INT64_SIZE;
      int bitPosition2 = offset2 % INT64_SIZE;
      long[] bits1 = s1[bitPosition1];
      long[] bits2 = s2[bitPosition2];
      offset1 = offset1 / INT64_SIZE;
      offset2 = offset2 / INT64_SIZE;
      int numFullInt64 = size / INT64_SIZE;
      int offset;
      for (offset = 0; offset < numFullInt64; offset++) {
        bitSum += Long.bitCount(bits1[offset1 + offset] ^ bits2[offset2 + offset]);
      }
      int remainder = size % INT64_SIZE;
      if (remainder > 0) {
        // mask keeps the leading 'remainder' bits of the last word
        int shift = remainder - 1;
        long currentInt64 = bits1[offset1 + offset];
        bitSum += Long.bitCount((bits2[offset2 + offset] ^ currentInt64)
                & (Long.MIN_VALUE >> shift));
      }

      // Agreeing bits count +1 and differing bits -1: size minus twice the mismatches, scaled by
      // 100. With 64 bits and 16 mismatches this gives 3200.
      return (size - (bitSum * 2)) * 100.0F;
    }

  };

  /**
   * Scorer based on the dot product of 2 float arrays.
   */
  public static final SimilarityScorer<float[]> floatScorer = new SimilarityScorer<float[]>() {

    @Override
    protected float[] extractData(SignalBlock<?> logBlock) {
      return extractFloats(logBlock);
    }

    protected float[] extractFloats(SignalBlock<?> logBlock) {
      return ArrayConverter.intsToFloats(logBlock.decodeValues());
    }

    @Override
    protected float countMatches(float[] s1, float[] s2, int offset1, int offset2, int length) {
      float score = 0f;
      for (int iOffset = 0; iOffset < length; iOffset++) {
        // Throws ArrayIndexOutOfBoundsException when an offset plus length passes the array end,
        // which compareBlocks turns into ScoringException.
        score += s1[offset1 + iOffset] * s2[offset2 + iOffset];
      }

      return score;
    }

  };

  /**
   * This exception is thrown if there is an error in similarity scoring, for example if
   * the ranges do not match.
   */
  public static class ScoringException extends RuntimeException {

    public ScoringException(ArrayIndexOutOfBoundsException e) {
      super(e);
    }

  }

}

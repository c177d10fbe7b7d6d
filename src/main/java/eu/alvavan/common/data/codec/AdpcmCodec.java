/*
 * Decodes adaptive differential PCM codes into signed samples: each code adds a scaled step to a
 * running predictor or subtracts it, then moves a step-table index. decode takes 4-bit codes,
 * yielding 16-bit values with indices 0–88; decodeWide takes 6-bit codes, yielding 24-bit values
 * with indices 0–146 that run through STEP_TABLE and then WIDE_STEP_TABLE. One-argument overloads
 * resume from the predictor and index stored by the last call, while three-argument overloads
 * start from the given values and overwrite the stored ones. reset zeroes only the narrow pair.
 */
package eu.alvavan.common.data.codec;

public class AdpcmCodec {
	
	
	/**
	 * Narrow and wide state are kept apart and all start at 0, so a first one-argument call begins
	 * from predictor 0 and index 0.
	 */
	private int predictor, stepIndex, widePredictor,	wideStepIndex;
	
	
	static final int STEP_TABLE[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 
		80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 
		963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 
		7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/**
	 * Entries 8–15 repeat 0–7 because bit 3 only sets the sign.
	 */
	static final int INDEX_TABLE[] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	


	 static int WIDE_STEP_TABLE[] = {  36055, 39672, 43652, 48032, 52850, 58153, 63987, 70406, 77470, 
		85242, 93794, 103204, 113558, 124951, 137487, 151281, 166458, 183158, 201534, 221753, 244001, 
		268481, 295416, 325054, 357666, 393549, 433033, 476477, 524280, 576880, 634756, 698439, 768511, 
		845613, 930450, 1023799, 1126513, 1239532, 1363890, 1500725, 1651287, 1816955, 1999244, 2199822, 
		2420522, 2663365, 2930571, 3224585, 3548097, 3904065, 4295747, 4726724, 5200940, 5722733, 6296875, 
		6928619, 7623743, 8388607 };
	
	 /**
	  * Indexed by the five magnitude bits (data & 0x1f), so it has 32 entries.
	  */
	 static int WIDE_INDEX_TABLE[] = {  -2, -2, -2, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 1, 1, 2, 3, 3, 4, 5, 6, 7, 8, 10 };


	public AdpcmCodec() {
		
		
		
	}

	public int decode(int data) {
		return decode(data,predictor,stepIndex	);
	}
	
	/**
	 * Example: stepIndex 0 gives step 7, and data 5 adds 7>>2 = 1 and 7 for a delta of 8, so the
	 * predictor rises by 8 and the index moves by INDEX_TABLE[5] = 4. data must be 0–15 and
	 * stepIndex 0–88, or a table lookup throws.
	 */
	public int decode(int data, int predictor, int stepIndex) {
		int delta;
		int step;
		
		this.stepIndex = stepIndex;
		
		step = STEP_TABLE[this.stepIndex];
		delta = 0;
		if( (data&1)!=0 ) delta += step>>2;
		if( (data&2)!=0 ) delta += step>>1;
		if( (data&4)!=0 ) delta += step;
		delta += step>>3;
		if( (data&8)!=0 ) {
			predictor -= delta;
		} else {
			predictor += delta;
		}
		
		// clamp to 16-bit range
		if( predictor>0x7fff ) {
			predictor=0x7fff;
		}
		if( predictor<-0x8000 ) {  
			predictor=-0x8000;
		}
		this.stepIndex += INDEX_TABLE[data];
		if(	this.stepIndex < 0) this.stepIndex = 0;
		if(	this.stepIndex > 88) this.stepIndex = 88;
		this.predictor = predictor;
		return this.predictor;
	}
	public synchronized void reset() {
	    this.predictor = 0;
	    this.stepIndex = 0;
	  }

	public int decodeWide(int data) {
		
		return decodeWide(data, widePredictor, wideStepIndex);
		
		
	}
	
	/**
	 * Example from index 0 (step 7): data 0x1f gives delta 0+7+3+1 = 11, so the predictor rises by
	 * 11 and the index by WIDE_INDEX_TABLE[31] = 10.
	 */
	public int decodeWide(int data, int predictor, int stepIndex) {
		int delta;
		int step;
		
		this.wideStepIndex = stepIndex;
		
		if ( this.wideStepIndex > 88 )
        {
            step = WIDE_STEP_TABLE[ this.wideStepIndex - 89 ];
        }
        else
        {
            step = STEP_TABLE[ this.wideStepIndex ];
        }

        
        delta = step >> 3 ;
        
        if ( (data & 0x10 ) != 0)
        {
            delta += step;
        }
        if ( (data & 0x08  ) != 0)
        { 
        	delta += step >> 1;
        }
        if ( (data & 0x04) != 0)
        {
        	delta += step >> 2;
        }
        if ( (data & 0x02) != 0 )
        {
        	delta += step >> 3;
        }
        if ( (data & 0x01) != 0 )
        {
        	delta += step >> 4;
        }                        
        if ( (data & 0x20 ) != 0)
        {
        	 predictor -= delta;
        }
        else
        {
        	 predictor += delta;
        }


		// clamp to 24-bit range
		if( predictor>8388607 ) {
			predictor=8388607;
		} else if( predictor<-8388608 ) {
			predictor=-8388608;
		}
  	    this.widePredictor = predictor;
		// The index adapts only while the sample is strictly within ±8388000, so near saturation
		// the step size stays put.
		if( this.widePredictor > -8388000 && this.widePredictor < 8388000 )
		{
		    this.wideStepIndex += WIDE_INDEX_TABLE[ data & 0x1f ];
		}

    	if( this.wideStepIndex < 0) this.wideStepIndex = 0;
		if( this.wideStepIndex > 146) this.wideStepIndex = 146;
		
		return this.widePredictor;
		
	}

	
}

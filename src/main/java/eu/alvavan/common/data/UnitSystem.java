/*
 * Two unit systems, each with a key and a unit symbol; getUnit gives "mm" for METRIC and "in" for
 * IMPERIAL.
 */
package eu.alvavan.common.data;

public enum UnitSystem {
	METRIC("metricSystem", "mm"){
		
	},
	IMPERIAL("imperialSystem", "in"){
		
	};
	
	
	
	public String getUnit() {
		return unit;
	}

	private UnitSystem(String key, String unit) {
		this.key = key;
		this.unit = unit;
	}

	private String key, unit;

	
	

	}

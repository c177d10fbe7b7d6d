/*
 * Maps serial numbers to a product series. Each constant supplies its own range test, and
 * fromSerial returns the first constant in declaration order whose test accepts the serial, or
 * null. The ranges shown do not overlap. fromOrdinal and getIndex tie indices to declaration
 * order.
 */
package eu.alvavan.common.data.device;

public enum DeviceSeries {
	ZS800("ZS 800", "zs_800") {
		@Override
		public boolean matchesSerial(int serial) {
			return serial >= 100001 && serial <= 389999;
		}
	},
	ZS820("ZS 820", "zs_820") {
		@Override
		public boolean matchesSerial(int serial) {
			return serial >= 400001 && serial <= 799999;
		}

	},
	HISCAN("HISCAN", "hiscan") {
		@Override
		public boolean matchesSerial(int serial) {
			return serial >= 4300000 && serial <= 4799999;
		}
	},
	EASYSCAN("EASYSCAN", "zs_820") {
		@Override
		public boolean matchesSerial(int serial) {
			// EASYSCAN takes the lower half of each 100000 block from 2300000 to 2799999 and
			// MULTISCAN the upper half, so 2412345 is EASYSCAN and 2460000 is MULTISCAN.
			return serial >= 2300000 && serial <= 2349999 || serial >= 2400000 && serial <= 2449999
					|| serial >= 2500000 && serial <= 2549999 || serial >= 2600000 && serial <= 2649999
					|| serial >= 2700000 && serial <= 2749999;
		}
	},
	MULTISCAN("MULTISCAN", "zs_820"){
		@Override
		public boolean matchesSerial(int serial) {
			return serial >= 2350000 && serial <= 2399999 || serial >= 2450000 && serial <= 2499999
					|| serial >= 2550000 && serial <= 2599999 || serial >= 2650000 && serial <= 2699999
					|| serial >= 2750000 && serial <= 2799999;
		}
	},
	NBIOT("NB-IoT", "nbiot"){
		@Override
		public boolean matchesSerial(int serial) {
			// 0x1000000 is 16777216, so the accepted range is 500000000 to 516777215.
			return serial >= 500000000 && serial < 500000000 + 0x1000000;
		}
	
	};
	private String displayName, key;

	private DeviceSeries(String displayName, String key) {
		this.displayName = displayName;
		this.key = key;
	}

	/**
	 * Inverse of getIndex; an ordinal outside 0–5 throws ArrayIndexOutOfBoundsException.
	 */
	public static DeviceSeries fromOrdinal(int ordinal) {
		return DeviceSeries.values()[ordinal];
	}

	public int getIndex() {
		return ordinal();
	}

	/**
	 * Matches a device series to a device serial number, based on range of serial numbers.
	 */
	public abstract boolean matchesSerial(int serial);


	public static DeviceSeries fromSerial(int serial) {
		for (DeviceSeries series : values()) {
			if (series.matchesSerial(serial))
				return series;
		}
		return null;
	}

	public String toString() {
		return displayName;
	}

}

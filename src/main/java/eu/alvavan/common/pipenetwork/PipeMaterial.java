/*
 * Lists pipe materials, each with a display label, a text key and a table of sound velocities per
 * standard pipe size. soundVelocityFor looks up a velocity by the size's ordinal in PipeDiameter,
 * so these tables and that enum's declaration order must stay in step. OTHER has no table, and
 * setLabel changes the label of a shared constant for every user of it.
 */
package eu.alvavan.common.pipenetwork;

import java.util.EnumSet;

public enum PipeMaterial {

	/**
	 * Each table holds 22 values, one per standard size from DIAM_18 to DIAM_2000 in
	 * PipeDiameter's declaration order; adding or reordering sizes there shifts these indices.
	 */
	CAST_IRON("castIronMaterial", "Cast Iron, Grey Iron", new double[] { 1400,
			1378, 1362, 1354, 1339, 1320, 1310, 1292, 1255, 1255, 1226, 1204,
			1186, 1145, 1126, 1100, 1083, 1062, 1050, 1040, 1033, 1030 }), 
	DUCTILE_IRON("ductileIronMaterial", "Ductile Iron", new double[] { 1440,
			1431, 1418, 1402, 1386, 1360, 1340, 1320, 1296, 1279, 1228, 1194,
			1172, 1130, 1105, 1082, 1057, 1028, 1010, 985, 965, 955 }), 
	DUCTILE_IRON_CL("ductileIronCLMaterial", "Ductile Iron Cement Lined", new double[] { 1440,
			1431, 1418, 1402, 1386, 1360, 1340, 1320, 1296, 1279, 1228, 1194,
			1172, 1130, 1105, 1082, 1057, 1028, 1010, 985, 965, 955 }), 
	STEEL("steelMaterial", "Steel", new double[] { 1440,
			1431, 1418, 1402, 1386, 1360, 1340, 1320, 1296, 1279, 1228, 1194,
			1172, 1130, 1105, 1082, 1057, 1028, 1010, 985, 965, 955 }),
	STEEL_CL("steelCLMaterial", "Steel Cement Lined", new double[] { 1390, 1371, 1359, 1350, 1332, 1303,
			1277, 1252, 1228, 1205, 1179, 1145, 1116, 1058, 1040, 1034, 993,
			940, 939, 935, 931, 935 }), 
	COPPER("copperMaterial", "Copper", new double[] { 1327, 1289,
			1253, 1240, 1215, 1196, 1184, 1175, 1100, 1085, 1105, 1107, 1065,
			1058, 1048, 1040, 1025, 1015, 1005, 995, 986, 981 }), 
	LEAD("leadMaterial", "Lead", new double[] { 1073, 1050, 1038, 1031,
			1016, 1000, 990, 978, 960, 950, 936, 922, 916, 900, 886, 877, 862,
			852, 840, 829, 820, 815 }), 
	AC("acMaterial", "Asbestos Cement", new double[] { 1310,
			1303, 1295, 1290, 1265, 1230, 1193, 1129, 1085, 1060, 1029, 1010,
			985, 970, 960, 935, 930, 925, 920, 915, 910, 905 }), 
	PCCP("pccpMaterial", "Prestressed Concrete Cylinder Pipe", new double[] {
			1430, 1408, 1392, 1384, 1369, 1350, 1340, 1322, 1285, 1285, 1256,
			1234, 1216, 1175, 1160, 1110, 1077, 1051, 1034, 1000, 964, 940 }), 
	UPVC("upvcMaterial", "PVC, UPVC", new double[] { 559, 503, 497, 494,
			487, 483, 483, 483, 483, 483, 483, 483, 483, 483, 483, 483, 483,
			483, 483, 483, 483, 483 }), 
	MDPE("mdpeMaterial", "MDPE, PE80", new double[] { 425, 379, 376,
			375, 375, 372, 373, 372, 372, 377, 376, 376, 376, 376, 375, 374,
			335, 335, 335, 335, 335, 335 }), 
	HDPE("hdpeMaterial", "HDPE, PE100", new double[] { 466, 462, 458, 454, 452,
			408, 408, 406, 405, 405, 409, 409, 409, 409, 409, 408, 366, 364,
			364, 364, 364, 364 }), 
	GRP("grpMaterial", "Glass Reinforced Plastic", new double[] { 960, 940, 925,
			916, 900, 883, 871, 858, 840, 830, 819, 783, 783, 767, 761, 763,
			755, 758, 751, 748, 745, 742 }), 
	PE_AL_PE("PE_AL_PEMaterial", "PE/AL/PE Composite", new double[] { 981, 971, 968, 962, 954, 947,
			941, 936, 928, 922, 917, 910, 906, 898, 892, 887, 880, 873, 869,
			863, 858, 855 }), 
	/**
	 * A null table makes soundVelocityFor return NaN for every size.
	 */
	OTHER("otherMaterial", "Other", null);

	/**
	 * Every material except OTHER, that is, the ones that have a velocity table.
	 */
	public static final EnumSet<PipeMaterial> knownMaterials = EnumSet
			.complementOf(EnumSet.of(OTHER));

	private String key;
	private String label;

	private final double[] soundVelocities;

	private PipeMaterial(String key, String label, double[] soundVelocities) {
		this.key = key;
		this.soundVelocities = soundVelocities;
		this.label = label;
	}

	/**
	 * @param pipeSize
	 *            - the nominal pipe size, indexed by its ordinal
	 * @return sound velocity (m/s) or <code>Double.NaN</code> if pipeSize
	 *         is DIAM_CUSTOM or no velocities are known for this material.
	 */
	public double soundVelocityFor(PipeDiameter pipeSize) {
		// The custom size is checked first because its ordinal, 22, is one past the end of each
		// table; e.g. CAST_IRON with DIAM_100 (ordinal 7) gives 1292.
		return (soundVelocities == null || pipeSize == PipeDiameter.DIAM_CUSTOM) ? Double.NaN : soundVelocities[pipeSize.ordinal()];
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Changes what toString returns for this constant throughout the running program, since each
	 * enum constant is a single shared instance.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

}

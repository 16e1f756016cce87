package com.tordevik.vrta.comms;

/**
 * Contains a list of parameter definitions, decoded from a comma separated
 * format string.
 */
public class VECUParams {

	private final VECUParam[] m_Params;

	/**
	 * Construction (encapsulates the entire definition).
	 *
	 * @param kind   default name, e.g. "Param" or "Value"
	 * @param format comma separated definitions
	 */
	public VECUParams(String kind, String format) {
		// A null or empty format gives zero parameters, not a single empty one.
		if (format == null || format.isEmpty()) {
			m_Params = new VECUParam[0];
		} else {
			// A plain comma split. The index is 1-based and the limit is the total count, so a
			// lone definition takes the bare kind as its name.
			String[] param_defs = format.split(",");

			m_Params = new VECUParam[param_defs.length];
			for (int i = 0; i < m_Params.length; ++i) {
				m_Params[i] = new VECUParam(kind, param_defs[i], i + 1, param_defs.length);
			}
		}
	}

	/**
	 * The number of parameters in the definition
	 *
	 * @return 0, n
	 */
	public int size() {
		return m_Params.length;
	}

	/**
	 * The help string
	 *
	 * @return help
	 */
	public String help() {
		String[] helps = new String[m_Params.length];
		for (int i = 0; i < m_Params.length; ++i) {
			helps[i] = m_Params[i].toString();
		}
		return Utilities.join(helps, ", ");
	}

	/**
	 * Provides the VECUParam at the specified index
	 *
	 * @param i in list of params
	 * @return VECUParam
	 */
	public VECUParam index(int i) {
		return m_Params[i];
	}
}

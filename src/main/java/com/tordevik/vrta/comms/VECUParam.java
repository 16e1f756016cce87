package com.tordevik.vrta.comms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a VECU parameter. Encodes or decodes a single parameter using the Reflective printf format.
 * The parameter is specified by the format, optionally followed by a space and
 * the param name with its info in curlies:
 * <format> name{info}
 */
public class VECUParam {

	/**
	 * All fields are set once, from the definition string, during construction.
	 */
	private String m_Constraint;
	private char m_BaseType;
	private String m_Name;
	private String m_Info;
	private String m_Format;
	private int m_Bits;
	private int m_Bytes;
	private int m_Min;
	private int m_Max;

	/**
	 * Parameter/Value definitions (encapsulates one definition)
	 *
	 * @param kind       default name, e.g. "Param" or "Value"
	 * @param definition the definition
	 * @param index      index in list of definitions
	 * @param limit      the number of definitions in the list
	 */
	public VECUParam(String kind, String definition, int index, int limit) {
		DecodeDefinition(kind, definition, index, limit);
	}

	@Override
	public final String toString() {
		if (m_Info.isEmpty())
			return m_Name + "=" + m_Format;
		return m_Name + "[" + m_Info + "]=" + m_Format;
	}

	/**
	 * @return the reflective format type
	 */
	public final char format_type() {
		return m_BaseType;
	}

	/**
	 * @return the reflective format type
	 */
	public final String base_type() {
		return String.valueOf(m_BaseType);
	}

	/**
	 * @return name of this param/value (the bit before open brace)
	 */
	public final String name() {
		return m_Name;
	}

	/**
	 * @return info of this param/value (the bit after open brace, but before close brace)
	 */
	public final String info() {
		return m_Info;
	}

	/**
	 * @return format of this param/value (the bit before the name)
	 */
	public final String format() {
		return m_Format;
	}

	/**
	 * How many bits in the helper
	 *
	 * @return 0, n
	 */
	public final int bits() {
		return m_Bits;
	}


	/**
	 * How many bytes in the helper
	 *
	 * @return 0, n
	 */
	public final int bytes() {
		return m_Bytes;
	}

	public final int min() {
		return m_Min;
	}

	public final int max() {
		return m_Max;
	}


	/**
	 * The first group is greedy, so "a{b}{c}" gives the name "a{b}" and the info "c".
	 */
	private final Pattern StdNameInfoMatch = Pattern.compile("(.*)\\{(.*)\\}");

	private void DecodeDefinition(String kind, String definition, int index, int limit) {
		// If the definition contains a space, the bit after is the Name{Info}
		int name_and_info_start = definition.indexOf(' ');

		// Example: "%d:8 speed{km/h}" gives format "%d:8", name "speed" and info "km/h". A space
		// at index 0 is not taken as the name separator.
		if (name_and_info_start > 0) {
			// Split the parameter as it is in the format <%h abc{qwe}>
			String name_and_info = definition.substring(name_and_info_start + 1);
			Matcher match = StdNameInfoMatch.matcher(name_and_info);

			if (match.matches()) {
				m_Name = match.group(1);
				m_Info = match.group(2);
			} else {
				m_Name = name_and_info;
				m_Info = "";
			}

			// We found a name - everything before is the wag string
			m_Format = definition.substring(0, name_and_info_start);
		} else {
			// If nothing found, then use the default name (param1 etc)
			m_Name = (limit == 1) ? kind : kind + index; // only one kind show no index (suppose the normal case)
			m_Info = "";
			m_Format = definition;
		}

		// Search for any constraint after the final colon
		m_Constraint = "";
		int constraint_start = m_Format.lastIndexOf(":");
		// The last colon wins, so "%d:8" gives the constraint "8". A colon at index 0 is ignored.
		if (constraint_start > 0) {
			m_Constraint = m_Format.substring(constraint_start + 1);
		}

		// A format that does not start with '%' is typed 'e'. A format shorter than two characters
		// leaves the type as '\0', which then takes the default branches.
		if (m_Format.length() >= 2) {
			if (m_Format.charAt(0) == '%') {
				m_BaseType = m_Format.charAt(1);
			}
			else
				m_BaseType = 'e';
		}

		// Find restrictions, if they are present
		DecodeConstraint(m_Constraint);
	}

	private final Pattern BitMatch = Pattern.compile("^(\\d+)");
	private final Pattern WidthMatch = Pattern.compile("!(\\d+)");
	private final Pattern RangeMatch = Pattern.compile(";(\\d+);(\\d+)");

	private void DecodeConstraint(String constraint) {
		Matcher match = BitMatch.matcher(constraint);

		switch (m_BaseType) {
		case 's':
			// Strings: the number gives the size in bytes
			m_Bits = 0;
			m_Bytes = match.find() ? Integer.parseInt(match.group(1)) : 0;
			break;
		case 'a':
			// Arrays: the number gives the size in bytes
			m_Bits = 0;
			m_Bytes = match.find() ? Integer.parseInt(match.group(1)) : 0;
			break;
		default:
			// Without a numeric constraint, non-string and non-array types default to 32 bits.
			m_Bits = match.find() ? Integer.parseInt(match.group(1)) : 32;
			m_Bytes = 0;
			break;
		}

		match = WidthMatch.matcher(constraint);

		switch (m_BaseType) {
		case 'a':
		case 's':
			// No width for arrays and strings
			break;
		default:
			m_Bytes = match.find() ? Integer.parseInt(match.group(1)) : m_Bits / 8;
			break;
		}

		// Min and max both stay 0 unless a range is matched.
		m_Min = 0;
		m_Max = 0;

		match = RangeMatch.matcher(constraint);

		switch (m_BaseType) {
		case 'e':
		case 's':
		case 'a':
			// No range for enumerations, strings and arrays
			break;
		default:
			if (match.find()) {
				m_Min = Integer.parseInt(match.group(1));
				m_Max = Integer.parseInt(match.group(2));
			}
			break;
		}
	}
}

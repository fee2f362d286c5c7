/*
 * Turns one semicolon-separated measurement line into a Measure and renders it back as table cells
 * or CSV text. extract splits the line into fields. In emulsion mode it first reads transmission
 * values from the first field, using index maps taken from Conf, and derives water, oil part and
 * brightness through Formula; it then fills the fields shared by both modes. get follows the
 * column order of titles(), while getEmulsionValue and toEmulsionCSV follow getEmulsionCSVHeader.
 * Both replace the point with Main.decimalSeparator only at output time. An empty measure renders
 * as empty strings everywhere.
 */
package objects;

import data.Conf;
import data.Formula;
import data.Word;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import main.Main;

public class Measure {
	
	/**
	 * The titles are resolved at class load and again by Main.refresh, so a language switch
	 * relabels them. Their order matches the indices of get().
	 */
	public static String[] titles = titles();

	/** The titles in the language now loaded. */
	public static String[] titles() {
		return new String[] { Word.word("index"), Word.word("channel"), Word.word("calID"), Word.word("value"), Word.word("unit"), Word.word("mean"), Word.word("error"), Word.word("commentUnit"), Word.word("commentUser"), Word.word("timestamp", "Time") };
	}
	/**
	 * These tables are indexed by the channel number in field 1 of an incoming line and must be
	 * filled before extract is called. Otherwise extract catches the exception and returns null.
	 */
	public static String[] channel_names;
	public static String[] channel_ids;

	/**
	 * Each map holds five positions into the split transmission tokens, for t0, t1, t2, t3 and xy
	 * in that order.
	 */
	private static int[] emul_to_trans_map = new int[5];
	private static int[] emul_to_trans_map_ngo = new int[5];

	public String index;
	public String channel;
	public String calID;
	public String unit;
	public String mean;
	public String error;
	public String commentUnit;
	public String commentUser;
	public double value;
	public double brightness;
	public double xy;
	public double t0;
	public double t1;
	public double t2;
	public double t3;
	public double eoil;
	public double water;
	public LocalDateTime timestamp;
	public int temperature = 0;
	
	/**
	 * Only createEmptyMeasure changes this type; the render methods check it to output empty
	 * strings.
	 */
	public measureType mType = Measure.measureType.MEASURE_NORMAL;

	public static enum measureType {
		MEASURE_NORMAL,
		MEASURE_EMULSION,
		MEASURE_EMPTY
	}
	
	static {
				
		// The maps are read once, when the class is loaded, so Conf must already be loaded by
		// then. A configuration loaded later does not change them.
		for(int i=0; i<5; i++)
			emul_to_trans_map[i] = Conf.getConfigValueInt("emul_to_trans_map_" + i);
		
		for(int i=0; i<5; i++)
			emul_to_trans_map_ngo[i] = Conf.getConfigValueInt("emul_to_trans_map_ngo_" + i);
		
	}

	public static Measure extract(String m) {
		
		// Check correctness
		ResultWater res_water = null;
		String[] elements = m.split(";");
		// Only fields 0 to 9 are read, so an optional eleventh field is accepted and ignored. Any
		// other count gives null.
		if (elements.length != 10 && elements.length != 11)
			return null;
		try {
			Measure result = new Measure();
			// Manipulation if EmulsionMode is active
			if (Main.EmulsionMode == true) {
				// trans:1344, 2692, 2692, 2, XY:-1
				String temp = elements[0];
				// For "trans:1344, 2692, 2692, 2, XY:-1" the replacements give "1344, 2692, 2692,
				// 2,  -1" and then "1344  2692  2692  2   -1". Collapsing and trimming leaves five
				// tokens: 1344, 2692, 2692, 2 and -1.
				temp = temp.replace("General Offset XY:", "");
				temp = temp.replace("Trans:", "");
				temp = temp.replace("trans:", "");
				temp = temp.replace("XY:", " ");
				temp = temp.replace(",", " ");
				Main.log.fine("incoming data: " + m);
				Main.log.fine("incoming emulsion data: " + temp);
				// Collapse repeated spaces
				while (temp.contains("  ")) temp = temp.replace("  ", " ");
				temp = temp.trim();
				String[] trans = temp.split(" ");
				// A leading token "e" is dropped by shifting every following token one place left,
				// so the map positions count from the first number.
				if (trans[0].toLowerCase().trim().equals("e")) {
					Main.log.finer("g1 detected: " + temp);
					for (int i = 1; i < trans.length; i++)
						trans[i - 1] = trans[i];
				}
				// Values
				result.index = "-"; 
				String log_trans = "";
				for(String t : trans)
					log_trans += t + ";  ";
				Main.log.finer("isNGO: " + ( Main.APP_DEVICE.isNGO() ? "y" : "n") );
				Main.log.finer("incoming[]: " + log_trans );
				// A bad or missing token is only logged. The t values and xy that were not parsed
				// stay at 0.0, and the water and oil calculation still runs on them.
				try {
					if(!Main.APP_DEVICE.isNGO()) {
						result.t0 = Double.parseDouble(trans[ emul_to_trans_map[0] ]);
						result.t1 = Double.parseDouble(trans[ emul_to_trans_map[1] ]);
						result.t2 = Double.parseDouble(trans[ emul_to_trans_map[2] ]);
						result.t3 = Double.parseDouble(trans[ emul_to_trans_map[3] ]);
						result.xy = Double.parseDouble(trans[ emul_to_trans_map[4] ]);
					} else {
						result.t0 = Double.parseDouble(trans[ emul_to_trans_map_ngo[0] ]);
						result.t1 = Double.parseDouble(trans[ emul_to_trans_map_ngo[1] ]);
						result.t2 = Double.parseDouble(trans[ emul_to_trans_map_ngo[2] ]);
						result.t3 = Double.parseDouble(trans[ emul_to_trans_map_ngo[3] ]);
						result.xy = Double.parseDouble(trans[ emul_to_trans_map_ngo[4] ]);
					}
				} catch (NumberFormatException e) {
					Main.log.warning("NumberFormatException in parsing emulsion trans values " + e);
				} catch (Exception e) {
						Main.log.warning("Exception in parsing emulsion trans values" + e);
				}
				Main.log.finer("t0: " + result.t0 + "  t1: " + result.t1 + "  t2: " + result.t2 + "  t3: " + result.t3 + "  xy: " + result.xy);
				res_water = Formula.getWater(result);
				result.water = res_water.water;
				result.eoil = Formula.getEOil(result);
				result.brightness = Formula.getBrightness(result);
				// Apply postcalibration
				result.water = Formula.applyPostCalibration(result.water, Formula.CALIB_WATER);
				result.eoil = Formula.applyPostCalibration(result.eoil, Formula.CALIB_EOIL);
				result.brightness = result.t0 + result.t1 + result.t2 + result.t3;
				// Round
				result.xy = Math.round(result.xy * 10000) / 10000.0;
				result.water = Math.rint(result.water * 10000) / 10000.0; // keeps NaN (too much water)
				result.eoil = Math.round(result.eoil * 10000) / 10000.0;
				result.brightness = Math.round(result.brightness * 10000) / 10000.0;
				// Log
				Main.log.fine("Water:      " + result.water);
				Main.log.fine("EOil:       " + result.eoil);
				Main.log.fine("Brightness: " + result.brightness);

			} else {
				Main.log.fine("incoming measure: " + m);
				// In emulsion mode field 0 holds the transmission text, so the index is set to "-"
				// there. Only normal mode takes it from field 0.
				result.index = elements[0].trim();
			}
			// Get channel by index
			int k = Integer.parseInt(elements[1].trim());
			// An unknown channel number throws an ArrayIndexOutOfBoundsException, which the outer
			// catch turns into a null result.
			result.channel = Measure.channel_names[k];
			result.calID = Measure.channel_ids[k];
			// Wert
			Main.log.finer("elements[3] " + elements[3].trim());
			result.value = Double.parseDouble(elements[3].trim());
			// PostCalibration
			result.value = Formula.applyPostCalibration(result.value, Formula.CALIB_OIL);
			result.unit = elements[4].trim();
			if (Main.EmulsionMode) {
				Main.log.fine("unit: '" + result.unit + "'");
				// Water and oil part are scaled to match the unit of the line. For example, 0.0123
				// in g/m² becomes 12.3 for mg/m2 or mg/sqm. Any other unit leaves the values
				// unchanged.
				if (result.unit.equals("mg/m2") || result.unit.equals("mg/sqm")) {
					result.water *= 1000.0;
					result.eoil *= 1000.0;
					Main.log.fine("mg/m2");
				} else if (result.unit.equals("mg/sqft")) {
					result.water *= Main.QUADRATFUSSFAKTOR;
					result.eoil *= Main.QUADRATFUSSFAKTOR;
					Main.log.fine("mg/sqft");
				} else
					Main.log.fine("g/m2");
			}
			// Every '2' in the unit text is replaced, so "mg/m2" becomes "mg/m²".
			result.unit = result.unit.replaceAll("2", "\u00b2"); // 2 -> ²
			result.mean = elements[5];
			// On devices that are not NGO, a mean that parses to zero is shown as "-". A mean that
			// does not parse is kept as it came in.
			if (Main.APP_DEVICE.isNGO() == false) {
				try {
					double d = Double.parseDouble(result.mean);
					if (d == 0.0) result.mean = "-";
				} catch (NumberFormatException e) { Main.log.finest("parseDouble m.mean failed"); }
			}
			result.error = elements[6];
			result.commentUnit = "";
			// Kommentar Unit
			if (elements[7].equals("-")==false) result.commentUnit = elements[7];
			if (elements[8].equals("-")==false) result.commentUnit += (result.commentUnit.equals("")?"":" / ") + elements[8];
			// Note from water calculation
			if (res_water != null && res_water.note.equals("-")==false) result.commentUnit += (result.commentUnit.equals("")?"":" / ") + res_water.note;
			result.commentUser = elements[9];
			result.timestamp = LocalDateTime.now();
			return result;
		} catch (Exception e) {
			Main.log.fine("exc Measure: " + e.toString());
			return null;
		}
	}
	
	public String toString() {
		return 
			"  nr:       "	+	this.index		+ "\n"
			+"  sorte:    "	+	this.channel	+ "\n"
			+"  id:       "	+	this.calID		+ "\n"
			+"  ölwert:   "	+	this.value		+ " " + this.unit	+ "\n"
			+"  xy:       "	+	this.xy			+ "\n"
			+"  t0:       "	+	this.t0			+ "\n"
			+"  t1:       "	+	this.t1			+ "\n"
			+"  t2:       "	+	this.t2			+ "\n"
			+"  t3:       "	+	this.t3			+ "\n"
			+"  water:    "	+	this.water		+ "\n"
			+"  eoil:     "	+	this.eoil		+ "\n"
			+"  time:     "	+	this.timestamp	+ "\n"
			+"  note:     "	+	this.commentUnit;
	}
	
	/**
	 * The columns are in the same order as titles(). Unlike get, the value keeps Double's point
	 * whatever separator is chosen, and the timestamp includes the date.
	 */
	public String toCSV() {
		return 
			  index				+";"
			+ channel			+";"
			+ calID				+";"
			+ value				+";"
			+ unit				+";"
			+ mean				+";"
			+ error				+";"
			+ commentUnit		+";"
			+ commentUser		+";"
			+ timestamp;
	}
	
	public static String[] getEmulsionCSVHeader() {
		String[] header_str = { "Brightness",	//0
								"Water",		//1
								"Oil-Part", 	//2
								"Unit", 		//3
								"Water-0", 		//4    XY
								"T0", 			//5
								"T1", 			//6
								"T2", 			//7
								"T3", 			//8
								"Time", 		//9
								"Note" };		//10
		return header_str;
	}
	
	/**
	 * Each column matches the position of the same number in getEmulsionCSVHeader. An empty
	 * measure yields an empty string instead of a row.
	 */
	public String toEmulsionCSV() {
		if(this.mType == Measure.measureType.MEASURE_EMPTY)
			 return "";
		return 
			Double.toString(this.brightness).replaceAll("\\.", Main.decimalSeparator)	+";"	//0
			+Double.toString(this.water).replaceAll("\\.", Main.decimalSeparator)		+";"	//1
			+Double.toString(this.eoil).replaceAll("\\.", Main.decimalSeparator)			+";"	//2
			+this.unit																	+";"	//3
			+Double.toString(this.xy).replaceAll("\\.", Main.decimalSeparator)			+";"	//4
			+Double.toString(this.t0).replaceAll("\\.", Main.decimalSeparator)			+";"	//5
			+Double.toString(this.t1).replaceAll("\\.", Main.decimalSeparator)			+";"	//6
			+Double.toString(this.t2).replaceAll("\\.", Main.decimalSeparator)			+";"	//7
			+Double.toString(this.t3).replaceAll("\\.", Main.decimalSeparator)			+";"	//8
			+this.timestamp																+";"	//9
			+this.commentUnit;																		//10
	}

	public String getEmulsionValue(int index) {
		return getEmulsionValue(index, -1);
	}
	
	public String getEmulsionValue(int index, int nachkommastellen) {
		if(this.mType == Measure.measureType.MEASURE_EMPTY)
			 return "";
		// A negative precision prints the value with Double.toString, as in get.
		String f = nachkommastellen >= 0 ? "%."+nachkommastellen+"f" : "%s";
		switch(index) {
		case 0: return String.format(f, this.brightness).replaceAll("\\.", Main.decimalSeparator);
		case 1: return String.format(f, this.water).replaceAll("\\.", Main.decimalSeparator);
		case 2: return String.format(f, this.eoil).replaceAll("\\.", Main.decimalSeparator);
		case 3: return this.unit;
		case 4: return String.format(f, this.xy).replaceAll("\\.", Main.decimalSeparator);
		case 5: return String.format(f, this.t0).replaceAll("\\.", Main.decimalSeparator);
		case 6: return String.format(f, this.t1).replaceAll("\\.", Main.decimalSeparator);
		case 7: return String.format(f, this.t2).replaceAll("\\.", Main.decimalSeparator);
		case 8: return String.format(f, this.t3).replaceAll("\\.", Main.decimalSeparator);
		case 9: return this.timestamp.format(DateTimeFormatter.ISO_LOCAL_TIME);
		case 10: return this.commentUnit;
		}
		// An index outside 0 to 10 returns null.
		return null;
	}
	
	public String get(int index) {
		return get(index, -1);
	}
	
	public String get(int index, int nachkommastellen) {
		if(this.mType == Measure.measureType.MEASURE_EMPTY)
			 return "";
		// The cases follow the column order of titles(). Indices outside 0 to 9 return null.
		switch(index) {
		case 0: return this.index;
		case 1: return this.channel;
		case 2: return this.calID;
		// The same precision rule as getEmulsionValue applies, but only the value column uses it.
		// Mean and error are passed through as received text, with only the point replaced.
		case 3: if(nachkommastellen >= 0)
					return String.format("%."+nachkommastellen+"f", this.value).replaceAll("\\.", Main.decimalSeparator);
				else
					return (this.value + "").replaceAll("\\.", Main.decimalSeparator);
		case 4: return this.unit;
		case 5: return this.mean.replaceAll("\\.", Main.decimalSeparator);
		case 6: return this.error.replaceAll("\\.", Main.decimalSeparator);
		case 7: return this.commentUnit;
		case 8: return this.commentUser;
		// Only the time of day is shown, as hours, minutes and seconds plus any fraction.
		case 9: return this.timestamp.format(DateTimeFormatter.ISO_LOCAL_TIME);
		}
		return null;
	}
	
	/**
	 * This builds a placeholder row: the render methods return "" for it, and value and brightness
	 * are NaN instead of a reading.
	 */
	public static Measure createEmptyMeasure() {
		Measure empty = new Measure();
		empty.index = "";
		empty.channel = "";
		empty.mean = "";
		empty.error = "";
		empty.calID = "";
		empty.value = Double.NaN;
		empty.brightness = Double.NaN;
		empty.unit = "";
		empty.xy = 0.0;
		empty.t0 = 0.0;
		empty.t1 = 0.0;
		empty.t2 = 0.0;
		empty.t3 = 0.0;
		empty.eoil = 0.0;
		empty.water = 0.0;
		empty.timestamp = LocalDateTime.now();
		empty.commentUnit = "";
		empty.commentUser = "";
		empty.mType = Measure.measureType.MEASURE_EMPTY;
		return empty;
	}
}

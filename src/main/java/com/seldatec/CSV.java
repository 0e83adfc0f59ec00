package com.seldatec;

import android.util.Log;

import com.seldatec.lunar.Hijri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * This class takes prayer times one day after the other in one month after the other
 * and compresses them into a string.
 */

public final class CSV {
	private final static String TAG = "PG::CSV";
	private final static boolean DEBUG = false;

	/**
	 * Each row is one day and each column one prayer time. Day 0 takes 12 bits per time, two
	 * characters each, so values must stay within 0..4095. Every later value is stored as a change
	 * from the day before.
	 */
	private static String compress(int [][]t) {
		if (t.length < 1) return "";
		if (t[0].length < 1) return "";

		int days = t.length;
		int pt = t[0].length;
		// A direction flag per prayer column: 1 means times are rising, 2 means falling. With only
		// six entries, more than six prayer columns overflows this array.
		int []state = {1,1,1,1,1,1};
		StringBuilder r = new StringBuilder(1000);
		int bits = 0;
		int count = 0;
		for (int i=0; i < days; i++) { 
			if (i == 0) {
				// The first day is stored in full, 12 bits per prayer time
				for (int j=0; j < pt; j++) { 
					r.append(CSV.base64alphabet((t[i][j]>>>6) & 0x3f));
					r.append(CSV.base64alphabet(t[i][j] & 0x3f));
				}
				bits = 0; count = 0;
			} else {
				for (int j=0; j < pt; j++) {
					// The change is in whatever unit the table uses. A change of 0..2 in the
					// current direction costs 2 bits. A larger change costs the 2-bit escape code
					// 3 followed by a 4-bit signed field.
					int n = t[i][j] - t[i-1][j];
					if (state[j] == 1) {
						if ((n < 0) || (n > 2)) { // 2 bits is not enough
							bits <<= 2; bits |= 3; // indicate additional 4 bits
							count += 6;
							if ((n >= 3) && (n <= 9)) { // Can fit the new unit with 4 bits
								// Rising by 3..9 stores n-2, which is 1..7. For example, +5 is
								// stored as 3 (0011).
								bits <<= 4; bits |= (n-2) & 0xf;
							}
							else if ((n <= -1) && (n >= -9)) {
								// Going backwards from now on
								bits <<= 4; bits |= (n+1) & 0xf;
								state[j] = 2;
							} else {
								// A step beyond 9 is stored as 9 in its direction (field 7 or -8),
								// and the rest is carried into the next day's change.
								Log.w(TAG, "Error: Cannot handle a step of " + n + " minutes in day (0-indexed) = " + i);
								bits <<= 4; bits |= (n > 0) ? 7 : 8;
								state[j] = (n > 0) ? 1 : 2;
								t[i][j] = t[i-1][j] + ((n > 0) ? 9 : -9);
							}
						} else {
							bits <<= 2; bits |= n & 0x3;
							count += 2;
						}
					} else {
						if ((n > 0) || (n < -2)) { // 2 bits is not enough
							bits <<= 2; bits |= 3; // indicate additional 4 bits
							count += 6; 
							// Within the falling state, a rise of 1..9 is stored as n-2, which is
							// -1..7. A stored -1 means +1, which is why the decoder treats b >= -1
							// as a rise here.
							if ((n >= 1) && (n <= 9)) { // Can fit the new unit with 4 bits
								bits <<= 4; bits |= (n-2) & 0xf;
								state[j] = 1;
							}
							else if ((n <= -3) && (n >= -9)) {
								bits <<= 4; bits |= (n+1) & 0xf;
							} else {
								// As above: 9 in its direction, the rest carried to the next day.
								Log.w(TAG, "Error: Cannot handle a step of " + n + " minutes in day (0-indexed) = " + i);
								bits <<= 4; bits |= (n > 0) ? 7 : 8;
								state[j] = (n > 0) ? 1 : 2;
								t[i][j] = t[i-1][j] + ((n > 0) ? 9 : -9);
							}
						} else {
							// Falling steps of 0..2 are stored as the magnitude -n.
							bits <<= 2; bits |= (-n) & 0x3;
							count += 2;
						}
					}
					// At most one character is emitted per prayer, while a single prayer can add 6
					// bits. The buffer can therefore hold up to 11 pending bits, and bits shifted
					// past 32 are lost. Only the low count bits are ever read.
					if (count >= 6) { // After this enough bits will be overflowed to the point that
						// count will be always <= 5
						r.append(CSV.base64alphabet((bits>>>(count-6)) & 0x3f));
						count -= 6;
					}
				}
			}
		}
		if ((count < 1) || (count > 6)) {
			if (count != 0) {
				Log.w(TAG,"Error: More bits than expected. This is not supposed to happen");
			}
		} else r.append(CSV.base64alphabet((bits << (6-count)) & 0x3f));
		return r.toString(); 
	}

	/**
	 * Reverses compress. The state array and bit layout must match compress exactly. The result
	 * always has 366 rows. If nr_days is larger than 366, an exception is thrown.
	 */
	private static int [][]decompress(String str, int nr_days, int nr_prayers) {
		// For non-positive sizes the result is a 1x1 array, not an empty one.
		if ((nr_days < 1) || (nr_prayers < 1)) return new int[1][1];
		int t[][] = new int[366][nr_prayers];
		int []state = {1,1,1,1,1,1};
		int bits = 0x0; // bits buffer
		int b; // one bits
		int count = 0; // number of bits in buffer
		// Pointer to string characters iterates through characters
		// of string
		int p = 0;
		for (int i=0; i < nr_days; i++) {
			if (i == 0) {
				for (int j=0; j < nr_prayers; j++) {
					// Day 0 needs 2*nr_prayers characters. A shorter string throws
					// StringIndexOutOfBoundsException.
					t[i][j] = ((base64code(str.charAt(p++))<<6) | ((base64code(str.charAt(p++))&0x3f)));
				}
				b = bits = 0x00; count = 0;
			} else {
				for (int j=0; j < nr_prayers; j++) {
					// Refills at most one character per prayer. An escape needs 6 bits, so this
					// keeps at least 6 bits available while input remains.
					if ((count < 6) && (p < str.length())) {
						bits = ((bits<<6) | (base64code(str.charAt(p++))&0x3f));
						count += 6;
					}
					// Once the input runs out, count can drop below 2, and the shift then reads
					// bits that are not there.
					b = (bits >>> (count-2)) & 0x3;
					count -= 2;
					if (state[j] == 1) {
						if (b < 3) {
							t[i][j] = t[i-1][j] + b;
						} else {
							b = (bits >>> (count-4)) & 0xf;
							count -= 4;
							// Sign-extends the 4-bit field, so 8..15 becomes -8..-1.
							if (b >= 8) b -= 16;
							// In the rising state a positive field means a rise (field + 2). Zero
							// or a negative field means a fall of field - 1, and the column
							// switches to falling.
							if (b > 0) {
								t[i][j] = t[i-1][j] + (b + 2);
							} else {
								t[i][j] = t[i-1][j] + (b - 1);
								state[j] = 2;
							}
						}
					} else {
						if (b < 3) {
							t[i][j] = t[i-1][j] - (b);
						} else {
							b = (bits >>> (count-4)) & 0xf;
							count -= 4;
							if (b >= 8) b -= 16;
							if (b >= -1) {
								t[i][j] = t[i-1][j] + (b + 2);
								state[j] = 1;
							} else {
								t[i][j] = t[i-1][j] + (b-1);
							}
						}
					}
				}

				// Stop once the input is exhausted.
				if ((p >= str.length()) && (count <= 0)) return t;
			}
		}
		return t;
	}

	/**
	 * Maps 0..63 to the standard Base64 alphabet. Any other value gives '=', which base64code
	 * decodes to -1.
	 */
	private static char base64alphabet(int b) {
		if ((b < 0) || (b > 63)) return '=';
		if ((b >= 0) && (b<=25)) return (char) ('A' + b);
		else if ((b >= 26) && (b<=51)) return (char) ('a' + (b-26));
		else if ((b >= 52) && (b<=61)) return  (char) ('0' + (b-52));
		else if (b == 62) return '+';
		else if (b == 63) return '/';
		return '=';
	}
	private static int base64code(char c) {

		if ((c >= 'A') && (c <= 'Z')) return (c - 'A');
		else if ((c >= 'a') && (c <= 'z')) return (c - 'a' + 26);
		else if ((c >= '0') && (c <= '9')) return (c - '0' + 52);
		else if (c == '+') return 62;
		else if (c == '/') return 63;
		// The -1 for unknown characters is masked by the callers' &0x3f, so it becomes 63.
		return -1;
	}

	/**
	 * Packs the current monthly tables from Options into one compressed string. prayers lists
	 * which of the six logical columns to keep, each in the range 0..5.
	 */
	public static String compressFromCurrentCSV( Options option, int []prayers) {
		int [][]t = new int[366][prayers.length];
		int count = 0;
		for (int month=0; month < 12; month++) {
			String []days = option.CSVMonth(month).split("&");
			for (int day=0; day < 31; day++) {
				// Month lengths come from the fixed year 2016, a leap year, so February has 29
				// days and the year totals 366 rows. Day starts at 0, so the last day of a month
				// is its length less one.
				if (day >= Hijri.gregorianMonthLength(2016, month)) continue;
				if (day >= days.length) break;
				String fields[] = days[day].split(",");
				if (fields.length < 6) continue;
				int []col = null;
				// A row with 6 fields maps directly. Longer rows take the logical columns from
				// fixed positions 0,2,3,5,7,9.
				if (fields.length == 6) {
					col = new int[]{0, 1, 2, 3, 4, 5};
				} else {
					col = new int[]{0, 2, 3, 5, 7, 9};
				}
				count++;
				for (int i=0; i < prayers.length; i++) {
					int x;
					// An empty field is stored as 0, which can produce a large step for compress
					// to encode.
					if (fields[col[prayers[i]]].equals("")) x = 0;
					else x = Integer.parseInt(fields[col[prayers[i]]], 10);
					t[count-1][i] = x;
				}
			}
		}
		return compress (t);
	}

	/**
	 * Finds the district's line in the bundled city file and writes its 366x6 times into Options.
	 * If the district is not found, Options keeps the times it had.
	 */
	public static void loadPrayersDataIntoCSV(String cityName, String district, MyApplication application) {
		/*
		 * Each CSV line of a city file contains
		 * [0] district
		 * [1] compressed prayer times of that district
		 *
		 * After decompression the prayer times are written month by month
		 * into Options, which is the main method of saving most data.
		 */

		/*
		 * Load CSV content of a particular district into a string
		 */
		String districtCSV = "";
		try {
			InputStream inputStream = application.getAssets().open("www/cities/"+cityName+".csv");
			// available() sets the reader buffer size. A value of 0 makes the BufferedReader
			// constructor throw IllegalArgumentException.
			int size = inputStream.available();

			// City files are read as Cp1252 so that the district names compare equal.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "Cp1252");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader, size);
			String readLine;
			while ((readLine = bufferedReader.readLine()) != null) {
				String []fields = readLine.split(",");
				if (fields.length < 2) continue;
				if (district.equals(fields[0])) {
					districtCSV = fields[1];
					break;
				}
			}
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		/*
		 *  Decompress the essential section of the  string to
		 *  isolate prayer times only.
		 */
		if (districtCSV.isEmpty()) return;
		Options option = Options.getInstance();
		int pt[][] = decompress(districtCSV, 366, 6);
		int count = 0;
		/*
		 * Export the prayer times to Options month by month.
		 */
		for (int month=0; month < 12; month++) {
			String monthTable = "";

			for (int day=1; day<=31; day++) {
				// The same 2016 calendar as compressFromCurrentCSV keeps count in step with the
				// 366 decompressed rows.
				if (day > Hijri.gregorianMonthLength(2016, month)) continue;
				for (int prayer=0; prayer < 6 ; prayer++) {
					if (prayer < 5)
						monthTable += pt[count][prayer]+",";
					else
						monthTable += pt[count][prayer]+"&";
				}
				count++;
			}
			option.setCSVMonth(month, monthTable);
		}

		/*
		 * Save XML file
		 */
		option.saveToXMLFileAsync();
	}

	/**
	 * Each month row holds only two fields, fajr then isha, taken from two separately compressed
	 * single-column streams.
	 */
	public static void saveFajrAndIshaObservationIntoCSV(String fajrEnc, String ishaEnc, Options option) {
		int fajr[][] = decompress(fajrEnc, 366, 1);
		int isha[][] = decompress(ishaEnc, 366, 1);
		int count = 0;
		/*
		 * Export the Fajr and Isha times to Options month by month.
		 */
		for (int month=0; month < 12; month++) {
			String monthTable = "";

			for (int day=1; day<=31; day++) {
				if (day > Hijri.gregorianMonthLength(2016, month)) continue;
				monthTable += fajr[count][0]+","+isha[count][0]+"&";
				count++;
			}
			option.setCSVMonth(month, monthTable);
		}
		/*
		 * Save XML file
		 */
		option.saveToXMLFileAsync();
	}

	/* This function reads a CSV file of prayer times into Options and returns the
	 * third field of its first three lines (elevation, latitude and longitude).
	 */
	public static String []loadFileIntoCSV(InputStream inputStream, Options option)  {
		String elevation = "", latitude = "", longitude = "";
		try {
			BufferedInputStream inputStreamBuff = new BufferedInputStream(inputStream);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStreamBuff, "utf8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 18*1024);
			// If any of the first three lines has fewer than three fields, the exception handler
			// returns three empty strings and nothing is saved.
			elevation = bufferedReader.readLine().split(",")[2];
			latitude = bufferedReader.readLine().split(",")[2];
			longitude = bufferedReader.readLine().split(",")[2];
			// Skips the remaining header lines up to line 9, then one title line per month.
			for (int i = 3; i < 9; i++) {
				bufferedReader.readLine();
			}
			for (int month = 0; month < 12; month++) {
				bufferedReader.readLine();
				String monthTable = "";
				for (int j=0; j<31; j++) {
					String []fields = bufferedReader.readLine().split(",");
					// Reading always consumes 31 lines per month. Rows with fewer than 8 fields
					// are skipped without being added to the table.
					if (fields.length < 8) continue;
					int oldTime = -1;
					for (int k=2; k < fields.length; k++) {
						String []time = fields[k].split(":");
						int newTime = Integer.parseInt(time[0],10) * 60 + Integer.parseInt(time[1], 10);
						// Times appear to be in 12-hour form, so any time earlier than the
						// previous one is moved 12 hours later. For example, 1:15 after 12:30
						// becomes 795 minutes.
						if ((k > 2) && (newTime < oldTime)) {
							newTime += (60*12); // Add 12 hours
						}
						oldTime = newTime;
						if (k < fields.length-1)
							monthTable += newTime + ",";
						else
							monthTable += newTime + "&";
					}
				}
				// Elevation is stored as 0 here even though it was read from the file. It is
				// returned only to the caller.
				option.setElevation(0);
				option.setCSVMonth(month, monthTable);
			}
			bufferedReader.close();
		} catch (Exception e) {
			String []retVals = {"", "", ""};
			return retVals;
		}
		option.saveToXMLFileAsync();
		String []returnValues = {elevation, latitude, longitude};
		return returnValues;
	}
}

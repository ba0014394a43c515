/*
 * Builds a tournament record from a server JSON object, turning codes into enums, parsing date
 * strings, and fixing prize amounts to two decimals. The getters turn that state into display text
 * by looking up string resources through the application instance. getStartsIn picks one status
 * line from the finish time, the start time compared with now, and the status, in that order.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.sebbia.utils.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Tournament implements Serializable {

	public enum Status {
		PENDING ('P'),
		STARTED ('S'),
		FINISHED('F');

		private final char serverVal;

		Status(char serverVal) {
			this.serverVal = serverVal;
		}

		/**
		 * Returns null for an unknown code, so status can be null after parsing.
		 */
		private static Status fromServerVal(char serverVal) {
			for (Status status : Status.values()) {
				if (status.serverVal == serverVal) {
					return status;
				}
			}
			return null;
		}
	}

	public enum PairingType {
		SINGLE_ELIMINATION(1, R.string.tournaments_single_elim),
		DOUBLE_ELIMINATION(2, R.string.tournaments_double_elim),
		SWISS(3, R.string.tournaments_swiss);

		private final int serverVal;
		private final int title;

		PairingType(int serverVal, int title) {
			this.serverVal = serverVal;
			this.title = title;
		}

		public int getServerVal() {
			return serverVal;
		}

		public int getTitle() {
			return title;
		}

		/**
		 * Returns null for an unknown number, so pairingType can be null.
		 */
		private static PairingType fromServerVal(int serverVal) {
			for (PairingType pairingType : PairingType.values()) {
				if (pairingType.serverVal == serverVal) {
					return pairingType;
				}
			}
			return null;
		}
	}

	private static final long serialVersionUID = 1L;

	public String getString(int id) {
		return BaseApplication.getInstance().getString(id);
	}
	/**
	 * Server times are parsed at a fixed GMT-04:00 offset with US month names, whatever the device
	 * settings are.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd yyyy  h:mma", Locale.US);
	private static SimpleDateFormat outputFormat;
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
		// Output uses the device's default locale and time zone and puts a line break between the
		// date and the time.
		outputFormat = new SimpleDateFormat("LLL dd'\n'h:mma");
		outputFormat.setTimeZone(TimeZone.getDefault());
	}

	private Status status;
	private String name;
	private String mobileName;
	private String description;
	private Date startTime;
	private Date finishTime;
	private PairingType pairingType;
	private int tournamentDirectorId;
	private String tournamentDirectorName;
	private int tourneyId;
	private int entryFee;
	private BigDecimal extraBonus;
	private BigDecimal firstPrizeValue;
	private BigDecimal secondPrizeValue;

	public Tournament(JSONObject json) throws JSONException {
		// An empty Status string makes charAt throw StringIndexOutOfBoundsException instead of
		// JSONException.
		status = Status.fromServerVal(json.getString("Status").charAt(0));

		name = json.getString("Name");
		mobileName = json.getString("MobileName");
		description = json.getString("Description");

		// A null time field leaves its date null. A date that fails to parse is rethrown as
		// JSONException, so callers deal with a single exception type.
		try {
			if (!json.isNull("StartTime")) {
				startTime = dateFormat.parse(json.getString("StartTime"));
			}
			if (!json.isNull("FinishTime")) {
				finishTime = dateFormat.parse(json.getString("FinishTime"));
			}
		} catch (Exception e) {
			throw new JSONException(e.toString());
		}

		pairingType = PairingType.fromServerVal(json.getInt("PairingType"));

		tournamentDirectorId = json.getInt("Director");
		tournamentDirectorName = json.getString("DirectorName");
		tourneyId = json.getInt("TourneyID");

		entryFee = json.getInt("EntryFee");
		// For example, "12.345" becomes 12.35 with UP here, while the second prize below would
		// become 12.34 with DOWN.
		extraBonus = new BigDecimal(json.getString("ExtraBonus")).setScale(2, RoundingMode.UP);
		firstPrizeValue = new BigDecimal(json.getString("FirstPrizeAmt")).setScale(2, RoundingMode.UP);
		secondPrizeValue = new BigDecimal(json.getString("SecondPrizeAmt")).setScale(2, RoundingMode.DOWN);
	}

	public Status getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getMobileName() {
		return mobileName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Empty when the server sent no start time.
	 */
	public String getStartTime() {
		return startTime == null ? "" : outputFormat.format(startTime);
	}

	public PairingType getPairingType() {
		return pairingType;
	}

	public int getTournamentDirectorId() {
		return tournamentDirectorId;
	}

	public String getTournamentDirectorName() {
		return tournamentDirectorName;
	}

	public int getTourneyId() {
		return tourneyId;
	}

	public int getEntryFeeVal() {
		return entryFee;
	}

	public String getEntryFee() {
		return String.format(getString(R.string.tournaments_entry_fee_d), entryFee);
	}

	public BigDecimal getExtraBonus() {
		return extraBonus;
	}

	public BigDecimal getFirstPrizeValue() {
		return firstPrizeValue;
	}

	public BigDecimal getSecondPrizeValue() {
		return secondPrizeValue;
	}

	/**
	 * A finish time wins over everything else, then a future start time gives a countdown, then
	 * the status. When none of these apply, or on any error, the result is an empty string.
	 */
	public String getStartsIn() {
		try {
			Date now = new Date();

			if (finishTime != null) {
				return getString(R.string.tournaments_status_finished);
			} else if (startTime != null && startTime.after(now)) {
				// Converts milliseconds to whole seconds, dropping the remainder, before the value
				// is split into days, hours, minutes and seconds.
				int val = (int) ((startTime.getTime() - now.getTime()) / 1000);

				// For example, 90061 seconds gives 1 day with 61 seconds left, so the long form is
				// shown with 1. 3725 seconds gives 0 days, 1 hour, 2 minutes and 5 seconds.
				int secsInDay = 3600 * 24;
				int daysLong = val / secsInDay;
				val -= daysLong * secsInDay;

				int secsInHour = 3600;
				int hours = val / secsInHour;
				val -= hours * secsInHour;

				int secsInMinute = 60;
				int minutes = val / secsInMinute;
				val -= minutes * secsInMinute;

				int seconds = val;

				if (daysLong > 0) {
					return String.format(getString(R.string.tournaments_status_pending_long), daysLong);
				} else {
					return String.format(getString(R.string.tournaments_status_pending),
							hours, minutes, seconds);
				}
			} else if (status == Status.PENDING) {
				return getString(R.string.tournaments_status_pending_time_unknown);
			} else if (status == Status.STARTED) {
				return getString(R.string.tournaments_status_in_progress);
			}
		} catch (Exception e) {
			// The error is logged only when logging is on; either way the method falls through to
			// the empty result.
			if (Log.LOG_ENABLED) {
				Log.w("Cannot print time: " + startTime);
				e.printStackTrace();
			}
		}
		return "";
	}
}

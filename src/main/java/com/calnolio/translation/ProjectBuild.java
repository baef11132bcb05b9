package com.calnolio.translation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents basic metadata about a build, used for versioning data.
 */
public class ProjectBuild implements Serializable {
	
	static final String separator = "_&_";
	
	/**
	 * The prefix of every persistent build string: format version "v1", then the separator.
	 */
	static final String versionPrefix = "v1" + separator;
	
	/**
	 * Checks only for eight digits in yyyyMMdd order. Month and day ranges are not checked, so
	 * "20241399" is accepted.
	 */
	private static final Pattern datePattern = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
	
	/**
	 * Creates a build from the current date.
	 * 
	 * @param moduleVersion the version of the module this build was created for
	 * @return the new build instance representing today's build
	 */
	public static ProjectBuild ofToday(String moduleVersion) {
		// Uses the system default time zone.
		LocalDate date = LocalDate.now();
		return new ProjectBuild(moduleVersion, date.getYear(), date.getMonthValue(), date.getDayOfMonth());
	}
	
	/**
	 * Parses a string that represents a build into a build object. If the string 
	 * is not a valid build format, fails with an {@link IllegalArgumentException}.
	 * 
	 * @param build the string representing a build
	 * @return the build object
	 * @throws IllegalArgumentException if the string is not a valid build representation
	 */
	public static ProjectBuild fromPersistent(String build) {
		if (!build.startsWith(versionPrefix)) {
			throw new IllegalArgumentException("invalid project build: " + build);
		}
		// For example, "v1_&_2.3_&_20240115" leaves "2.3_&_20240115", which splits into "2.3" and
		// "20240115".
		String buildContent = build.substring(versionPrefix.length()); // pull apart build date and version
		// split takes a regex, and "_&_" holds no special characters. A version that itself
		// contains "_&_" yields three parts and is rejected.
		String[] parts = buildContent.split(ProjectBuild.separator);
		if (parts.length != 2 && parts.length != 4) {
			throw new IllegalArgumentException("invalid build string: " + buildContent);
		}
		// The four-part form keeps no version from the string. It gets "99", and parts 0 to 2 are
		// never read.
		String moduleVersion = parts.length == 2 ? parts[0] : "99";
		// two parts hold version and date; with four parts the date is the last part
		String date = parts.length == 2 ? parts[1] : parts[3]; 
		
		Matcher dateMatcher = datePattern.matcher(date);
		if (!dateMatcher.matches()) {
			throw new IllegalArgumentException("invalid date in build string: " + buildContent);
		}
		// parseInt cannot fail here because the pattern allows only digits.
		return new ProjectBuild(moduleVersion, 
				                Integer.parseInt(dateMatcher.group(1)),
				                Integer.parseInt(dateMatcher.group(2)), 
		    	                Integer.parseInt(dateMatcher.group(3)));
	}
	
	/**
	 * Creates a build object from individual elements.
	 * 
	 * @param moduleVersion the version of the module this build was created for
	 * @param year the year of the build date
	 * @param month the month of the build date (jan = 1, feb = 2, etc.)
	 * @param day the day of the month of the build date
	 * @return the new build instance
	 */
	public static ProjectBuild of(String moduleVersion, int year, int month, int day) {
		return new ProjectBuild(moduleVersion, year, month, day);
	}
	
	private String moduleVersion;
	
	private int year;
	
	private int month;
	
	private int day;

	/**
	 * Creates a build object from individual elements.
	 * 
	 * @param moduleVersion the version of the module this build was created for
	 * @param year the year of the build date
	 * @param month the month of the build date (jan = 1, feb = 2, etc.)
	 * @param day the day of the month of the build date
	 */
	@JsonCreator
	public ProjectBuild(
		@JsonProperty("moduleVersion") String moduleVersion,
		@JsonProperty("year") int year,
		@JsonProperty("month") int month,
		@JsonProperty("day") int day
	) {
		// Nothing is checked here. moduleVersion must be non-null because equals and hashCode
		// dereference it.
		this.moduleVersion = moduleVersion;
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	/**
	 * @return the version of the module this build was created in
	 */
	@JsonProperty("moduleVersion")
	public String getModuleVersion() {
		return moduleVersion;
	}
	
	/**
	 * @return the year of this project build
	 */
	@JsonProperty("year")
	public int getYear() {
		return year;
	}
	
	/**
	 * @return the month (jan = 1, feb = 2, etc.) of this project build
	 */
	@JsonProperty("month")
	public int getMonth() {
		return month;
	}
	
	/**
	 * @return the day of this project build
	 */
	@JsonProperty("day")
	public int getDay() {
		return day;
	}
	
	/**
	 * Sets the year of this project build.
	 * 
	 * @param year the year to set
	 */
	@JsonProperty("year")
	public void setYear(int year) {
		this.year = year;
	}
	
	/**
	 * Sets the month (jan = 1, feb = 2, etc.) of this project build.
	 * 
	 * @param month the month to set
	 */
	@JsonProperty("month")
	public void setMonth(int month) {
		this.month = month;
	}
	
	/**
	 * Sets the day of the month of this project build.
	 * 
	 * @param day the day to set
	 */
	@JsonProperty("day")
	public void setDay(int day) {
		this.day = day;
	}
	
	/**
	 * @param moduleVersion the moduleVersion to set
	 */
	@JsonProperty("moduleVersion")
	public void setModuleVersion(String moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	/**
	 * Returns a persistent string representation for this build. It can be parsed with {@link #fromPersistent(String)}.
	 * 
	 * @return the string representation for this build
	 */
	public String toPersistent() {
		// For example, version "2.3" built on 2024-03-05 gives "v1_&_2.3_&_20240305". A year above
		// 9999 loses its leading digits, so the string no longer matches the stored year.
		return versionPrefix + moduleVersion + separator + padNumber(year, 4) + padNumber(month, 2) + padNumber(day, 2);
	}

	@Override
	public String toString() {
		// %04d pads but never truncates, unlike toPersistent.
		return String.format("Build %s - %04d%02d%02d", moduleVersion, year, month, day);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProjectBuild)) return false;
		ProjectBuild that = (ProjectBuild) o;
		return moduleVersion.equals(that.moduleVersion)
    && 	   year == that.year && month == that.month && day == that.day;
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields that equals compares, so equal builds hash alike.
		return day + 29 * (29 * month + 29 * year) + 29 * moduleVersion.hashCode();
	}

	/**
	 * Pads a number with leading 0's to make up a desired number of digits. If the number has more digits than
	 * specified, only its last digits are kept.
	 * 
	 * @param num the number to pad
	 * @param len the desired number of digits
	 * @return the padded number string
	 */
	private String padNumber(int num, int len) {
		// Seven zeros plus at least one digit, so any len up to 8 stays in range. For example, num
		// 7 with len 2 gives "00000007" and then "07". A negative num keeps its sign inside the
		// result, so -5 with len 2 gives "-5".
		String padded = "0000000" + num;
		return padded.substring(padded.length() - len);
	}
}

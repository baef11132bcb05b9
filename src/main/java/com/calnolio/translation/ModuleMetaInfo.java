package com.calnolio.translation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Meta info of one versioned module.
 */
public class ModuleMetaInfo implements Comparable<ModuleMetaInfo> {

	/**
	 * The groups are greedy, so extra colons stay in the group part. For example, "a:b:c:d" parses
	 * as group "a:b", name "c" and version "d".
	 */
	private static final Pattern persistentPattern = Pattern.compile("(.*):(.*):(.*)");

	/**
	 * Creates a module meta info object from a persistent string representation. The persistent string must have the format of "groupName:moduleName:version".
	 *
	 * @param persistentString persistent string representation
	 * @return created object
	 * @throws IllegalArgumentException if the given persistent string does not match the required format
	 */
	public static ModuleMetaInfo fromPersistentString(String persistentString) {
		Matcher matcher = persistentPattern.matcher(persistentString);
		if (matcher.matches()) {
			// Empty or blank parts still match the pattern but are rejected by the setters, so
			// "g::1" also ends in an IllegalArgumentException.
			return new ModuleMetaInfo(matcher.group(1), matcher.group(2), matcher.group(3));
		} else {
			throw new IllegalArgumentException("The given persistent String does not match the required format.");
		}
	}

	private String moduleGroup;

	private String moduleName;

	private String moduleVersion;


	/**
	 * Jackson goes through the same setters, so JSON input gets the same blank checks. A null
	 * argument fails with a NullPointerException from isBlank.
	 */
	@JsonCreator
	public ModuleMetaInfo(
		@JsonProperty("moduleGroup") @NotNull String moduleGroup,
		@JsonProperty("moduleName") @NotNull String moduleName,
		@JsonProperty("moduleVersion") @NotNull String moduleVersion
	) {
		setModuleGroup(moduleGroup);
		setModuleName(moduleName);
		setModuleVersion(moduleVersion);
	}

	/**
	 * Returns the group id of this module.
	 */
	@JsonProperty("moduleGroup")
	public String getModuleGroup() {
		return moduleGroup;
	}

	/**
	 * Returns the module name of this module.
	 */
	@JsonProperty("moduleName")
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * Returns the version of this module.
	 */
	@JsonProperty("moduleVersion")
	public String getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * Set the group id of this module.
	 *
	 * @param moduleGroup the module group
	 * @throws IllegalArgumentException if the given module group is empty
	 */
	@JsonProperty("moduleGroup")
	public void setModuleGroup(@NotNull String moduleGroup) {
		// isBlank also rejects whitespace-only values such as "  ".
		if (moduleGroup.isBlank()) {
			throw new IllegalArgumentException("The module group must not be empty");
		}
		this.moduleGroup = moduleGroup;
	}

	/**
	 * Set the name of this module.
	 *
	 * @param moduleName the module name
	 * @throws IllegalArgumentException if the given module name is empty
	 */
	@JsonProperty("moduleName")
	public void setModuleName(@NotNull String moduleName) {
		if (moduleName.isBlank()) {
			throw new IllegalArgumentException("The module name must not be empty");
		}
		this.moduleName = moduleName;
	}

	/**
	 * Set the version of this module.
	 *
	 * @param moduleVersion the module version
	 * @throws IllegalArgumentException if the given module version is empty
	 */
	@JsonProperty("moduleVersion")
	public void setModuleVersion(@NotNull String moduleVersion) {
		if (moduleVersion.isBlank()) {
			throw new IllegalArgumentException("The module version must not be empty");
		}
		this.moduleVersion = moduleVersion;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ModuleMetaInfo)) return false;
		ModuleMetaInfo that = (ModuleMetaInfo) o;
		return moduleGroup.equals(that.moduleGroup) && moduleName.equals(that.moduleName) && moduleVersion.equals(that.moduleVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(moduleGroup, moduleName, moduleVersion);
	}

	/**
	 * Orders by group, then name, then version, each by plain string order, so version "10" sorts
	 * before "9". Returns 0 exactly when equals is true.
	 */
	@Override
	public int compareTo(@NotNull ModuleMetaInfo o) {
		int compareModuleGroup = moduleGroup.compareTo(o.moduleGroup);
		if (compareModuleGroup !=0){
			return compareModuleGroup;
		}
		int compareModuleName = moduleName.compareTo(o.moduleName);
		if (compareModuleName !=0){
			return compareModuleName;
		} else {
			return moduleVersion.compareTo(o.moduleVersion);
		}
	}

	@Override
	public String toString() {
		// The group is left out, so modules that differ only in group print the same.
		return moduleName + "-" + moduleVersion;
	}

	/**
	 * Retrieves a versioned module string in the form "groupName:moduleName:version", which is parseable by {@link #fromPersistentString(String)}.
	 *
	 * @return the versioned string
	 */
	public String toPersistentModuleString() {
		// Parses back to an equal object only while moduleName and moduleVersion contain no ':'.
		return moduleGroup + ":" + moduleName + ":" + moduleVersion;
	}
}

/*
 * Pairs one source text with the optional module it came from, mapped to and from JSON by Jackson,
 * with equality and hashing built from both values.
 */
package com.calnolio.translation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class SourceCodeOccurrence {

	private String text;

	@Nullable
	private ModuleMetaInfo moduleMetaInfo;

	@JsonCreator
	public SourceCodeOccurrence(
		@JsonProperty("text") String text,
		@JsonProperty("moduleMetaInfo") @Nullable ModuleMetaInfo moduleMetaInfo
	) {
		this.text = text;
		this.moduleMetaInfo = moduleMetaInfo;
	}

	@JsonProperty("text")
	public String getText() {
		return text;
	}

	@JsonProperty("moduleMetaInfo")
	@Nullable
	public ModuleMetaInfo getModuleMetaInfo() {
		return moduleMetaInfo;
	}

	@JsonProperty("text")
	public void setText(String text) {
		this.text = text;
	}

	@JsonProperty("moduleMetaInfo")
	public void setModuleMetaInfo(@Nullable ModuleMetaInfo moduleMetaInfo) {
		this.moduleMetaInfo = moduleMetaInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison; as the class is final, this matches an instanceof test apart
		// from rejecting null.
		if (o == null || getClass() != o.getClass()) return false;
		SourceCodeOccurrence that = (SourceCodeOccurrence) o;
		// Text is dereferenced directly, so it must be set; the module may be null, and two null
		// modules count as equal.
		return text.equals(that.text) && Objects.equals(moduleMetaInfo, that.moduleMetaInfo);
	}

	@Override
	public int hashCode() {
		// A missing module adds 0, so the hash agrees with equals for module-less occurrences.
		return text.hashCode() * 31 + (moduleMetaInfo != null ? moduleMetaInfo.hashCode() : 0);
	}
}

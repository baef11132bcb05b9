/*
 * Holds the labels list from a JSON response; Jackson creates it through the constructor and fails
 * when labels is missing.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReadFeatureLabelsRestResponse {
  @NotNull
  private List<String> labels;

  @JsonCreator
  public ReadFeatureLabelsRestResponse(
      @NotNull
      @JsonProperty(value = "labels", required = true)
      List<String> labels
  ) {
    // Keeps the given list itself rather than a copy, so the getter and the caller share it.
    this.labels = labels;
  }

  @NotNull
  @JsonProperty("labels")
  public List<String> getLabels() {
    return labels;
  }

  @JsonProperty("labels")
  public void setLabels(@NotNull List<String> labels) {
    this.labels = labels;
  }
}

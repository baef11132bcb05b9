/*
 * Sends source code occurrences by PUT to translation/send, together with a project build, an
 * optional release and feature, and an integrate flag. The base class's ObjectMapper writes the
 * five properties from the annotated getters, so a null release or feature goes out as JSON null.
 * Only the occurrence list is copied on the way in and out; the project build and the strings are
 * kept as given.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnolio.translation.ProjectBuild;
import com.calnolio.translation.SourceCodeOccurrence;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SendSourceCodeStringsRestRequest extends AbstractSourceCodeStringsRestRequest {
  @NotNull
  private List<SourceCodeOccurrence> sourceCodeOccurrences;
  @Nullable
  private String release;
  @Nullable
  private String feature;
  @NotNull
  private ProjectBuild projectBuild;
  /**
   * The constructor always overwrites this initializer; when Jackson finds no integrate property,
   * it passes false for the primitive.
   */
  private boolean integrate = false;

  @JsonCreator
  public SendSourceCodeStringsRestRequest(
      @NotNull
      @JsonProperty(value = "sourceCodeOccurrences", required = true)
      Collection<SourceCodeOccurrence> sourceCodeOccurrences,
      @Nullable
      @JsonProperty("release")
      String release,
      @Nullable
      @JsonProperty("feature")
      String feature,
      @NotNull
      @JsonProperty(value = "projectBuild", required = true)
      ProjectBuild projectBuild,
      @JsonProperty("integrate")
      boolean integrate
  ) {
    // The collection is copied into a LinkedList so the caller's collection and the request do not
    // share state; a null argument throws NullPointerException here.
    this.sourceCodeOccurrences = new LinkedList<>(sourceCodeOccurrences);
    this.release = release;
    this.feature = feature;
    this.projectBuild = projectBuild;
    this.integrate = integrate;
  }

  @JsonProperty("projectBuild")
  @NotNull
  public ProjectBuild getProjectBuild() {
    return projectBuild;
  }

  @JsonProperty("sourceCodeOccurrences")
  @NotNull
  public List<SourceCodeOccurrence> getSourceCodeOccurrences() {
    // Returns a copy each time, so editing it does not change the body.
    return new LinkedList<>(sourceCodeOccurrences);
  }

  @JsonProperty("release")
  @Nullable
  public String getRelease() {
    return release;
  }

  @JsonProperty("feature")
  @Nullable
  public String getFeature() {
    return feature;
  }

  @JsonProperty("integrate")
  public boolean isIntegrate() {
    return integrate;
  }

  @JsonProperty("sourceCodeOccurrences")
  public void setSourceCodeOccurrences(@NotNull List<SourceCodeOccurrence> sourceCodeOccurrences) {
    this.sourceCodeOccurrences = new LinkedList<>(sourceCodeOccurrences);
  }

  @JsonProperty("release")
  public void setRelease(@Nullable String release) {
    this.release = release;
  }

  @JsonProperty("feature")
  public void setFeature(@Nullable String feature) {
    this.feature = feature;
  }

  @JsonProperty("projectBuild")
  public void setProjectBuild(@NotNull ProjectBuild projectBuild) {
    this.projectBuild = projectBuild;
  }

  @JsonProperty("integrate")
  public void setIntegrate(boolean integrate) {
    this.integrate = integrate;
  }

  @JsonIgnore
  @Override
  String getEndpoint() {
    return "translation/send";
  }

  @JsonIgnore
  @Override
  HttpMethod getMethod() {
    // Uses PUT rather than GET, so the base class writes this object as the body.
    return HttpMethod.PUT;
  }
}

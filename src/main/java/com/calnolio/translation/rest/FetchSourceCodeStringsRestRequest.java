/*
 * Builds the POST body for translation/read from five string lists: texts, features, modules,
 * releases and locales to check, each sent as a JSON array under its own name. Jackson reads the
 * same shape back through the constructor, where all five properties are required. Every list is
 * copied on the way in and on the way out, so neither the caller's collections nor the returned
 * lists share state with the request.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FetchSourceCodeStringsRestRequest extends AbstractSourceCodeStringsRestRequest {
  /**
   * The lists start empty so that each addAll in the constructor has a list to fill.
   */
  private List<String> texts = new LinkedList<>();
  private List<String> features = new LinkedList<>();
  private List<String> modules = new LinkedList<>();
  private List<String> releases = new LinkedList<>();
  private List<String> localesToCheck = new LinkedList<>();

  /**
   * The argument order is the field order. All five are String collections, so a swap still
   * compiles.
   */
  @JsonCreator
  public FetchSourceCodeStringsRestRequest(
      @NotNull
      @JsonProperty(value = "texts", required = true)
      Collection<String> texts,
      @NotNull
      @JsonProperty(value = "features", required = true)
      Collection<String> features,
      @NotNull
      @JsonProperty(value = "modules", required = true)
      Collection<String> modules,
      @NotNull
      @JsonProperty(value = "releases", required = true)
      Collection<String> releases,
      @NotNull
      @JsonProperty(value = "localesToCheck", required = true)
      Collection<String> localesToCheck
  ) {
    // The adds run in a different order than the parameters, which does no harm because each goes
    // to its own field; a null collection throws NullPointerException here.
    this.releases.addAll(releases);
    this.features.addAll(features);
    this.modules.addAll(modules);
    this.texts.addAll(texts);
    this.localesToCheck.addAll(localesToCheck);
  }

  @JsonProperty("texts")
  @NotNull
  public List<String> getTexts() {
    // Returns a fresh copy on each call, and the other four getters do the same.
    return new LinkedList<>(texts);
  }

  @JsonProperty("features")
  @NotNull
  public List<String> getFeatures() {
    return new LinkedList<>(features);
  }

  @JsonProperty("modules")
  @NotNull
  public List<String> getModules() {
    return new LinkedList<>(modules);
  }

  @JsonProperty("releases")
  @NotNull
  public List<String> getReleases() {
    return new LinkedList<>(releases);
  }

  @JsonProperty("localesToCheck")
  @NotNull
  public List<String> getLocalesToCheck() {
    return new LinkedList<>(localesToCheck);
  }

  @JsonProperty("texts")
  public void setTexts(@NotNull List<String> texts) {
    // Stores a copy, so later edits to the argument do not change what is sent; the other setters
    // work the same way.
    this.texts = new LinkedList<>(texts);
  }

  @JsonProperty("features")
  public void setFeatures(@NotNull List<String> features) {
    this.features = new LinkedList<>(features);
  }

  @JsonProperty("modules")
  public void setModules(@NotNull List<String> modules) {
    this.modules = new LinkedList<>(modules);
  }

  @JsonProperty("releases")
  public void setReleases(@NotNull List<String> releases) {
    this.releases = new LinkedList<>(releases);
  }

  @JsonProperty("localesToCheck")
  public void setLocalesToCheck(@NotNull List<String> localesToCheck) {
    this.localesToCheck = new LinkedList<>(localesToCheck);
  }

  @Override
  @JsonIgnore
  String getEndpoint() {
    return "translation/read";
  }

  @Override
  @JsonIgnore
  HttpMethod getMethod() {
    return HttpMethod.POST;
  }
}

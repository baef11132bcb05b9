/*
 * Asks the service about the given release names by POST to translation/releases_with_tickets,
 * with the body {"releases": [...]}. The constructor, getter and setter each copy the list, so
 * later changes to a caller's collection never reach the request body.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FetchAllReleaseSourceCodeStringsRestRequest extends AbstractSourceCodeStringsRestRequest {
  private List<String> releases = new LinkedList<>();

  @JsonCreator
  public FetchAllReleaseSourceCodeStringsRestRequest(
      @NotNull @JsonProperty(value = "releases", required = true) Collection<String> releases
  ) {
    this.releases.addAll(releases);
  }

  @JsonProperty("releases")
  @NotNull
  public List<String> getReleases() {
    // Returns a copy, so editing the result leaves the body unchanged.
    return new LinkedList<>(releases);
  }

  @JsonProperty("releases")
  public void setReleases(@NotNull List<String> releases) {
    this.releases = new LinkedList<>(releases);
  }

  @Override
  @JsonIgnore
  String getEndpoint() {
    return "translation/releases_with_tickets";
  }

  @Override
  @JsonIgnore
  HttpMethod getMethod() {
    return HttpMethod.POST;
  }
}

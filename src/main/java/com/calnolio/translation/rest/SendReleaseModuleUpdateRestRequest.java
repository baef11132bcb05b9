/*
 * Sends a release name and its module entries by PUT to update_release_modules, serialized as
 * {"release": ..., "modules": [...]}. The module list is a single final list that the constructor
 * and the setter fill, while the release is stored as given.
 */
package com.calnolio.translation.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.calnolio.translation.ModuleMetaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SendReleaseModuleUpdateRestRequest extends AbstractSourceCodeStringsRestRequest {
  @NotNull
  private String release;
  @NotNull
  private final List<ModuleMetaInfo> modules = new ArrayList<>();

  @JsonCreator
  public SendReleaseModuleUpdateRestRequest(
      @NotNull
      @JsonProperty(value = "release", required = true)
      String release,
      @NotNull
      @JsonProperty(value = "modules", required = true)
      Collection<ModuleMetaInfo> modules
  ) {
    this.release = release;
    this.modules.addAll(modules);
  }

  @NotNull
  @JsonGetter("release")
  public String getRelease() {
    return release;
  }

  @JsonSetter("release")
  public void setRelease(@NotNull String release) {
    this.release = release;
  }

  @NotNull
  @JsonGetter("modules")
  public List<ModuleMetaInfo> getModules() {
    return modules;
  }

  @JsonSetter("modules")
  public void setModules(@NotNull List<ModuleMetaInfo> modules) {
    // Clears the list first so the setter replaces the entries rather than appending to them.
    this.modules.clear();
    this.modules.addAll(modules);
  }

  @Override
  String getEndpoint() {
    return "update_release_modules";
  }

  @Override
  HttpMethod getMethod() {
    return HttpMethod.PUT;
  }
}

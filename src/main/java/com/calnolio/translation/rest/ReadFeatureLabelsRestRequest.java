/*
 * Sends a GET to feature/ followed by the name, for example feature/checkout for "checkout"; as a
 * GET it sends no body.
 */
package com.calnolio.translation.rest;

public class ReadFeatureLabelsRestRequest extends AbstractSourceCodeStringsRestRequest {
  private final String featureName;

  public ReadFeatureLabelsRestRequest(String featureName) {
    this.featureName = featureName;
  }

  @Override
  String getEndpoint() {
    return "feature/" + featureName;
  }

  @Override
  HttpMethod getMethod() {
    return HttpMethod.GET;
  }
}

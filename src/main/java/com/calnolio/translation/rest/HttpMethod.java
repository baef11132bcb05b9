/*
 * Lists the HTTP verbs used, each holding the name passed to setRequestMethod.
 */
package com.calnolio.translation.rest;

enum HttpMethod {
  GET("GET"),
  PUT("PUT"),
  POST("POST");

  private final String methodName;

  HttpMethod(String methodName) {
    this.methodName = methodName;
  }

  String getMethodName() {
    return methodName;
  }
}

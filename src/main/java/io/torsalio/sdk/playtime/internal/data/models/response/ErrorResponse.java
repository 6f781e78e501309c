/*
 * Empty response model with no fields, so instances carry no data.
 */
package io.torsalio.sdk.playtime.internal.data.models.response;

public class ErrorResponse {}

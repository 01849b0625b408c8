package com.obrenor.raapi.result;

/**
 * Holder for certificate enroll operation results.
 */
public class EnrollResult extends OperationResult {
}

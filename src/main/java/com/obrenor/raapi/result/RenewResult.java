package com.obrenor.raapi.result;

/**
 * Holder for certificate renew operation results.
 */
public class RenewResult extends OperationResult {
}

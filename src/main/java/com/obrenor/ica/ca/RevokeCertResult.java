/*
 * Revocation result type that adds nothing to RevokeResult; CaCertManager.revokeCert fills it.
 */
package com.obrenor.ica.ca;

import com.obrenor.raapi.result.RevokeResult;

public class RevokeCertResult extends RevokeResult {
}

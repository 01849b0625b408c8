/*
 * Builds a relative distinguished name from a DER SET by decoding each element into an AVA, then
 * renders the AVAs as one RFC 1779 string joined with " + ".
 */
package com.obrenor.cert.sun;

import java.io.IOException;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

public class RDN {

    protected AVA[] assertion;

    RDN(DerValue derVal) throws IOException {

        // Only a DER SET tag is accepted; any other tag is rejected before decoding starts.
        if (derVal.tag != DerValue.tag_Set) {
            throw new IOException("X500 RDN");
        }

        DerInputStream derIn = new DerInputStream(derVal.toByteArray());

        DerValue[] avaValue = derIn.getSet(5);

        this.assertion = new AVA[avaValue.length];

        for (int i = 0; i < avaValue.length; i++) {
            this.assertion[i] = new AVA(avaValue[i]);
        }

    }

    public String toRFC1779String() {
        String dnName = null;
        // An empty set leaves dnName null, so null is returned; the first AVA uses its RFC 1779
        // form, and each later one is appended after " + " by string concatenation.
        for (int i = 0; i < this.assertion.length; i++) {
            if (dnName == null) {
                dnName = this.assertion[i].toRFC1779String();
            } else {
                dnName = dnName + " + " + this.assertion[i];
            }
        }
        return dnName;
    }
}

// Stand-in for Google's License Verification Library (not served). Google's licence server can't be
// reached here: the stand-in's server always answers NOT_LICENSED, and the policy decides from that.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy mPolicy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        int response = Policy.NOT_LICENSED;
        mPolicy.processServerResponse(response);
        if (mPolicy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }
}

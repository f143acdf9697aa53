// Stand-in for Google's License Verification Library (not served): allows access only after the
// licence server's last response was LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private int mLastResponse = NOT_LICENSED;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}

// Stand-in for Google's License Verification Library (not served): decides from the licence
// server's response whether the app may run.
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;

    void processServerResponse(int response);

    boolean allowAccess();
}

// Stand-in for Google's License Verification Library (not served): the real one encrypts what the
// policy keeps on the device with the salt; this policy keeps nothing on the device.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

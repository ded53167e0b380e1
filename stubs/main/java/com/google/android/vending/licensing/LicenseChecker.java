// Stand-in for the LicenseChecker of Google's licensing library (com.google.android.vending.licensing), with only the
// members that app.ui.LicenseVerifyTask calls. No licence server is reached and it always refuses: it holds no pending
// check and no public key, so no response is ever accepted.
package com.google.android.vending.licensing;

import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;

public class LicenseChecker {
    private final Set checks = new HashSet();

    // The checks waiting for a response; none is ever started here.
    public static Set 鷭(LicenseChecker checker) {
        return checker.checks;
    }

    // The key that verifies a response; none is made.
    public static PublicKey 櫯(LicenseChecker checker) {
        return null;
    }

    // Ends a check after its response.
    public static void 櫯$7d3e50f0(LicenseChecker checker, Object check) {
        checker.checks.remove(check);
    }

    // The callback that a check's response arrives on.
    public static class u9ded {
        public LicenseChecker this$0;
        private Object check;

        public static Object 鷭$2108ebf1(u9ded callback) {
            return callback.check;
        }

        // Cancels the check's timeout once a response is there; the stand-in sets no timeout.
        public static void 櫯(u9ded callback) {
        }
    }
}

// Stand-in for the platform's licence service: no licence is held here, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String performGroupNumber) {
        return new LicenseCheckResult(false);
    }
}

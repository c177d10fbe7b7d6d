/*
 * Log file provider that reports the same authority string the navigation activity and the crash
 * handler use.
 */
package eu.alvavan.zonescan.multiscan;

import eu.alvavan.common.android.support.provider.LogFileProvider;

public class MSCachedFileProvider extends LogFileProvider {
    @Override
    public String getAuthority() {
        return "eu.alvavan.zonescan.multiscan.email.provider";
    }
}

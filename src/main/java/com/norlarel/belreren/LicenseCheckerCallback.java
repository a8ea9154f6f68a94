/*
 * Callback for a license check result, optionally carrying a policy reason.
 */
package com.norlarel.belreren;

public interface LicenseCheckerCallback
{
    public void allow();

    public void allow(int policyReason);

    public void dontAllow();

    public void dontAllow(int policyReason);
}

package com.melvovio.app.utils;

/**
 * Told by ViewUtils.verifySignatures when the signing-certificate check has run. It only logs; the
 * outcome of the check is the check's own.
 */
public class SignatureCheckHook {

    public static void onCheckFinished() {
        AppConfig.DebugLog.log("AT", "Signature check finished");
    }
}

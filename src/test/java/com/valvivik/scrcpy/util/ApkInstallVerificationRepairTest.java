package com.valvivik.scrcpy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ApkInstallVerificationRepairTest {

    @Test
    public void aVerificationFailureIsRetriedWithVerifierOffAndTheSettingsRestored() throws Exception {
        File marker = Files.createTempDirectory("repair").resolve("marker.properties").toFile();
        RuntimeServiceAdapter adb = new RuntimeServiceAdapter(6);
        RuntimeServiceAdapter verifier = new RuntimeServiceAdapter(7);
        adb.write("1");
        verifier.write("null");
        ApkInstallVerificationRepair repair = new ApkInstallVerificationRepair(marker, adb, verifier);
        String[] duringRetry = new String[2];

        ApkInstallVerificationRepair.Result result = repair.repairIfNeeded(
                "Failure [INSTALL_FAILED_VERIFICATION_FAILURE]", "1.0", () -> {
                    try {
                        duringRetry[0] = adb.read();
                        duringRetry[1] = String.valueOf(marker.isFile());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return new ApkInstallVerificationRepair.InstallAttempt(true, "Success");
                }, null);

        assertTrue(result.triggered);
        assertTrue(result.overallSuccess());
        assertEquals("0", duringRetry[0]);
        assertEquals("true", duringRetry[1]);
        assertEquals("1", adb.read());
        assertEquals("null", verifier.read());
        assertFalse(marker.exists());
        assertFalse(repair.repairIfNeeded("Failure [INSTALL_FAILED_VERSION_DOWNGRADE]", "", null, null).triggered);
    }

    @Test
    public void aMarkerLeftByAnInterruptedRepairIsRecovered() throws Exception {
        File marker = Files.createTempDirectory("repair").resolve("marker.properties").toFile();
        RuntimeServiceAdapter adb = new RuntimeServiceAdapter(6);
        adb.write("0");
        Files.write(marker.toPath(), "verifier_verify_adb_installs=1\n".getBytes());
        ApkInstallVerificationRepair repair = new ApkInstallVerificationRepair(marker, adb, new RuntimeServiceAdapter(7));

        ApkInstallVerificationRepair.RecoveryResult recovered = repair.recoverPending(null);
        assertTrue(recovered.markerPresent);
        assertTrue(recovered.success);
        assertEquals("1", adb.read());
        assertFalse(marker.exists());
        assertFalse(repair.recoverPending(null).markerPresent);
    }
}

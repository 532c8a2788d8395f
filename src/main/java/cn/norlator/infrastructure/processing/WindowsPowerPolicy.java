/*
 * Chooses where and when processing runs from the power source, the course's cloud policy, network
 * availability and whether the work is for the current file. Mains power always yields local
 * background work, and on battery the cloud policy decides. Power state is read through a JNA
 * binding to the Windows kernel32 power status call.
 */
package cn.norlator.infrastructure.processing;

import cn.norlator.core.student.CourseProcessingPolicy;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public final class WindowsPowerPolicy {
    public enum Decision {
        LOCAL_BACKGROUND, CLOUD_BACKGROUND, LOCAL_CURRENT_FILE_ONLY,
        WAIT_FOR_AC, ASK_CLOUD_CONSENT
    }

    public Decision decide(CourseProcessingPolicy policy, boolean networkAvailable,
                           boolean currentFile) {
        if (onAcPower()) {
            return Decision.LOCAL_BACKGROUND;
        }
        // Example: on battery with ASK_EACH_TIME, no network and currentFile false, the result is
        // WAIT_FOR_AC; with the network up it is ASK_CLOUD_CONSENT.
        return switch (policy.cloudPolicy()) {
            case CLOUD_ALLOWED -> networkAvailable ? Decision.CLOUD_BACKGROUND
                    : currentFile ? Decision.LOCAL_CURRENT_FILE_ONLY : Decision.WAIT_FOR_AC;
            case ASK_EACH_TIME -> networkAvailable ? Decision.ASK_CLOUD_CONSENT
                    : currentFile ? Decision.LOCAL_CURRENT_FILE_ONLY : Decision.WAIT_FOR_AC;
            case LOCAL_ONLY -> currentFile ? Decision.LOCAL_CURRENT_FILE_ONLY : Decision.WAIT_FOR_AC;
        };
    }

    public boolean onAcPower() {
        // Other platforms and a failed native call both count as mains power, so decide then
        // returns LOCAL_BACKGROUND. Kernel32.INSTANCE is first touched only on Windows, so the
        // library is loaded only there.
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            return true;
        }
        SystemPowerStatus status = new SystemPowerStatus();
        if (!Kernel32.INSTANCE.GetSystemPowerStatus(status)) {
            return true;
        }
        status.read();
        // A status of 1 means online. The unknown status, 255, reads as -1 in a signed Java byte
        // and is also treated as mains power.
        return status.ACLineStatus == 1 || status.ACLineStatus == -1;
    }

    interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class,
                W32APIOptions.DEFAULT_OPTIONS);

        boolean GetSystemPowerStatus(SystemPowerStatus status);
    }

    @Structure.FieldOrder({"ACLineStatus", "BatteryFlag", "BatteryLifePercent",
            "SystemStatusFlag", "BatteryLifeTime", "BatteryFullLifeTime"})
    public static class SystemPowerStatus extends Structure {
        public byte ACLineStatus;
        public byte BatteryFlag;
        public byte BatteryLifePercent;
        public byte SystemStatusFlag;
        public int BatteryLifeTime;
        public int BatteryFullLifeTime;
    }
}

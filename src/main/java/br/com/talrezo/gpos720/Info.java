package br.com.talrezo.gpos720;

import android.os.RemoteException;

import androidx.annotation.Keep;

/**
 * <p>Static-info library — provides hardware, software, and firmware metadata.</p>
 */
public class Info {

    // === Constants ============================================================

    private static final TraceLogger logger = new TraceLogger(Info.class.getSimpleName());

    /**
     * <p>Private constructor — this is a utility class with all-static methods.</p>
     */
    private Info() {}

    // === Static methods ========================================================

    /**
     * Queries system information by tag.
     *
     * @param info information tag: {@code 0x8001} = customer serial number,
     *       {@code 0x8002} = hardware version,
     *       {@code 0x8003} = model + memory,
     *       {@code 0x8004} = manufacturer,
     *       {@code 0x8006} = secure firmware version,
     *       {@code 0x8008}/{@code 09}/{@code 0A} = fixed version string,
     *       {@code 0x8010} = EMV kernel, {@code 0x8011} = PCD software module,
     *       {@code 0x8012} = PayPass kernel, {@code 0x8013} PayWave kernel,
     *       {@code 0x8014} = ExpressPay kernel, {@code 0x8015} = D-PAS/ZIP kernel,
     *       {@code 0x8016} = PURE kernel, {@code 0x8018} = qUICS kernel
     * @return the requested string, or {@code ""} on error or unknown tag
     */
    @Keep
    public static String getInfo(int info) {
        String ret = "";

        switch (info)
        {
            case 0x8001:
                try {
                    // Only this tag catches RemoteException; on failure the empty string is
                    // returned.
                    ret = SmartPosServices.getInstance().getDevice().getCustomerSN();
                } catch (RemoteException ignored) {
                }
                break;

            case 0x8002:
                ret = SmartPosServices.getInstance().getDevice().getHardwareVersion();
                break;

            case 0x8003:
                ret = String.format("%s;1024MB", "GPOS720");
                break;

            case 0x8004:
                ret = "ExampleVendor";
                break;

            case 0x8006: {
                final String secInfo = SmartPosServices.getInstance().getDevice().getSecureFirmwareVersion();
                // Keeps characters 7 to 26 of the firmware string; a shorter string throws
                // StringIndexOutOfBoundsException.
                ret = secInfo.substring(7, 27);
                break;
            }

            case 0x8008:
            case 0x8009:
            case 0x800A:
                // "%3s" pads to at least three characters; "1.33" is already four, so the result
                // is "1.33-230817".
                ret = String.format("%3s-%s", "1.33", "230817");
                break;

            case 0x8010:
                // Map lookups return null when the kernel is missing, which is returned as "".
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.EMV.label);
                break;

            case 0x8011:
                ret = SmartPosServices.getInstance().getDevice().getSystemModulesVersion().get(EmvKernel.PCDSW.label);
                break;

            case 0x8012:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.PAYPASS.label);
                break;

            case 0x8013:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.PAYWAVE.label);
                break;

            case 0x8014:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.EXPRESSPAY.label);
                break;

            case 0x8015:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.DISCOVER.label);
                break;

            case 0x8016:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.PURE.label);
                break;

            case 0x8018:
                ret = SmartPosServices.getInstance().getDevice().getEMVKernelNameVersion().get(EmvKernel.UNIONPAY.label);
                break;

            default:
                break;
        }

        // Unknown tags fall through with the initial empty string.
        return ret == null ? "" : ret;
    }

    /**
     * Kernel and module names used as keys into the version maps of the device.
     */
    enum EmvKernel {
        EMV        ("EMV"),
        ENTRYPOINT ("EntryPoint"),
        PAYPASS    ("PayPass"),
        PAYWAVE    ("PayWave"),
        EXPRESSPAY ("ExpressPay"),
        DISCOVER   ("D-PAS/ZIP"),
        PURE       ("pure"),
        UNIONPAY   ("qUICS"),
        PCDSW      ("F20-PCD-SW");

        /** Key used to look the kernel up in the version map. */
        final String label;

        EmvKernel(String label) { this.label = label; }
    }
}

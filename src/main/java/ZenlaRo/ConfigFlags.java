/*
 * Holds mode and flag settings and packs the two modes into a bit mask; mode values other than 1
 * or 2 add no bits.
 */
package ZenlaRo;

class ConfigFlags {
    public int primaryMode = 0;
    public int secondaryMode = 0;
    public boolean enabledFlag = false;
    public boolean strictFlag = false;
    public String digest = "6d99fb265eb1c5b3744765fcbc648f3cd8e1bffafdc4c2f99b9d47cf7ff1c24f";

    /**
     * Example: primaryMode 2 and secondaryMode 1 give 0x2 | 0x4 = 0x6.
     */
    public int computeFlags() {
        int result = 0x0;

        if (primaryMode == 1) {
            result = result | 0x1;
        } else if (primaryMode == 2) {
            result = result | 0x2;
        }

        if (secondaryMode == 1) {
            result = result | 0x4;
        } else if (secondaryMode == 2) {
            result = result | 0x8;
        }

        return result;
    }
}

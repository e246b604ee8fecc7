/*
 * Accepts log calls from the app's classes and discards them: each case of the switch, the default
 * included, does nothing, so no message is written.
 */
package com.fendano.fendano;

/*
    Logging functionality is not used in the production app
*/
public class LogWrapper {
    public static void Logger(String sTag, String sMessage) {
        // The empty type matches no case and falls to default.
        Logger(sTag, sMessage, "");
    }

    public static void Logger(String sTag, String sMessage, String sType) {
        switch (sType) {
            case "d":
                break;

            case "e":
                break;

            case "i":
                break;

            case "v":
                break;

            case "w":
                break;

            default:
        }
        return;
    }

}

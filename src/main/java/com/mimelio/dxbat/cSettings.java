package com.mimelio.dxbat;

import android.support.annotation.Keep;

@Keep
public class cSettings {
    // Fields that get Serialized
    String BTdxbatNameSav = "";     // BT Name of DxBAT to connect to
    String BTdxbatMACSav = "";      // MAC Address of BT device to connect to
    String serverIpSav = "";        // server ip
    int serverPortSav = 8001;       // server port
    int touchSensitivitySav = 27;// sensitivity of user touch screen controls
    int touchRelativeSav = 0;       // default for using Relative touch screen reference
    int modeOperationSav = 0;       // 0: DxBAT, 1: Emulator, 2: no BT SPP
    int casesVersionSav = 0;        // default version for cases
    int userGuideVersionSav = 0;    // default version for userguide
    /**
     * Saved as the enum's ordinal, so reordering BreathPhase constants changes the meaning of
     * existing files.
     */
    int sndEnhanceModeSav = BreathPhase.NONE.ordinal();  // save default as an int
    boolean debugModeSav = false;   // default for debug mode
    boolean maxVolumeSav = false;       // default for using max volume
    boolean usePulseDetectSav = false;
    boolean useRespDetectSav = true;
    boolean requireCaseScopeCalibSav = false;   // default on/off for requiring calibration of case scope
    boolean turnOffBATonExitSav = true;
    boolean allowUncalibSPchairSav = true;  // Default for allowing an uncalibrated SP chair
    float ampsSav[] = {1.0f, 1.0f, 1.0f};   // default amplification factors

    // Variables NOT saved
    BreathPhase sndEnhanceMode = BreathPhase.NONE;

    // Default init function
    cSettings() {
        sndEnhanceModeSav = BreathPhase.NONE.ordinal();  // store default as int
    }

    // Factory function: Create settings object and load fields from file
    static cSettings FromFile(String SettingFile) {
        // Create empty settings object
        cSettings s = new cSettings();
        // Load in properties into empty object
        s = (cSettings) DataFiles.loadSettingsInto(s, SettingFile);
        // convert sndEnhanceMode to actual enum
        s.sndEnhanceMode = BreathPhase.phaseAt(s.sndEnhanceModeSav);

        // The enum is rebuilt from the loaded ordinal, since only the int is stored in the file.
        return s;
    }

    // Returns true if BT Classic SPP communications will be used
    // Return True for all modes but mode 2
    boolean NeedBTcommSPP() {
        // Any value other than 2, including unknown ones, uses SPP.
        return modeOperationSav != 2;
    }

    // Write current settings to file
    boolean ToFile(String SettingFile) {
        // store sndEnhanceMode as an int
        sndEnhanceModeSav = sndEnhanceMode.ordinal();

        return DataFiles.saveSettingsFrom(this, SettingFile);
    }

    // True when operating with the DxBAT
    boolean UsingDxBAT() {
        return modeOperationSav == 0;
    }

    // True when operating with the emulator
    boolean UsingEmulator() {
        // A value other than 0 or 1 is neither DxBAT nor emulator.
        return modeOperationSav == 1;
    }
}

package com.mimelio.dxbat;

import android.net.Uri;
import android.support.annotation.Keep;

import java.util.ArrayList;

@Keep
class cRoomExamTable {
    // Location types, stored in the "LocTypeSav" field
    static final int
        TYPE_NONE = -1,
        TYPE_BED = 0,  // Patient Lying supine
        TYPE_CHAIR = 1;  // AKA Sitting upright

    // Max difference between the reference tilt angle and the current one (in Radians)
    private static final float REF_TOLERANCE_ANGLE = 0.35f;

    // Icons to display in Location selector
    private static final Uri uriPicTable = Uri.parse("android.resource://com.mimelio.dxbat/" + R.drawable.room_bed); // Used as Tablet/Exam Table picture
    private static final Uri uriPicChair = Uri.parse("android.resource://com.mimelio.dxbat/" + R.drawable.room_chair); // Used for Sitting Upright picture

    // Fields that get Saved/Serialized
    String NameSav = "default";
    String DisplayName = "default";

    int LocTypeSav; // Location Type as read from .tbl file
    boolean CalibratedSav = false;               // Flag to indicate refData contains actual calibration info
    boolean Modified = false;// Flag to Indicate that the Room Settings have been recently Modified
    boolean HasDxBATmagBlank = false;           // Flag to indicate this room has collected DxBAT mag data with the Scope blanking
    private boolean CPUseatedAzStartSet = false;        // Flag to indicate that CPUseatedAzStart has been set
    Uri photoUri = uriPicTable;                     // Picture for use in Location Selector
    float CPUseatedAzRefSav[] =                     // CasePhone's seated Azimuth references
            {0, 1.57f, -1.57f};
    float DxBATseatedAzRefSav[] =                   // DxBAT's seated azimuth references
            {0, 1.57f, -1.57f, 3.14f};
    float DxBATsupineAzRefSav[] =                   // DxBAT's supine azimuth references
            {1.57f, -1.57f, 3.14f};
    float MagVectorSav[] =
            {0, 30};
    float DxBATmagRefSav[] = new float[3];       // Magnetometer reference
    float DxBATaccZRefSav = 0;                   // DxBAT's Accelerometer Z-axis force reference for this location
    String MagRefDateSav = ""; // Date User calibrated the Magnetometer in this room
    String MagRefTimeSav = ""; // Time of Mag calibration
    float CPUseatedAzOffset = 0;              // CasePhone's seated Azimuth offset
    private float CPUseatedAzStart = 0;
    private float DxBATangRef = 0;

    // Default constructor, used when loading a table from file
    cRoomExamTable() {
        // TYPE_NONE means no type came from the file; FromFile and ToFile turn it into TYPE_BED.
        LocTypeSav = TYPE_NONE;
    }

    // Constructor used to create new table of the given type
    cRoomExamTable(int tabType) {
        LocTypeSav = tabType;
    }

    // Factory function: Loads a .tbl file and also calculates CalcAngRefTolerance()
    static cRoomExamTable FromFile(String RoomDir, String RoomName) {
        // Create empty table object
        cRoomExamTable t = new cRoomExamTable();
        // Load in properties into empty object
        t = (cRoomExamTable) DataFiles.loadSettingsInto(t, RoomDir + RoomName + ".tbl");

        // Set defaults for missing values
        if (t.LocTypeSav == TYPE_NONE) t.LocTypeSav = TYPE_BED;

        // update displayed icons and names - t.NameSav should have been serialized
        t.UpdateDisplay();
        // cache the DxBATangRef value
        t.CalcAngRefTolerance();
        return t;
    }

    // Scans folder for table files, then loads each one and creates a list.
    static ArrayList<cRoomExamTable> LoadAvailableRoomTables(String RoomDir) {

        ArrayList<cRoomExamTable> tables = new ArrayList<>();
        // One table per .tbl file; gives an empty list when the folder has none.
        for (String tableName : DataFiles.listNamesWithSuffix(RoomDir, ".tbl"))
            tables.add(cRoomExamTable.FromFile(RoomDir, tableName));
        return tables;
    }

    // Calculate the reference tilt angle of the DxBAT from the accel Z reference of this room.
    void CalcAngRefTolerance() {
        // Tilt from vertical is acos(accZ / 9.8), e.g. 4.9 gives acos(0.5) ≈ 1.047 rad. Any value
        // at or beyond ±9.8, negative ones included, gives 0, which keeps acos inside its domain.
        DxBATangRef = (Math.abs(DxBATaccZRefSav) < 9.8f ? (float)
                Math.acos(DxBATaccZRefSav / 9.8f) : 0);
    }

    // Clears the CPUseatedAzStart flag
    void ClearCPUseatedAzStart() {
        CPUseatedAzStartSet = false;
    }

    // accessor for CPUseatedAzStart
    float GetCPUseatedAzStart() {
        return CPUseatedAzStart;
    }

    /**
     * Uses the same acos rule as CalcAngRefTolerance so both angles are on one scale.
     */
    boolean IsAccZcloseEnough(float sensAccZ) {
        float sensorTilt = Math.abs(sensAccZ) < 9.8f ?
                (float) Math.acos(sensAccZ / 9.8f) : 0;

        // True when the sensor tilt is within 0.35 rad of this room's reference, e.g. reference
        // 1.047 and sensor 0.9 differ by 0.147 and match.
        return Math.abs(PostureTracker.normalizeAngle(DxBATangRef - sensorTilt)) < REF_TOLERANCE_ANGLE;
    }

    boolean IsCPUseatedAzStartSet() {
        return CPUseatedAzStartSet;
    }

    // Accessor to record the CasePhone seated azimuth start
    void SetCPUseatedAzStart(float az) {
        CPUseatedAzStart = az;
        // ClearCPUseatedAzStart resets only the flag; the stored angle stays until set again.
        CPUseatedAzStartSet = true;
    }

    // set accel z to this room
    void SetDxBATaccZRef(float refZ) {
        DxBATaccZRefSav = refZ;
        // Recompute the cached DxBATangRef so IsAccZcloseEnough compares against the new
        // reference.
        CalcAngRefTolerance();
    }

    // Write table to file
    boolean ToFile(String RoomDir) {
        // Modified is cleared before the save, so it ends up false even when the write fails.
        Modified = false;
        // A table is never written with TYPE_NONE.
        if (LocTypeSav == TYPE_NONE) LocTypeSav = TYPE_BED;
        return DataFiles.saveSettingsFrom(this, RoomDir + NameSav + ".tbl");
    }

    // Updates Display Name and selector icon from LocType
    void UpdateDisplay() {
        DisplayName = NameSav;
        // Any other type keeps the current icon, which starts as the table picture.
        if (LocTypeSav == TYPE_CHAIR) photoUri = uriPicChair;
    }


}

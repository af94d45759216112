package com.mimelio.dxbat;

import android.content.Context;
import java.util.ArrayList;

/**
 * Tracks azimuth angles and maps them to exam coordinates.
 */
class PostureTracker{
    /**
     * Must be set before adjustedAzimuth runs; its DxBATseatedAzRefSav array supplies the
     * per-posture reference angles.
     */
    cRoomExamTable examTable;
    private boolean recording;
    float angleOffset;
    private int state;
    /**
     * Only element 0 is read, and it decides the posture that adjustedAzimuth rotates into.
     */
    float[] currentAngles;
    /**
     * Only element 0 is read. It is both the angle being adjusted and the source of the posture it
     * is rotated from.
     */
    float[] angles;
    private ArrayList<PostureSample> postureSamples;
    private ArrayList<float[]> rawSamples;
    ArrayList<PostureObserver> observers;
    private boolean calibrated;
    private boolean active;
    /**
     * Must be non-null before buildSteps runs, since every step title and text is read from its
     * string resources.
     */
    private Context context;

    ArrayList<BatteryRecord> allSteps;

    /**
     * Builds the ordered list of calibration steps. detectionType selects the image set,
     * chairExperiment leaves out the supine steps. The done step always comes last.
     */
    private void buildSteps(int detectionType, boolean chairExperiment){
        // These supine defaults come from the sp image set and are changed only when detectionType
        // is 0 outside the chair experiment. In the chair experiment they are never used, because
        // the supine steps are skipped.
        int calib_sp_pstn = R.drawable.calib_sp_pstn_supine;
        int calib_sp_pstn_supine30 = R.drawable.calib_sp_pstn_supine30;
        // Both values start at 0, but every branch below assigns them, so 0 never reaches a step.
        int calib_sp_pstn_seated = 0;
        int calib_sp_done = 0;
        if (chairExperiment){
            // detectionType 0 selects the spf images; any other value falls through to the sp
            // images.
            if (detectionType==0){
                calib_sp_pstn_seated = R.drawable.calib_spf_pstn_chair;
                calib_sp_done = R.drawable.calib_spf_done_chair;
            }else{
                calib_sp_pstn_seated = R.drawable.calib_sp_pstn_chair;
                calib_sp_done = R.drawable.calib_sp_done_chair;
            }
        }else{
            if (detectionType==0){
                calib_sp_pstn_seated = R.drawable.calib_spf_pstn_seated;
                calib_sp_pstn = R.drawable.calib_spf_pstn_supine;
                calib_sp_pstn_supine30 = R.drawable.calib_spf_pstn_supine30;
                calib_sp_done = R.drawable.calib_spf_done;
            }else{
                calib_sp_pstn_seated = R.drawable.calib_sp_pstn_seated;
                calib_sp_done = R.drawable.calib_sp_done;
            }
        }
        // The existing list is cleared rather than replaced, so other holders of this reference
        // see the rebuilt steps. Calling again does not duplicate entries.
        if (allSteps==null) allSteps = new ArrayList<BatteryRecord>();
        else allSteps.clear();
        // calibration image set determined by detectionType
        BatteryRecord doneStep = new BatteryRecord(
                context.getString(R.string.calib2_name_done),
                context.getString(R.string.calib2_done),
                0,
                calib_sp_done,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
                );
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_DxBAT_scope),
                context.getString(R.string.calib2_sp_DxBAT_steth),
                0,
                R.drawable.calib_dxbat_scope_v1,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
                )
        );
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_DxBAT_calibScope),
                context.getString(R.string.calib2_sp_DxBAT_calibSteth),
                0,
                R.drawable.calib_dxbat_calibscope,
                R.drawable.calib_cpu_hand,
                R.drawable.none,
                R.drawable.calib_dxbat_calibscope_lift
                )
        );
        // This marks the scope calibration step just added as finished. It must stay directly
        // after that add because it targets whatever is last in the list.
        allSteps.get(allSteps.size()-1).finished = true;
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_sp_seated),
                context.getString(R.string.calib2_sp_body_seated),
                0,
                calib_sp_pstn_seated,
                R.drawable.calib_cpu_hand,
                context.getString(R.string.calib2_btnOK_Next)
        ));
        // The location steps pass the posture image chosen above as a second image, so a change to
        // that image applies to the posture step and all its location steps together.
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplUp_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrup_lf:R.drawable.calib_sp_loc_pos_midsplrup_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplUp_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrup_rt:R.drawable.calib_sp_loc_pos_midsplrup_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplMid_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrmid_lf:R.drawable.calib_sp_loc_pos_midsplrmid_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplMid_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrmid_rt:R.drawable.calib_sp_loc_pos_midsplrmid_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplLow_LF),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrlo_lf:R.drawable.calib_sp_loc_pos_midsplrlo_lf,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));
        allSteps.add(new BatteryRecord(
                context.getString(R.string.calib2SP_name_seated_pos_midScplLow_RT),
                context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                0,
                detectionType==0?R.drawable.calib_spf_loc_pos_midsplrlo_rt:R.drawable.calib_sp_loc_pos_midsplrlo_rt,
                R.drawable.calib_cpu_hand,
                calib_sp_pstn_seated,
                R.drawable.calib_scope_lift
        ));

        // The chair experiment ends up with 9 steps plus done (10 in all). Otherwise the supine
        // group (10) and the supine 30 group (6) follow, giving 26.
        if (!chairExperiment) {
            // supine
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_sp_supine),
                    context.getString(R.string.calib2_sp_body_supine),
                    0,
                    calib_sp_pstn,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));
            // From here the location steps pass 2 where the seated ones pass 0, and they carry the
            // supine posture image instead of the seated one.
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_center),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_xyph:R.drawable.calib_sp_loc_ant_xyph,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_A),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_a:R.drawable.calib_sp_loc_ant_a,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_P),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_p:R.drawable.calib_sp_loc_ant_p,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_midClvLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_rt_drt:R.drawable.calib_sp_loc_midclvlo_rt_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_midClvLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_lf_drt:R.drawable.calib_sp_loc_midclvlo_lf_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_abdUp_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_rtup:R.drawable.calib_sp_loc_abd_rtup,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_abdUp_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_lfup:R.drawable.calib_sp_loc_abd_lfup,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_abdLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_rtlo:R.drawable.calib_sp_loc_abd_rtlo,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine_ant_abdLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_abd_lflo:R.drawable.calib_sp_loc_abd_lflo,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn,
                    R.drawable.calib_scope_lift
            ));
            // The supine 30 posture image comes from the same detectionType branch as the supine
            // one, so both switch image sets together.
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_sp_supine30),
                    context.getString(R.string.calib2_sp_body_supine30),
                    0,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_cpu_hand,
                    context.getString(R.string.calib2_btnOK_Next)
            ));
            // This uses the same location image as the supine centre step; only the posture image
            // (supine 30) tells the two apart.
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine30_ant_center),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_ant_xyph:R.drawable.calib_sp_loc_ant_xyph,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_rt_drt:R.drawable.calib_sp_loc_midclvlo_rt_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_RT),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_antaxl2_rt:R.drawable.calib_sp_loc_antaxl2_rt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine30_ant_midClvLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_midclvlo_lf_drt:R.drawable.calib_sp_loc_midclvlo_lf_drt,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
            allSteps.add(new BatteryRecord(
                    context.getString(R.string.calib2SP_name_supine30_ant_antAxLow_LF),
                    context.getString(R.string.calib2_sp_DxBAT_placeLocation),
                    2,
                    detectionType==0?R.drawable.calib_spf_loc_antaxl2_lf:R.drawable.calib_sp_loc_antaxl2_lf,
                    R.drawable.calib_cpu_hand,
                    calib_sp_pstn_supine30,
                    R.drawable.calib_scope_lift
            ));
        }
        // The done step is built first but appended here, so it is always the final entry. New
        // steps must be added above this line.
        allSteps.add(doneStep);
    }

    /**
     * Returns the azimuth of angles[0], measured from the seated reference saved for its own
     * posture and turned into the frame of the posture classified from currentAngles[0]. Both
     * arrays must be non-null with at least one element, and examTable must be set.
     */
    private float adjustedAzimuth(){
        BodyPart defaultPosture = BodyPart.FEET;
        BodyPart posture = normalizePosition(classifyPosition(currentAngles[0]));
        BodyPart previousPosture = classifyPosition(angles[0]);
        // The reference array is indexed by BodyPart ordinal, so it needs an entry for every
        // constant, and reordering the enum would pair postures with the wrong reference.
        float theta = normalizeAngle(angles[0]-examTable.DxBATseatedAzRefSav[previousPosture.ordinal()]);
        // don't transform if the two ends are reported to be the same
        if (posture == previousPosture) return theta;
        // rotate theta by the angle between the previous and the current posture
        switch(posture){
            // The offsets are a half turn (3.14159, about pi) or a quarter turn (1.5708, about
            // pi/2). Each pair is undone by the opposite offset in the reverse direction, e.g.
            // SUPINE04 to SEATED subtracts a quarter turn and SEATED to SUPINE04 adds it back.
            case SEATED:
                switch(previousPosture){
                    case SUPINE:
                        // Example: theta 1.0 with previous SUPINE gives 1.0 + 3.14159 = 4.14159
                        // before normalizeAngle.
                        return normalizeAngle(theta + 3.14159F);
                    case SUPINE04:
                        // Example: theta 0.5 with previous SUPINE04 gives 0.5 - 1.5708 = -1.0708
                        // before normalizeAngle.
                        return normalizeAngle(theta - 1.5708F);
                    case PRONE04:
                        return normalizeAngle(theta + 1.5708F);
                    default:
                        return theta;
                }
            case SUPINE:
                switch(previousPosture){
                    case SEATED:
                        return normalizeAngle(theta + 3.14159F);
                    case SUPINE04:
                        return normalizeAngle(theta + 1.5708F);
                    case PRONE04:
                        return normalizeAngle(theta - 1.5708F);
                    default:
                        return theta;
                }
            case SUPINE04:
                switch(previousPosture){
                    case SEATED:
                        return normalizeAngle(theta + 1.5708F);
                    case SUPINE:
                        return normalizeAngle(theta - 1.5708F);
                    case PRONE04:
                        return normalizeAngle(theta + 3.14159F);
                    default:
                        return theta;
                }
            // Any other current posture, including PRONE04, has no rotation table, so theta comes
            // back only offset by the reference and normalized.
            default:
                return theta;
        }
    }
}

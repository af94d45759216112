package com.mimelio.dxbat;
import java.util.ArrayList;

/**
 * Builds and holds the touch-zone tables for each posture of one patient; most zone limits come
 * from that patient's saved angle fields.
 */
class PostureTracker {

    /**
     * Must be non-null, with its angle fields already set, before setup runs, because setup reads
     * them to build the zones.
     */
    private cStandardizedPatient patient;
    private String label;
    private ArrayList<TouchZone>[] altPointsByPosture;  // After setup, this holds a list of TouchZones for each posture (seated, supine, lateral).
    ArrayList<ArcSector> candidateCanals;

    /**
     * Rebuilds every table from scratch, so a second call replaces all lists built before it.
     * Patient angles are read at the moment of the call; if they change later, setup has to run
     * again for the zones to follow.
     */
    private void setup() {
        int index;

        // PZ_T is passed by both T and RtLowMed in every posture that has them. PZ_CtrAntPen goes
        // to AntPendantHPF in the seated postures and to AntPendant in the supine ones; the seated
        // AntPendant and the AntPendantSimple zones at the same point pass 0 instead.
        final int PZ_T = 3;
        final int PZ_CtrAntPen = 200;

        // Java cannot create an array of a generic type, so this is a raw array and the assignment
        // is unchecked. Slots for postures that setup does not assign stay null.
        altPointsByPosture = new ArrayList[Posture.count()];

        // Seated
        index = Posture.SEATED.ordinal();
        // Indexing by ordinal() ties each slot to Posture's declaration order; any reader of this
        // array has to index the same way.
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Shares the point (0, 30) with AntPendant, which is added last in this list.
        altPointsByPosture[index].add(new TouchZone("AntPendantHPF", Posture.SEATED, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, -0.65f, 0f, 0f, 0.6f));
        // Right and left zones come in mirrored pairs: the first coordinate and the third angle
        // change sign, e.g. RtMidMed (35, -0.5f) against LtMidMed (-35, 0.5f).
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SEATED, AuscultationSite.ANTERIOR, 35, 120, 2, -0.4f, 0.1f, -0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SEATED, AuscultationSite.ANTERIOR, -35, 120, 2, -0.4f, 0.1f, 0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtApex", Posture.SEATED, AuscultationSite.ANTERIOR, 75, -40, 16, -1.30f, -0.45f, 0f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtApex", Posture.SEATED, AuscultationSite.ANTERIOR, -75, -40, 16, -1.30f, -0.45f, 0f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("RtCarotid", Posture.SEATED, AuscultationSite.ANTERIOR, 33, -75, 17, -0.05f, 0.75f, 0.925f, 0.675f));
        altPointsByPosture[index].add(new TouchZone("LtCarotid", Posture.SEATED, AuscultationSite.ANTERIOR, -33, -75, 17, -0.05f, 0.75f, -0.925f, 0.675f));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SEATED, AuscultationSite.ANTERIOR, -35, 190, PZ_T, -0.25f, 0.5f, 0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SEATED, AuscultationSite.ANTERIOR, 35, 190, PZ_T, -0.25f, 0.5f, -0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SEATED, AuscultationSite.ANTERIOR, -90, 190, 4, -0.25f, 0.5f, -0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SEATED, AuscultationSite.ANTERIOR, 90, 190, 4, -0.25f, 0.5f, +0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SEATED, AuscultationSite.ANTERIOR, 130, 195, 5, -0.25f, 0.5f, 0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SEATED, AuscultationSite.ANTERIOR, -130, 195, 5, -0.25f, 0.5f, -0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("RtUpLat", Posture.SEATED, AuscultationSite.ANTERIOR, 100, 50, 7, -0.65f, -0.2f, 0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("LtUpLat", Posture.SEATED, AuscultationSite.ANTERIOR, -100, 50, 7, -0.65f, -0.2f, -0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SEATED, AuscultationSite.ANTERIOR, 0, 30, 0, -0.65f, -0.15f, 0f, 0.6f));

        // 3.14159f is π to five decimals; both pendant zones pass 0, 0 for the first two angles.
        altPointsByPosture[index].add(new TouchZone("PosPendant", Posture.SEATED, AuscultationSite.POSTERIOR, 0, 30, 22, 0, 0, 3.14159f, 0.6f));
        // On the posterior side a Rt name takes a negative first coordinate, the opposite of the
        // anterior zones above. The bands are contiguous: Up ends at angAxLim_seated_posUpMid,
        // where Mid starts, and Mid ends at angAxLim_seated_posMidLo, where the low bands start,
        // so moving one limit moves the shared edge of two bands.
        altPointsByPosture[index].add(new TouchZone("RtLungUp", Posture.SEATED, AuscultationSite.POSTERIOR, -40, 65, 11, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungUp", Posture.SEATED, AuscultationSite.POSTERIOR, 40, 65, 11, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SEATED, AuscultationSite.POSTERIOR, -40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SEATED, AuscultationSite.POSTERIOR, 40, 125, 11, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                3.1f, 0.45f));
        // 0.7854f is π/4, added to the saved low angle to give the end of the low bands.
        altPointsByPosture[index].add(new TouchZone("RtLungLowMed", Posture.SEATED, AuscultationSite.POSTERIOR, -45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMed", Posture.SEATED, AuscultationSite.POSTERIOR, 45, 200, 12, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowLat", Posture.SEATED, AuscultationSite.POSTERIOR, -100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowLat", Posture.SEATED, AuscultationSite.POSTERIOR, 100, 220, 13, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -2.3f, 0.4f));
        // The MidSplr zones reuse the band limits of their neighbours but take the third angle
        // with the opposite sign, e.g. RtLungUp -3.1f against RtLungUpMidSplr 2.74f.
        altPointsByPosture[index].add(new TouchZone("RtLungUpMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungUpMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 62, 65, 23, patient.angAx_seated_posUpSav - 0.4f, patient.angAxLim_seated_posUpMid,
                -2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungMidMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungMidMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 62, 125, 18, patient.angAxLim_seated_posUpMid, patient.angAxLim_seated_posMidLo,
                -2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, -72, 200, 18, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                2.74f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMidSplr", Posture.SEATED, AuscultationSite.POSTERIOR, 72, 200, 18, patient.angAxLim_seated_posMidLo, patient.angAx_seated_posLoSav + 0.7854f,
                -2.74f, 0.4f));
        // Side zones use AuscultationSite.RIGHT and LEFT; RtLatLungLow takes the negative first
        // coordinate, like the posterior Rt zones.
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SEATED, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SEATED, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.40f, 0.5f));

        // Seated Fwd
        index = Posture.SEATED_FWD.ordinal();
        // The lower anterior zones here run from 0.35f to 1.5708f (π/2) for the first two angles,
        // instead of the seated -0.25f to 0.5f.
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        altPointsByPosture[index].add(new TouchZone("AntPendantHPF", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, -0.35f, 0.7854f, 0f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 35, 120, 2, -0.10f, 0.90f, -0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -35, 120, 2, -0.10f, 0.90f, 0.5f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -35, 190, PZ_T, 0.35f, 1.5708f, 0f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 35, 190, PZ_T, 0.35f, 1.5708f, -0.15f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -90, 190, 4, 0.35f, 1.5708f, -0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 90, 190, 4, 0.35f, 1.5708f, +0.225f, 0.525f));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 130, 195, 5, 0.35f, 1.5708f, 0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -130, 195, 5, 0.35f, 1.5708f, -0.75f, 0.55f));
        altPointsByPosture[index].add(new TouchZone("RtUpLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, 100, 50, 7, -0.65f, -0.2f, 0.575f, 0.425f));
        altPointsByPosture[index].add(new TouchZone("LtUpLat", Posture.SEATED_FWD, AuscultationSite.ANTERIOR, -100, 50, 7, -0.65f, -0.2f, -0.575f, 0.425f));

        altPointsByPosture[index].add(new TouchZone("PosPendant", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 0, 30, 22, 0, 0, 3.14159f, 0.6f));
        // Every band limit that adj is added to moves by the same amount, e.g.
        // cpuRoll_seated_fwd_diff = 0.3f gives adj = -0.5f, so a limit of 1.0f in the seated table
        // becomes 0.5f here. The Up bands also start 0.2f from the saved angle before adj, rather
        // than 0.4f as in the seated table.
        float adj = -patient.cpuRoll_seated_fwd_diff - 0.2f;
        altPointsByPosture[index].add(new TouchZone("RtLungUp", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungUp", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 40, 65, 11, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -40, 125, 11, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 40, 125, 11, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMed", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -45, 200, 12, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMed", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 45, 200, 12, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                3.1f, 0.45f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowLat", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -100, 220, 13, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowLat", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 100, 220, 13, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -2.3f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungUpMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungUpMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 62, 65, 23, patient.angAx_seated_posUpSav - 0.2f + adj, patient.angAxLim_seated_posUpMid + adj,
                -2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungMidMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -62, 125, 18, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungMidMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 62, 125, 18, patient.angAxLim_seated_posUpMid + adj, patient.angAxLim_seated_posMidLo + adj,
                -2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("RtLungLowMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, -72, 200, 18, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                2.7f, 0.4f));
        altPointsByPosture[index].add(new TouchZone("LtLungLowMidSplr", Posture.SEATED_FWD, AuscultationSite.POSTERIOR, 72, 200, 18, patient.angAxLim_seated_posMidLo + adj, patient.angAx_seated_posLoSav + 0.7854f,
                -2.7f, 0.4f));

        // Unlike the plain seated table, this posture also has upper side zones.
        altPointsByPosture[index].add(new TouchZone("RtLatLungUp", Posture.SEATED_FWD, AuscultationSite.RIGHT, -15, 65, 8, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungUp", Posture.SEATED_FWD, AuscultationSite.LEFT, 15, 65, 8, 0, 0, -1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SEATED_FWD, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.40f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SEATED_FWD, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.40f, 0.5f));

        // Supine 30 deg
        index = Posture.SUPINE_30DEG.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Holds the T range with each end moved 0.05f outward (+0.05f on the first, -0.05f on the
        // second) when the first end is the larger, e.g. saved 0.6f and -0.6f give 0.65f and
        // -0.65f.
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));
        altPointsByPosture[index].add(new TouchZone("T", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -35, 190, PZ_T, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 35, 190, PZ_T, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav, patient.angVn_sup30_mclvLoLfSav}));
        // angVn_sup30_mclvLoLfSav = 0.8f gives -0.4f as the first end; the second end is the
        // negated shared limit that RtLowMidClv uses unnegated.
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -90, 190, 4, 0, 0, new float[]{-patient.angVn_sup30_mclvLoLfSav / 2, -patient.angVnLim_sup30_mclvLatLo}));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 90, 190, 4, 0, 0, new float[]{patient.angVnLim_sup30_mclvLatLo, patient.angVn_sup30_mclvLoRtSav / 2}));
        altPointsByPosture[index].add(new TouchZone("RtMidMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 35, 120, 2, 0, 0, -0.4f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("LtMidMed", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -35, 120, 2, 0, 0, 0.4f, 0.6f));
        altPointsByPosture[index].add(new TouchZone("RtCarotid", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 33, -75, 17, 0, 0, 0.75f, 0.5f));
        altPointsByPosture[index].add(new TouchZone("LtCarotid", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -33, -75, 17, 0, 0, -0.75f, 0.5f));
        // Mirror of RtLowLat: each array is the other negated and reversed, e.g.
        // angVn_sup30_antAxLoSav = 1.0f and angVnLim_sup30_mclvLatLo = 0.6f give {1.2f, 0.6f} on
        // the right and {-0.6f, -1.2f} on the left.
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -130, 195, 5, 0, 0, new float[]{-patient.angVnLim_sup30_mclvLatLo, -patient.angVn_sup30_antAxLoSav - 0.2f}));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 130, 195, 5, 0, 0, new float[]{patient.angVn_sup30_antAxLoSav + 0.2f, patient.angVnLim_sup30_mclvLatLo}));

        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SUPINE_30DEG, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5f, 0.10f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SUPINE_30DEG, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5f, 0.10f));

        // Same point and same range as AntPendant above; only the seventh argument differs (0
        // instead of PZ_CtrAntPen).
        altPointsByPosture[index].add(new TouchZone("AntPendantSimple", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, 0, 30, 0, 0, 0, new float[]{patient.angVn_sup30_mclvLoRtSav + 0.05f, patient.angVn_sup30_mclvLoLfSav - 0.05f}));

        // Supine
        index = Posture.SUPINE.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // Both ends are offsets from angAx_supine_CtrAPSav, e.g. a saved 1.0f gives -0.5f to 0.8f.
        altPointsByPosture[index].add(new TouchZone("RtApex", Posture.SUPINE, AuscultationSite.ANTERIOR, 75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.20f, 0, 0.90f, 1.57f));
        altPointsByPosture[index].add(new TouchZone("LtApex", Posture.SUPINE, AuscultationSite.ANTERIOR, -75, -40, 16, patient.angAx_supine_CtrAPSav - 1.5f, patient.angAx_supine_CtrAPSav - 0.20f, 0, 0.90f, 1.57f));
        // Ends at angAxLim_supine_UpLo, where T and the other lower zones begin, so the two share
        // that edge.
        altPointsByPosture[index].add(new TouchZone("AntPendant", Posture.SUPINE, AuscultationSite.ANTERIOR, 0, 30, PZ_CtrAntPen, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0, 0.35f));
        altPointsByPosture[index].add(new TouchZone("RtLungMid", Posture.SUPINE, AuscultationSite.ANTERIOR, 35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, -0.2f, 0.30f));
        altPointsByPosture[index].add(new TouchZone("LtLungMid", Posture.SUPINE, AuscultationSite.ANTERIOR, -35, 120, 2, patient.angAx_supine_CtrAPSav, patient.angAx_supine_XyphSav, 0.2f, 0.30f));
        altPointsByPosture[index].add(new TouchZone("AntPendantSimple", Posture.SUPINE, AuscultationSite.ANTERIOR, 0, 30, 0, patient.angAx_supine_CtrAPSav - 0.25f, patient.angAxLim_supine_UpLo, 0, 0.35f));
        // These six zones share one band, angAxLim_supine_UpLo to angAxLim_supine_LoAbd, and
        // differ only in the second angle pair.
        altPointsByPosture[index].add(new TouchZone("T", Posture.SUPINE, AuscultationSite.ANTERIOR, -35, 190, PZ_T, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowMed", Posture.SUPINE, AuscultationSite.ANTERIOR, 35, 190, PZ_T, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav, patient.angVn_supine_mclvLoLfSav}));
        altPointsByPosture[index].add(new TouchZone("RtLowLat", Posture.SUPINE, AuscultationSite.ANTERIOR, 130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{1.5f, patient.angVn_supine_mclvLoRtSav + 0.25f}));
        altPointsByPosture[index].add(new TouchZone("LtLowLat", Posture.SUPINE, AuscultationSite.ANTERIOR, -130, 195, 5, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoLfSav - 0.25f, -1.5f}));
        altPointsByPosture[index].add(new TouchZone("RtLowMidClv", Posture.SUPINE, AuscultationSite.ANTERIOR, 90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{patient.angVn_supine_mclvLoRtSav + 0.25f, 0f}));
        altPointsByPosture[index].add(new TouchZone("LtLowMidClv", Posture.SUPINE, AuscultationSite.ANTERIOR, -90, 190, 4, patient.angAxLim_supine_UpLo, patient.angAxLim_supine_LoAbd, new float[]{0f, patient.angVn_supine_mclvLoLfSav - 0.25f}));
        // With abdomenType 0, all four abdomen zones get the same range starting at
        // angAxLim_supine_LoAbd, so that range alone does not separate upper from lower; any other
        // value splits them at angAxLim_supine_abdUpLo.
        if (patient.abdomenType != 0) {
            altPointsByPosture[index].add(new TouchZone("RtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 300, 14, patient.angAx_supine_AbdUpSav - 0.1f, patient.angAxLim_supine_abdUpLo, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 300, 14, patient.angAx_supine_AbdUpSav - 0.1f, patient.angAxLim_supine_abdUpLo, -0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("RtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.5f, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 415, 15, patient.angAxLim_supine_abdUpLo, patient.angAx_supine_AbdLoSav + 0.5f, -0.38f, 0.4f));
        } else {
            altPointsByPosture[index].add(new TouchZone("RtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 300, 14, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtUpAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 300, 14, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("RtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, 65, 415, 15, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, 0.38f, 0.4f));
            altPointsByPosture[index].add(new TouchZone("LtLowAbd", Posture.SUPINE, AuscultationSite.ANTERIOR, -65, 415, 15, patient.angAxLim_supine_LoAbd, patient.angAxLim_supine_abdMax, -0.38f, 0.4f));
        }
        altPointsByPosture[index].add(new TouchZone("RtLatLungLow", Posture.SUPINE, AuscultationSite.RIGHT, -20, 165, 9, 0, 0, 1.5708f, 0.3f));
        altPointsByPosture[index].add(new TouchZone("LtLatLungLow", Posture.SUPINE, AuscultationSite.LEFT, 20, 165, 9, 0, 0, -1.5708f, 0.3f));

        // Lateral Left
        index = Posture.LATERAL_LEFT.ordinal();
        altPointsByPosture[index] = new ArrayList<TouchZone>();
        // The only zone for this posture.
        altPointsByPosture[index].add(new TouchZone("M", Posture.LATERAL_LEFT, AuscultationSite.ANTERIOR, -90, 190, 4, 0, 0, -0.5f, 0.5f));

        // Lateral Right
        index = Posture.LATERAL_RIGHT.ordinal();
        // Left with no zones; the list is still created so the slot is not null.
        altPointsByPosture[index] = new ArrayList<TouchZone>();

    }
}

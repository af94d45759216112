package com.mimelio.dxbat;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.ArrayList;

class PostureTracker {

  private static int blockSize = 4;
  int[][] binCounts;
  private ArrayList<CalibrationSample> calibrationSamples;
  private cStandardizedPatient patient;
  cRoomExamTable examTable;
  private Sensor magnetometer;
  float[] accelVector;
  float[] accelSamples;
  float[] accelVector2;
  private int[] binTotals;
  private boolean hasResult;
  private boolean cancelled;
  float[] inclinationMatrix;
  private boolean recording;
  boolean fitted;
  boolean headsUp;
  private Posture posture;
  private AuscultationSite facing;
  float heading;
  float elevation;
  float forwardTilt;
  float lastHeading;
  float rollAngle;
  float angleOffset;
  private int attempts;
  private int currentIndex;
  private int frameCount;
  private String label;
  private String fileName;
  private boolean dataReady;
  private PolarPoint angleRange;
  float[] currentAngles;
  float[] angles;
  float[] calibAngles;
  Tracker[] trackers;
  public ArrayList<Tracker> trackerHistory;
  private int headYaw;
  private int bestZoneIndex;
  int[][] binCountsCopy;
  private int frameIndex;
  private int accuracyLevel;
  private ArrayList<TouchZone>[] altPointsByPosture;
  private ArrayList<TouchZone> activeTests;
  private ArrayList<TouchZone> completedSteps;
  private ArrayList<Integer> indexHistory;
  ArrayList<ArcSector> segments;
  ArrayList<ArcSector> candidateCanals;
  MotionTracker fitA;
  MotionTracker fitB;
  boolean calibrating;
  boolean examActive;
  double elapsedTime;
  private int sampleCount;
  private int stepCount;
  boolean examStarted;
  private boolean fieldUpdated;
  private boolean dataChanged;
  String statusText;
  private boolean reportReady;
  private boolean emPointAdded;
  private Context context;

  private PolarPoint findTargetPoint(boolean strict) {
    // Only the first segment is examined, so k is 0 whenever match is true.
    if (segments.size() > 0) {
      ArcSector first = segments.get(0);
      if (first.velocity < 70f) {
        float c = Math.abs(first.getCenter());
        int k;
        boolean match;
        // A centre within π/8 (0.3927) of zero is taken directly. Between π/8 and 3π/8 it needs a
        // candidate in the rear band of the same sign, 2π/3 to π. Past 3π/8 no point is returned.
        if (c <= 1.5708f) {
          if (c < 0.3927f) {
            match = true;
            k = 0;
          } else if (c < 1.1781f) {
            match = (first.getCenter() > 0f && findNearbyCandidate(3.14159f, 2.0944f)) ||
                (first.getCenter() < 0f && findNearbyCandidate(-2.0944f, -3.14159f));
            k = 0;
          } else {
            // the candidate lookups still run, but the sector is not taken
            if (!(first.getCenter() > 0f && findNearbyCandidate(3.14159f, 2.0944f)) && first.getCenter() < 0f) {
              findNearbyCandidate(-2.0944f, -3.14159f);
            }
            match = false;
            k = -1;
          }
        } else {
          match = false;
          k = -1;
        }
        if (match) {
          // In non-strict mode a weak sector (strength below 35) is dropped when it covers the
          // band on the same side as the elevation sign. An elevation of exactly 0 never drops it.
          if (!strict && segments.get(k).strength < 35) {
            if (elevation < 0f) {
              if (segments.get(k).containsAngle(1.5708f, 0.3927f)) {
                return null;
              }
            } else if (elevation > 0f && segments.get(k).containsAngle(-0.3927f, -1.5708f)) {
              return null;
            }
          }
          float[] foo = toCartesian(segments.get(k).strength, segments.get(k).getCenter());
          // The 1.905 offset is added before scaling, so the vertical shift grows with
          // vtxUfctYSav.
          return new PolarPoint(Math.round(foo[0] * patient.vtxUfctXSav), Math.round((foo[1] + 1.905f) * patient.vtxUfctYSav));
        }
      }
    }
    return null;
  }

  /**
   * Returns element 1 of the findMinBin result.
   */
  private int getBinCount(int a, int i, int j) {
    return findMinBin(a, i, j)[1];
  }

  private void applyPosture() {
    float az = estimatePose();
    completedSteps.clear();
    int p;
    switch (posture) {
      case SEATED:
      case SEATED_FWD:
      case SEATED_RECLINED:
        heading = az;
        forwardTilt = angles[1];
        elevation = adjustedAzimuth();
        // The forward-lean variant shifts tilt by 15° (0.2618); SUPINE_30DEG below shifts it by
        // 30°.
        if (posture == Posture.SEATED_FWD) forwardTilt = normalizeAngle(forwardTilt - 0.2618f);
        // All seated variants share the SEATED zone list, and both supine variants share the
        // SUPINE list.
        p = Posture.SEATED.ordinal();
        break;
      case SUPINE:
      case SUPINE_30DEG:
        if (!headsUp) {
          heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          computeOrientation(-heading, accelSamples, accelVector2);
          elevation = -calibAngles[2];
          forwardTilt = -calibAngles[1];
        } else {
          forwardTilt = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          // With heads up, within 30° (0.5236) of the supine head reference counts as flat and
          // beyond 150° (2.618) as flipped. Anything in between counts as on a side, with
          // elevation ±90° by the sign.
          if (Math.abs(forwardTilt) < 0.5236f) {
            elevation = 0f;
            heading = normalizeAngle(angles[2] + 3.14159f);
            forwardTilt = -1.5708f;
          } else if (Math.abs(forwardTilt) > 2.618f) {
            elevation = 0f;
            heading = angles[2];
            forwardTilt = 1.5708f;
          } else {
            if (forwardTilt > 0f) {
              elevation = 1.5708f;
              heading = normalizeAngle(angles[2] + -1.5708f);
            } else {
              elevation = -1.5708f;
              heading = normalizeAngle(angles[2] + 1.5708f);
            }
            forwardTilt = 0f;
          }
        }
        if (posture == Posture.SUPINE_30DEG) forwardTilt = normalizeAngle(forwardTilt - 0.5236f);
        p = Posture.SUPINE.ordinal();
        break;
      case LATERAL_LEFT: {
        float tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
        if (fitted) {
          heading = -tiltAngle;
          computeOrientation(-heading, accelSamples, accelVector2);
          elevation = calibAngles[2] + 1.5708f;
          forwardTilt = calibAngles[1];
        } else {
          if (!headsUp) {
            az = computeAzimuth(accelSamples, accelVector2, true);
            tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
          }
          float roll = normalizeAngle(tiltAngle - patient.angsLatXyphSav[1]);
          heading = normalizeAngle(az + 1.5708f);
          elevation = -angles[1];
          forwardTilt = roll;
        }
        processFrame(heading);
        activeTests.clear();
        completedSteps.clear();
        p = posture.ordinal();
        break;
      }
      default:
        p = 0;
        break;
    }
    // Both fits take the final angles before any zone matching.
    fitA.updateFromAccel(elevation, forwardTilt, heading);
    fitB.updateFromAccel(elevation, forwardTilt, heading);
    if (patient.hasEMinside) {
      addEmPoint(completedSteps);
    } else {
      processFrame(heading);
      activeTests.clear();
      for (TouchZone t : altPointsByPosture[p]) {
        if (t.contains(forwardTilt, elevation)) activeTests.add(t);
      }
      collectPassingFrames(activeTests, completedSteps);
    }
    // The first completed step sets facing and angleRange, and frameCount restarts only when
    // something completed.
    if (completedSteps.size() > 0) {
      facing = completedSteps.get(0).kind;
      angleRange = completedSteps.get(0).polar;
      frameCount = 0;
    }
  }

  /**
   * Ties go to the later axis. Equal |x| and |y| fall through to the y/z test, and a tie with z
   * returns 2.
   */
  private int dominantAxis(float[] a) {
    if (Math.abs(a[0]) > Math.abs(a[1])) {
      if (Math.abs(a[0]) > Math.abs(a[2])) {
        return 0;
      } else {
        return 2;
      }
    } else {
      if (Math.abs(a[1]) > Math.abs(a[2])) {
        return 1;
      } else {
        return 2;
      }
    }
  }

  /**
   * Sums over i..j inclusive with no wrap, so a j below i gives 0.
   */
  private int sumBins(Tracker[] t, int a, int i, int j) {
    int k = 0;
    for (int p = i; p <= j; p++) {
      k += t[p].hitCounts[a];
    }
    return k;
  }

  private void applyPostureAlternate() {
    float az = estimatePose();
    completedSteps.clear();
    int p;
    switch (posture) {
      case SEATED:
      case SEATED_FWD:
      case SEATED_RECLINED:
        heading = az;
        forwardTilt = angles[1];
        elevation = adjustedAzimuth();
        if (posture == Posture.SEATED_FWD) {
          // Here the 15° lean correction depends on elevation. It is subtracted below 60°, added
          // above 120°, and left out in between.
          if (Math.abs(elevation) < 1.0472f) {
            forwardTilt = normalizeAngle(forwardTilt - 0.2618f);
          } else if (Math.abs(elevation) > 2.0944f) {
            forwardTilt = normalizeAngle(forwardTilt + 0.2618f);
          }
        }
        p = Posture.SEATED.ordinal();
        break;
      case SUPINE:
      case SUPINE_30DEG:
        if (!headsUp) {
          heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          computeOrientation(-heading, accelSamples, accelVector2);
          elevation = -calibAngles[2];
          forwardTilt = -calibAngles[1];
          if (posture == Posture.SUPINE_30DEG) forwardTilt = normalizeAngle(forwardTilt - 0.5236f);
          // Unlike applyPosture, each supine variant uses its own zone list.
          p = posture.ordinal();
        } else {
          forwardTilt = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
          if (Math.abs(forwardTilt) < 0.5236f) {
            elevation = 0f;
            heading = normalizeAngle(angles[2] + 3.14159f);
            forwardTilt = -1.5708f;
          } else if (Math.abs(forwardTilt) > 2.618f) {
            elevation = 0f;
            heading = angles[2];
            forwardTilt = 1.5708f;
          } else {
            if (forwardTilt > 0f) {
              elevation = 1.5708f;
              heading = normalizeAngle(angles[2] + -1.5708f);
            } else {
              elevation = -1.5708f;
              heading = normalizeAngle(angles[2] + 1.5708f);
            }
            forwardTilt = 0f;
          }
          forwardTilt = 0f;
          p = posture.ordinal();
        }
        break;
      case LATERAL_LEFT: {
        float tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
        if (fitted) {
          heading = -tiltAngle;
          computeOrientation(-heading, accelSamples, accelVector2);
          elevation = calibAngles[2] + 1.5708f;
          forwardTilt = calibAngles[1];
        } else {
          if (!headsUp) {
            az = computeAzimuth(accelSamples, accelVector2, true);
            tiltAngle = normalizeAngle(angles[0] - currentAngles[0]);
          }
          float roll = normalizeAngle(tiltAngle - patient.angsLatXyphSav[1]);
          heading = normalizeAngle(az + 1.5708f);
          elevation = -angles[1];
          forwardTilt = roll;
        }
        processFrame(heading);
        p = posture.ordinal();
        break;
      }
      case ANY:
        heading = -normalizeAngle(angles[0] - examTable.DxBATsupineAzRefSav[2]);
        computeOrientation(-heading, accelSamples, accelVector2);
        elevation = -calibAngles[2];
        forwardTilt = -calibAngles[1];
        processFrame(heading);
        activeTests.clear();
        completedSteps.clear();
        p = posture.ordinal();
        for (TouchZone t : altPointsByPosture[p]) {
          if (t.contains(forwardTilt, elevation)) {
            activeTests.add(t);
          }
        }
        for (TouchZone t : activeTests) {
          t.hit = false;
          switch (t.slot) {
            case 2:
              if ((bestZoneIndex == 2 || bestZoneIndex == 4) && (binCounts[2][2] > 0 || binCounts[2][4] > 0)) {
                // Uses an integer percentage that needs at least 85 on one side and fewer than 6
                // on the other. Example: 17 against 3 gives 1700/20 = 85, and 3 < 6, so a positive
                // zone hits. With non-negative counts the guard keeps the divisor nonzero.
                t.hit = (t.polar.isPositive() && binCounts[2][4] * 100 / (binCounts[2][4] + binCounts[2][2]) >= 85 && binCounts[2][2] < 6)
                    || (t.polar.isNegative() && binCounts[2][2] * 100 / (binCounts[2][2] + binCounts[2][4]) >= 85 && binCounts[2][4] < 6);
              }
              break;
            case 3:
              if (bestZoneIndex == 3 || bestZoneIndex == 1) {
                // A clear computeDiffW (magnitude above 2) decides by its sign. Otherwise bins 9
                // and 17 are compared, and a tie hits nothing.
                t.hit = Math.abs(computeDiffW()) > 2 ?
                    (t.polar.isNegative() && computeDiffW() > 0) || (t.polar.isPositive() && computeDiffW() < 0) :
                    (t.polar.isNegative() && binCounts[2][9] > binCounts[2][17]) || (t.polar.isPositive() && binCounts[2][17] > binCounts[2][9]);
              }
              break;
            case 4:
            case 5:
              t.hit = bestZoneIndex == 3 || bestZoneIndex == 1;
              break;
            case 200: {
              if (!segments.isEmpty() && headYaw < 180) {
                // p doubles as the segment index here
                for (p = 0; p < segments.size(); p++) {
                  if (segments.get(p).getScore() > 0f && segments.get(p).containsAngle(1.5708f, -1.5708f)) {
                    // When the sector sits in one front band and a candidate shows up in the
                    // mirrored band, the search stops with no hit.
                    if (segments.get(p).containsAngle(1.1781f, 0.3927f) ? hasCandidateAbove(0, 20, -0.3927f, -1.1781f) : segments.get(p).containsAngle(-0.3927f, -1.1781f) && hasCandidateAbove(0, 20, 1.1781f, 0.3927f))
                      break;
                    float[] foo = toCartesian(segments.get(p).velocity, segments.get(p).getCenter());
                    t.polar = new PolarPoint(Math.round(foo[0] * patient.vtxUfctXSav), Math.round((foo[1] + 1.905f) * patient.vtxUfctYSav));
                    // The name carries the sector centre in whole degrees, truncated toward zero.
                    t.name = "PD " + Integer.toString((int) (segments.get(p).getCenter() * 180.0f / 3.14159f));
                    t.hit = true;
                    break;
                  }
                }
              }
            }
            break;
          }
          if (t.hit) {
            completedSteps.add(t);
            // Only the first zone that hits is kept. It is added ahead of anything
            // collectPassingTracks adds later, so it sets facing.
            break;
          }
        }
        break;
      default:
        p = 0;
        break;
    }
    processFrame(heading);
    activeTests.clear();
    for (TouchZone t : altPointsByPosture[p]) {
      if (t.contains(forwardTilt, elevation)) activeTests.add(t);
    }
    collectPassingTracks(activeTests, completedSteps);
    if (completedSteps.size() > 0) {
      facing = completedSteps.get(0).kind;
      angleRange = completedSteps.get(0).polar;
      frameCount = 0;
    }
  }

  /**
   * Returns the first record whose name matches, or null when none does.
   */
  private BatteryRecord findRecord(ArrayList<BatteryRecord> al, String name) {
    BatteryRecord result = null;
    for (BatteryRecord b : al) {
      if (b.name.equals(name)) {
        result = b;
        break;
      }
    }
    return result;
  }

  /**
   * Sums hitCounts[a] over the circular window i..j of trackers, both ends inclusive. When j is
   * not above i the window wraps: with 36 trackers, i=34 and j=1 give 36-34+1+1 = 4 steps, over
   * 34, 35, 0 and 1.
   */
  private int sumWindow(int a, int i, int j, boolean positional) {
    int drop;
    if (j > i) {
      drop = j - i + 1;
    } else {
      drop = trackers.length - i + j + 1;
    }
    int k = 0;
    int p = i;
    // Positional mode leaves out zero and negative counts, while the other mode adds every count.
    if (positional) {
      for (int w = 0; w < drop; w++) {
        if (trackers[p].hitCounts[a] > 0) {
          k += trackers[p].hitCounts[a];
        }
        p++;
        if (p >= trackers.length) p = 0;
      }
    } else {
      for (int w = 0; w < drop; w++) {
        k += trackers[p].hitCounts[a];
        p++;
        if (p >= trackers.length) p = 0;
      }
    }
    return k;
  }

  private void computeOrientation(float zRot, float[] accel, float[] mag) {
    // rotate both vectors about z, then derive the orientation from them
    float[] R = new float[9];
    float[] acc2 = new float[3];
    float[] mag2 = new float[3];
    // acc2 and mag2 are turned in the xy plane by -zRot, the same turn rotateAxisInPlace gives for
    // -zRot. z is left as it is.
    acc2[0] = accel[0] * (float) Math.cos(zRot) + accel[1] * (float) Math.sin(zRot); //x
    acc2[1] = -accel[0] * (float) Math.sin(zRot) + accel[1] * (float) Math.cos(zRot); //y
    acc2[2] = accel[2]; //z
    mag2[0] = mag[0] * (float) Math.cos(zRot) + mag[1] * (float) Math.sin(zRot); //x
    mag2[1] = -mag[0] * (float) Math.sin(zRot) + mag[1] * (float) Math.cos(zRot); //y
    mag2[2] = mag[2]; //z
    float[] acc = accel.clone();
    float[] mag4 = mag.clone();
    rotateAxisInPlace(acc, 2, -zRot);
    rotateAxisInPlace(mag4, 2, -zRot);
    // calibAngles and inclinationMatrix change only when getRotationMatrix succeeds. On failure
    // they keep the last values, and callers still read calibAngles[1] and [2] as tilt and
    // elevation.
    if (SensorManager.getRotationMatrix(R, inclinationMatrix, mag2, acc2)) {
      SensorManager.getOrientation(R, calibAngles);
    }
  }

  private BodyPart classifyPosition(float posAng) {
    int p = 0;
    // Picks the nearest of the four seated references by wrapped angle, and a tie keeps the lower
    // index.
    float M = Math.abs(normalizeAngle(posAng - examTable.DxBATseatedAzRefSav[0]));
    for (int k = 1; k < 4; k++) {
      float N = Math.abs(normalizeAngle(posAng - examTable.DxBATseatedAzRefSav[k]));
      if (N < M) {
        M = N;
        p = k;
      }
    }
    return BodyPart.fromIndex(p);
  }

  private int sumPositiveBins(Tracker[] t, int a, int i, int j) {
    int k = 0;
    for (int p = i; p <= j; p++) {
      if (t[p].hitCounts[a] > 0) {
        k += t[p].hitCounts[a];
      }
    }
    return k;
  }

  /**
   * Same mapping as toCartesian, but the radius comes from scaleForCount(binIndex).
   */
  private float[] toCartesianAtIndex(int binIndex, float azimuth) {
    float[] xy = new float[2];
    double r = scaleForCount(binIndex) + 4.505f;
    double a = 1.5708f - azimuth;
    xy[0] = (float) (Math.cos(a) * r);
    xy[1] = (float) (r * Math.sin(a));
    return xy;
  }

  /**
   * Each reference takes the current angles[0] only when applyFilter accepts its record, and
   * rejected ones keep their old values. Only the supine head reference is normalized. The table
   * is marked calibrated and written even when nothing was updated.
   */
  private void saveCalibration(ArrayList<BatteryRecord> bat, String filePath) {
    BatteryRecord b;
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_feet));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[0] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_RT));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[1] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_LF));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[2] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_head));
    if (applyFilter(b, true)) examTable.DxBATseatedAzRefSav[3] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_head));
    if (applyFilter(b, false)) {
      examTable.DxBATsupineAzRefSav[2] = normalizeAngle(angles[0]);
    }
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_RT));
    if (applyFilter(b, true)) examTable.DxBATsupineAzRefSav[0] = angles[0];
    b = findRecord(bat, context.getString(R.string.calib2name_tbl_DxBAT_sup_LF));
    if (applyFilter(b, true)) examTable.DxBATsupineAzRefSav[1] = angles[0];
    //calibration concluded
    examTable.CalibratedSav = true;
    examTable.ToFile(filePath);
  }

  /**
   * Azimuth runs clockwise from +y, with r = estimateRange(velocity) + 4.505. Azimuth 0 gives (0,
   * r) and π/2 gives (r, 0).
   */
  private float[] toCartesian(float velocity, float azimuth) {
    float[] xy = new float[2];
    double r = estimateRange(velocity) + 4.505f;
    double a = 1.5708f - azimuth;
    xy[0] = (float) (Math.cos(a) * r);
    xy[1] = (float) (r * Math.sin(a));
    return xy;
  }

  // rotates the components of a in the plane normal to axis dim by zRotate
  static void rotateAxisInPlace(float[] a, int dim, float zRotate) {
    // dim 2 turns x,y; dim 1 turns x,z; any other dim turns y,z. Example: (1,0,0) with dim 2 and
    // π/2 becomes about (0,1,0).
    int first, second;
    int k1, k2;
    switch (dim) {
      case 2:
        first = 0;
        second = 1;
        k1 = -1;
        k2 = 1;
        break;
      case 1:
        first = 0;
        second = 2;
        k1 = 1;
        k2 = -1;
        break;
      default:
        first = 1;
        second = 2;
        k1 = -1;
        k2 = 1;
        break;
    }
    // The old a[first] stays in its slot until the rotated value in x is stored, so the next line
    // still rotates from the unrotated pair.
    float x = (float) ((double) a[first] * Math.cos(zRotate) + k1 * a[second] * Math.sin(zRotate));
    a[second] = (float) (k2 * a[first] * Math.sin(zRotate) + a[second] * Math.cos(zRotate));
    a[first] = x;
  }

  // same rotation with float arithmetic and the opposite sense
  static void rotateAxisInverse(float[] a, int dim, float zRotate) {
    float x = 0, y;
    // Example: (1,0,0) with dim 2 and π/2 becomes about (0,-1,0), which undoes rotateAxisInPlace
    // at the same angle.
    float u = (float) Math.cos(zRotate);
    float v = (float) Math.sin(zRotate);
    int first, second;
    int k1 = 1, k2 = -1;
    switch (dim) {
      case 2:
        first = 0;
        second = 1;
        k1 = 1;
        k2 = -1;
        break;
      case 1:
        first = 0;
        second = 2;
        k1 = -1;
        k2 = 1;
        break;
      default:
        first = 1;
        second = 2;
        k1 = 1;
        k2 = -1;
        break;
    }
    x = a[first];
    y = a[second];
    // Both new values come from the saved x and y, so the order of these two writes does not
    // matter.
    a[second] = (k2 * x * v + y * u);
    a[first] = (x * u + k1 * y * v);
  }
}

package com.mimelio.dxbat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostureTrackerTest
{
	private static final float EPS = 1e-4f;

	private static PostureTracker tracker(int roomType)
	{
		PostureTracker t = new PostureTracker(RuntimeEnvironment.getApplication(), DeviceModel.SM_J3_2018);
		t.setExamTable(new cRoomExamTable(roomType));
		return t;
	}

	private static Object call(PostureTracker t, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = PostureTracker.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(t, args);
	}

	/** adjustedAzimuth with the current posture taken from cur and the previous one from prev. */
	private static float adjusted(PostureTracker t, float cur, float prev) throws Exception
	{
		t.currentAngles[0] = cur;
		t.angles[0] = prev;
		return (Float)call(t, "adjustedAzimuth", new Class<?>[0]);
	}

	private static Posture bodyPosition(PostureTracker t, float pitch, float roll) throws Exception
	{
		return (Posture)call(t, "getBodyPosition", new Class<?>[]{float[].class, int.class}, new float[]{0f, pitch, roll}, 0);
	}

	@Test
	public void trackerBuildsWithSensorListenersAndTakesPatientAndRoom()
	{
		SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sm);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		shadow.addSensor(accel);
		shadow.addSensor(field);

		PostureTracker t = tracker(cRoomExamTable.TYPE_BED);
		cStandardizedPatient patient = new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true);
		t.setPatient(patient);
		t.setSensorsActive(true);

		List<SensorEventListener> listeners = shadow.getListeners();
		assertEquals(2, listeners.size());
		SensorEventListener a = listeners.get(0), b = listeners.get(1);
		assertTrue(shadow.hasListener(a, accel) && shadow.hasListener(b, field)
				|| shadow.hasListener(b, accel) && shadow.hasListener(a, field));
		// setPatient went through to the roll table reset (seated roll at index 3)
		assertEquals(1.5708f, patient.cpuRollsRawCase[3], EPS);

		t.setSensorsActive(false);
		assertTrue(shadow.getListeners().isEmpty());
	}

	/** A device reading, in the order the device sends it: gravity (starts it), contact counts, field; true when passed on. */
	private static boolean reading(PostureTracker t, float accZ, int[] counts, float... field)
	{
		t.onSensorSample(new float[]{0f, 9.8f, accZ}, true);
		t.onRawCounts(counts.clone());
		return t.onMagneticSample(field);
	}

	@Test
	public void readingsPassOnlyAfterTheTableReferenceAndNotTheReferenceReadingItself()
	{
		PostureTracker t = tracker(cRoomExamTable.TYPE_BED);
		t.examTable.SetDxBATaccZRef(0f);
		t.setPatient(new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true));
		t.updateSession("DxBAT", "00:11:22:33:44:55", "DxBAT B01");
		t.setStep(t.getMode());
		int[] ref = CaseSoundTest.referenceCounts(), none = new int[24];
		assertFalse(reading(t, 0f, none, 33f, -24f, 51f));
		// tilted off the bed's reference angle (pi/2 within 0.35 rad), or a quiet lane at 55: no reference
		assertFalse(reading(t, 4f, ref, 12f, -4f, 30f));
		ref[17] = 80;
		assertFalse(reading(t, 0f, ref, 12f, -4f, 30f));
		assertFalse(t.offsetsSet);
		// the reading on the reference sets the offsets and is not passed on; the next one is, also after a second touch
		ref[17] = 0;
		for (int touch = 0; touch < 2; touch++)
		{
			assertFalse(reading(t, 0f, ref, 12f, -4f, 30f));
			assertTrue(t.offsetsSet);
			assertTrue(reading(t, 0f, none, 33f, -24f, 51f));
		}
		// a contact symmetric about channel D10 (1.9635; 400, 600, 400 on D5, D10, D11): its bins,
		// from bins[0] = D5's first side on, each weighted by their two neighbours, centre on it
		int[] contact = new int[24];
		for (int i = 0; i < 24; i++) contact[i] = i % 8 == 3 ? 600 : i % 8 == 2 || i % 8 == 4 ? 400 : 0;
		assertTrue(reading(t, 0f, contact, 33f, -24f, 51f));
		assertEquals(2 * 1.9635f, t.bins[2].angle + t.bins[3].angle, EPS);
		assertEquals(2 * 1.9635f, t.bins[1].angle + t.bins[4].angle, EPS);
	}

	@Test
	public void angleWrapsOnceIntoMinusPiToPi()
	{
		assertEquals(-2.28319f, PostureTracker.wrapAngle(4.0f), EPS);
		assertEquals(2.28319f, PostureTracker.wrapAngle(-4.0f), EPS);
		assertEquals(-3.08319f, PostureTracker.normalizeAngle(3.2f), EPS);
		// inside the range, the bounds included, nothing moves
		assertEquals(1.0f, PostureTracker.normalizeAngle(1.0f), 0f);
		assertEquals(3.14159f, PostureTracker.wrapAngle(3.14159f), 0f);
		assertEquals(-3.14159f, PostureTracker.wrapAngle(-3.14159f), 0f);
	}

	@Test
	public void adjustedAzimuthTurnsIntoTheCurrentPosturesFrame() throws Exception
	{
		// Seated references FEET 0, RIGHT 1.57, LEFT -1.57, HEAD 3.14. The current posture is a
		// quarter turn on from the one nearest currentAngles[0]: LEFT gives FEET, RIGHT gives HEAD,
		// HEAD gives LEFT. Each previous angle lies 0.5 past its reference, so theta is 0.5.
		PostureTracker t = tracker(cRoomExamTable.TYPE_BED);
		float toFeet = -1.57f, toHead = 1.57f, toLeft = 3.14f;
		float fromFeet = 0.5f, fromRight = 2.07f, fromLeft = -1.07f, fromHead = -2.64319f;
		float half = -2.6416f;  // 0.5 + 3.14159 = 3.64159, wrapped
		float plusQuarter = 2.0708f, minusQuarter = -1.0708f;

		assertEquals(0.5f, adjusted(t, toFeet, fromFeet), EPS);  // same posture: no turn
		assertEquals(half, adjusted(t, toFeet, fromHead), EPS);
		assertEquals(minusQuarter, adjusted(t, toFeet, fromLeft), EPS);
		assertEquals(plusQuarter, adjusted(t, toFeet, fromRight), EPS);
		assertEquals(half, adjusted(t, toHead, fromFeet), EPS);
		assertEquals(plusQuarter, adjusted(t, toHead, fromLeft), EPS);
		assertEquals(minusQuarter, adjusted(t, toHead, fromRight), EPS);
		assertEquals(plusQuarter, adjusted(t, toLeft, fromFeet), EPS);
		assertEquals(minusQuarter, adjusted(t, toLeft, fromHead), EPS);
		assertEquals(half, adjusted(t, toLeft, fromRight), EPS);
	}

	@Test
	public void binSearchesRunRoundTheRingInclusively() throws Exception
	{
		PostureTracker t = tracker(cRoomExamTable.TYPE_BED);
		Class<?>[] ints = {int.class, int.class, int.class};
		// Range 14..1 holds bins 14, 15, 0, 1; each extreme sits at its last bin, 1, and bins 13
		// and 2 just outside hold more extreme values, so a dropped or skipped bin shows.
		int[] max = {2, 9, 50, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 60, 3, 5};
		int[] min = {4, -3, -20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30, 5, 8};
		float[] high = {0.5f, 4.5f, 6f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9f, 1.5f, 2f};
		float[] low = {0.5f, -0.5f, -6f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -9f, 1.5f, 2f};
		for (int i = 0; i < 16; i++)
		{
			t.bins[i].hitCounts[1] = max[i];
			t.bins[i].hitCounts[2] = min[i];
			t.bins[i].distances[1] = high[i];
			t.bins[i].distances[2] = low[i];
		}
		assertArrayEquals(new int[]{1, 9}, (int[])call(t, "findMaxBin", ints, 1, 14, 1));
		assertArrayEquals(new int[]{1, -3}, (int[])call(t, "findMinBin", ints, 2, 14, 1));
		assertEquals(4.5f, (Float)call(t, "maxValue", ints, 1, 14, 1), 0f);
		assertEquals(-0.5f, (Float)call(t, "minValue", ints, 2, 14, 1), 0f);
		// an unwrapped range; a tie keeps the first bin
		assertArrayEquals(new int[]{3, 7}, (int[])call(t, "findMaxBin", ints, 1, 3, 5));

		// findPeak from 15 to 1 (distance 2) steps over the end to bin 0, a one-sector peak
		// with counts 100 and 50; only bin 0's counts decide it
		t.bins[0].hitCounts[1] = 100;
		t.bins[0].hitCounts[2] = 50;
		assertEquals(0, call(t, "findPeak", new Class<?>[]{int.class, int.class, float.class, boolean.class}, 15, 1, 1.0f, true));
	}

	@Test
	public void arcSectorsCountAndCentreAcrossTheRingEnd()
	{
		Tracker[] tr = new Tracker[16];
		for (int i = 0; i < 16; i++)
		{
			tr[i] = new Tracker(i);
		}
		tr[0].angle = -3.0f;
		tr[1].angle = 2.9f;
		tr[14].angle = 0.4f;
		tr[15].angle = 0.2f;

		assertEquals(4, new ArcSector(14, 1, 0, 0).getSectorCount());
		assertEquals(1, new ArcSector(5, 5, 0, 0).getSectorCount());

		// four sectors 15..2: the inner pair 0 and 1 straddles pi; span 0.38319, centre 2.9 + 0.19160
		ArcSector four = new ArcSector(15, 2, 0, 0);
		four.updateCenter(tr);
		assertEquals(3.09160f, four.getCenter(), EPS);
		// four sectors 13..0: the inner pair is 14 and 15
		ArcSector fourB = new ArcSector(13, 0, 0, 0);
		fourB.updateCenter(tr);
		assertEquals(0.3f, fourB.getCenter(), EPS);
		// three sectors 15..1: the middle one is bin 0
		ArcSector three = new ArcSector(15, 1, 0, 0);
		three.updateCenter(tr);
		assertEquals(-3.0f, three.getCenter(), 0f);
	}

	@Test
	public void targetPointLiesAtTheFirstSegmentsRange() throws Exception
	{
		// a segment straight ahead with velocity 20 and strength 40: the radius is guessAngleRange(20) + 4.505
		PostureTracker t = tracker(cRoomExamTable.TYPE_BED);
		cStandardizedPatient patient = new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true);
		t.setPatient(patient);
		ArcSector ahead = new ArcSector(3, 3, 0, 0);
		ahead.velocity = 20f;
		ahead.strength = 40;
		t.segments.add(ahead);
		PolarPoint point = (PolarPoint)call(t, "findTargetPoint", new Class<?>[]{boolean.class}, true);
		assertEquals(0, point.getX());
		assertEquals(Math.round((PostureTracker.guessAngleRange(20f) + 4.505f + 1.905f) * patient.vtxUfctYSav), point.getY());
	}

	@Test
	public void zonesAndArcsContainAnglesAcrossPi()
	{
		// y from 3.1 - 0.45 = 2.65 up through pi to 3.55 - 2pi = -2.73319; x from -0.5 to 0.5
		TouchZone zone = new TouchZone("RtLungUp", Posture.SEATED, AuscultationSite.POSTERIOR, -40, 65, 11, -0.5f, 0.5f, 3.1f, 0.45f);
		assertTrue(zone.contains(0f, 3.0f));
		assertTrue(zone.contains(0f, -3.0f));
		assertFalse(zone.contains(0f, 2.6f));
		assertFalse(zone.contains(0f, -2.7f));
		assertTrue(zone.contains(-0.5f, 3.0f));
		assertFalse(zone.contains(0.51f, 3.0f));

		// equal x limits turn the x test off; the y pair is taken as given, upper first
		TouchZone yOnly = new TouchZone("T", Posture.SUPINE_30DEG, AuscultationSite.ANTERIOR, -35, 190, 4, 0, 0, new float[]{0.4f, -0.4f});
		assertTrue(yOnly.contains(2.0f, 0.0f));
		assertFalse(yOnly.contains(0.0f, 0.5f));

		// an arc from 2.9 to -3.0 centres at 3.09160: between 1.9635 and pi, not between -pi and -pi/2
		ArcSector arc = new ArcSector(0, 1, 0, 0);
		arc.setArc(-3.0f, 2.9f);
		assertTrue(arc.containsAngle(3.14159f, 1.9635f));
		assertFalse(arc.containsAngle(-1.5708f, -3.14159f));

		// isBetween(angle, upper, lower) goes counter-clockwise from lower, bounds excluded
		assertTrue(PostureTracker.isBetween(-3.0f, -2.9f, 2.9f));
		assertFalse(PostureTracker.isBetween(0.0f, -2.9f, 2.9f));
		assertFalse(PostureTracker.isBetween(2.9f, -2.9f, 2.9f));
	}

	@Test
	public void postureIsChosenFromPitchThenNearestRoll() throws Exception
	{
		// after setPatient the rolls are supine 0, supine 30deg 0.5236, seated 1.5708 and seated
		// forward 1.5708 + 0.45 = 2.0208
		PostureTracker bed = tracker(cRoomExamTable.TYPE_BED);
		bed.setPatient(new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true));
		assertEquals(Posture.LATERAL_LEFT, bodyPosition(bed, 0.6f, 1.5f));
		assertEquals(Posture.LATERAL_RIGHT, bodyPosition(bed, -0.5236f, 1.5f));
		assertEquals(Posture.SUPINE, bodyPosition(bed, 0.5236f, 0.1f));
		assertEquals(Posture.SUPINE_30DEG, bodyPosition(bed, 0f, 0.45f));
		assertEquals(Posture.SEATED, bodyPosition(bed, 0f, 1.5f));
		assertEquals(Posture.SEATED_FWD, bodyPosition(bed, 0f, 1.9f));

		// in the chair (CPU roll mode) pitch is not looked at and only seated rolls count
		PostureTracker chair = tracker(cRoomExamTable.TYPE_CHAIR);
		chair.setPatient(new cStandardizedPatient("Ann", "Lee", cStandardizedPatient.GENDER_MALE, true, true));
		assertEquals(Posture.SEATED, bodyPosition(chair, 0.6f, 1.5f));
		assertEquals(Posture.ANY, bodyPosition(chair, 0f, 0.1f));
	}
}

/*
 * Drives the patient and room lists of MainActivity and the patient editor StanPatsActivity, the
 * way a user does. A menu click makes MainActivity start the editor, and edit runs the editor on
 * that same intent. It fills in the fields and clicks Save, then hands the editor's result back to
 * MainActivity through receiveResult, which completes the round trip. Tests check both the files
 * under the app's files directory and what the spinners show. The last two tests lay out the main
 * screen at phone sizes and check that views are visible and labels are not wrapped.
 */
package com.mimelio.dxbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest
{
	/** Runs the patient editor on the intent MainActivity started, the way a user fills it in. */
	static StanPatsActivity edit(MainActivity main, String first, String last, int genderId)
	{
		// getNextStartedActivity takes the intent off the queue, so each call handles the most
		// recently started editor only once.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(StanPatsActivity.class.getName(), request.getComponent().getClassName());
		StanPatsActivity editor = Robolectric.buildActivity(StanPatsActivity.class, request).setup().get();
		((EditText)editor.findViewById(R.id.editxtNameFirst)).setText(first);
		((EditText)editor.findViewById(R.id.editxtNameLast)).setText(last);
		((RadioButton)editor.findViewById(genderId)).setChecked(true);
		// Save must end the editor with RESULT_OK, which the next line checks before the result is
		// passed on.
		editor.findViewById(R.id.btnSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Delivers the editor's result to MainActivity with the original request, as the system
		// would. Without this step MainActivity never learns of the saved patient.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		return editor;
	}

	private static MainActivity withNewPatient(String first, String last)
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The New Patient menu item is what starts the editor that edit then picks up.
		shadowOf(main).clickMenuItem(R.id.action_new_patient);
		edit(main, first, last, R.id.radFemale);
		return main;
	}

	/** Picks an item of the row's popup menu, as a tap on the row's menu icon and then on the item does. */
	static void rowMenu(MainActivity main, int position, int itemId)
	{
		Spinner spinner = main.findViewById(R.id.spnPatients);
		// Builds the row the spinner's drop-down list would show at this position, so its menu
		// icon can be tapped.
		View row = spinner.getAdapter().getDropDownView(position, null, spinner);
		row.findViewById(R.id.imgMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Every row menu is expected to offer Calibrate, so each use of rowMenu also checks that.
		assertTrue(popup.getMenu().findItem(R.id.action_stan_pats_calibrate).isVisible());
		// Calls the popup's listener directly, because the shadow gives no way to tap an item
		// inside the popup.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	private static File patientFile(MainActivity main, String name)
	{
		// The file name is the first and last name joined by a space, so an empty last name gives
		// "Cy ".
		return new File(main.getFilesDir(), "patients/" + name + ".spa");
	}

	private static String shownName(MainActivity main)
	{
		Spinner spinner = main.findViewById(R.id.spnPatients);
		// getSelectedView is only ready after layout, which is why callers idle the main looper
		// before calling this.
		return ((TextView)spinner.getSelectedView().findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void newPatientIsSavedAndListedWithNameAndDefaultPicture()
	{
		MainActivity main = withNewPatient("Ann", "Lee");
		assertTrue(patientFile(main, "Ann Lee").exists());
		Spinner spinner = main.findViewById(R.id.spnPatients);
		assertEquals(1, spinner.getCount());
		shadowOf(main.getMainLooper()).idle();
		assertEquals("Ann", shownName(main));
		View row = spinner.getSelectedView();
		assertEquals("Lee", ((TextView)row.findViewById(R.id.lastName)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.pic).getVisibility());
		// Reads the patient back from disk, so this checks the saved file and not only the shown
		// list.
		assertEquals("Ann", cStandardizedPatient.FromFile(main.getFilesDir() + "/patients/", "Ann Lee").firstNameSav);
		// The posture tracker received the new patient as well as the list.
		assertEquals("Ann", main.postureTracker.getPatient().firstNameSav);
	}

	@Test
	public void editRenamesThePatientAndLeavesNoOldFile()
	{
		MainActivity main = withNewPatient("Ann", "Lee");
		rowMenu(main, 0, R.id.action_stan_pats_edit);
		// peek leaves the intent queued, so edit can still take it afterwards.
		Intent request = shadowOf(main).peekNextStartedActivity();
		assertTrue(request.getBooleanExtra("edit", false));
		assertEquals("Ann Lee", request.getStringExtra("spFileName"));
		edit(main, "Bea", "Lee", R.id.radMale);

		// A rename writes the new file and removes the old one, so the list still holds one
		// patient.
		assertFalse(patientFile(main, "Ann Lee").exists());
		assertTrue(patientFile(main, "Bea Lee").exists());
		assertEquals(1, ((Spinner)main.findViewById(R.id.spnPatients)).getCount());
		shadowOf(main.getMainLooper()).idle();
		assertEquals("Bea", shownName(main));
		// The gender chosen in the editor, male here, is the one stored in the renamed file.
		assertEquals(cStandardizedPatient.GENDER_MALE, cStandardizedPatient.FromFile(main.getFilesDir() + "/patients/", "Bea Lee").genderSav);
	}

	@Test
	public void deleteErasesThePatientFileAndDropsItsRow()
	{
		MainActivity main = withNewPatient("Ann", "Lee");
		rowMenu(main, 0, R.id.action_stan_pats_delete);
		assertFalse(patientFile(main, "Ann Lee").exists());
		assertEquals(0, ((Spinner)main.findViewById(R.id.spnPatients)).getCount());
	}

	@Test
	public void roomListHoldsTheDefaultRoomWrittenOnFirstStart()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The default room file exists after the first start even though no room was ever created.
		assertTrue(new File(main.getFilesDir(), "rooms/default.tbl").exists());
		Spinner rooms = main.findViewById(R.id.spnRooms);
		assertEquals(1, rooms.getCount());
		assertEquals("default", ((TextView)rooms.getSelectedView().findViewById(R.id.name)).getText().toString());
		assertEquals(cRoomExamTable.TYPE_BED, cRoomExamTable.FromFile(main.getFilesDir() + "/rooms/", "default").LocTypeSav);
		// The posture tracker uses the default room as its exam table.
		assertEquals("default", main.postureTracker.examTable.NameSav);
	}

	@Test
	public void editorShowsTheGenderSilhouetteUntilACameraPhotoIsTaken()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_new_patient);
		StanPatsActivity editor = Robolectric.buildActivity(StanPatsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView photo = editor.findViewById(R.id.imgPhoto);
		((RadioButton)editor.findViewById(R.id.radMale)).setChecked(true);
		// getCreatedFromResId shows the picture came from the male silhouette resource, not from a
		// photo.
		assertEquals(R.drawable.man_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());

		editor.findViewById(R.id.imgPhoto).performClick();
		Intent capture = shadowOf(editor).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		// The camera's result carries its picture as a Bitmap in the "data" extra, which this
		// result imitates with an 8×8 bitmap.
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, result);
		Drawable shown = photo.getDrawable();
		assertTrue(shown instanceof BitmapDrawable);
		((RadioButton)editor.findViewById(R.id.radFemale)).setChecked(true);
		// Once a photo is taken, a gender change keeps the same drawable instead of switching back
		// to a silhouette.
		assertSame(shown, photo.getDrawable());

		((EditText)editor.findViewById(R.id.editxtNameFirst)).setText("Cy");
		editor.findViewById(R.id.btnSave).performClick();
		// The last name was never filled in, so the file is named "Cy " with a trailing space.
		assertTrue(cStandardizedPatient.FromFile(main.getFilesDir() + "/patients/", "Cy ").HasRealPhoto());
	}

	/** On a phone's 360×640 dp the main screen scrolls down to Play and the status lines, each shown at its own height. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void mainScreenScrollsToPlayAndTheStatusLines()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		View scroll = main.findViewById(R.id.mainScroll);
		// Scrolls until the bottom of the motion line reaches the bottom of the visible area.
		scroll.scrollTo(0, main.findViewById(R.id.txtMotion).getBottom());
		for (int id : new int[]{R.id.btnPlay, R.id.txtCaseStatus, R.id.txtDevice, R.id.txtBreath, R.id.txtPulse, R.id.txtMotion})
		{
			View line = main.findViewById(id);
			// A view passes only if it has some height and lies wholly inside the visible window,
			// from scrollY to scrollY plus the scroll view's height.
			assertTrue(line.getHeight() > 0 && line.getTop() >= scroll.getScrollY() && line.getBottom() <= scroll.getScrollY() + scroll.getHeight());
		}
	}

	/** The case server buttons' labels show whole, on one line each, at 320 and at 360 dp. */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void serverButtonLabelsShowWhole()
	{
		// The configuration changes before each activity is built, so each width gets its own
		// fresh layout.
		for (String width : new String[]{"w320dp-h640dp", "w360dp-h640dp"})
		{
			org.robolectric.RuntimeEnvironment.setQualifiers(width);
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			// One line means the label fits without wrapping. Native graphics mode measures the
			// text with real fonts, so the line count reflects the actual layout.
			for (int id : new int[]{R.id.btnLogin, R.id.btnVersion, R.id.btnDownloadCase, R.id.btnStartCase})
				assertEquals(width + " " + ((TextView)main.findViewById(id)).getText(), 1, ((TextView)main.findViewById(id)).getLineCount());
		}
	}
}

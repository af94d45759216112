/*
 * Screen for creating or editing a standardized patient's name, gender and camera photo. onCreate
 * reads the directory, file name, list position and edit flag from the intent and binds the views
 * and pickers. It then loads the patient from file in edit mode, or makes a new one called "temp",
 * and fills the fields. Save writes the patient under "first last", deletes the old .spa file when
 * an edit renamed it, and returns RESULT_OK with the edit flag, position and new file name.
 * Tapping the photo starts camera capture, and the returned picture is stored in the patient as
 * Base64 JPEG text.
 */
package com.mimelio.dxbat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

public class StanPatsActivity extends android.support.v7.app.AppCompatActivity
{
	private String spDirPath = "";
	private String spFileName = "";
	private int spPosition = -1;
	private boolean isEdit = false;
	private boolean photoSet = false;
	/**
	 * When set, the photo view is resized to a fixed 150 dp square.
	 */
	private boolean compactUI = false;
	private cStandardizedPatient patient;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private ImageView photoView;
	private Button saveButton;

	/**
	 * Enables save once either name field has at least one character.
	 */
	private TextWatcher nameWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			saveButton.setEnabled(firstNameEdit.getText().length() + lastNameEdit.getText().length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Ignore
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Ignore
		}
	};

	/**
	 * Acts only for the button being checked, and swaps in a silhouette only when the patient has
	 * no real photo; radMnk, and any other button, keeps the default image.
	 */
	private CompoundButton.OnCheckedChangeListener genderListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton radiobutton, boolean isChecked)
		{
			if (isChecked)
			{
				if (patient != null)
				{
					if (!patient.HasRealPhoto()) // only show silhouettes when there is no real photo
					{
						int w_imageId = R.drawable.mnk_photo;
						if (radiobutton == findViewById(R.id.radFemale))
						{
							w_imageId = R.drawable.woman_photo;
						}
						else if (radiobutton == findViewById(R.id.radMale))
						{
							w_imageId = R.drawable.man_photo;
						}
						photoView.setImageResource(w_imageId);
					}
				}
			}
		}
	};

	private void bindViews()
	{
		firstNameEdit = (EditText)findViewById(R.id.editxtNameFirst);
		lastNameEdit = (EditText)findViewById(R.id.editxtNameLast);
		saveButton = (Button)findViewById(R.id.btnSave);
		photoView = (ImageView)this.findViewById(R.id.imgPhoto);
		if (compactUI)
		{
			// Converts 150 dp to pixels for the current screen density.
			int w_photoSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)photoView.getLayoutParams();
			layoutParams.height = w_photoSize;
			layoutParams.width = w_photoSize;
			photoView.setLayoutParams(layoutParams);
		}
		((RadioButton)findViewById(R.id.radFemale)).setOnCheckedChangeListener(genderListener);
		((RadioButton)findViewById(R.id.radMale)).setOnCheckedChangeListener(genderListener);
		((RadioButton)findViewById(R.id.radMnk)).setOnCheckedChangeListener(genderListener);

		NumberPicker w_feetPicker = (NumberPicker)findViewById(R.id.numFeet);
		// Feet run 3 to 7 starting at 5; inches run 0 to 11 starting at 6.
		setupPicker(w_feetPicker, 7, 3, 5);

		NumberPicker w_inchesPicker = (NumberPicker)findViewById(R.id.numInches);
		setupPicker(w_inchesPicker, 11, 0, 6);
	}

	private void setupPicker(NumberPicker w_picker, int maxVal, int minVal, int initVal)
	{
		w_picker.setMaxValue(maxVal);
		w_picker.setMinValue(minVal);
		w_picker.setValue(initVal);
		w_picker.setWrapSelectorWheel(false); // prevent looping of values, e.g. 11 back to 0 for inches
		w_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS); // prevent focus and keyboard from popping up
		// Sets private NumberPicker fields by reflection; if either field is not found, the
		// exception is printed and the picker keeps its default divider.
		try

		{
			Field w_selectionDivider = NumberPicker.class.getDeclaredField("mSelectionDivider"); // restyle the divider via reflection
			Field w_dividerHeight = NumberPicker.class.getDeclaredField("mSelectionDividersDistance");
			w_selectionDivider.setAccessible(true);
			w_dividerHeight.setAccessible(true);
			w_selectionDivider.set(w_picker, new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
			w_dividerHeight.set(w_picker, 45);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		w_picker.setEnabled(true);
	}

	private void loadPatient(String w_fileName)
	{
		patient = cStandardizedPatient.FromFile(spDirPath, w_fileName);
	}

	/**
	 * Checking a gender button here fires genderListener, so a patient without a real photo gets
	 * the matching silhouette; a genderSav outside 0 to 2 leaves every button unchecked.
	 */
	private void populateFields(boolean w_isEdit)
	{
		firstNameEdit.setText(patient.firstNameSav);
		lastNameEdit.setText(patient.lastNameSav);
		if (patient.HasRealPhoto())
		{
			photoView.setImageBitmap(patient.photoBmp);
		}
		switch (patient.genderSav)
		{
		case 0:
			((RadioButton)findViewById(R.id.radFemale)).setChecked(true);
			break;
		case 1:
			((RadioButton)findViewById(R.id.radMale)).setChecked(true);
			break;
		case 2:
			((RadioButton)findViewById(R.id.radMnk)).setChecked(true);
			break;
		}
		if (w_isEdit)
		{
			saveButton.setEnabled(true);
			saveButton.setText(getString(R.string.stanpats_btn_save));
		}
		// The watchers are added only after the names are filled in, so loading the text does not
		// run them.
		firstNameEdit.addTextChangedListener(nameWatcher);
		lastNameEdit.addTextChangedListener(nameWatcher);
	}

	public void btnSave_click(View v)
	{
		// Note: Save button will be disabled unless there is at least one character in the name
		String w_newFileName = firstNameEdit.getText().toString() + " " + lastNameEdit.getText().toString();
		patient.fileName = w_newFileName;
		if (((RadioButton)findViewById(R.id.radFemale)).isChecked())
		{
			patient.genderSav = 0;
		}
		else if (((RadioButton)findViewById(R.id.radMale)).isChecked())
		{
			patient.genderSav = 1;
		}
		else
		{
			patient.genderSav = 2;
		}
		patient.firstNameSav = firstNameEdit.getText().toString();
		patient.lastNameSav = lastNameEdit.getText().toString();

		// The old file is deleted only after the new one is written, so a failed write leaves the
		// old record in place.
		if (patient.ToFile(spDirPath))
		{
			if (isEdit)
			{
				if (!w_newFileName.equals(spFileName))
				{
					// file name has changed so delete the old .spa file
					DataFiles.deleteFile(spDirPath + spFileName + ".spa");
				}
			}
			Intent w_intent = new Intent();
			w_intent.putExtra("wasEdit", isEdit);
			w_intent.putExtra("spPosition", spPosition);
			w_intent.putExtra("fileName", w_newFileName);
			setResult(RESULT_OK, w_intent);
			onBackPressed();
		}
	}

	public void imgPhoto_click(View v)
	{
		// Request code 1 is matched in onActivityResult; if no camera app exists, the exception is
		// swallowed and nothing happens.
		Intent w_intent = new Intent("android.media.action.IMAGE_CAPTURE");
		w_intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
		w_intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		w_intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
		try
		{
			startActivityForResult(w_intent, 1);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ((resultCode == RESULT_OK) && (requestCode == 1))
		{
			// With no output location given, the capture result carries its bitmap in the "data"
			// extra.
			Bitmap w_photo = (Bitmap)data.getExtras().get("data");
			photoView.setImageBitmap(w_photo);

			ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
			// Stored as JPEG at quality 100, then as Base64 without line breaks; UpdatePhotoBmp
			// runs after photoSav is set, so it sees the new text.
			w_photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
			byte[] b = byteArrayBitmapStream.toByteArray();
			patient.photoSav = Base64.encodeToString(b, Base64.NO_WRAP);
			patient.UpdatePhotoBmp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stan_pats);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent w_intent = getIntent();
		spDirPath = w_intent.getStringExtra("spDirPath");
		spPosition = w_intent.getIntExtra("spPosition", -1);
		isEdit = w_intent.getBooleanExtra("edit", false);
		spFileName = w_intent.getStringExtra("spFileName");
		compactUI = w_intent.getBooleanExtra("compactUI", false);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		bindViews();
		// Edit mode with no file name falls through to a new patient.
		if (isEdit && (spFileName != null))
		{
			loadPatient(spFileName);
			actionBar.setTitle(getString(R.string.title_activity_stanpats_edit) + patient.firstNameSav);
		}
		else
		{
			patient = new cStandardizedPatient("temp");
		}
		populateFields(isEdit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem w_item)
	{
		int menuItemId = w_item.getItemId();
		if (menuItemId == android.R.id.home)
		{
			onBackPressed();
			return (true);
		}
		return false;
	}
}

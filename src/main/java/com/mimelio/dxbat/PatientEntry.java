package com.mimelio.dxbat;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One row of a PopupItemAdapter list: names and picture (a bitmap, else the image URI), whether
 * the row shows in the list, and whether it offers the popup menu.
 */
class PatientEntry
{
	boolean visible = true;
	String firstName;
	String lastName;
	Bitmap bitmap;
	Uri imageUri;
	boolean menuEnabled = true;

	PatientEntry(String firstName, String lastName, Bitmap bitmap, Uri imageUri)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.bitmap = bitmap;
		this.imageUri = imageUri;
	}
}

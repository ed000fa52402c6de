/*
 * An in-memory content provider registered under MediaStore's authority, standing in for the
 * device's media store. insert copies the values, gives each row the next numeric id as _ID, and
 * remembers the table Uri it came in on. query, update, delete and openFile all find a row only by
 * the numeric id at the end of their Uri, ignoring the table part, the selection, the arguments
 * and the sort. rows lets tests list what was inserted under one table. Row access is synchronized
 * on the provider, and openFile holds the lock only while it reads the path.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's media store as Android had it for this app: a row keeps the file path the app gives
 * in _data, the row's stream is that file, and deleting the row deletes the file. Robolectric's own
 * media provider models the newer store, which refuses _data.
 */
public class HostMediaStore extends ContentProvider {
	/**
	 * A LinkedHashMap, so rows() returns entries in insertion order.
	 */
	private final Map<Long, ContentValues> mRows = new LinkedHashMap<>();
	/**
	 * Keyed by the same ids as mRows. delete removes only from mRows, but rows() walks mRows, so
	 * it never looks up a deleted id here.
	 */
	private final Map<Long, Uri> mTables = new LinkedHashMap<>();
	/**
	 * Ids start at 1 and only increase, so a deleted row's id is never handed out again.
	 */
	private long mNextId = 1;

	public static HostMediaStore install() {
		return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	/** The rows inserted into a table, e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI. */
	public synchronized List<ContentValues> rows(Uri inTable) {
		List<ContentValues> theRows = new ArrayList<>();
		for (Map.Entry<Long, ContentValues> theEntry : mRows.entrySet()) {
			// The match uses Uri.equals against the exact Uri passed to insert. A row inserted
			// under a differently written Uri for the same table is not listed.
			if (mTables.get(theEntry.getKey()).equals(inTable)) {
				theRows.add(theEntry.getValue());
			}
		}
		return theRows;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri inUri, ContentValues inValues) {
		long theId = mNextId++;
		// The copy means that later changes to the caller's ContentValues do not reach the stored
		// row.
		ContentValues theRow = new ContentValues(inValues);
		theRow.put(MediaStore.MediaColumns._ID, theId);
		mRows.put(theId, theRow);
		mTables.put(theId, inUri);
		// For example, the third insert into the images table returns that table's Uri with /3
		// appended.
		return ContentUris.withAppendedId(inUri, theId);
	}

	@Override
	public synchronized Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inArgs, String inSort) {
		ContentValues theRow = mRows.get(ContentUris.parseId(inUri));
		// The cursor takes its columns from the projection, so a null projection is not accepted
		// here. The cursor holds one row if the id exists and none otherwise, and a column the row
		// lacks reads as null.
		MatrixCursor theCursor = new MatrixCursor(inProjection);
		if (theRow != null) {
			Object[] theValues = new Object[inProjection.length];
			for (int i = 0; i < inProjection.length; i++) {
				theValues[i] = theRow.get(inProjection[i]);
			}
			theCursor.addRow(theValues);
		}
		return theCursor;
	}

	@Override
	public synchronized int update(Uri inUri, ContentValues inValues, String inSelection, String[] inArgs) {
		ContentValues theRow = mRows.get(ContentUris.parseId(inUri));
		if (theRow == null) {
			return 0;
		}
		// putAll merges the new values over the old ones, keeping any column not given.
		theRow.putAll(inValues);
		return 1;
	}

	@Override
	public synchronized int delete(Uri inUri, String inSelection, String[] inArgs) {
		ContentValues theRow = mRows.remove(ContentUris.parseId(inUri));
		if (theRow == null) {
			return 0;
		}
		// The file at _data is deleted along with the row. A row without _data is just removed.
		if (theRow.getAsString(MediaStore.MediaColumns.DATA) != null) {
			new File(theRow.getAsString(MediaStore.MediaColumns.DATA)).delete();
		}
		return 1;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri inUri, String inMode) throws FileNotFoundException {
		String thePath;
		synchronized (this) {
			ContentValues theRow = mRows.get(ContentUris.parseId(inUri));
			thePath = theRow == null ? null : theRow.getAsString(MediaStore.MediaColumns.DATA);
		}
		// An unknown id and a row without _data both end up as FileNotFoundException.
		if (thePath == null) {
			throw new FileNotFoundException(inUri.toString());
		}
		// parseMode turns a mode string such as "r" or "rw" into the flags
		// ParcelFileDescriptor.open needs.
		return ParcelFileDescriptor.open(new File(thePath), ParcelFileDescriptor.parseMode(inMode));
	}

	@Override
	public String getType(Uri inUri) {
		return null;
	}
}

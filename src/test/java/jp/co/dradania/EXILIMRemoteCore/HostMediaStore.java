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
 * The device's media store, as far as the app uses it (Robolectric has none): a row per insert,
 * read back by its Uri, updated, deleted with its file, and its file opened at the row's DATA path.
 */
public class HostMediaStore extends ContentProvider {
	private final Map<Uri, ContentValues> mRows = new LinkedHashMap<>();
	private long mNextId = 1;

	public static HostMediaStore install() {
		return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	/** The rows under a table Uri, e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI. */
	public synchronized List<ContentValues> rows(Uri inTable) {
		List<ContentValues> theRows = new ArrayList<>();
		mRows.forEach((u, v) -> {
			if (u.toString().startsWith(inTable + "/")) theRows.add(v);
		});
		return theRows;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri inUri, ContentValues inValues) {
		Uri theRow = ContentUris.withAppendedId(inUri, mNextId++);
		mRows.put(theRow, new ContentValues(inValues));
		return theRow;
	}

	@Override
	public synchronized Cursor query(Uri inUri, String[] inProjection, String inSelection, String[] inArgs, String inOrder) {
		MatrixCursor theCursor = new MatrixCursor(inProjection);
		ContentValues theRow = mRows.get(inUri);
		if (theRow != null) {
			Object[] theValues = new Object[inProjection.length];
			for (int i = 0; i < inProjection.length; i++) theValues[i] = theRow.get(inProjection[i]);
			theCursor.addRow(theValues);
		}
		return theCursor;
	}

	@Override
	public synchronized int update(Uri inUri, ContentValues inValues, String inSelection, String[] inArgs) {
		ContentValues theRow = mRows.get(inUri);
		if (theRow == null) return 0;
		theRow.putAll(inValues);
		return 1;
	}

	@Override
	public synchronized int delete(Uri inUri, String inSelection, String[] inArgs) {
		ContentValues theRow = mRows.remove(inUri);
		if (theRow == null) return 0;
		new File(theRow.getAsString(MediaStore.MediaColumns.DATA)).delete();     // as the device's media store does
		return 1;
	}

	@Override
	public String getType(Uri inUri) {
		return null;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri inUri, String inMode) throws FileNotFoundException {
		ContentValues theRow = mRows.get(inUri);
		if (theRow == null) throw new FileNotFoundException(inUri.toString());
		return ParcelFileDescriptor.open(new File(theRow.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(inMode));
	}
}

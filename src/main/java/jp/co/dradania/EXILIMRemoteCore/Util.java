/*
 * Static helpers for an Android app. One group wraps thread sleep and join, stream closing and
 * content opening so that failures are logged and returned as false or null instead of thrown.
 * Another group packs IPv4 and IPv6 addresses into longs, compares subnets and checks Wi-Fi and
 * connectivity state. The largest path is appendGeoTag: it reads a JPEG's EXIF with Sanselan,
 * fills the GPS directory from a Location through the private Directory wrapper and the
 * rational-conversion helpers, then swaps in a losslessly rewritten copy through a temp file. The
 * file also holds a dialog that ignores BACK, a gesture listener that does nothing, and a one-shot
 * delayed task backed by a Timer and guarded by its own monitor.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class Util
{
	private static final String TAG = "Util";

	/**
	 * Returns false instead of throwing when the sleep is interrupted, so a caller can use the
	 * result to leave a loop.
	 */
	public static boolean sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Thread.sleep() failed. " + ex);
			return false;
		}
		return true;
	}

	/**
	 * Blocks until the thread ends. Returns false if the wait itself was interrupted; false says
	 * nothing about how the thread ended.
	 */
	public static boolean join(Thread thread)
	{
		try
		{
			thread.join();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Thread.join() failed. " + ex);
			return false;
		}
		return true;
	}

	/**
	 * Runs the thread to completion before returning. The result reflects only the join.
	 */
	public static boolean startAndJoin(Thread thread)
	{
		thread.start();
		return join(thread);
	}

	/**
	 * A null argument counts as success. Throwable is caught so that a call inside a finally block
	 * can never hide the original exception.
	 */
	public static boolean close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (Throwable t)
			{
				Log.e(TAG, "closeable.close() failed. " + t);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null on any failure. On success the caller owns the stream and must close it.
	 */
	public static InputStream openInputStream(ContentResolver contentResolver, Uri uri)
	{
		InputStream inputStream;
		try
		{
			inputStream = contentResolver.openInputStream(uri);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ContentResolver.openInputStream(\"" + uri + "\") failed. " + ex);
			return null;
		}
		return inputStream;
	}

	public static int getNumericIpAddress(InetAddress inetAddress, long[] ipAddress)
	{
		byte[] bytes = inetAddress.getAddress();
		switch (bytes.length)
		{
		case 4:
			// Masking with 0xFF undoes Java's signed-byte extension. Without it, 192 (stored as
			// -64) would fill all the upper bits with ones.
			ipAddress[0] = (bytes[0] & 0xFFl) << 0 | (bytes[1] & 0xFFl) << 8 | (bytes[2] & 0xFFl) << 16 | (bytes[3] & 0xFFl) << 24;
			ipAddress[1] = 0l;
			break;
		case 16:
			ipAddress[0] = (bytes[0] & 0xFFl) << 0 | (bytes[1] & 0xFFl) << 8 | (bytes[2] & 0xFFl) << 16 | (bytes[3] & 0xFFl) << 24 | (bytes[4] & 0xFFl) << 32 | (bytes[5] & 0xFFl) << 40 | (bytes[6] & 0xFFl) << 48 | (bytes[7] & 0xFFl) << 56;
			ipAddress[1] = (bytes[8] & 0xFFl) << 0 | (bytes[9] & 0xFFl) << 8 | (bytes[10] & 0xFFl) << 16 | (bytes[11] & 0xFFl) << 24 | (bytes[12] & 0xFFl) << 32 | (bytes[13] & 0xFFl) << 40 | (bytes[14] & 0xFFl) << 48 | (bytes[15] & 0xFFl) << 56;
			break;
		}
		return bytes.length;
	}

	/**
	 * Compares the interface's subnet with an address already packed by getNumericIpAddress.
	 * Returns false when the two address lengths differ.
	 */
	public static boolean isSameNetwork(InterfaceAddress interfaceAddress, long[] ipAddress2, int ipAddressLength2)
	{
		boolean result = false;
		InetAddress inetAddress1 = interfaceAddress.getAddress();
		long[] ipAddress1 = new long[2];
		int ipAddressLength1 = getNumericIpAddress(inetAddress1, ipAddress1);
		if (ipAddressLength1 == ipAddressLength2)
		{
			short prefixLength = interfaceAddress.getNetworkPrefixLength();
			// Because the packing is little-endian, the network prefix sits in the low bits, and
			// ~(all ones << prefix) keeps exactly those bits. Example for /24: the mask is
			// 0xFFFFFF, which keeps the first three octets.
			int shift = prefixLength;
			switch (ipAddressLength1)
			{
			case 4:
				long mask4 = 0xFFFFFFFFFFFFFFFFl;
				// Java uses only the low six bits of a long shift count, so shifting by 64 would
				// leave the value unchanged. The guard keeps the all-ones mask for shifts of 64 or
				// more.
				if (shift < 64)
					mask4 = ~(mask4 << shift);
				result = ((ipAddress1[0] & mask4) == (ipAddress2[0] & mask4));
				break;
			case 16:
				// The second word masks prefixLength - 64 bits, floored at 0. For /64 that gives
				// ~(~0 << 0) = 0, so the interface half is ignored while the first word keeps all
				// 64 bits. For /48 the first word's mask is 0x0000FFFFFFFFFFFF, which keeps bytes
				// 0–5.
				shift = Math.max(prefixLength - 64, 0);
				long[] mask6 = new long[] { 0xFFFFFFFFFFFFFFFFl, 0xFFFFFFFFFFFFFFFFl };
				if (shift < 64)
					mask6[1] = ~(mask6[1] << shift);
				shift = prefixLength;
				if (shift < 64)
					mask6[0] = ~(mask6[0] << shift);
				result = ((ipAddress1[0] & mask6[0]) == (ipAddress2[0] & mask6[0]) && (ipAddress1[1] & mask6[1]) == (ipAddress2[1] & mask6[1]));
				break;
			}
		}
		return result;
	}

	/**
	 * Probes the target through the given interface, with timeout in milliseconds. On success it
	 * returns the interface's first non-loopback address of the same family length as the target,
	 * i.e. the local address facing it. Returns null when the target is unreachable, the probe
	 * throws, or no such address exists.
	 */
	public static InetAddress isReachable(NetworkInterface networkInterface, InetAddress inetAddress, int ttl, int timeout)
	{
		try
		{
			if (!inetAddress.isReachable(networkInterface, ttl, timeout))
				return null;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "InetAddress.isReachable failed. " + ex);
			return null;
		}
		int addressLength = inetAddress.getAddress().length;
		for (Enumeration<InetAddress> address = networkInterface.getInetAddresses(); address.hasMoreElements();)
		{
			InetAddress result = address.nextElement();
			if (!result.isLoopbackAddress() && result.getAddress().length == addressLength)
				return result;
		}
		return null;
	}

	public static InetAddress getWifiIpAddress(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return getWifiIpAddress(wifiManager);
	}

	/**
	 * WifiInfo packs the first octet into the lowest byte, so extracting bytes from low to high
	 * yields dotted-order bytes for getByAddress. Returns null when the manager is null or the
	 * conversion throws.
	 */
	public static InetAddress getWifiIpAddress(WifiManager wifiManager)
	{
		InetAddress inetAddress = null;
		if (wifiManager != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			byte[] addr =
			{
				(byte)((ipAddress >> 0) & 0xFF),
				(byte)((ipAddress >> 8) & 0xFF),
				(byte)((ipAddress >> 16) & 0xFF),
				(byte)((ipAddress >> 24) & 0xFF),
			};
			try
			{
				inetAddress = InetAddress.getByAddress(addr);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "InetAddress.getByAddress failed. " + ex);
			}
		}
		return inetAddress;
	}

	/**
	 * With wifiOnly set, it requires both an enabled Wi-Fi radio and an active connected network
	 * whose type name is "WIFI". Without it, any connected active network counts. A missing
	 * ConnectivityManager yields false.
	 */
	public static boolean getNetworkConnected(Context context, boolean wifiOnly)
	{
		boolean result = false;
		boolean wifiConnected = false;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null)
		{
			// This checks only that the radio is on, not that it is associated. The actual
			// connection is judged below through ConnectivityManager.
			wifiConnected = (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
		}
		if (wifiOnly && !wifiConnected)
		{
			return false;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			Log.d(TAG, "connectivityManager == null");
		}
		else
		{
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected())
			{
				if (wifiOnly && !info.getTypeName().equals("WIFI"))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Unlike getNetworkConnected, this tests isAvailable rather than isConnected and ignores the
	 * network type.
	 */
	public static boolean isNetworkAvailable(Context inContext)
	{
		ConnectivityManager theConnectivityManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (theConnectivityManager != null)
		{
			NetworkInfo theNetworkInfo = theConnectivityManager.getActiveNetworkInfo();
			if (theNetworkInfo != null && theNetworkInfo.isAvailable())
				return true;
		}
		return false;
	}

	/**
	 * Projects the single column named datatype and returns its value from the first row. Returns
	 * null if the query returns null, the column is missing or there are no rows. The finally
	 * block closes the cursor on every path, including the early returns.
	 */
	public static String getMediaContentPath(Uri uri, final String datatype, ContentResolver contentResolver)
	{
		final String[] projection = new String[]{datatype};
		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		if (cursor == null)
		{
			Log.e(TAG, "contentResolver.query failed. returns null.");
			return null;
		}
		try
		{
			int columnIndex = cursor.getColumnIndex(datatype);
			if (columnIndex < 0)
			{
				Log.e(TAG, "cursor.getColumnIndex failed.");
				return null;
			}
			if (!cursor.moveToFirst())
			{
				Log.e(TAG, "cursor.moveToFirst failed.");
				return null;
			}
			return cursor.getString(columnIndex);
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Returns true only when the file has been rewritten and replaced. Existing EXIF is carried
	 * over through getOutputSet, so only GPS tags change; a file without EXIF starts from an empty
	 * output set. Metadata that is not JPEG fails the cast inside the try and returns false.
	 */
	public static boolean appendGeoTag(String imageFilePath, Location location)
	{
		File srcFile = new File(imageFilePath);
		JpegImageMetadata metadata;
		try
		{
			metadata = (JpegImageMetadata)Sanselan.getMetadata(srcFile);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Sanselan.getMetadata failed. " + ex);
			return false;
		}
		TiffImageMetadata exif = null;
		if (metadata != null)
		{
			exif = metadata.getExif();
		}
		TiffOutputSet outputSet;
		if (exif != null)
		{
			try
			{
				outputSet = exif.getOutputSet();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "tiffMetadata.getOutputSet failed. " + ex);
				return false;
			}
		}
		else
		{
			outputSet = new TiffOutputSet();
		}
		TiffOutputDirectory gpsDirectory;
		{
			try
			{
				gpsDirectory = outputSet.getOrCreateGPSDirectory();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "outputSet.getOrCreateGPSDirectory failed. " + ex);
				return false;
			}
		}
		Directory directory = new Directory(outputSet, gpsDirectory);
		try
		{
			directory.set(TiffConstants.GPS_TAG_GPS_VERSION_ID, new byte[]{2, 2, 0, 0});
			double latitude = location.getLatitude();
			// The REF tags carry the sign, so the value tags always hold absolute values. Example:
			// latitude -33.5 is written as "S" with 33°30'0".
			directory.set(TiffConstants.GPS_TAG_GPS_LATITUDE_REF, (latitude >= 0) ? "N" : "S");
			directory.set(TiffConstants.GPS_TAG_GPS_LATITUDE, degreesToDMSRational(Math.abs(latitude)));
			double longitude = location.getLongitude();
			directory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE_REF, (longitude >= 0) ? "E" : "W");
			directory.set(TiffConstants.GPS_TAG_GPS_LONGITUDE, degreesToDMSRational(Math.abs(longitude)));
			if (location.hasAltitude())
			{
				double altitude = location.getAltitude();
				// Under the EXIF GPS convention, ref 0 means above sea level and 1 means below.
				directory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE_REF, Byte.valueOf((byte)((altitude >= 0) ? 0 : 1)));
				directory.set(TiffConstants.GPS_TAG_GPS_ALTITUDE, meterToRational(Math.abs(altitude)));
			}
			long timeStamp = location.getTime();
			Calendar calendar = Calendar.getInstance();
			// EXIF GPS time and date stamps are in UTC, so the calendar is switched to UTC before
			// any field is read.
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(timeStamp);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			// Seconds and milliseconds are merged into one rational over 1000. Example: 12 s 345
			// ms becomes 12345/1000.
			int milliSecond = calendar.get(Calendar.MILLISECOND) + second * 1000;
			directory.set(TiffConstants.GPS_TAG_GPS_TIME_STAMP, new RationalNumber[]{new RationalNumber(hour, 1), new RationalNumber(minute, 1), new RationalNumber(milliSecond, 1000)});
			if (location.hasSpeed())
			{
				float speed = location.getSpeed(); // m/s
				directory.set(TiffConstants.GPS_TAG_GPS_SPEED_REF, "K"); // km/h
				// Converts m/s to km/h as speed × 3600 / 1000, truncated by the int cast. Example:
				// 10 m/s gives 36000/1000, i.e. 36 km/h.
				directory.set(TiffConstants.GPS_TAG_GPS_SPEED, new RationalNumber((int)(speed * 3600), 1000));
			}
			if (location.hasBearing())
			{
				float bearing = location.getBearing();
				// Maps 360 to 0 so the track stays within [0, 360).
				if (bearing == 360.0f)
					bearing = 0;
				directory.set(TiffConstants.GPS_TAG_GPS_TRACK_REF, "T"); // true north
				directory.set(TiffConstants.GPS_TAG_GPS_TRACK, degreeToRational(bearing));
			}
			directory.set(TiffConstants.GPS_TAG_GPS_MAP_DATUM, "WGS-84");
			// Calendar.MONTH counts from zero, hence month + 1. The date is written in yyyy:MM:dd
			// form with colons.
			directory.set(TiffConstants.GPS_TAG_GPS_DATE_STAMP, String.format("%04d:%02d:%02d", year, month + 1, day));
		}
		catch (Exception ex)
		{
			// Any tag-encoding failure abandons the edit before the file is touched.
			return false;
		}
		// The rewrite goes to a temp file in the same directory, which then replaces the source by
		// delete and rename. Clearing tmpFile once the source is deleted stops the finally block
		// from deleting the result.
		File tmpFile = null;
		OutputStream tmpFileStream = null;
		try
		{
			try
			{
				// Creating the temp file beside the source keeps the later rename within one
				// directory. A null suffix makes createTempFile use ".tmp", and the source name
				// serves as the prefix.
				tmpFile = File.createTempFile(srcFile.getName(), null, srcFile.getParentFile());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "File.createTempFile failed. " + ex);
				return false;
			}
			try
			{
				tmpFileStream = new FileOutputStream(tmpFile);
				tmpFileStream = new BufferedOutputStream(tmpFileStream);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "new FileOutputStream(" + tmpFile + ") failed. " + ex);
			}
			try
			{
				// Copies the source image data together with the new EXIF into the temp stream.
				// The source file is left unchanged until this step succeeds.
				new ExifRewriter().updateExifMetadataLossless(srcFile, tmpFileStream, outputSet);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "ExifRewriter.updateExifMetadataLossless failed. " + ex);
				return false;
			}
			// If the delete fails, the source is still intact and the finally block removes the
			// temp file.
			if (!srcFile.delete())
			{
				Log.e(TAG, "srcFile.delete failed. " + srcFile);
				return false;
			}
			if (!tmpFile.renameTo(srcFile))
			{
				Log.e(TAG, "tmpFile.renameTo(srcFile) failed. " + tmpFile + ", " + srcFile);
				// The source is gone, so the rewritten copy is kept.
				tmpFile = null;
				return false;
			}
			tmpFile = null;
			return true;
		}
		finally
		{
			// close tolerates null, so this line runs safely even when no stream was opened.
			close(tmpFileStream);
			if (tmpFile != null && !tmpFile.delete())
			{
				Log.e(TAG, "tmpFile.delete failed. " + tmpFile);
			}
		}
	}

	/**
	 * Pairs the GPS directory being edited with its output set, whose byte order is needed to
	 * encode numbers and strings.
	 */
	private static class Directory
	{
		private TiffOutputSet mOutputSet;
		private TiffOutputDirectory mDirectory;
		public Directory(TiffOutputSet outputSet, TiffOutputDirectory directory)
		{
			mOutputSet = outputSet;
			mDirectory = directory;
		}
		/**
		 * Only Number, Number[], byte[] and String values are written; any other type returns
		 * without changing the directory. An existing tag is removed first so it is never stored
		 * twice.
		 */
		public <T> void set(TagInfo tagInfo, T value) throws ImageWriteException
		{
			TiffOutputField field;
			try
			{
				if (value instanceof Number)
				{
					field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (Number)value);
				}
				else if (value instanceof Number[])
				{
					field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (Number[])value);
				}
				else if (value instanceof String)
				{
					field = TiffOutputField.create(tagInfo, mOutputSet.byteOrder, (String)value);
				}
				else if (value instanceof byte[])
				{
					// Byte arrays skip the create helpers. They use the tag's first declared data
					// type with a count equal to the array length; the 4-byte version ID gets
					// count 4.
					field = new TiffOutputField(tagInfo, tagInfo.dataTypes[0], ((byte[])value).length, (byte[])value);
				}
				else
				{
					return; // unknown type
				}
				mDirectory.removeField(tagInfo);
				mDirectory.add(field);
			}
			catch (ImageWriteException ex)
			{
				Log.e(TAG, "Directory.set(" + tagInfo.name + ") failed. " + ex);
				// The exception is rethrown so that appendGeoTag's catch abandons the whole GPS
				// edit.
				throw ex;
			}
		}
	}

	/**
	 * Decodes the raw resource in the given charset, one char at a time. Returns null if opening
	 * the resource, building the reader or reading fails; an unknown charset name throws in the
	 * reader constructor and is handled there.
	 */
	public static String readRawTextResource(int id, final String charset, Context context)
	{
		InputStream inputStream;
		try
		{
			inputStream = context.getResources().openRawResource(id);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "openRawResource failed. " + ex);
			return null;
		}
		if (inputStream == null)
		{
			Log.e(TAG, "openRawResource failed. return null.");
			return null;
		}
		InputStreamReader inputStreamReader;
		try
		{
			inputStreamReader = new InputStreamReader(inputStream, charset);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "new InputStreamReader failed. " + ex);
			close(inputStream);
			return null;
		}
		try
		{
			StringBuilder strBuilder = new StringBuilder();
			for (;;)
			{
				try
				{
					int read = inputStreamReader.read();
					// read() returning -1 marks normal end of stream. EOFException is also treated
					// as end rather than as an error.
					if (read < 0)
					{
						break;
					}
					strBuilder.append((char)read);
				}
				catch (EOFException ex)
				{
					break;
				}
				catch (Exception ex)
				{
					Log.e(TAG, "InputStreamReader.read failed. " + ex);
					return null;
				}
			}
			return strBuilder.toString();
		}
		finally
		{
			close(inputStreamReader); // Also closes inputStream
		}
	}

	/**
	 * Splits degrees into whole degrees, whole minutes, and seconds over 2^24. Seconds come from
	 * the original value minus d and i/60. Example: 35.6895 gives 35/1, 41/1, and about 22.2 s,
	 * i.e. about 372454195/16777216. Seconds below 60 keep the numerator under 60 × 2^24, which
	 * fits in an int.
	 */
	private static RationalNumber[] degreesToDMSRational(double degrees)
	{
		int d = (int)Math.floor(degrees);
		double m = (degrees - d) * 60;
		int i = (int)Math.floor(m);
		double s = (degrees - (d + i / 60.0)) * 3600;
		s *= 1 << 24;
		int s2 = (int)(s);
		return new RationalNumber[]{new RationalNumber(d, 1), new RationalNumber(i, 1), new RationalNumber(s2, 1 << 24)};
	}

	/**
	 * Performs the same conversion as degreesToDMSRational but formats it as "d/1,m/1,s/16777216"
	 * text.
	 */
	@SuppressWarnings("unused")
	private static String degreesToDMSRationalString(double degrees)
	{
		int d = (int)Math.floor(degrees);
		double m = (degrees - d) * 60;
		int i = (int)Math.floor(m);
		double s = (degrees - (d + i / 60.0)) * 3600;
		s *= 1 << 24;
		int s2 = (int)(s);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(d).append("/1,").append(i).append("/1,").append(s2).append('/').append(1 << 24);
		return strBuilder.toString();
	}

	/**
	 * Keeps millimetre precision by truncating. Example: 12.3456 m becomes 12345/1000.
	 */
	private static RationalNumber meterToRational(double meter)
	{
		int m = (int)(1000 * meter);
		return new RationalNumber(m, 1000);
	}

	@SuppressWarnings("unused")
	private static String meterToRationalString(double meter)
	{
		int m = (int)(1000 * meter);
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(m).append('/').append(1000);
		return strBuilder.toString();
	}

	/**
	 * Uses 4096 as the denominator and truncates. Example: 90.5° becomes 370688/4096.
	 */
	private static RationalNumber degreeToRational(double degree)
	{
		int d = (int)(degree * (1 << 12));
		return new RationalNumber(d, 1 << 12);
	}

	@SuppressWarnings("unused")
	private static String degreeToRationalString(double degree)
	{
		int d = (int)(degree * (1 << 12));
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(d).append('/').append(1 << 12);
		return strBuilder.toString();
	}

	public static class UnpausableAlertDialog extends AlertDialog
	{
		/**
		 * Inflates layoutId with no parent and makes the result the dialog's whole content view.
		 */
		public UnpausableAlertDialog(Context context, int layoutId)
		{
			super(context);

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(layoutId, null);

			setView(layout);
		}

		// this dialog cannot be canceled by BACK button
		@Override
		public void onBackPressed()
		{
			return;
		}
	}

	/**
	 * Scales by the current display density. Example: 10 dip at density 2.0 gives 20 px.
	 */
	public static float dipToPix(float dip, Context context)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * Each callback either returns false or does nothing, so a subclass overrides only the
	 * gestures it needs.
	 */
	public static class DefaultOnGestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
	}

	/**
	 * Runs one task once after a delay, on a Timer thread of its own. start is ignored while a
	 * task is pending or running.
	 */
	public static class DelayedTask
	{
		/**
		 * Non-null from start until the task finishes or cancelStart runs. Read and written only
		 * under this object's monitor.
		 */
		Timer mTimer;

		public synchronized void start(final Runnable task, int milliSeconds)
		{
			if (!wasStarted())
			{
				// The final local lets the anonymous task cancel the Timer it was scheduled on,
				// independent of the field's current value.
				final Timer timer = new Timer();
				mTimer = timer;
				mTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// The task runs on the Timer's thread without holding this object's lock,
						// so start and cancelStart do not block while it runs.
						task.run();
						// The timer's thread ends with its only task.
						timer.cancel();
						synchronized (DelayedTask.this)
						{
							mTimer = null;
						}
					}
				}, milliSeconds);
			}
		}

		public synchronized void cancelStart()
		{
			if (wasStarted())
			{
				// Timer.cancel drops a task that has not started yet; a task already running still
				// completes.
				mTimer.cancel();
				mTimer = null;
			}
		}

		public synchronized boolean wasStarted()
		{
			return (mTimer != null);
		}
	}
}

/*
 * Serves one category of sticker images to a grid, chosen by the type passed in: a fixed drawable
 * list per emoji set, an empty list for GIFS, or favourites rebuilt from recent taps. Clicking a
 * cell copies the drawable's raw bytes to a fixed file in the shared pictures folder and sends it
 * with ACTION_SEND to the app found in the foreground. Emoji clicks also push the image onto a
 * recents list stored as JSON in shared preferences. The favourites adapter reads that list back,
 * and after each change it rebuilds and calls ImageAdapterInterface so its owner can refresh.
 */
package com.fennorel.fofolstina;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Drawable resource ids in grid order; the array length is the grid's item count, and
	 * getImageByPos indexes the array directly.
	 */
	private Integer[] mThumbIds;

	private static class ViewHolder
	{
		ImageView imageView;
	}

	/**
	 * Category selectors passed to the constructor and checked by prepareImageArray and getView.
	 */
	public static final int GIFS = 0;
	public static final int EMOJI_TUNO = 1;
	public static final int EMOJI_MEFLON = 2;
	public static final int EMOJI_SHOUTS = 3;
	public static final int EMOJI_FAVOURITES = 4;

	private int mType;
	private ViewHolder holder;
	/**
	 * GIF cells built so far, keyed by position as a string, so each position's GIF view is made
	 * and decoded once and then reused.
	 */
	private Map<String, GifDecoderView> gifDecMap;

	/**
	 * Preference key for the recents list, shared by saveAndUpdateRecents and the favourites
	 * branch of prepareImageArray.
	 */
	private static final String RECENTS = "recents";
	private static final int MAX_RECENTS_SIZE = 20;

	private ImageAdapterInterface imageAdapterInterface;

	public ImageAdapter(final Context c, int type,
			final ImageAdapterInterface imageAdapterInterface)
	{
		mContext = c;
		mType = type;
		gifDecMap = new HashMap<String, GifDecoderView>();
		this.imageAdapterInterface = imageAdapterInterface;

		prepareImageArray(type);
	}

	@Override
	public int getCount()
	{
		return mThumbIds.length;
	}

	/**
	 * No item objects or ids are exposed; cells are identified by position alone.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;

		if (mType == GIFS)
		{
			// An android.resource URI built from the package name and the numeric resource id,
			// used to open the raw GIF data through the content resolver.
			Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/"
							+ getImageByPos(position));

			if (gifDecMap.containsKey(String.valueOf(position)))
			{
				imageView = getGifDecoderView(position);
			}
			else
			{
				InputStream stream = null;

				try
				{
					// If opening fails, the trace is printed and the decoder view receives a null
					// stream.
					stream = mContext.getContentResolver().openInputStream(uri);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				final GifDecoderView view = new GifDecoderView(mContext, stream);
				imageView = view;
				// GIF cells get a fixed 200 by 200 pixel size, unlike the dimension-based size of
				// emoji cells.
				view.setLayoutParams(new AbsListView.LayoutParams(200, 200));
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);

				gifDecMap.put(String.valueOf(position), view);

				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Uri uri = Uri.fromFile(saveToInternalStorage(getImageByPos(position),
										"image.gif"));

						createPictureIntent("image/gif", uri);
					}
				});
			}
		}
		else
		{
			// Emoji cells are built anew on every call; convertView is not reused.
			imageView = new ImageView(mContext);
			imageView.setPadding(0, 5, 0, 5);

			float size = mContext.getResources()
					.getDimension(R.dimen.grid_column_width);

			imageView.setLayoutParams(new AbsListView.LayoutParams((int) size, (int) size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			imageView.setImageDrawable(mContext.getResources().getDrawable(mThumbIds[position]));

			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The image is shared first and then recorded in recents, which for the
					// favourites grid also rebuilds the list this position was read from.
					Uri uri = Uri.fromFile(saveToInternalStorage(getImageByPos(position), "image.png"));

					createPictureIntent("image/png", uri);
					saveAndUpdateRecents(position);
				}
			});
		}

		return imageView;
	}

	private void prepareImageArray(int type)
	{
		if (type == GIFS)
		{
			mThumbIds = new Integer[0];
		}
		else if (type == EMOJI_TUNO)
		{
			mThumbIds = new Integer[] { R.drawable.tuno_emoji1,
					R.drawable.tuno_emoji2, R.drawable.tuno_emoji3,
					R.drawable.tuno_emoji4, R.drawable.tuno_emoji5,
					R.drawable.tuno_emoji6, R.drawable.tuno_emoji7,
					R.drawable.tuno_emoji8, R.drawable.tuno_emoji9,
					R.drawable.tuno_emoji10, R.drawable.tuno_emoji11,
					R.drawable.tuno_emoji12, R.drawable.tuno_emoji13,
					R.drawable.tuno_emoji14, R.drawable.tuno_emoji15,
					R.drawable.tuno_emoji16, R.drawable.tuno_emoji17,
					R.drawable.tuno_emoji18, R.drawable.tuno_emoji19,
					R.drawable.tuno_emoji20, R.drawable.tuno_emoji21,
					R.drawable.tuno_emoji22, R.drawable.tuno_emoji23,
					R.drawable.tuno_emoji24 };
		}
		else if (type == EMOJI_MEFLON)
		{
			mThumbIds = new Integer[] { R.drawable.meflon_emoji1,
					R.drawable.meflon_emoji2, R.drawable.meflon_emoji3,
					R.drawable.meflon_emoji4, R.drawable.meflon_emoji5,
					R.drawable.meflon_emoji6, R.drawable.meflon_emoji7,
					R.drawable.meflon_emoji8, R.drawable.meflon_emoji9,
					R.drawable.meflon_emoji10, R.drawable.meflon_emoji11,
					R.drawable.meflon_emoji12, R.drawable.meflon_emoji13,
					R.drawable.meflon_emoji14 };
		}
		else if (type == EMOJI_SHOUTS)
		{
			mThumbIds = new Integer[] { R.drawable.shout1,
					R.drawable.shout2, R.drawable.shout3,
					R.drawable.shout4, R.drawable.shout5,
					R.drawable.shout6, R.drawable.shout7,
					R.drawable.shout8, R.drawable.shout9,
					R.drawable.shout10, R.drawable.shout11 };
		}
		else if (type == EMOJI_FAVOURITES)
		{
			// Favourites are stored as resource path strings, newest first, and turned back into
			// ids one by one; with no stored list the grid is empty.
			SharedPreferences sharedpreferences = mContext.getSharedPreferences(
					Fofola.MyPREFERENCES, Context.MODE_PRIVATE);
			String json = sharedpreferences.getString(RECENTS, null);

			if (json != null)
			{
				ArrayList<String> retreivedArrayList = new Gson().fromJson(
						json, new TypeToken<ArrayList<String>>()
						{}.getType());

				if (retreivedArrayList.size() > 0)
				{
					mThumbIds = new Integer[retreivedArrayList.size()];

					for (int i = 0; i < retreivedArrayList.size(); i++)
					{
						mThumbIds[i] = getImageIdByString(retreivedArrayList.get(i));
					}
				}
			}
			else
			{
				mThumbIds = new Integer[0];
			}
		}
	}

	private int getImageByPos(final int position)
	{
		return mThumbIds[position];
	}

	private String getImageIdStringByPos(int position)
	{
		// getString on a drawable id gives its resource file path, and recents store that string.
		// getImageIdByString turns it back into an id.
		return mContext.getString(mThumbIds[position]);
	}

	private int getImageIdByString(String idString)
	{
		// Resolves the drawable id from the file name part of the stored resource path
		String[] parts = idString.split("/");
		// For a stored path such as "res/drawable/tuno_emoji3.png", the last segment is
		// "tuno_emoji3.png". The part before its first dot, "tuno_emoji3", is looked up as a
		// drawable name, and getIdentifier returns 0 when no drawable has that name.
		String imgName = parts[parts.length - 1].split("\\.")[0];

		return mContext.getResources().getIdentifier(
				imgName, "drawable", mContext.getPackageName());
	}

	private GifDecoderView getGifDecoderView(final int position)
	{
		return gifDecMap.get(String.valueOf(position));
	}

	private void createPictureIntent(String imageType, Uri uri)
	{
		Intent pictureMessageIntent = new Intent(Intent.ACTION_SEND);
		// FLAG_ACTIVITY_NEW_TASK allows starting an activity from a context that is not an
		// activity, and the read grant goes with the attached stream URI.
		pictureMessageIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_FROM_BACKGROUND
						| Intent.FLAG_GRANT_READ_URI_PERMISSION);

		pictureMessageIntent.setType(imageType);

		String pack = getRunningAppPackageName();

		// When no foreground package is found, nothing is sent.
		if (pack != null)
		{
			List<ResolveInfo> sendActivities = mContext.getPackageManager()
					.queryIntentActivities(pictureMessageIntent, 0);

			// The first send activity in the foreground package becomes the explicit target; if
			// none matches, the intent stays implicit and the system resolves it.
			for (ResolveInfo res : sendActivities)
			{
				if (res.activityInfo.packageName.equals(pack))
				{
					pictureMessageIntent.setClassName(
							res.activityInfo.packageName, res.activityInfo.name);
					break;
				}
			}

			pictureMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mContext.startActivity(pictureMessageIntent);
		}
	}

	/**
	 * Returns the first package name reported as being in the foreground, or null when none is
	 * found.
	 */
	private String getRunningAppPackageName()
	{
		String[] activePackages;
		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		// From Lollipop up the process list is scanned; older devices take the top task from
		// getRunningTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			activePackages = getActivePackages(manager, true);
		}
		else
		{
			activePackages = getActivePackagesCompat(manager);
		}

		if (activePackages != null && activePackages.length > 0)
		{
			return activePackages[0];
		}

		return null;
	}

	private File saveToInternalStorage(final int inputImageResource, String fileName)
	{
		// The drawable's raw bytes are copied in 1024-byte chunks. The target file is opened
		// without append, so each tap overwrites the previous image.png or image.gif.
		InputStream is = mContext.getResources().openRawResource(inputImageResource);
		File noMedia = returnNoMediaFile();

		if (!noMedia.exists())
		{
			noMedia.mkdirs();
		}

		File newFile = new File(noMedia, fileName);

		try
		{
			FileOutputStream file = new FileOutputStream(newFile, false);

			byte[] buffer = new byte[1024];
			int len;

			while ((len = is.read(buffer)) != -1)
			{
				file.write(buffer, 0, len);
			}

			file.flush();
			file.close();
			is.close();
		}
		catch (IOException e)
		{
			// On an I/O error the message is printed and the file is still returned, possibly
			// empty or missing.
			System.out.println("Error -- " + e.toString());
		}

		return newFile;
	}

	private String[] getActivePackagesCompat(final ActivityManager manager)
	{
		// At most one task is asked for, and the package of its top activity is returned as a
		// one-element array.
		final List<ActivityManager.RunningTaskInfo> taskInfo = manager
				.getRunningTasks(1);

		final ComponentName componentName = taskInfo.get(0).topActivity;
		final String[] activePackages = new String[1];
		activePackages[0] = componentName.getPackageName();
		return activePackages;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String[] getActivePackages(final ActivityManager manager,
			boolean isLollipop)
	{
		// The state value to match and the required importance reason are chosen by isLollipop;
		// this adapter only calls the method with true.
		int PROCESS_STATE_TOP = 2;
		int IMP_REASON = ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN;

		if (isLollipop)
		{
			PROCESS_STATE_TOP = 3;
			IMP_REASON = ActivityManager.RunningAppProcessInfo.REASON_SERVICE_IN_USE;
		}

		try
		{
			// processState is read by reflection. The first process whose importance value is not
			// below IMPORTANCE_FOREGROUND, whose reason code matches and whose state equals the
			// chosen value gives its pkgList. Any exception, including a missing field, ends in
			// null.
			Field processStateField = ActivityManager.RunningAppProcessInfo.class
					.getDeclaredField("processState");
			List<ActivityManager.RunningAppProcessInfo> processes = manager
					.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				if (process.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& process.importanceReasonCode == IMP_REASON)
				{
					int state = processStateField.getInt(process);

					if (state == PROCESS_STATE_TOP)
					{
						return process.pkgList;
					}
				}
			}
		}
		catch (Exception e)
		{}

		return null;
	}

	/**
	 * Returns the hidden ".nomedia" folder inside the public pictures directory
	 * 
	 * @return the ".nomedia" folder
	 */
	private File returnNoMediaFile()
	{
		File pictureStorage = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		return new File(pictureStorage, ".nomedia");
	}

	private void saveAndUpdateRecents(int position)
	{
		// Keeps up to MAX_RECENTS_SIZE resource path strings, newest at index 0. A repeat tap
		// moves the entry to the front: with [a, b, c] and b tapped, the list becomes [b, a, c]. A
		// new entry goes in front, and a full list of 20 first drops its last entry, so it stays
		// at 20.
		ArrayList<String> arrayList = new ArrayList<String>();

		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				Fofola.MyPREFERENCES, Context.MODE_PRIVATE);
		String json = sharedpreferences.getString(RECENTS, null);
		String imageIdString = getImageIdStringByPos(position);

		if (json != null)
		{
			arrayList = new Gson().fromJson(json,
					new TypeToken<ArrayList<String>>()
					{}.getType());

			if (arrayList.contains(imageIdString))
			{
				for (int i = 0; i < arrayList.size(); i++)
				{
					if (arrayList.get(i).equals(imageIdString))
					{
						arrayList.remove(i);
						arrayList.add(0, imageIdString);
						break;
					}
				}
			}
			else
			{
				if (arrayList.size() == MAX_RECENTS_SIZE)
				{
					arrayList.remove(MAX_RECENTS_SIZE - 1);
				}

				arrayList.add(0, imageIdString);
			}
		}
		else
		{
			arrayList.add(imageIdString);
		}

		json = new Gson().toJson(arrayList);

		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(RECENTS, json);
		// commit writes the preferences synchronously before the favourites grid is rebuilt from
		// them.
		editor.commit();

		// Only the favourites grid shows recents, so only it rebuilds its list and is told to
		// refresh.
		if (mType == EMOJI_FAVOURITES)
		{
			prepareImageArray(mType);
			imageAdapterInterface.notifyDataChanged();
		}
	}
}

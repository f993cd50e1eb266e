package com.calranor.orion.nativeshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Opens the Android share chooser for Unity. The result is reported by UnitySendMessage to the
 * GameObject named at creation.
 */
public class NativeSharingAndroid
{
	final String LTAG = "OrionNativeShare";

	private Activity m_activity;

	private String m_gameObjectName;

	private NativeSharingAndroid(Activity _activity, String gameObjectName)
	{
		m_activity = _activity;
		m_gameObjectName = gameObjectName;
	}

	public static NativeSharingAndroid Create(Activity _activity, String gameObjectName)
	{
		return new NativeSharingAndroid(_activity, gameObjectName);
	}

	/**
	 * Always reports "true" one second later, whatever the user did. The message is sent from the
	 * Timer's background thread.
	 */
	private void TriggerCallback()
	{
        // Whether the share was completed or cancelled is unknown, so success is reported after a delay
        Log.d(LTAG, "Sharing callback called. true (inaccurate)");
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(m_gameObjectName, "OnShareCompletedEvent", "true");
                // One shot: the Timer's thread ends once the message is sent.
                t.cancel();
            }
        }, 1000);
	}

	/**
	 * Maps a file path to a content URI. The authority is the package name plus ".provider".
	 * FileProvider throws IllegalArgumentException if the file lies outside the provider's
	 * configured paths.
	 */
	public Uri GetImagePath(String shareImagePath)
	{
        File imageFile = new File(shareImagePath);
        Log.d(LTAG, "It exists: " + imageFile.exists());

        Log.d(LTAG, "ImagePath: " + shareImagePath);
        Log.d(LTAG, "ImageFile: " + imageFile);

		Log.d(LTAG, "Cache: " + m_activity.getApplicationContext().getCacheDir());
		Log.d(LTAG, "ExtCache: " + m_activity.getApplicationContext().getExternalCacheDir());

        Context context = m_activity.getApplicationContext();
		String providerStr = context.getPackageName() + ".provider";

        Log.d(LTAG, "Provider: " + providerStr);

        Uri imageURLSafe = FileProvider.getUriForFile(context, providerStr, imageFile);

        Log.d(LTAG, "ImageURLSafe: " + imageURLSafe);

        return imageURLSafe;
	}

	public void ShareImage(String shareImagePath)
	{
        Log.d(LTAG, "Sharing image from path " + shareImagePath);

        // Generate the intent that will be used to start the Share dialog
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, GetImagePath(shareImagePath));
        // The MIME type is always image/png, whatever the file holds.
        sendIntent.setType("image/png");
        // Without this grant, the receiving app cannot open the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Create a share dialog to share the image
        Intent shareIntent = Intent.createChooser(sendIntent, "Sharing");

        // Returns at once. The callback below is not tied to the chooser's outcome.
        m_activity.startActivity(shareIntent);

        TriggerCallback();
	}

	public void ShareImageWithText(String description, String shareImagePath)
	{
        Log.d(LTAG, "Sharing image from path " + shareImagePath + " with description: " + description);

        // Generate the intent that will be used to start the Share dialog
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, GetImagePath(shareImagePath));
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        sendIntent.setType("image/png");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Create a share dialog to share the image
        Intent shareIntent = Intent.createChooser(sendIntent, "Sharing");

        m_activity.startActivity(shareIntent);

        TriggerCallback();
	}

	public void ShareText(String textDescription)
	{
        Log.d(LTAG, "Sharing text " + textDescription);

        // Generate the intent that will be used to start the Share dialog
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textDescription);
        // No stream is attached, so no URI permission grant is needed.
        sendIntent.setType("text/plain");
        
        // Create a share dialog to share the text
        Intent shareIntent = Intent.createChooser(sendIntent, "Sharing");

        m_activity.startActivity(shareIntent);

        TriggerCallback();
	}

	public void ShareURL(String url)
	{
        Log.d(LTAG, "Sharing url " + url);

		// The URL is sent as plain text and gets the same delayed "true" callback.
		ShareText(url);
	}
}

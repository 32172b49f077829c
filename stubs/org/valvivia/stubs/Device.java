// Stands in for the device: starts one activity as Android's launcher (or MivaTra.OpenBook's ACTION_VIEW)
// would, with the stand-in book provider, lets it settle, prints the texts on screen and takes a screenshot.
// mvn -q test -Dtest=Device -Dbooks=<folder> [-Dactivity=<class>] [-Ddata=<file>]
package org.valvivia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.privatia.android.shelves.stubs.BooksProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device
{
	private static final String LAUNCHER = "org.privatia.android.shelves.activity.AllBookShelvesActivity";

	private static String property(String name)
	{
		String v = System.getProperty(name);
		return v == null || v.trim().isEmpty() || v.startsWith("${") ? null : v.trim();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception
	{
		BooksProvider.register();
		String name = property("activity") != null ? property("activity") : LAUNCHER;
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		String data = property("data");
		Intent intent;
		if (data != null)
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.contains(":") ? data : new File(data).getAbsolutePath()));
		}
		else
		{
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		// setup() runs onCreate, onStart, onPostCreate and onResume and makes the window visible
		// at once on this thread, whereas Android drives these steps itself after an app asks it
		// to start the activity.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		List<Activity> screen = new ArrayList<Activity>(Arrays.asList(activity));
		if (activity instanceof TabActivity)
		{
			screen.add(startCurrentTab((TabActivity) activity));
		}

		// Background threads post to the main looper: run it, in step with the clock, until the screen stops changing.
		String last = null;
		long stableSince = System.currentTimeMillis();
		for (long end = stableSince + 10000; System.currentTimeMillis() < end; )
		{
			Thread.sleep(100);
			// Robolectric's main looper is paused, so posted work runs only when idleFor moves its
			// clock on, unlike a device, whose main looper runs by itself.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String now = texts(screen) + surfaceHash(screen);
			if (!now.equals(last))
			{
				last = now;
				stableSince = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() - stableSince > 2000)
			{
				break;
			}
		}
		System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
		System.out.print(texts(screen));
		System.out.println("== screenshot: " + screenshot(screen, cls.getSimpleName()).getAbsolutePath());
	}

	/** Android starts the current tab's activity (shown in the tab's content); Robolectric does not. */
	@SuppressWarnings("unchecked")
	private static Activity startCurrentTab(TabActivity tabs) throws Exception
	{
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> child = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(tab.getComponent().getClassName()), tab);
		shadowOf(child.get()).setParent(tabs);
		child.setup();
		shadowOf(tabs).setCurrentActivity(child.get());
		return child.get();
	}

	/** What is on screen of an activity: its window, or for a tab's activity (embedded, no title) its content. */
	private static View root(List<Activity> screen, Activity a)
	{
		return a == screen.get(0) ? a.getWindow().getDecorView() : a.findViewById(android.R.id.content);
	}

	private static String texts(List<Activity> screen)
	{
		StringBuilder out = new StringBuilder();
		for (Activity a : screen)
		{
			out.append(a == screen.get(0) ? "" : "-- tab: " + a.getClass().getName() + "\n");
			collect(root(screen, a), out, "");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			out.append("-- dialog\n");
			collect(dialog.getWindow().getDecorView(), out, "");
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
		{
			out.append("-- toast: ").append((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")).append('\n');
		}
		return out.toString();
	}

	private static void collect(View v, StringBuilder out, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			out.append(indent).append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				collect(((ViewGroup) v).getChildAt(i), out, indent + " ");
			}
		}
	}

	private static List<SurfaceView> surfaces(View v, List<SurfaceView> found)
	{
		if (v instanceof SurfaceView && v.isShown())
		{
			found.add((SurfaceView) v);
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				surfaces(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	private static int surfaceHash(List<Activity> screen)
	{
		int hash = 0;
		List<SurfaceView> found = new ArrayList<SurfaceView>();
		for (Activity a : screen)
		{
			surfaces(root(screen, a), found);
		}
		for (SurfaceView s : found)
		{
			Bitmap b = ShadowSurfaceViewWithCanvas.getSurfaceBitmap(s);
			if (b != null)
			{
				int[] px = new int[b.getWidth() * b.getHeight()];
				b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
				hash = 31 * hash + Arrays.hashCode(px);
			}
		}
		return hash;
	}

	/** The activities drawn one over the other (a tab's over its TabActivity's), each SurfaceView's surface in its place under the views drawn after it. */
	private static File screenshot(List<Activity> screen, String name) throws Exception
	{
		View top = screen.get(0).getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(top.getWidth(), 1), Math.max(top.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.BLACK);
		for (Activity a : screen)
		{
			View root = root(screen, a);
			root.draw(canvas);
			for (SurfaceView s : surfaces(root, new ArrayList<SurfaceView>()))
			{
				Bitmap b = ShadowSurfaceViewWithCanvas.getSurfaceBitmap(s);
				if (b != null)
				{
					drawAt(canvas, s, b);
					for (View child = s; child != root; child = (View) child.getParent())
					{
						ViewGroup parent = (ViewGroup) child.getParent();
						for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++)
						{
							if (parent.getChildAt(i).getVisibility() == View.VISIBLE)
							{
								drawAt(canvas, parent.getChildAt(i), null);
							}
						}
					}
				}
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View d = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((shot.getWidth() - d.getWidth()) / 2f, (shot.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		File file = new File("target", "device-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** A view, or the surface bitmap of a SurfaceView, at its place in its window. */
	private static void drawAt(Canvas canvas, View v, Bitmap surface)
	{
		int[] at = new int[2];
		v.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, v.getWidth(), v.getHeight());
		if (surface != null)
		{
			canvas.drawBitmap(surface, 0, 0, null);
		}
		else
		{
			v.draw(canvas);
		}
		canvas.restore();
	}
}

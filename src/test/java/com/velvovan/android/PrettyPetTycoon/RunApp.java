/*
 * Plays a scripted game session inside one Robolectric test and reports what is on screen as text.
 * The start method reads the script lines, silences the game's console output, launches through
 * the splash screen, then hands each step to run, which dispatches it through step and idles the
 * main looper. The fields ctl and act hold the running game; launch and restart replace them
 * through open, reusing the intent the splash screen started. The dialog lookup picks the newest
 * showing dialog, and find, key, show and shot act on that dialog first.
 */
package com.velvovan.android.PrettyPetTycoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Plays the game from a script: mvn -q test -Dtest=RunApp -Dscript=FILE (steps in README.md). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	/**
	 * Captured before start swaps the system streams, so the runner's reports still reach the
	 * console while the game's own prints are discarded.
	 */
	private final PrintStream out = System.out, err = System.err;
	/**
	 * The intent the splash screen started; restart reopens the game with it.
	 */
	private Intent gameIntent;
	private ActivityController<PrettyPetTycoonActivity> ctl;
	private PrettyPetTycoonActivity act;

	@Test
	public void start() throws Exception {
		String script = System.getProperty("script", "");
		// With no script property, the default script waits one second and then prints the screen.
		List<String> steps = script.isEmpty() ? Arrays.asList("wait 1", "show") : Files.readAllLines(Paths.get(script));
		// Every byte written here is dropped.
		PrintStream quiet = new PrintStream(new OutputStream() { public void write(int b) {} });
		System.setOut(quiet);
		System.setErr(quiet);
		// tracks last an hour: under Robolectric a looping track's completion events double at each loop
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		try {
			// A null argument array makes run launch instead of step; if launch fails, no step
			// runs.
			if (!run("start", null)) return;
			for (String line : steps) {
				line = line.trim();
				// Blank and # lines are skipped; the first failing step ends the run, but the test
				// still returns normally because run catches every Throwable.
				if (!line.isEmpty() && !line.startsWith("#") && !run(line, line.split("\\s+"))) return;
			}
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	/** Runs one step; on a failure prints it (a script mistake briefly, a crash with its trace) and says stop. */
	private boolean run(String line, String[] a) {
		// The launch pseudo-step is not echoed.
		if (a != null) out.println("> " + line);
		try {
			if (a == null) launch();
			else step(line, a);
			// Work posted by the step runs before the next step starts.
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		} catch (AssertionError e) {
			// Script mistakes from step arrive as AssertionError, so only their message is
			// printed.
			out.println("! " + e.getMessage());
		} catch (Throwable t) {
			// The whole cause chain is printed; each trace stops after its first frame inside this
			// runner, including nested classes such as RunApp$1.
			for (Throwable c = t; c != null; c = c.getCause()) {
				out.println((c == t ? "! " + line + " failed: " : "! caused by: ") + c);
				for (StackTraceElement e : c.getStackTrace()) {
					out.println("    at " + e);
					if (e.getClassName().startsWith(RunApp.class.getName())) break;
				}
			}
		}
		return false;
	}

	private void launch() throws Exception {
		// Polls for up to 10 seconds of wall time for the activity the splash screen starts,
		// idling the looper and sleeping 50 ms so its background work can post.
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		long end = System.currentTimeMillis() + 10000;
		while ((gameIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the splash screen started nothing");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The splash is torn down before the game opens.
		splash.pause().stop().destroy();
		open();
	}

	private void open() {
		// setup runs create, start and resume with the splash screen's intent.
		ctl = Robolectric.buildActivity(PrettyPetTycoonActivity.class, gameIntent).setup();
		act = ctl.get();
	}

	private void step(String line, String[] a) throws Exception {
		// Arg counts include the step name: drag needs 5 (name x1 y1 x2 y2), touch 3, show and
		// restart 1, all others 2; "tap" alone has length 1 < 2 and fails as a bad step. The
		// length test comes first, so a[1] exists before key and button read it.
		int need = a[0].equals("drag") ? 5 : a[0].equals("touch") ? 3 : a[0].matches("show|restart") ? 1 : 2;
		if (a.length < need || a[0].equals("key") && !a[1].matches("back|enter") || a[0].equals("button") && !a[1].matches("positive|negative"))
			throw new AssertionError("bad step: " + line);
		switch (a[0]) {
		case "wait": advance(Double.parseDouble(a[1])); break;
		case "tap": tap(a[1]); break;
		case "button": alert().getButton(a[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick(); break;
		// Splitting with a limit of 3 leaves the text's own spaces, so "type name Ann Lee" sets
		// "Ann Lee"; with no text the field is emptied.
		case "type": String[] t = line.split("\\s+", 3); ((EditText) find(a[1])).setText(t.length > 2 ? t[2] : ""); break;
		case "key": key(a[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_ENTER); break;
		// A touch is a gesture that starts and ends at one point with no moves.
		case "touch": gesture(f(a[1]), f(a[2]), f(a[1]), f(a[2]), 0); break;
		case "drag": gesture(f(a[1]), f(a[2]), f(a[3]), f(a[4]), 10); break;
		case "show": show(); break;
		case "shot": shot(a[1]); break;
		case "restart": restart(); break;
		// Only names of two or more words reach here; a lone unknown word already failed the
		// argument check.
		default: throw new AssertionError("unknown step " + a[0]);
		}
	}

	private void restart() {
		// Open dialogs are dismissed first so they do not outlive the destroyed activity.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) d.dismiss();
		ctl.pause().stop().destroy();
		open();
	}

	private static float f(String s) { return Float.parseFloat(s); }

	/** Advances the main looper's clock in frames; short real sleeps let worker threads post. */
	private void advance(double seconds) throws InterruptedException {
		// Frame count is seconds*1000/16 rounded: wait 1 gives round(62.5) = 63 frames, 1008 ms of
		// looper time, with a 4 ms sleep after every fourth frame (15 sleeps here).
		for (long i = 0, n = Math.round(seconds * 1000 / 16); i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (i % 4 == 3) Thread.sleep(4);
		}
	}

	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first; dismissed dialogs stay in the shown list, hence the isShowing check.
		// Returns null when none shows.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

	private AlertDialog alert() {
		Dialog d = dialog();
		// Also fails when no dialog is open, since null is not an AlertDialog.
		if (!(d instanceof AlertDialog)) throw new AssertionError("no alert dialog is open");
		return (AlertDialog) d;
	}

	/** The top-most shown view with that id name (or number) in the open dialog, else in the activity. */
	private View find(String name) {
		// "12" or "#12" is a raw id, the form idName prints; otherwise the name is looked up as an
		// id resource, and an unknown name yields 0 and the not-on-screen error.
		int id = name.matches("#?\\d+") ? Integer.parseInt(name.replace("#", "")) : act.getResources().getIdentifier(name, "id", act.getPackageName());
		Dialog d = dialog();
		// While a dialog shows, only its views are searched.
		View v = id == 0 ? null : search((d != null ? d.getWindow() : act.getWindow()).getDecorView(), id);
		if (v == null) throw new AssertionError(name + " is not on the screen" + (d != null ? " (a dialog is open)" : ""));
		return v;
	}

	private View search(View v, int id) {
		// A hidden or gone view excludes its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return null;
		View found = v.getId() == id ? v : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = search(((ViewGroup) v).getChildAt(i), id);
				// Later matches overwrite earlier ones, so the last in drawing order, the
				// top-most, wins.
				if (c != null) found = c;
			}
		return found;
	}

	/** A touch goes to the view, or to its first clickable parent, as a finger's would. */
	private void tap(String name) {
		View v = find(name);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		if (!v.isEnabled()) throw new AssertionError(name + " is disabled");
		v.performClick();
	}

	private void key(int code) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
		Dialog d = dialog();
		// Keys go to the showing dialog, else to the activity, as a down then up pair.
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			act.dispatchKeyEvent(down);
			act.dispatchKeyEvent(up);
		}
	}

	/** DOWN, moves, UP on the stage's graphics view; x, y in screen pixels. */
	private void gesture(float x1, float y1, float x2, float y2, int moves) throws InterruptedException {
		View v = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
		int[] loc = new int[2];
		// Screen position is subtracted below to make the coordinates view-local.
		v.getLocationOnScreen(loc);
		long t0 = SystemClock.uptimeMillis();
		for (int i = 0; i <= moves + 1; i++) {
			// k is the fraction of the path: with 10 moves, DOWN is at k=0, i=5 at 0.5, and i=10
			// and the UP at 1; with 0 moves DOWN and UP both use k=1.
			float k = moves == 0 ? 1 : Math.min(1f, i / (float) moves);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == moves + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// All events share downTime t0; eventTime is read fresh after each frame has advanced.
			MotionEvent e = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * k - loc[0], y1 + (y2 - y1) * k - loc[1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
			// One 16 ms frame passes after every event except the UP.
			if (i <= moves) advance(0.016);
		}
	}

	private void show() {
		tree(act.getRootUIView(), 0);
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			out.println("dialog: " + text(s.getTitle()) + " " + text(s.getMessage()));
			for (int w : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				View b = ((AlertDialog) d).getButton(w);
				// getButton can be null, and hidden buttons are not listed.
				if (b != null && b.getVisibility() == View.VISIBLE) out.println("  button " + (w == AlertDialog.BUTTON_POSITIVE ? "positive " : "negative ") + text(((TextView) b).getText()));
			}
			// A custom view set on the alert is dumped under it.
			if (s.getView() != null) tree(s.getView(), 1);
		} else if (d != null) {
			out.println("dialog:");
			tree(d.getWindow().getDecorView(), 1);
		}
		if (ShadowToast.getTextOfLatestToast() != null) out.println("last toast: " + text(ShadowToast.getTextOfLatestToast()));
		CCNode scene = DCGraphicEngine.sharedManager().scene();
		// The count includes the scene itself, so a scene with one empty layer (2) prints nothing.
		if (count(scene) > 2) { // more than the scene and its empty layer
			View gl = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
			out.println("stage (" + gl.getWidth() + "x" + gl.getHeight() + " px, y up):");
			node(scene, 1);
		}
	}

	private static String text(CharSequence s) {
		// Null prints as empty quotes; newlines are escaped so each entry stays on one line.
		return s == null ? "\"\"" : "\"" + s.toString().replace("\n", "\\n") + "\"";
	}

	private void tree(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE) return;
		String n = v.getClass().getSimpleName();
		// Anonymous classes have an empty simple name, so the full name is used.
		StringBuilder s = new StringBuilder(" ".repeat(depth * 2)).append(n.isEmpty() ? v.getClass().getName() : n);
		if (v.getId() != View.NO_ID) s.append(' ').append(idName(v.getId()));
		if (v instanceof TextView) s.append(' ').append(text(((TextView) v).getText()));
		if (!v.isEnabled()) s.append(" (disabled)");
		out.println(s);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), depth + 1);
	}

	private String idName(int id) {
		try {
			return act.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			// Ids without a resource entry print as #number, which find accepts back.
			return "#" + id;
		}
	}

	private static int count(CCNode n) {
		// Counts the node itself plus all descendants.
		int c = 1;
		if (n.getChildren() != null) for (CCNode k : n.getChildren()) c += count(k);
		return c;
	}

	private void node(CCNode parent, int depth) {
		// Leaf nodes may report null children.
		if (parent.getChildren() == null) return;
		for (CCNode c : parent.getChildren()) {
			StringBuilder s = new StringBuilder(" ".repeat(depth * 2)).append(c.getClass().getSimpleName());
			if (c instanceof DCSprite) s.append(' ').append(((DCSprite) c).getFile());
			if (c instanceof CCBitmapFontAtlas) s.append(' ').append(text(((CCBitmapFontAtlas) c).getString()));
			// Positions are rounded to whole units.
			s.append(String.format(" (%.0f,%.0f)", c.getPosition().x, c.getPosition().y));
			if (!c.getVisible()) s.append(" hidden");
			out.println(s);
			// A hidden node is listed, but its children are not.
			if (c.getVisible()) node(c, depth + 1);
		}
	}

	private void shot(String name) throws Exception {
		View root = act.getWindow().getDecorView();
		// The bitmap matches the activity's decor view, which is drawn first.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		Dialog d = dialog();
		View dv = d == null ? null : d.getWindow().getDecorView();
		// A zero width means the dialog is not laid out yet, so it is not drawn.
		if (dv != null && dv.getWidth() > 0) {
			// Centres the dialog over the activity image: a 600x400 dialog on a 1280x720 shot is
			// drawn at (340,160).
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		// Relative to the working directory; a repeated name overwrites the earlier shot.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}

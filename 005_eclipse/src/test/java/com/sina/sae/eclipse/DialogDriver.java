package com.sina.sae.eclipse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Test helper: plays the person at the screen. Each step waits for a shell whose title or text
 * holds a string, then acts on it; what every message box said is kept. Past the deadline the
 * open shells are closed so that the test goes on and fails.
 */
public class DialogDriver {

	/**
	 * Each step is {text, action}; only the head of the queue is matched, so steps run in the
	 * order added.
	 */
	private final Deque<Object[]> steps = new ArrayDeque<Object[]>();
	private final List<String> refused = new ArrayList<String>();
	private boolean stopped;
	public final List<String> seen = new ArrayList<String>();
	public String missed;

	/** A box holding text that no step waits for: kept in seen, and closed. */
	public DialogDriver refuse(String text) {
		refused.add(text);
		return this;
	}

	public void stop() {
		stopped = true;
	}

	public DialogDriver on(String text, Consumer<Shell> act) {
		steps.add(new Object[] { text, act });
		return this;
	}

	/** A message box holding text: kept, and answered with its first button. */
	public DialogDriver answer(String text) {
		// Pressing the first button closes the box, whatever its label.
		return on(text, s -> press(s, buttons(s).get(0).getText()));
	}

	@SuppressWarnings("unchecked")
	public DialogDriver start() {
		final Display display = Display.getCurrent();
		// One 30-second deadline for all the steps together, counted from start.
		final long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(50, new Runnable() {
			public void run() {
				if (stopped)
					return;
				// armed again first: an act may open a box whose own event loop must reach the next step
				display.timerExec(50, this);
				for (Shell s : display.getShells()) {
					if (s.isDisposed() || !s.isVisible())
						continue;
					// At most one step per tick: the loop breaks after the act, since the act may
					// have opened or disposed shells.
					if (!steps.isEmpty() && text(s).contains((String) steps.peek()[0])) {
						seen.add(text(s));
						((Consumer<Shell>) steps.poll()[1]).accept(s);
						break;
					}
					// A shell that matched a step is not checked against refused texts.
					for (String r : refused) {
						if (text(s).contains(r)) {
							seen.add(text(s));
							s.close();
							break;
						}
					}
				}
				// Past the deadline, missed names the step still waiting, and every shell is
				// closed so blocking open() calls return and the test goes on to fail.
				if (!steps.isEmpty() && System.currentTimeMillis() > deadline) {
					missed = (String) steps.peek()[0];
					steps.clear();
					for (Shell s : display.getShells())
						s.close();
				}
			}
		});
		return this;
	}

	public static String text(Shell s) {
		// Title first, then every label, each followed by '|': title "X" with one label "Y" gives
		// "X|Y|", so " File Commit|" matches a title ending in " File Commit".
		StringBuilder sb = new StringBuilder(s.getText()).append('|');
		for (Label l : all(s, Label.class))
			sb.append(l.getText()).append('|');
		return sb.toString();
	}

	/**
	 * Depth first, the control before its children; this order fixes the indexes used with
	 * texts(s).get(i).
	 */
	public static <T> List<T> all(Control c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				found.addAll(all(child, type));
		return found;
	}

	public static List<Button> buttons(Shell s) {
		return all(s, Button.class);
	}

	public static List<Text> texts(Shell s) {
		return all(s, Text.class);
	}

	/**
	 * Fills the first values.length text fields in order and leaves the rest as they are.
	 */
	public static void fill(Shell s, String... values) {
		List<Text> texts = texts(s);
		for (int i = 0; i < values.length; i++)
			texts.get(i).setText(values[i]);
	}

	/** Presses the button with this label, by selection (dialog buttons) or mouse up (the rest). */
	public static void press(Shell s, String label) {
		for (Button b : buttons(s)) {
			// '&' mnemonics are ignored, so "&OK" matches "OK".
			if (b.getText().replace("&", "").equals(label)) {
				b.notifyListeners(SWT.Selection, new Event());
				// Selection may close the dialog and dispose the button, so MouseUp is sent only
				// when the button is still there.
				if (!b.isDisposed())
					b.notifyListeners(SWT.MouseUp, new Event());
				return;
			}
		}
		throw new IllegalStateException("no button " + label + " in " + text(s));
	}
}

/*
 * Checks the soft keyboard that JNILib shows by adding an EditText to the root layout on the main
 * looper. The field's text changes and Done actions are reported to the engine.
 */
package com.alnetia.tf;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeyboardTest extends EngineTest {
	private static List<EditText> fields() {
		List<EditText> fields = new ArrayList<EditText>();
		// Counts only EditText children of the root, to see how many input fields are present.
		for (int i = 0; i < JNILib.root.getChildCount(); i++)
			if (JNILib.root.getChildAt(i) instanceof EditText)
				fields.add((EditText) JNILib.root.getChildAt(i));
		return fields;
	}

	@After
	public void hideTheKeyboard() {
		// Runs after each test, so the keyboard and field are gone before the next test starts.
		JNILib.keyboard_hide();
		runMainLooper();
	}

	@Test
	public void typedTextAndEnterOrDoneReachTheEngine() throws Exception {
		launch();
		JNILib.keyboard_show();
		runMainLooper();
		InputMethodManager input = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(input).isSoftInputVisible());

		EditText field = fields().get(0);
		field.setText("ab");
		field.append("c");
		field.append("\n");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Each text change reports the whole text, then start, removed count and added count: "ab"
		// gives 0 0 2 and appending "c" gives 2 0 1. The appended newline reports no text, only a
		// Done, and the editor action gives a second Done.
		assertEquals(Arrays.asList("enterTextOnKeyboard ab 0 0 2", "enterTextOnKeyboard abc 2 0 1",
				"enterTextOnKeyboardDone", "enterTextOnKeyboardDone"), calls());
	}

	@Test
	public void aSecondShowAddsNoFieldAndHideRemovesIt() {
		launch();
		JNILib.keyboard_show();
		runMainLooper();
		// A second show while the field is present adds no second field.
		JNILib.keyboard_show();
		runMainLooper();
		assertEquals(1, fields().size());
		JNILib.keyboard_hide();
		runMainLooper();
		assertEquals(0, fields().size());
	}
}

/*
 * Builds each row widget directly from the application context and an inflater, then checks how it
 * takes the static Appearance values and keeps its own state. Because the Appearance fields are
 * static, the test that changes them sets them before building rows, and the @After puts them back
 * for the next test. The last test fills a GroupedTextView through addInputBoxView and reads its
 * rows by the ids it assigned.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prirotro.widget.Appearance;
import com.prirotro.widget.CheckBoxView;
import com.prirotro.widget.EditTextView;
import com.prirotro.widget.GroupedTextView;
import com.prirotro.widget.LabelTextView;
import com.prirotro.widget.PlainTextView;
import com.prirotro.widget.RootLayout;
import com.prirotro.widget.SeekBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The row widgets of com.prirotro.widget and the group that holds them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LayoutInflater inflater = LayoutInflater.from(ctx);

    @After
    public void resetAppearance() {
        // These three values are restored after every test, so a change in one test cannot leak
        // into the next.
        Appearance.app_always_show_spacer = false;
        Appearance.app_label_text_color = 0xf0000000;
        Appearance.app_label_text_size = 17;
    }

    @Test
    public void rowsTakeAppearanceStylingAndShowTheirSpacerOnDemand() {
        Appearance.app_label_text_color = 0xff123456;
        Appearance.app_label_text_size = 21;
        // The expected size is 21 sp converted to pixels with the display metrics, the same
        // conversion a TextView applies to an sp size.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, ctx.getResources().getDisplayMetrics());
        RootLayout[] rows = rows();
        // The label ids follow the order of rows(); the checkbox and seek-bar rows both use
        // text_label.
        int[] labels = {R.id.text_label, R.id.edit_text_label, R.id.text_label, R.id.text_label, R.id.plain_text_view};
        for (int i = 0; i < rows.length; i++) {
            TextView label = rows[i].findViewById(labels[i]);
            assertEquals(0xff123456, label.getCurrentTextColor());
            assertEquals(size, label.getTextSize(), 0.01f);
            View spacer = rows[i].findViewById(R.id.spacer);
            // Each row starts with its spacer GONE until showSpacer() is called.
            assertEquals(View.GONE, spacer.getVisibility());
            rows[i].showSpacer();
            assertEquals(View.VISIBLE, spacer.getVisibility());
        }
        // Rows built after this flag is set show their spacer without any call to showSpacer().
        Appearance.app_always_show_spacer = true;
        for (RootLayout row : rows()) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.spacer).getVisibility());
        }
    }

    @Test
    public void labelCheckBoxAndSeekBarRowsKeepTheirState() {
        LabelTextView label = new LabelTextView(ctx, inflater);
        View accessory = label.findViewById(R.id.accessory);
        assertEquals(View.GONE, accessory.getVisibility());
        label.showAccessory();
        assertEquals(View.VISIBLE, accessory.getVisibility());

        CheckBoxView check = new CheckBoxView(ctx, inflater);
        assertFalse(check.getChecked());
        check.setChecked(true);
        assertTrue(check.getChecked());

        SeekBarView seek = new SeekBarView(ctx, inflater);
        // With a range of 10, progress stays within 0 to 10: 15 is read back as 10 and -3 as 0.
        seek.setRange(10);
        seek.setProgress(15);
        assertEquals(10, seek.getProgress());
        seek.setProgress(-3);
        assertEquals(0, seek.getProgress());
    }

    @Test
    public void editTextViewLimitsLocksAndTogglesPasswordVisibility() {
        EditTextView edit = new EditTextView(ctx, inflater);
        TextView editor = edit.findViewById(R.id.edit_text);
        // With a limit of 4, setText("abcdef") keeps only "abcd".
        edit.setTextLimit(4);
        edit.setText("abcdef");
        assertEquals("abcd", edit.getText());
        // Read-only mode makes the inner editor unfocusable.
        edit.setReadOnly();
        assertFalse(editor.isFocusable());

        edit.setSecurityInput(true);
        View toggle = edit.findViewById(R.id.btn_toggle);
        // The toggle stays hidden after setSecurityInput and appears only once
        // enableToogleSecurity(true, 0) is called.
        assertEquals(View.GONE, toggle.getVisibility());
        edit.enableToogleSecurity(true, 0);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        // Only the variation bits are compared; each click flips the input between a visible
        // password and a hidden one.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, editor.getInputType() & InputType.TYPE_MASK_VARIATION);
        toggle.performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void groupedTextViewAddsLabelledAndInputBoxRows() {
        GroupedTextView group = new GroupedTextView(ctx, null);
        // Row 101 gets a text label and a hint. Row 102 gets label 0 and a null hint with password
        // input, and so shows no label.
        group.addInputBoxView(101, "Name", "your name", false);
        group.addInputBoxView(102, 0, null, true);

        EditTextView first = group.findViewById(101);
        TextView label = first.findViewById(R.id.edit_text_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Name", label.getText().toString());
        assertEquals("your name", ((TextView) first.findViewById(R.id.edit_text)).getHint().toString());
        // The first row added shows no spacer, while the second one shows it.
        assertEquals(View.GONE, first.findViewById(R.id.spacer).getVisibility());

        EditTextView second = group.findViewById(102);
        assertEquals(View.GONE, second.findViewById(R.id.edit_text_label).getVisibility());
        TextView box = second.findViewById(R.id.edit_text);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(View.VISIBLE, second.findViewById(R.id.spacer).getVisibility());
    }

    private RootLayout[] rows() {
        // The order of these rows must match the labels array of the styling test.
        return new RootLayout[] {new LabelTextView(ctx, inflater), new EditTextView(ctx, inflater),
                new CheckBoxView(ctx, inflater), new SeekBarView(ctx, inflater), new PlainTextView(ctx, inflater)};
    }
}

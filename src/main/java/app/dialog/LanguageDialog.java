/*
 * Lists "auto" followed by the languages from AppUtils.getLanguages() as radio buttons. It checks
 * the button whose code matches the stored "language" preference, which defaults to "auto", and
 * scrolls that button into view. The first new selection saves its code, applies it through
 * AppUtils.applyLanguage, notifies the listener and closes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.mellevex.controlcenter.R;

import app.model.LanguageOption;
import app.prironix.util.AppUtils;

import java.util.ArrayList;

public class LanguageDialog extends Dialog {
    public interface OnLanguageChangedListener {
        void onLanguageChanged();
    }

    private ArrayList<LanguageOption> languages;
    private Context context;
    private OnLanguageChangedListener listener;

    public LanguageDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setup();
    }

    /**
     * The order matters: each button's id is its index in this list, so "auto" gets id 0.
     */
    private void loadLanguages() {
        languages = new ArrayList<>();
        languages.add(new LanguageOption("auto", getContext().getResources().getString(R.string.txt_lang_auto)));
        languages.addAll(AppUtils.getLanguages());
    }

    private void setup() {
        loadLanguages();
        setContentView(R.layout.change_language_popup_layout);
        RadioGroup radioGroup = findViewById(R.id.language);
        SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_MULTI_PROCESS);

        String selected = prefs.getString("language", "auto");
        int index = 0;
        int checkedY = 0;
        for (LanguageOption entry : this.languages) {
            RadioButton b = (RadioButton) LayoutInflater.from(this.context).inflate(R.layout.radio_button_layout, null);
            // This id doubles as the index into languages that the change listener reads back.
            b.setId(index);
            b.setText(entry.label);
            // Any exception from creating the typeface is ignored, which leaves the default font.
            try {
                b.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            } catch (Exception w) {

            }
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.radio_button_height));
            int left = context.getResources().getDimensionPixelSize(R.dimen.radio_button_margin_left);
            params.leftMargin = left;
            b.setPadding(left, 0, 0, 0);
            radioGroup.addView(b, params);
            // The button is checked before the change listener is attached, so marking the current
            // language saves nothing.
            if (selected.equals(entry.code)) {
                b.setChecked(true);
                // Assumes every button has the fixed height set in params. Example: a height of 48
                // pixels at index 3 gives a scroll offset of 144.
                checkedY = params.height * index;
            }
            index++;
        }
        final ScrollView scrollView = findViewById(R.id.scrollView);
        final int finalCheckedY = checkedY;
        // Posted rather than run now, because the ScrollView has not yet laid out the buttons that
        // were just added.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, finalCheckedY);
            }
        });
        ((RadioGroup) findViewById(R.id.language)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                // checkedId is the index assigned through setId above.
                LanguageOption lang = languages.get(checkedId);
                editor.putString("language", lang.code);
                editor.apply();

                AppUtils.applyLanguage(getContext());
                if (listener != null) {
                    listener.onLanguageChanged();
                }
                ((RadioGroup)findViewById(R.id.language)).setOnCheckedChangeListener(null);
                cancel();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(OnLanguageChangedListener listener) {
        this.listener = listener;
    }
}

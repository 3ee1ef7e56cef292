/*
 * Lets the user pick one of four background options and saves the choice as an integer from 1 to 4
 * under the "_background" preference, which defaults to 3. The constructor checks the stored
 * option, hides option 4 when AppUtils.isBlurAvailable returns false, attaches the listener and
 * shows the dialog, so callers only need to construct it. Option 2 is saved only when storage read
 * permission is granted. Otherwise the earlier choice is checked again, and the context is asked
 * for permission when it is a Main activity.
 */
package app.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.mellevex.controlcenter.Main;
import com.mellevex.controlcenter.R;

import app.prironix.util.AppUtils;
import app.prironix.util.PrefUtil;

public class BackgroundDialog extends Dialog {
    private Context context;
    RadioGroup optionGroup;
    /**
     * Each change is written to the preference at once; there is no confirm step, and cancel only
     * closes the dialog.
     */
    RadioGroup.OnCheckedChangeListener optionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radio_1:
                    PrefUtil.putInt("_background", 1, getContext());
                    break;

                case R.id.radio_2:
                    int hasReadPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                        PrefUtil.putInt("_background", 2, getContext());
                    } else {
                        // restore the previous choice without triggering this listener, then ask for permission
                        optionGroup.setOnCheckedChangeListener(null);
                        // A stored value outside 1 to 4 matches no case, which leaves radio_2
                        // checked.
                        int option = PrefUtil.getInt("_background", 3, getContext());
                        switch (option) {
                            case 1:
                                optionGroup.check(R.id.radio_1);
                                break;
                            case 2:
                                optionGroup.check(R.id.radio_2);

                                break;
                            case 3:
                                optionGroup.check(R.id.radio_3);
                                break;
                            case 4:
                                optionGroup.check(R.id.radio_4);
                                break;
                        }
                        // Reattached so that later taps are saved again.
                        optionGroup.setOnCheckedChangeListener(optionListener);
                        // With any other kind of context no permission request is made, and the
                        // earlier choice stays checked.
                        if (context instanceof Main) {
                            ((Main) context).requestStoragePermission();
                        }

                    }
                    break;

                case R.id.radio_3:
                    PrefUtil.putInt("_background", 3, getContext());
                    break;

                case R.id.radio_4:
                    PrefUtil.putInt("_background", 4, getContext());
                    break;

            }
        }
    };

    public BackgroundDialog(Context context) {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.select_background_layout);
        optionGroup = findViewById(R.id.radioGroup);
        int defaultBackground = PrefUtil.getInt("_background", 3, getContext());
        // Runs before the listener is attached at the end of the constructor, so restoring the
        // saved value writes nothing back; an unknown stored value leaves no option checked.
        switch (defaultBackground) {
            case 1:
                optionGroup.check(R.id.radio_1);
                break;
            case 2:
                optionGroup.check(R.id.radio_2);
                break;
            case 3:
                optionGroup.check(R.id.radio_3);
                break;
            case 4:
                optionGroup.check(R.id.radio_4);
                break;
        }
        // Option 4 is hidden when AppUtils.isBlurAvailable is false, but a stored 4 is still checked
        // above.
        if (!AppUtils.isBlurAvailable(context)){
            findViewById(R.id.radio_4).setVisibility(View.GONE);
        }
        optionGroup.setOnCheckedChangeListener(optionListener);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Called from the constructor, so the dialog appears as soon as it is built.
        super.show();
    }
}

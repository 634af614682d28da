/*
 * Builds and shows the app's dialogs, each by putting a layout into a title-less Dialog that is
 * stretched to full width and then wiring the layout's buttons. A message comes either as a String
 * or as an int string-resource id that TextView.setText looks up. Dialogs that take a listener
 * don't dismiss on a button press; the listener gets the Dialog and decides. The change-number
 * dialog keeps the chosen dial code in static cCode, which its country picker updates and its OK
 * click reads. loadJSONFromAsset reads countries.json, and showCountryCode turns it into a pick
 * list that writes a dial code into a TextView.
 */
package com.beldalia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.hbb20.CountryCodePicker;
import com.beldalia.R;
import com.beldalia.database.datamodel.CountryCodes;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog {

    /**
     * Dial code with its leading plus, as the picker reports it. It is set when a change-number
     * dialog opens and on each country change. Being static, it is shared by every such dialog and
     * keeps its last value after the dialog closes.
     */
    public static String cCode;

    /**
     * Callback for a one-button dialog; it gets the clicked view and the dialog so it can dismiss
     * it.
     */
    public interface OkListener {
        void onOkClicked(View v, Dialog d);
    }

    /**
     * Callback for the change-number dialog: code is cCode at click time and number is the message
     * view's text.
     */
    public interface Ok1Listener {
        void onOkClicked(View v, Dialog d, String code, String number);
    }

    public interface DialogClick {
        void onClick(int p);
    }

    /**
     * The left or Yes button sends true, the right or No button false.
     */
    public interface YesNoListener {
        void onDecision(View v, Dialog d, boolean positive);
    }

    /**
     * Like YesNoListener, plus the email: the trimmed field text on Verify and an empty string on
     * Cancel.
     */
    public interface YesNoListenerEmail {
        void onDecision(View v, Dialog d, boolean positive, String email);
    }

    /**
     * Holds no state; every method here is static.
     */
    public MessageDialog() {
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, final String msg) {
        // Not cancelable, so back and outside taps are ignored and the OK button, which dismisses,
        // is the only way to close it.
        final Dialog dialog = new Dialog(context);
        // A window feature must be requested before setContentView; requesting one after content
        // is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_ok);

        // Full width, with height following the content; the other dialogs do the same.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        // A null msg shows as empty text.
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, final int msg) {
        // Same dialog as the String version, but msg is a string resource id.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_ok);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        // An id that is not a string resource makes setText throw Resources.NotFoundException.
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, final String msg, final OkListener okListener) {
        // Unlike the plain version, OK doesn't dismiss: okListener gets the dialog and must close
        // it, or this non-cancelable dialog stays up.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_ok);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // okListener is not checked here, so a null listener throws NullPointerException
                // only when OK is pressed, not when the dialog is built.
                okListener.onOkClicked(view, dialog);
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, final int msg, final OkListener okListener) {
        // Resource-id form of the listener version; the listener again owns dismissal.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_ok);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okListener.onOkClicked(view, dialog);
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, String msg, final YesNoListener yesNoListener) {
        // Neither button dismisses, so yesNoListener must close the dialog for either answer; back
        // can't close it either.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // This layout holds the message view and the left and right buttons that are wired below.
        dialog.setContentView(R.layout.message_dialog_yes_no);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_yn_message);
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_yn_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, false);
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, true);
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, int msg, final YesNoListener yesNoListener) {
        // As in the String overload, the right button reports false and the left reports true.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_yes_no);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_yn_message);
        // msg is looked up as a string resource id here.
        msgTxt.setText(msg);

        dialog.findViewById(R.id.msg_diag_yn_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, false);
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, true);
            }
        });
        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, String msg, String lButton, String rButton, final YesNoListener yesNoListener) {
        // Same yes/no dialog with caller-supplied labels: lButton goes on the button that reports
        // true and rButton on the one that reports false.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_yes_no);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_yn_message);
        msgTxt.setText(msg);

        Button left = (Button) dialog.findViewById(R.id.msg_diag_yn_left_btn);
        left.setText(lButton);

        Button right = (Button) dialog.findViewById(R.id.msg_diag_yn_right_btn);
        right.setText(rButton);

        // Looking the id up again returns the same view as right, so the listener sits on the
        // relabelled button.
        dialog.findViewById(R.id.msg_diag_yn_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, false);
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, true);
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialog(Context context, int msg, String lButton, String rButton, final YesNoListener yesNoListener) {
        // Resource-id message with plain String button labels; the buttons behave as in the String
        // version.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_yes_no);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_yn_message);
        msgTxt.setText(msg);

        Button left = (Button) dialog.findViewById(R.id.msg_diag_yn_left_btn);
        left.setText(lButton);

        Button right = (Button) dialog.findViewById(R.id.msg_diag_yn_right_btn);
        right.setText(rButton);

        dialog.findViewById(R.id.msg_diag_yn_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, false);
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yesNoListener.onDecision(view, dialog, true);
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialogChangeNumber(Context context, String number, final int type, final Ok1Listener okListener) {
        // type 0 shows the number and labels the button Verify. type 1 labels it Change
        // and keeps the layout's text. Any other type leaves both as the layout sets them. Unlike
        // the plain dialogs, back or an outside tap can close this one.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.message_dialog_ok_change);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        final Button button = (Button) dialog.findViewById(R.id.msg_diag_ok_button);

        // The picker is reset to GB every time and cCode is set at once. An OK press with no
        // country change therefore sends the GB code, not one left over from an earlier dialog.
        final CountryCodePicker countryCode = (CountryCodePicker) dialog.findViewById(R.id.ccPicker);
        countryCode.setDefaultCountryUsingNameCode("GB");
        countryCode.resetToDefaultCountry();
        cCode = countryCode.getSelectedCountryCodeWithPlus();
        if (type == 0) {
            msgTxt.setText(number);
            button.setText("Verify");
        } else if (type == 1) {
            button.setText("Change");
        }

        // For type 0 the number view takes no focus or clicks, so the passed number is what Verify
        // sends.
        if (type == 0) {
            msgTxt.setFocusable(false);
            msgTxt.setClickable(false);
        }

        // The OK handler reads cCode, not the picker, so this listener is what carries a newly
        // chosen country through to okListener.
        countryCode.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                cCode = countryCode.getSelectedCountryCodeWithPlus();
            }
        });

        // Cancel only dismisses; okListener is not called.
        dialog.findViewById(R.id.msg_diag_yn_no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        // Sends cCode and the view's current text. With type 0 that is the passed number; with
        // type 1 it is whatever the layout or user put there. OK does not dismiss.
        dialog.findViewById(R.id.msg_diag_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okListener.onOkClicked(view, dialog, cCode, msgTxt.getText().toString());
            }
        });

        dialog.show();
    }
    /**
     * shows message dialog
     */
    public static void showMessageDialogChangeEmail(Context context, String email, final int type, final YesNoListenerEmail ynListener) {
        // Email dialog: Verify reports true with the trimmed field text, so "  text  " becomes
        // "text". Cancel reports false with an empty string. Neither button dismisses.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so back can close it without calling ynListener.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.message_dialog_ok_change_email);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final EditText msgTxt = (EditText) dialog.findViewById(R.id.msg_diag_ok_message);
        final Button button1 = (Button) dialog.findViewById(R.id.msg_diag_yn_yes_btn);
        final Button button2 = (Button) dialog.findViewById(R.id.msg_diag_yn_no_btn);
        // Labels set in code override whatever the layout holds.
        button1.setText("Verify");

        button2.setText("Cancel");

        dialog.findViewById(R.id.msg_diag_yn_yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ynListener.onDecision(view, dialog, true, msgTxt.getText().toString().trim());
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ynListener.onDecision(view, dialog, false,"");
            }
        });

        dialog.show();
    }

    /**
     * shows message dialog
     */
    public static void showMessageDialogAppointment(Context context, String startTime, final YesNoListener ynListener) {
        // startTime goes into the time view, not the message view. Yes reports true and No reports
        // false; neither closes the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back can't close it, so it stays up until ynListener dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_dialog_ok_make_appointment);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final TextView msgTxt = (TextView) dialog.findViewById(R.id.msg_diag_ok_message);
        final TextView time = (TextView) dialog.findViewById(R.id.time);
        final Button button1 = (Button) dialog.findViewById(R.id.msg_diag_yn_yes_btn);
        final Button button2 = (Button) dialog.findViewById(R.id.msg_diag_yn_no_btn);
        time.setText(startTime);
        dialog.findViewById(R.id.msg_diag_yn_yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ynListener.onDecision(view, dialog, true);
            }
        });

        dialog.findViewById(R.id.msg_diag_yn_no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ynListener.onDecision(view, dialog, false);
            }
        });

        dialog.show();
    }

    /**
     * Full-screen zoomable image: thumb is a Base64-encoded image shown at once as the placeholder
     * while Picasso loads url into the PhotoView.
     */
    public static void showFullImageDialog(Context context, String url, String thumb) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_show_full_image);

        Window window = dialog.getWindow();
        // Transparent background, so only the image and the close control cover the screen.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        PhotoView photo = (PhotoView) dialog.findViewById(R.id.photo);
        // Base64.decode throws IllegalArgumentException on malformed input, and this method does
        // not catch it.
        byte[] decodedString = Base64.decode(thumb, Base64.DEFAULT);
        // decodeByteArray returns null for bytes it can't decode as an image.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(decodedByte);

        // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888; a 1000x1000 image
        // takes about 2 MB instead of 4 MB.
        Picasso.with(context).load(url).placeholder(bitmapDrawable).config(Bitmap.Config.RGB_565).into(photo);

        // The close control is the only way out, since the dialog is not cancelable.
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Pick list from countries.json: each entry needs "name" and "dial_code". An entry
     * {"name":"X","dial_code":"+1"} shows as "X +1", and picking it writes only "+1" into codes.
     */
    private static void showCountryCode(Context context, final TextView codes) {
        try {
            JSONArray m_jArry = new JSONArray(loadJSONFromAsset(context));
            // codesList and namesList grow in step, so the adapter position from a pick indexes
            // the matching CountryCodes.
            final ArrayList<CountryCodes> codesList = new ArrayList<>();
            ArrayList<String> namesList = new ArrayList<>();
            for (int i = 0; i < m_jArry.length(); i++) {
                // getJSONObject and getString throw JSONException for a missing key or a
                // non-object entry. Because the catch is outside the loop, one bad entry stops the
                // whole list and no dialog is shown.
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                CountryCodes codeModel = new CountryCodes();
                Log.d("Details-->", jo_inside.getString("name"));
                String name = jo_inside.getString("name");
                String code = jo_inside.getString("dial_code");
                codeModel.setName(jo_inside.getString("name"));
                codeModel.setCode(jo_inside.getString("dial_code"));
                codesList.add(codeModel);
                namesList.add(name + " " + code);
            }

            // Each row uses the list_item layout; choosing a row in an AlertDialog item list also
            // closes it.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, R.layout.list_item, namesList);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = codesList.get(which).getCode();
                    codes.setText(strName);
                }
            });
            builder.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole countries.json asset as UTF-8 text, or null if opening or reading it
     * throws IOException.
     */
    public static String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The charset-name constructor can throw UnsupportedEncodingException, an IOException,
            // which the same catch handles by returning null.
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

}

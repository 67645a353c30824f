/*
 * Provides a keypad for a call that sends tones. Each of its twelve buttons adds its character to
 * the number field and broadcasts that character as a DTMF send action. onCreateView points every
 * button at this fragment's onClick, which maps the clicked view's id to one character.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fpt.radvideovoicecall.v5.R;

public class KeyPadDtmfFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private Button button0;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button button6;
    private Button button7;
    private Button button8;
    private Button button9;
    private Button starButton;
    private Button hashButton;

    private EditText numberField;

    private String pressedDigit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_keypad_dtmf, container, false);

        button0 = (Button) rootView.findViewById(R.id.bt_number0);
        button1 = (Button) rootView.findViewById(R.id.bt_number1);
        button2 = (Button) rootView.findViewById(R.id.bt_number2);
        button3 = (Button) rootView.findViewById(R.id.bt_number3);
        button4 = (Button) rootView.findViewById(R.id.bt_number4);
        button5 = (Button) rootView.findViewById(R.id.bt_number5);
        button6 = (Button) rootView.findViewById(R.id.bt_number6);
        button7 = (Button) rootView.findViewById(R.id.bt_number7);
        button8 = (Button) rootView.findViewById(R.id.bt_number8);
        button9 = (Button) rootView.findViewById(R.id.bt_number9);
        starButton = (Button) rootView.findViewById(R.id.bt_char);
        // The button with id bt_hangup_number types "#", as mapped in onClick.
        hashButton = (Button) rootView.findViewById(R.id.bt_hangup_number);

        numberField = (EditText) rootView.findViewById(R.id.et_number);

        button0.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        starButton.setOnClickListener(this);
        hashButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The switch has one case for each of the twelve button ids and sets pressedDigit to one
        // of 0 to 9, "*" or "#".
        switch (view.getId()) {
            case R.id.bt_number1:
                pressedDigit = "1";
                break;
            case R.id.bt_number2:
                pressedDigit = "2";
                break;
            case R.id.bt_number3:
                pressedDigit = "3";
                break;
            case R.id.bt_number4:
                pressedDigit = "4";
                break;
            case R.id.bt_number5:
                pressedDigit = "5";
                break;
            case R.id.bt_number6:
                pressedDigit = "6";
                break;
            case R.id.bt_number7:
                pressedDigit = "7";
                break;
            case R.id.bt_number8:
                pressedDigit = "8";
                break;
            case R.id.bt_number9:
                pressedDigit = "9";
                break;
            case R.id.bt_number0:
                pressedDigit = "0";
                break;
            case R.id.bt_char:
                pressedDigit = "*";
                break;
            case R.id.bt_hangup_number:
                pressedDigit = "#";
                break;
        }

        // Each character is added to the end of the field, so it shows every tone sent so far, for
        // example "12#" after three presses.
        numberField.setText(numberField.getText() + pressedDigit);

        // The broadcast is sent only when a character has been set. The intent puts the send-DTMF
        // action string under action_key and the single character under number_key. sendBroadcast
        // delivers it to any receiver registered for that action.
        if (!TextUtils.isEmpty(pressedDigit)) {
            Intent intent = new Intent("fcall.webrtcservice.broadcast_action.BROADCAST_WEBVIEW_ACTION");
            intent.putExtra("action_key", "fcall.webrtcservice.action.ACTION_SEND_DTMF");
            intent.putExtra("number_key", pressedDigit);
            getActivity().sendBroadcast(intent);
        }
    }
}

/*
 * Lets the user search subscribers, tick contacts and add them to an existing group stored
 * locally. onCreate loads the group named by the GroupID extra. Each change of the search text
 * asks SubscriberApi for matches, which the adapter shows with ticks on contacts already chosen.
 * Tapping a row toggles it in selectedContacts and redraws the coloured hint listing the chosen
 * emails. Done merges the stored members with the chosen ones, drops duplicates and the logged-in
 * user, saves the list as JSON, then broadcasts the update and closes.
 */
package activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import api.SubscriberApi;

import adapter.AddGroupAdapter;

import com.fpt.radvideovoicecall.v5.R;

import data.Contact;
import data.ServerInfo;

import app.database.CallHistoryDao;

import util.CallState;
import util.DialogUtil;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.recyclerview.SuperRecyclerView;

public class UpdateGroupActivity extends AppCompatActivity {
    private EditText searchInput;
    private SuperRecyclerView memberList;
    private AddGroupAdapter memberAdapter;

    ArrayList<Contact> allContacts;
    ArrayList<Contact> searchResults = new ArrayList<>();
    /**
     * Contacts ticked on this screen, in tap order. They stay chosen across searches and are
     * matched against other lists by trimmed numberRegister.
     */
    ArrayList<Contact> selectedContacts;

    TextView addMemberHint;
    ServerInfo group;

    private Button doneButton;

    CallHistoryDao groupStore;

    private SubscriberApi apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new SubscriberApi(this);
        this.setContentView(R.layout.activity_add_group);
        groupStore = new CallHistoryDao(UpdateGroupActivity.this);
        if (getIntent().getExtras() != null) {
            // -1 marks an absent id, and with it no group is loaded.
            int groupID = getIntent().getIntExtra("GroupID", -1);
            if (groupID != -1) {
                group = groupStore.loadGroup(groupID);
            }
        }
        // Every non-text view of the layout hides the soft keyboard when touched.
        attachKeyboardHider(findViewById(R.id.parent));
        addMemberHint = (TextView) findViewById(R.id.tv_add_member);
        addMemberHint.setMovementMethod(new ScrollingMovementMethod());

        searchInput = (EditText) findViewById(R.id.et_search_member);

        memberList = (SuperRecyclerView) findViewById(R.id.list);
        searchInput.addTextChangedListener(new SearchWatcher());
        // Any editor action, such as the keyboard's search or done key, only hides the keyboard
        // and is consumed. Searching already runs on each text change.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                DialogUtil.hideKeyboard(UpdateGroupActivity.this);
                return true;
            }
        });


        allContacts = new ArrayList<>();

        memberAdapter = new AddGroupAdapter(this,
                allContacts,
                new AddGroupAdapter.AddGroupViewHolder.OnItemClickListener() {

                    @Override
                    public void onItemClick(View v, int pos) {

                        ImageView imgCheck = (ImageView) v.findViewById(R.id.img_selected);

                        // Taps that report a position below 0 are ignored.
                        if (pos >= 0) {
                            Contact item = allContacts.get(pos);
                            if (!item.selected) {
                                item.selected = true;

                                // Selecting appends to selectedContacts, so the hint lists emails
                                // in the order they were ticked.
                                selectedContacts.add(item);
                            } else {
                                item.selected = false;

                                //find in selectedContacts (last match wins):
                                int foundPos = -1;
                                int index = -1;
                                for (Contact c : selectedContacts) {
                                    index++;
                                    // Numbers are compared trimmed, so entries match even if one
                                    // carries stray spaces. With selected numbers 111 and 222,
                                    // unticking 222 gives foundPos 1 and removes only that entry.
                                    if (c.numberRegister.trim().equals(item.numberRegister.trim())) {

                                        foundPos = index;
                                    }
                                }

                                //remove from selectedContacts
                                if (foundPos != -1)
                                    selectedContacts.remove(foundPos);
                            }

                            // The hint text is rebuilt from scratch on every tap. The emails are
                            // joined by four spaces, so two chosen contacts give the first email,
                            // four spaces, then the second email, and no chosen contacts give an
                            // empty string.
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0, len = selectedContacts.size(); i < len; i++) {
                                if (i > 0) {
                                    sb.append("    ");
                                }
                                sb.append(selectedContacts.get(i).email);
                            }

                            String memberText = sb.toString();
                            Spannable spannable
                                    = new SpannableString(memberText);
                            // The accent colour covers the whole list of emails.
                            spannable.setSpan(new ForegroundColorSpan(
                                            getResources().getColor(R.color.colorAccent)),
                                    0, memberText.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Only the tapped row's check icon is updated here: it shows the check
                            // when selected and is cleared to transparent otherwise.
                            imgCheck.setImageResource(
                                    item.selected ? R.drawable.check : android.R.color.transparent);

                            // The hint is hidden once nothing is selected.
                            if (!TextUtils.isEmpty(memberText))
                                addMemberHint.setVisibility(View.VISIBLE);
                            else
                                addMemberHint.setVisibility(View.GONE);

                            addMemberHint.setText(spannable);
                        }
                    }
                });
        // Assigned after the adapter is built. The click listener reads it only on taps, and those
        // arrive after onCreate returns.
        selectedContacts = new ArrayList<>();

        TextView emptyView = (TextView) memberList.getEmptyView().findViewById(R.id.txtEmpty);
        emptyView.setText(getString(R.string.update_group_no_result));

        // A span count of one gives a single-column list.
        GridLayoutManager glm = new GridLayoutManager(UpdateGroupActivity.this, 1);
        memberList.setLayoutManager(glm);

        memberList.setAdapter(memberAdapter);

        doneButton = (Button) findViewById(R.id.btnDone);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored members come first and new picks after them, so in removeDuplicates a
                // newly picked contact replaces a stored one with the same number.
                ArrayList<Contact> oldMems = groupStore.loadGroupMembers(group.groupId);
                oldMems.addAll(selectedContacts);
                List<Contact> newMems = removeDuplicates(oldMems);
                oldMems.clear();
                oldMems.addAll(newMems);

                // finalMems is a copy in the same order, so an index found in oldMems points at
                // the same contact in finalMems.
                ArrayList<Contact> finalMems = (ArrayList<Contact>) oldMems.clone();

                int foundPos = -1;
                for (int index = 0; index < oldMems.size(); index++){
                    Contact c = oldMems.get(index);
                    // Finds the first member whose trimmed number equals the logged-in user's
                    // login; only that one entry is removed below.
                    if (c.numberRegister.trim().equals(CallState.userLogin)) {
                        foundPos = index;
                        break;
                    }
                }

                // khong them chinh minh
                if (foundPos != -1) {
                    finalMems.remove(foundPos);
                }

                // The payload has the form {"list_members":[{"email":...,"number_register":...}]}.
                // A member whose put fails is left out, while the count passed below is still
                // finalMems.size().
                JSONObject object = new JSONObject();
                JSONArray list_members = new JSONArray();
                for (int i = 0; i < finalMems.size(); i++) {
                    Contact c = finalMems.get(i);
                    JSONObject mem = new JSONObject();
                    try {
                        mem.put("email", c.email);
                        mem.put("number_register", c.numberRegister);
                        list_members.put(mem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    object.put("list_members", list_members);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A result of -1 leaves the screen open with nothing shown. Any other result
                // broadcasts DetailGroupActivity.actionUpdateGroup, sets RESULT_OK and closes.
                if (groupStore.updateGroupMembers(String.valueOf(group.groupId) ,object.toString(), finalMems.size()) != -1){
                    Intent intentBroadcast = new Intent(DetailGroupActivity.actionUpdateGroup);
                    sendBroadcast(intentBroadcast);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    /**
     * Walks the view tree depth first. Each non-EditText view gets a touch listener that takes
     * focus and hides the keyboard, and it returns false so the touch still reaches the view's own
     * handling. EditTexts are skipped so tapping one can still bring up the keyboard. A ViewGroup
     * gets the listener itself, and its children are then walked one by one.
     */
    private void attachKeyboardHider(View v) {
        if (!(v instanceof EditText)) {
            v.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    v.requestFocus();
                    DialogUtil.hideKeyboard(UpdateGroupActivity.this);
                    return false;
                }
            });
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View innerView = ((ViewGroup) v).getChildAt(i);
                attachKeyboardHider(innerView);
            }
        }
    }

    /**
     * Keys contacts by trimmed numberRegister in a HashMap, so among equal numbers the later entry
     * wins: A(111), B(222), C(111) gives B and C. HashMap iteration order is unspecified, so the
     * input order is not kept.
     */
    public static List<Contact> removeDuplicates(List<Contact> a) {
        Map<String, Contact> map = new HashMap<>();
        for (Contact mem : a) {
            map.put(mem.numberRegister.trim(), mem);
        }
        List<Contact> result = new ArrayList<>();
        for (Map.Entry<String, Contact> entry : map.entrySet())
            result.add(entry.getValue());
        return result;
    }

    /**
     * Each change that leaves non-empty text sends a search, while clearing the field empties the
     * adapter instead.
     */
    private final class SearchWatcher implements TextWatcher {
        public final void afterTextChanged(Editable s) {
            if (!s.toString().equals("")) {
                boolean search = true;
                if (s.toString().equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.add_group_hint_search, Toast.LENGTH_LONG).show();
                    search = false;
                }
                if (search) {
                    apiClient.searchSubscriber(s.toString(), new SubscriberApi.SubscriberListCallback() {
                        @Override
                        public void onResult(boolean isOK, ArrayList<Contact> listSubscriber) {
                            // Results are dropped when the call fails or the activity is closing.
                            if (isOK && !isFinishing()) {
                                searchResults.clear();
                                if (listSubscriber != null) {
                                    // The field now refers to the returned list itself. Marking
                                    // entries whose trimmed number matches selectedContacts as
                                    // selected keeps their ticks across searches. A null list
                                    // leaves searchResults empty, so the adapter ends up cleared.
                                    searchResults = listSubscriber;
                                    for (int i = 0; i < searchResults.size(); i++) {
                                        for (int j = 0; j < selectedContacts.size(); j++) {
                                            if (searchResults.get(i).numberRegister.trim()
                                                    .equals(selectedContacts.get(j).numberRegister.trim())) {
                                                searchResults.get(i).selected = true;
                                            }
                                        }
                                    }
                                }
                                memberAdapter.clearItems();
                                memberAdapter.addItems(searchResults);
                            }
                        }
                    });
                }
            } else {
                memberAdapter.clearItems();
            }
        }

        public final void beforeTextChanged(CharSequence s, int start, int count,
                                            int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before,
                                        int count) {
        }
    }

}

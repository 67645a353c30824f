/*
 * Lets the user build a call group by searching subscribers and ticking results. Each edit of the
 * search box sends the query to the subscriber search API, and the reply replaces the adapter's
 * items, with entries already in selectedMembers marked as selected again. Tapping a row toggles
 * its selected flag and its place in selectedMembers, then rebuilds the label that lists the
 * chosen emails. The done button drops the logged-in user from the selection, turns the remaining
 * members into JSON and stores the group through CallHistoryDao, finishing with RESULT_OK only
 * when the insert does not return -1.
 */
package activity;

import api.SubscriberApi;

import adapter.AddGroupAdapter;

import app.database.CallHistoryDao;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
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

import com.fpt.radvideovoicecall.v5.R;

import data.Contact;

import util.CallState;
import util.DialogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.recyclerview.SuperRecyclerView;

/**
 * Passes itself to the adapter as the click listener, so onItemClick receives each tapped row view
 * with its adapter position.
 */
public class AddGroupActivity extends AppCompatActivity implements AddGroupAdapter.AddGroupViewHolder.OnItemClickListener {
    private EditText searchInput;
    private SuperRecyclerView memberList;
    private TextView selectedLabel;
    private AddGroupAdapter memberAdapter;
    private SubscriberApi searchClient;
    /**
     * Passed to the adapter at construction; onItemClick looks up tapped contacts in this list by
     * position.
     */
    private ArrayList<Contact> searchResults;
    /**
     * Contacts ticked by the user, kept across searches; they are matched against new results by
     * trimmed numberRegister, not by object identity.
     */
    ArrayList<Contact> selectedMembers;
    private Button doneButton;

    /**
     * Holds the latest search reply; the callback reassigns it to the returned list instead of
     * copying into it.
     */
    ArrayList<Contact> filteredMembers = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchClient = new SubscriberApi(this);
        setContentView(R.layout.activity_add_group);
        // Walks the whole layout from the root so that tapping anywhere outside the search box
        // closes the keyboard.
        hideKeyboardOnTouch(findViewById(R.id.parent));
        this.selectedLabel = (TextView) findViewById(R.id.tv_add_member);
        selectedLabel.setMovementMethod(new ScrollingMovementMethod());
        searchInput = (EditText) findViewById(R.id.et_search_member);
        memberList = (SuperRecyclerView) findViewById(R.id.list);
        searchInput.addTextChangedListener(new SearchTextWatcher());
        // Any editor action, such as the keyboard's search key, only hides the keyboard; returning
        // true consumes the action.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int i, KeyEvent event) {
                DialogUtil.hideKeyboard(AddGroupActivity.this);
                return true;
            }
        });
        this.searchResults = new ArrayList<>();
        memberAdapter = new AddGroupAdapter(this, searchResults, this);
        this.selectedMembers = new ArrayList<>();
        TextView emptyText = (TextView) memberList.getEmptyView().findViewById(R.id.txtEmpty);
        emptyText.setText(this.getString(R.string.add_group_no_result));
        // A grid with one column, so the rows stack as a plain vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        this.memberList.setLayoutManager(layoutManager);
        this.memberList.setAdapter(memberAdapter);
        this.doneButton = (Button) findViewById(R.id.btnDone);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                CallHistoryDao dao = new CallHistoryDao(AddGroupActivity.this);
                // Stays -1 when the user is not in the selection; if the user appears more than
                // once, the last match wins and only that one entry is removed.
                int ownIndex = -1;
                JSONObject group = new JSONObject();
                JSONArray members = new JSONArray();
                // the current user is not stored as a member of the group
                for (int i = 0; i < AddGroupActivity.this.selectedMembers.size(); i++) {
                    if (AddGroupActivity.this.selectedMembers.get(i).numberRegister.trim().equals(CallState.userLogin)) {
                        ownIndex = i;
                    }
                }

                if (ownIndex != -1) {
                    // This removes the entry from selectedMembers itself, so the user stays out of
                    // the selection even when the insert below fails.
                    AddGroupActivity.this.selectedMembers.remove(ownIndex);
                }
                for (int i = 0; i < AddGroupActivity.this.selectedMembers.size(); i++) {
                    Contact contact = AddGroupActivity.this.selectedMembers.get(i);
                    JSONObject member = new JSONObject();
                    // On JSONException the contact is logged and left out of the members array.
                    try {
                        member.put("email", contact.email);
                        member.put("number_register", contact.numberRegister);
                        members.put(member);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    group.put("list_members", members);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // The group is named with the fixed title string, and its count is the size after
                // the user was removed; for example, three ticked contacts including the user
                // store a count of 2. When the insert returns -1 the screen stays open.
                if (dao.insertGroup(AddGroupActivity.this.getResources().getString(R.string.add_group_title_group), group.toString(), AddGroupActivity.this.selectedMembers.size()) != -1) {
                    AddGroupActivity.this.setResult(RESULT_OK);
                    AddGroupActivity.this.finish();
                }

            }
        });
    }

    /**
     * Goes depth-first through the view tree and attaches the listener to every view except
     * EditText fields, so tapping the search box itself still opens the keyboard.
     */
    private void hideKeyboardOnTouch(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Focus moves to the touched view before the keyboard is hidden; returning
                    // false lets the view still handle the touch as usual.
                    v.requestFocus();
                    DialogUtil.hideKeyboard(AddGroupActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            int i = 0;
            while (i < ((ViewGroup) view).getChildCount()) {
                hideKeyboardOnTouch(((ViewGroup) view).getChildAt(i));
                i++;
            }
        }
    }

    @Override
    public final void onItemClick(View view, int position) {
        // Ignores taps when there are no results or when the position is negative, such as
        // RecyclerView.NO_POSITION for a row that is no longer bound.
        if (this.searchResults.size() > 0 && position >= 0) {
            ImageView selectedIcon = (ImageView) view.findViewById(R.id.img_selected);
            if (position >= 0) {
                Contact clicked = this.searchResults.get(position);
                // The contact's own selected flag decides whether this tap adds it or removes it.
                if (!clicked.selected) {
                    clicked.selected = true;
                    selectedIcon.setImageResource(R.drawable.check);
                    this.selectedMembers.add(clicked);
                } else {
                    clicked.selected = false;
                    int index = -1;
                    int foundIndex = -1;
                    // Compares by trimmed numberRegister because a later search gives new Contact
                    // objects for people selected earlier; if several entries match, only the last
                    // is removed.
                    for (Contact contact: this.selectedMembers) {
                        index++;
                        if (contact.numberRegister.trim().equals(clicked.numberRegister.trim())) {
                            foundIndex = index;
                        }
                    }

                    if (foundIndex != -1) {
                        this.selectedMembers.remove(foundIndex);
                    }

                    selectedIcon.setImageResource(android.R.color.transparent);
                }

                // Rebuilds the label from scratch on every tap, joining the emails with four
                // spaces; for example, a@x and b@y give "a@x    b@y".
                StringBuilder builder = new StringBuilder();
                int count = this.selectedMembers.size();
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        builder.append("    ");
                    }
                    builder.append(this.selectedMembers.get(i).email);
                }
                String text = builder.toString();
                Spannable spannable = new SpannableString(text);
                int color = this.getResources().getColor(R.color.colorAccent);
                // The accent color covers the whole text.
                spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With nothing selected the label is hidden with GONE, so it takes no space in the
                // layout.
                if (!TextUtils.isEmpty(text)) {
                    this.selectedLabel.setVisibility(View.VISIBLE);
                } else {
                    this.selectedLabel.setVisibility(View.GONE);
                }
                this.selectedLabel.setText(spannable);
            }

        }
    }

    /**
     * Starts a search after every edit of the box; when the box is emptied it only clears the list
     * and sends no request.
     */
    private final class SearchTextWatcher implements TextWatcher {
        public final void afterTextChanged(Editable editable) {
            if (!editable.toString().equals("")) {
                boolean canSearch = true;
                if (editable.toString().equals("")) {
                    Toast.makeText(AddGroupActivity.this.getApplicationContext(), R.string.add_group_hint_search, Toast.LENGTH_LONG).show();
                    canSearch = false;

                }

                if (canSearch) {
                    AddGroupActivity.this.searchClient.searchSubscriber(editable.toString(), new SubscriberApi.SubscriberListCallback() {
                        @Override
                        public final void onResult(boolean success, ArrayList<Contact> contacts) {
                            // A reply that arrives after the activity has begun finishing is
                            // dropped, and a failed search leaves the current list unchanged.
                            if (success && !AddGroupActivity.this.isFinishing()) {
                                // Clears the previous reply first; if contacts is null,
                                // filteredMembers stays this cleared list, so the adapter is
                                // refilled with nothing.
                                AddGroupActivity.this.filteredMembers.clear();
                                if (contacts != null) {
                                    AddGroupActivity.this.filteredMembers = contacts;
                                    // keep the selection mark of members chosen in earlier searches
                                    for (int i = 0; i < AddGroupActivity.this.filteredMembers.size(); ++i) {
                                        for (int j = 0; j < AddGroupActivity.this.selectedMembers.size(); ++j) {
                                            if (AddGroupActivity.this.filteredMembers.get(i).numberRegister.trim().equals(AddGroupActivity.this.selectedMembers.get(j).numberRegister.trim())) {
                                                AddGroupActivity.this.filteredMembers.get(i).selected = true;
                                            }
                                        }
                                    }
                                }

                                // Replaces the adapter's items instead of appending, so each reply
                                // shows only the results for the current query.
                                AddGroupActivity.this.memberAdapter.clearItems();
                                AddGroupActivity.this.memberAdapter.addItems(AddGroupActivity.this.filteredMembers);
                            }

                        }
                    });

                }

            } else {
                AddGroupActivity.this.memberAdapter.clearItems();
            }

        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}

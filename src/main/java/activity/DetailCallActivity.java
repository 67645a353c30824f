/*
 * Shows one past call in detail: the remote party's name, number, avatar and online state, four
 * buttons to call the contact back, the call's date, type and duration, and, when the stored
 * record holds technical data, four per-second line charts and two candidate tables. All of it is
 * built once in onCreate from the ContactDetail and CallHistoryItem intent extras and from the
 * CallDetail that CallHistoryDao returns for the item's callId. Each chart series is padded with
 * zeros so its x axis spans whole minutes, and TimeAxisFormatter turns sample indexes back into
 * clock times. A SIM-state receiver registered in onCreate keeps the SIM button current until
 * onDestroy unregisters it, and onClick sends each button to its call path.
 */
package activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fpt.radvideovoicecall.v5.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import app.database.CallHistoryDao;
import application.LocaleContextWrapper;
import data.CallDetail;
import data.CallHistoryItem;
import data.ContactDetail;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import util.CallUtils;
import util.DateUtil;
import util.JsonUtils;
import util.PhoneNumbers;
import util.TelephonyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnClickListener itself so the four call buttons share the one onClick below, which
 * tells them apart by view id.
 */
public class DetailCallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Contact from the ContactDetail extra; its number fields decide which call buttons are
     * enabled, and its emailAddress names the avatar image and is passed along when calling.
     */
    ContactDetail contactDetail;
    /**
     * Call list entry from the HistoryItem extra; it supplies the name, number, date, time, type
     * and the callId used to load callDetail.
     */
    private CallHistoryItem historyItem;
    /**
     * Stored record for historyItem.callId; an empty techInfo in it hides the whole technical
     * section.
     */
    private CallDetail callDetail;
    private CallHistoryDao callDetailLoader;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView nameText;
    private TextView numberText;
    private ImageView fcallButton;
    private ImageView ipPhoneButton;
    private ImageView mobileButton;
    ImageView simButton;
    private TextView dateText;
    private TextView timeText;
    private TextView typeText;
    private TextView durationText;
    private LinearLayout techInfoLayout;
    private TextView bitrateRecvText;
    private TextView bitrateSentText;
    private TextView packetRecvText;
    private TextView packetSentText;
    private LineChart bitrateRecvChart;
    private LineChart bitrateSentChart;
    private LineChart packetRecvChart;
    private LineChart packetSentChart;
    private TextView mosText;
    private TableView<String[]> localTable;
    private TableView<String[]> remoteTable;
    ImageView avatarView;
    private ImageView onlineIndicator;
    /**
     * Non-null only once onCreate has registered it.
     */
    private BroadcastReceiver simStateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_call);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            this.contactDetail = (ContactDetail)intent.getExtras().get("ContactDetail");
            this.historyItem = (CallHistoryItem)intent.getExtras().get("HistoryItem");
        }
        // Without a contact the screen closes at once. The early return leaves simStateReceiver
        // null, which onDestroy relies on.
        if(this.contactDetail == null) {
            finish();
            return;
        }
        toolbar = findViewById(R.id.tToolbar);
        titleText = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText.setText(getString(R.string.detail_call_title));

        nameText = findViewById(R.id.txtName);
        numberText = findViewById(R.id.txtNumber);
        String remoteAddress = historyItem.name;
        // The display name goes through JsonUtils.stripDomain before it is shown; the number is
        // shown as stored.
        remoteAddress = JsonUtils.stripDomain(remoteAddress);

        nameText.setText(remoteAddress);
        numberText.setText(historyItem.number);

        avatarView = (ImageView) findViewById(R.id.img_contact);
        onlineIndicator = (ImageView) findViewById(R.id.img_online);
        // The avatar address is built from the contact's emailAddress.
        String url = "http://203.0.113.10/img_fcall/" + contactDetail.emailAddress + ".png.png";

        Glide.with(this)
                .load(url)
                .asBitmap()
                .signature(new StringSignature("" + System.currentTimeMillis()/60000))
                .dontAnimate()
                .into(new BitmapImageViewTarget(avatarView) {
                    @Override
                    protected void setResource(final Bitmap resource) {
                        // The bitmap is made circular and set on the view through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                avatarView.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                    }
                });

        // An empty lastAccess shows offline without calling isWithinTwoMinutes.
        if(!TextUtils.isEmpty(contactDetail.lastAccess) && CallUtils.isWithinTwoMinutes(contactDetail.lastAccess, contactDetail.timeNow)) {
            onlineIndicator.setBackgroundResource(R.drawable.bg_online);
        } else {
            onlineIndicator.setBackgroundResource(R.drawable.bg_offline);
        }

        fcallButton = findViewById(R.id.btnFcall);
        ipPhoneButton = findViewById(R.id.btnIPPhone);
        mobileButton = findViewById(R.id.btnMobile);
        simButton = findViewById(R.id.btnSim);

        // Each call button is enabled and fully opaque only when its number field is non-empty;
        // otherwise it is disabled and drawn at half alpha.
        fcallButton.setEnabled(!TextUtils.isEmpty(contactDetail.numberRegistered));
        fcallButton.setAlpha(!TextUtils.isEmpty(contactDetail.numberRegistered) ? 1f : 0.5f);

        ipPhoneButton.setEnabled(!TextUtils.isEmpty(contactDetail.ipPhone));
        ipPhoneButton.setAlpha(!TextUtils.isEmpty(contactDetail.ipPhone) ? 1f : 0.5f);

        mobileButton.setEnabled(!TextUtils.isEmpty(contactDetail.phoneNumber));
        mobileButton.setAlpha(!TextUtils.isEmpty(contactDetail.phoneNumber) ? 1f : 0.5f);

        // The SIM button also needs TelephonyUtils.isSimReady, which can change while the screen
        // is open, so the receiver below checks it again.
        simButton.setEnabled(TelephonyUtils.isSimReady(this)  && !TextUtils.isEmpty(contactDetail.phoneNumber));
        simButton.setAlpha(TelephonyUtils.isSimReady(this) && !TextUtils.isEmpty(contactDetail.phoneNumber) ? 1f : 0.5f);

        fcallButton.setOnClickListener(DetailCallActivity.this);
        ipPhoneButton.setOnClickListener(DetailCallActivity.this);
        mobileButton.setOnClickListener(DetailCallActivity.this);
        simButton.setOnClickListener(DetailCallActivity.this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        // Runs the same SIM button check on every SIM state broadcast, so the button follows a SIM
        // being inserted or removed.
        simStateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                simButton.setEnabled(TelephonyUtils.isSimReady(DetailCallActivity.this)  && !TextUtils.isEmpty(contactDetail.phoneNumber));
                simButton.setAlpha(TelephonyUtils.isSimReady(DetailCallActivity.this) && !TextUtils.isEmpty(contactDetail.phoneNumber) ? 1f : 0.5f);
            }
        };
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver stays registered after the activity is gone.
        registerReceiver(simStateReceiver, intentFilter);

        dateText = findViewById(R.id.txtDate);
        timeText = findViewById(R.id.txtTime);
        typeText = findViewById(R.id.txtType);
        durationText = findViewById(R.id.txtDuration);

        dateText.setText(DateUtil.toRelativeTime(historyItem.date));
        timeText.setText(historyItem.time);
        // Type 1 is incoming, 2 is outgoing, and any other value is shown as missed.
        if(historyItem.type == 1) {
            typeText.setText(getString(R.string.detail_call_type_incoming));
        } else if(historyItem.type == 2) {
            typeText.setText(getString(R.string.detail_call_type_outgoing));
        } else {
            typeText.setText(getString(R.string.detail_call_type_missed));
        }

        callDetailLoader = new CallHistoryDao(DetailCallActivity.this);
        // The record is read straight from CallHistoryDao before any technical view is filled.
        callDetail = callDetailLoader.getCallDetail(historyItem.callId);

        durationText.setText(callDetail.timeCall);
        techInfoLayout = findViewById(R.id.ll_technical_info);

        if(!TextUtils.isEmpty(callDetail.techInfo)) {
            // Number of x-axis labels: 4 on phones and 6 when the isTablet resource is true.
            int labelCount = 4;
            if(getResources().getBoolean(R.bool.isTablet)) {
                labelCount = 6;
            }
            // Call start in whole seconds; each series treats sample i as second baseTime + i.
            long baseTime = callDetail.timeStart / 1000;
            // Bitrate Recv
            bitrateRecvText = findViewById(R.id.txt_Bitrate_recv);
            bitrateRecvChart = findViewById(R.id.chart_Bitrate_recv);
            bitrateRecvChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // The code treats each parsed value as one second of the call.
            ArrayList<Integer> listBitrateRecv = PhoneNumbers.parseIntList(callDetail.bitrateRecv);
            if(listBitrateRecv.size() > 0) {
                int total = 0;
                for(int i = 0; i < listBitrateRecv.size(); i++)
                    total += listBitrateRecv.get(i);
                // A zero sum leaves both text and chart unset, so the chart keeps its no-data text
                // in the primary color set above. The average truncates: 100, 200 and 250 give 550
                // / 3 = 183.
                if(total > 0) {
                    int avg = total / listBitrateRecv.size();
                    bitrateRecvText.setText(
                            getString(R.string.detail_call_bitrate_received) +
                            ": " + avg + " " + getString(R.string.detail_call_kbit));
                    // Padding example: timeStart 1,045,000 ms gives baseTime 1045 and leftRemain
                    // 25. With 50 samples lastSecond is 1095, 1095 % 60 = 15, so rightRemain = 45.
                    // Prepending 25 zeros and appending 46 gives 121 points, indexes 0 to 120,
                    // which map to seconds 1020 to 1140, both whole minutes.
                    long lastSecond = (callDetail.timeStart / 1000) + listBitrateRecv.size();
                    int leftRemain = (int)(baseTime % 60);
                    int rightRemain = (int)(lastSecond % 60);
                    // When lastSecond already falls on a minute, rightRemain is 0, but the loop
                    // below still appends one zero because it runs rightRemain + 1 times; that
                    // last point always lands on the closing minute.
                    rightRemain = (rightRemain == 0) ? 0 : 60 - (rightRemain);
                    for (int i = 0; i < leftRemain; i++) {
                        // Inserting at index 0 moves every sample one index to the right on each
                        // pass.
                        listBitrateRecv.add(0, 0);
                    }
                    for(int i = 0; i < rightRemain + 1; i++) {
                        listBitrateRecv.add(0);
                    }
                    List<Entry> entries = new ArrayList<>();
                    for (int i = 0; i < listBitrateRecv.size(); i++) {
                        // The x value is the list index, which TimeAxisFormatter turns back into a
                        // clock time.
                        entries.add(new Entry(i, listBitrateRecv.get(i)));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, getString(R.string.detail_call_bitrate_received));
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    LineData lineData = new LineData(dataSet);
                    bitrateRecvChart.setData(lineData);
                    Description description = new Description();
                    description.setText("");
                    bitrateRecvChart.setDescription(description);

                    XAxis xAxis = bitrateRecvChart.getXAxis();
                    // Extra axis space before the first point, in index units. It starts at 60 and
                    // drops to 30 when the padded series has at most 61 points, which is one
                    // minute plus the closing point.
                    xAxis.setSpaceMin(60f);
                    // With true, the chart draws exactly labelCount labels, spread evenly along
                    // the axis.
                    xAxis.setLabelCount(labelCount, true);

                    if(listBitrateRecv.size() <= 61) {
                        xAxis.setSpaceMin(30f);
                    }

                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setTextSize(12f);
                    // The origin is the start moved back by leftRemain seconds, so index 0 lands
                    // on the minute before the call began; it must match the zeros prepended
                    // above.
                    xAxis.setValueFormatter(new TimeAxisFormatter(callDetail.timeStart - leftRemain * 1000));

                    YAxis left = bitrateRecvChart.getAxisLeft();
                    // Only the right-hand y axis shows values.
                    left.setEnabled(false);
                    YAxis right = bitrateRecvChart.getAxisRight();
                    right.setTextSize(12f);
                    bitrateRecvChart.invalidate();
                }
            }

            // Bitrate Sent
            bitrateSentText = findViewById(R.id.txt_Bitrate_sent);
            bitrateSentChart = findViewById(R.id.chart_Bitrate_sent);
            bitrateSentChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // Same steps as the received-bitrate chart, fed from bitrateSent, with the same
            // padding arithmetic and formatter offset.
            ArrayList<Integer> listBitrateSent = PhoneNumbers.parseIntList(callDetail.bitrateSent);
            if(listBitrateSent.size() > 0) {
                int total = 0;
                for(int i = 0; i < listBitrateSent.size(); i++)
                    total += listBitrateSent.get(i);
                if(total > 0) {
                    int avg = total / listBitrateSent.size();
                    bitrateSentText.setText(
                            getString(R.string.detail_call_bitrate_send) +
                            ": " + avg + " " + getString(R.string.detail_call_kbit));
                    long lastSecond = (callDetail.timeStart / 1000) + listBitrateSent.size();
                    int leftRemain = (int)(baseTime % 60);
                    int rightRemain = (int)(lastSecond % 60);
                    // * Extend more 1 second to right
                    rightRemain = (rightRemain == 0) ? 0 : 60 - (rightRemain);
                    for (int i = 0; i < leftRemain; i++) {
                        listBitrateSent.add(0, 0);
                    }
                    for(int i = 0; i < rightRemain + 1; i++) {
                        listBitrateSent.add(0);
                    }
                    List<Entry> entries = new ArrayList<>();
                    for (int i = 0; i < listBitrateSent.size(); i++) {
                        entries.add(new Entry(i, listBitrateSent.get(i)));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, getString(R.string.detail_call_bitrate_send));
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    LineData lineData = new LineData(dataSet);
                    bitrateSentChart.setData(lineData);
                    Description description = new Description();
                    description.setText("");
                    bitrateSentChart.setDescription(description);

                    XAxis xAxis = bitrateSentChart.getXAxis();
                    xAxis.setSpaceMin(60f);
                    xAxis.setLabelCount(labelCount, true);
                    if(listBitrateSent.size() <= 61) {
                        xAxis.setSpaceMin(30f);
                    }

                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setTextSize(12f);
                    xAxis.setValueFormatter(new TimeAxisFormatter(callDetail.timeStart - leftRemain * 1000));

                    YAxis left = bitrateSentChart.getAxisLeft();
                    left.setEnabled(false);
                    YAxis right = bitrateSentChart.getAxisRight();
                    right.setTextSize(12f);
                    bitrateSentChart.invalidate();
                }
            }

            // Packet Recv
            packetRecvText = findViewById(R.id.txt_Packet_recv);
            packetRecvChart = findViewById(R.id.chart_Packet_recv);
            packetRecvChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // Packet counts reuse the padding and axis setup; their average text carries no unit.
            ArrayList<Integer> listPacketRecv = PhoneNumbers.parseIntList(callDetail.packetRecv);
            if(listPacketRecv.size() > 0) {
                int total = 0;
                for(int i = 0; i < listPacketRecv.size(); i++)
                    total += listPacketRecv.get(i);
                if(total > 0) {
                    int avg = total / listPacketRecv.size();
                    packetRecvText.setText(getString(R.string.detail_call_packet_received) + ": " + avg);
                    long lastSecond = (callDetail.timeStart / 1000) + listPacketRecv.size();
                    int leftRemain = (int)(baseTime % 60);
                    int rightRemain = (int)(lastSecond % 60);
                    // * Extend more 1 second to right
                    rightRemain = (rightRemain == 0) ? 0 : 60 - (rightRemain);
                    for (int i = 0; i < leftRemain; i++) {
                        listPacketRecv.add(0, 0);
                    }
                    for(int i = 0; i < rightRemain + 1; i++) {
                        listPacketRecv.add(0);
                    }
                    List<Entry> entries = new ArrayList<>();
                    for (int i = 0; i < listPacketRecv.size(); i++) {
                        entries.add(new Entry(i, listPacketRecv.get(i)));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, getString(R.string.detail_call_packet_received));
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    LineData lineData = new LineData(dataSet);
                    packetRecvChart.setData(lineData);
                    Description description = new Description();
                    description.setText("");
                    packetRecvChart.setDescription(description);

                    XAxis xAxis = packetRecvChart.getXAxis();
                    xAxis.setSpaceMin(60f);
                    xAxis.setLabelCount(labelCount, true);
                    if(listPacketRecv.size() <= 61) {
                        xAxis.setSpaceMin(30f);
                    }

                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setTextSize(12f);
                    xAxis.setValueFormatter(new TimeAxisFormatter(callDetail.timeStart - leftRemain * 1000));

                    YAxis left = packetRecvChart.getAxisLeft();
                    left.setEnabled(false);
                    YAxis right = packetRecvChart.getAxisRight();
                    right.setTextSize(12f);
                    packetRecvChart.invalidate();
                }
            }

            // Packet Sent
            packetSentText = findViewById(R.id.txt_Packet_sent);
            packetSentChart = findViewById(R.id.chart_Packet_sent);
            packetSentChart.setNoDataTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            // Last series, built the same way from packetSent.
            ArrayList<Integer> listPacketSent = PhoneNumbers.parseIntList(callDetail.packetSent);
            if(listPacketSent.size() > 0) {
                int total = 0;
                for(int i = 0; i < listPacketSent.size(); i++)
                    total += listPacketSent.get(i);
                if(total > 0) {
                    int avg = total / listPacketSent.size();
                    packetSentText.setText(getString(R.string.detail_call_packet_send) + ": " + avg);
                    long lastSecond = (callDetail.timeStart / 1000) + listPacketSent.size();
                    int leftRemain = (int)(baseTime % 60);
                    int rightRemain = (int)(lastSecond % 60);
                    // * Extend more 1 second to right
                    rightRemain = (rightRemain == 0) ? 0 : 60 - (rightRemain);
                    for (int i = 0; i < leftRemain; i++) {
                        listPacketSent.add(0, 0);
                    }
                    for(int i = 0; i < rightRemain + 1; i++) {
                        listPacketSent.add(0);
                    }
                    List<Entry> entries = new ArrayList<>();
                    for (int i = 0; i < listPacketSent.size(); i++) {
                        entries.add(new Entry(i, listPacketSent.get(i)));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, getString(R.string.detail_call_packet_send));
                    dataSet.setDrawCircles(false);
                    dataSet.setDrawValues(false);
                    dataSet.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    LineData lineData = new LineData(dataSet);
                    packetSentChart.setData(lineData);
                    Description description = new Description();
                    description.setText("");
                    packetSentChart.setDescription(description);
                    // Only this one of the four charts sets a maximum visible value count.
                    packetSentChart.setMaxVisibleValueCount(20);

                    XAxis xAxis = packetSentChart.getXAxis();
                    xAxis.setSpaceMin(60f);
                    xAxis.setLabelCount(labelCount, true);
                    if(listPacketSent.size() <= 61) {
                        xAxis.setSpaceMin(30f);
                    }

                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setTextSize(12f);
                    xAxis.setValueFormatter(new TimeAxisFormatter(callDetail.timeStart - leftRemain * 1000));

                    YAxis left = packetSentChart.getAxisLeft();
                    left.setEnabled(false);
                    YAxis right = packetSentChart.getAxisRight();
                    right.setTextSize(12f);
                    packetSentChart.invalidate();
                }
            }

            mosText = findViewById(R.id.txt_mos);
            // The MOS value is shown as stored, with no formatting.
            mosText.setText(callDetail.mos);

            // Both tables share these seven header titles, and the column widths below follow this
            // order.
            String[] header = {"address", "protocol", "port", "foundation", "priority", "type", "component"};
            // parseIceCandidates turns the stored candidates into rows for the side named by its
            // second argument, Local here and Remote below.
            String[][] dataLocal = JsonUtils.parseIceCandidates(callDetail.candidates, "Local");
            SimpleTableDataAdapter dataAdapterLocal = new SimpleTableDataAdapter(DetailCallActivity.this, dataLocal);
            dataAdapterLocal.setTextSize(12);
            dataAdapterLocal.setPaddings(5, 5, 5, 5);

            SimpleTableHeaderAdapter headerAdapterLocal = new SimpleTableHeaderAdapter(DetailCallActivity.this, header);
            headerAdapterLocal.setTextSize(14);
            headerAdapterLocal.setPaddings(10, 10, 10, 10);
            // Seven columns, each 100 dp by default; columns 3 and 6 keep that default and the
            // others are set below.
            TableColumnDpWidthModel columnModelLocal = new TableColumnDpWidthModel(DetailCallActivity.this, 7, 100);
            columnModelLocal.setColumnWidth(0, 110);
            columnModelLocal.setColumnWidth(1, 80);
            columnModelLocal.setColumnWidth(2, 60);
            columnModelLocal.setColumnWidth(4, 120);
            columnModelLocal.setColumnWidth(5, 60);
            // Column 0 starts at 110 dp and widens to the value from CallUtils.getPriorityFor when
            // that is larger: 140 gives 140, while 90 keeps 110.
            int priorityWidth = CallUtils.getPriorityFor(dataLocal);
            if (priorityWidth > 110) {
                columnModelLocal.setColumnWidth(0, priorityWidth);
            } else {
                columnModelLocal.setColumnWidth(0, 110);
            }
            localTable = findViewById(R.id.tableView_local);
            localTable.setColumnModel(columnModelLocal);
            localTable.setHeaderAdapter(headerAdapterLocal);
            // The table gets a fixed height that fits its content: rows times the data row height
            // (text 12, padding 5), plus the header height (text 14, padding 10), plus one per
            // row, plus 2. With 3 rows, a row height of 40 and a header of 50, that is 120 + 50 +
            // 3 + 2 = 175.
            localTable.getLayoutParams().height = dataLocal.length * CallUtils.measureTextHeight(this, 12, 5) + CallUtils.measureTextHeight(this, 14, 10) + dataLocal.length + 2;
            localTable.setDataAdapter(dataAdapterLocal);
            localTable.invalidate();

            String[][] dataRemote = JsonUtils.parseIceCandidates(callDetail.candidates, "Remote");
            // The remote table repeats the local setup with its own adapters and column model; the
            // two TableViews share no adapter instance.
            SimpleTableDataAdapter dataAdapterRemote = new SimpleTableDataAdapter(DetailCallActivity.this, dataRemote);
            dataAdapterRemote.setTextSize(12);
            dataAdapterRemote.setPaddings(5, 5, 5, 5);

            SimpleTableHeaderAdapter headerAdapterRemote = new SimpleTableHeaderAdapter(DetailCallActivity.this, header);
            headerAdapterRemote.setTextSize(14);
            headerAdapterRemote.setPaddings(10, 10, 10, 10);

            TableColumnDpWidthModel columnModelRemote = new TableColumnDpWidthModel(DetailCallActivity.this, 7, 100);
            columnModelRemote.setColumnWidth(0, 110);
            columnModelRemote.setColumnWidth(1, 80);
            columnModelRemote.setColumnWidth(2, 60);
            columnModelRemote.setColumnWidth(4, 120);
            columnModelRemote.setColumnWidth(5, 60);
            int priorityWidthR = CallUtils.getPriorityFor(dataRemote);
            if (priorityWidthR > 110) {
                columnModelRemote.setColumnWidth(0, priorityWidthR);
            } else {
                columnModelRemote.setColumnWidth(0, 110);
            }
            remoteTable = findViewById(R.id.tableView_remote);
            remoteTable.setColumnModel(columnModelRemote);
            remoteTable.setHeaderAdapter(headerAdapterRemote);
            remoteTable.getLayoutParams().height = dataRemote.length * CallUtils.measureTextHeight(this, 12, 5) + CallUtils.measureTextHeight(this, 14, 10) + dataRemote.length + 2;
            remoteTable.setDataAdapter(dataAdapterRemote);
            remoteTable.invalidate();

            // With state saving off, neither table restores saved view state when recreated;
            // onCreate fills both again from the stored record.
            localTable.setSaveEnabled(false);
            remoteTable.setSaveEnabled(false);
        } else {
            techInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale locale = new Locale("en", "US");
        // The base context goes through LocaleContextWrapper.wrap with an en-US locale before it
        // is attached, so the resources this activity reads come from that wrapped context.
        Context context = LocaleContextWrapper.wrap(newBase, locale);
        super.attachBaseContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow acts like the back key.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(simStateReceiver != null)
            unregisterReceiver(simStateReceiver);
    }

    /**
     * Turns a chart x value, which is a sample index, into a clock-time label for the axis.
     */
    public final class TimeAxisFormatter implements IAxisValueFormatter {

        /**
         * Epoch milliseconds of index 0; onCreate sets it to the call start minus that series'
         * leftRemain padding.
         */
        long timeOffset;

        public TimeAxisFormatter(long offset) {
            this.timeOffset = offset;
        }

        @Override
        public final String getFormattedValue(float value, AxisBase axis) {
            // One index is one second: with timeOffset 1,020,000, the value 25 gives 1,045,000 ms.
            // The cast drops any fraction before the value is scaled.
            long offset = (long)value * 1000 + timeOffset;
            // hh is the hour from 01 to 12 and aa is the AM/PM marker; a new formatter is made for
            // each label.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
            return dateFormat.format(new Date(offset));
        }
    }

    @Override
    public void onClick(View view) {
        // The first three buttons dial through callNumber with the contact's emailAddress and the
        // contact itself. They differ only in the number field passed.
        switch (view.getId()) {
            case R.id.btnFcall:
                CallUtils.callNumber(DetailCallActivity.this, contactDetail.numberRegistered, contactDetail.emailAddress, contactDetail);
                break;
            case R.id.btnIPPhone:
                CallUtils.callNumber(DetailCallActivity.this, contactDetail.ipPhone, contactDetail.emailAddress, contactDetail);
                break;
            case R.id.btnMobile:
                CallUtils.callNumber(DetailCallActivity.this, contactDetail.phoneNumber, contactDetail.emailAddress, contactDetail);
                break;
            // The SIM button skips CallUtils and places a plain call through ACTION_CALL with a
            // tel: URI built from phoneNumber. Clicks from any other view match no case and do
            // nothing.
            case R.id.btnSim:
                try {
                    String number = contactDetail.phoneNumber;
                    Intent intent = new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no activity can place the call; ignore
                }
                break;
        }
    }
}
